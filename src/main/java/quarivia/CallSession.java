package quarivia;

public class CallSession {
}
