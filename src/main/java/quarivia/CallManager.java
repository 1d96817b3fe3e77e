package quarivia;

public class CallManager {

    CallSession getIncomingCall() { return null; }
    void refreshStatus() {  }
}
