package quarivia;

import java.net.DatagramSocket;

/**
 * The media of one call: RTP over UDP with G.711. The SIP part creates it before it offers or
 * answers SDP, starts it once the remote address and payload type are known and stops it when
 * the call ends.
 */
public class RtpSession {
    PhoneEngine engine = null;
    CallSession call = null;
    DatagramSocket socket = null;

    public RtpSession(PhoneEngine engine, CallSession call) throws Exception {
        this.engine = engine;
        this.call = call;
        socket = new DatagramSocket(0);
    }

    /** The local UDP port to put in the SDP. */
    int localPort() { return socket.getLocalPort(); }

    /** Starts sending and receiving to the remote RTP address with payload type 0 (PCMU) or 8 (PCMA). */
    void start(String remoteHost, int remotePort, int payloadType) { }

    /** Hold: sendonly/inactive stops sending (and playing). */
    void setHold(boolean hold) { }

    /** Mute: direction 0 both, 1 microphone (send), 2 speaker (receive). */
    void setMute(int direction, boolean mute) { }

    /** RFC 2833 telephone-event for one digit. */
    void sendDtmf(char digit) { }

    void stop() {
        socket.close();
    }
}
