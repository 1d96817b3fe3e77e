package quarivia;

public class SubsHandler {

    void reset() {  }
}
