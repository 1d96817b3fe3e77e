/*
 * Holds the state of the call on one line and turns it into SDP and media. The call handling fills
 * the SIP messages and flags. sdp builds our offer or answer from the hold flags and the codec
 * list. readSdp parses a remote body into remoteHost, remotePort, remoteCodecs and remoteDirection
 * and picks payloadType. startMedia then hands these to the RtpSession, so readSdp has to run
 * first: startMedia does nothing while payloadType is below 0 or remotePort is below 1.
 */
package quarivia;

import java.util.ArrayList;

/**
 * One call on one line: its dialog, state, SDP (audio codecs, hold direction, video line), media
 * and the SIP messages last sent and received on the line.
 */
public class CallSession extends SipDialog {
    /**
     * These values index STATUS_TEXT, so the two must stay in the same order.
     */
    static final int IDLE = 0, CALLING = 1, RINGING = 2, INCOMING = 3, SPEAKING = 4, FINISHED = 5;
    static final String[] STATUS_TEXT = {"Idle", "Calling...", "Ringing...", "Incoming...", "Speaking", "Finished"};

    int line = 0;
    int state = IDLE;
    boolean incoming = false;
    String peer = "";
    SipMessage invite = null;
    SipMessage ack = null;
    SipMessage lastSent = null;
    SipMessage lastReceived = null;
    String headers = "";
    RtpSession media = null;
    /**
     * -1 means no codec has been agreed; sdp and startMedia both test for a value below 0.
     */
    int payloadType = -1;
    boolean hold = false;
    boolean remoteHold = false;
    boolean muted = false;
    boolean ignored = false;
    boolean conference = false;
    boolean answered = false;
    int redirects = 0;
    // 0 audio, 1 video, 2 screen share
    int callType = 0;
    boolean video = false;
    boolean videoLine = false;
    int remoteVideoPort = 0;
    String remoteHost = "";
    int remotePort = 0;
    ArrayList<Integer> remoteCodecs = new ArrayList<Integer>();
    String remoteDirection = "sendrecv";
    String discReason = "";
    long startTime = PhoneEngine.currentTimeMs();
    long connectTime = 0;
    long endTime = 0;
    /**
     * sdp post-increments this each time it runs, so every SDP body carries a higher o= version
     * than the one before.
     */
    int sdpVersion = 1;

    String statusText() {
        // For example, with hold set, conference on and a screen share with a remote video port,
        // the text is "Hold (conference) (screen share)".
        if (state != SPEAKING) return STATUS_TEXT[state];
        String s = hold ? "Hold" : remoteHold ? "Held" : "Speaking";
        if (conference) s += " (conference)";
        if (videoActive()) s += callType == 2 ? " (screen share)" : " (video)";
        return s;
    }

    /**
     * Needs both our video flag and a video port greater than 0 from the last remote SDP that
     * readSdp took.
     */
    boolean videoActive() { return video && remoteVideoPort > 0; }

    boolean active() { return state != IDLE && state != FINISHED; }

    /** PCMU (0) and PCMA (8) in the order of their levels, higher first; a level under 1 is left out. */
    static ArrayList<Integer> localCodecs(PhoneEngine e) {
        // The list is a fresh copy, and PCMU (0) is added when the engine offers none, so an offer
        // always names at least one codec.
        ArrayList<Integer> list = new ArrayList<Integer>(e.audioPayloadTypes());
        if (list.size() < 1) list.add(0);
        return list;
    }

    /** Our SDP: an offer with every local codec, or an answer with the chosen one. */
    String sdp(PhoneEngine e, String ip, boolean offer) {
        // Both sides holding gives inactive, only we holding gives sendonly, and only the remote
        // holding gives recvonly.
        String dir = hold && remoteHold ? "inactive" : hold ? "sendonly" : remoteHold ? "recvonly" : "sendrecv";
        if (!offer && remoteDirection.equals("inactive")) dir = "inactive";
        // An answer with a chosen codec starts empty and gets only payloadType on the next line.
        // localCodecs never returns an empty list, so that line adds nothing in the other cases.
        ArrayList<Integer> codecs = offer || payloadType < 0 ? localCodecs(e) : new ArrayList<Integer>();
        if (codecs.size() < 1) codecs.add(payloadType);
        StringBuilder pts = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        for (int pt : codecs) {
            pts.append(' ').append(pt);
            // Any payload type other than 0 is mapped as PCMA.
            maps.append("a=rtpmap:").append(pt).append(pt == 0 ? " PCMU/8000\r\n" : " PCMA/8000\r\n");
        }
        int port = media != null ? media.localPort() : 0;
        // Telephone-event 101 always follows the codecs, so codecs [0, 8] on port 4000 give
        // "m=audio 4000 RTP/AVP 0 8 101".
        String s = "v=0\r\no=- " + (startTime / 1000) + " " + (sdpVersion++) + " IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + "m=audio " + port + " RTP/AVP" + pts + " 101\r\n" + maps + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\na=" + dir + "\r\n";
        if (video || videoLine || (!offer && remoteVideoPort > 0)) {
            // When video is off, the m=video line is still written with port 0, which refuses the
            // stream while keeping the line count the remote SDP had.
            boolean on = video && (offer || remoteVideoPort > 0);
            s += "m=video " + (on ? port + 2 : 0) + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" + (callType == 2 ? "a=content:slides\r\n" : "") + "a=" + dir + "\r\n";
            // Once set, this keeps the video line in every later re-offer.
            videoLine = true;
        }
        return s;
    }

    /** Reads the remote SDP; an offer also sets remote hold from its direction. */
    void readSdp(String body, boolean offer) {
        // A body without any m= line leaves every remote field as it was.
        if (body == null || body.indexOf("m=") < 0) return;
        String kind = "";
        String dir = "sendrecv";
        // Cleared first, so a body without a video line turns remote video off.
        remoteVideoPort = 0;
        for (String l : body.split("\r?\n")) {
            l = l.trim();
            if (l.startsWith("c=IN IP4 ")) remoteHost = l.substring(9).trim();
            else if (l.startsWith("m=")) {
                // p[1] is the port and the payload types start at p[3]. A type that cannot be
                // parsed becomes -1.
                String[] p = l.substring(2).split(" ");
                kind = p[0];
                if (kind.equals("audio")) {
                    remotePort = PhoneEngine.toInt(p[1], 0);
                    remoteCodecs.clear();
                    for (int i = 3; i < p.length; i++) remoteCodecs.add(PhoneEngine.toInt(p[i], -1));
                } else if (kind.equals("video")) {
                    remoteVideoPort = PhoneEngine.toInt(p[1], 0);
                    videoLine = true;
                }
            } else if (l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive") || l.equals("a=sendrecv")) {
                // Direction lines in the video section are ignored, so only session-level or audio
                // direction sets hold.
                if (!kind.equals("video")) dir = l.substring(2);
            } else if (l.equals("a=content:slides") && remoteVideoPort > 0) {
                // Counted only after an m=video line with a port greater than 0.
                callType = 2;
            }
        }
        if (remoteHost.equals("0.0.0.0")) dir = "inactive";
        remoteDirection = dir;
        // Only an offer changes remoteHold; an answer just records the direction.
        if (offer) remoteHold = dir.equals("sendonly") || dir.equals("inactive");
        payloadType = -1;
        // Picks the first remote type we also offer. In an answer, 0 or 8 is taken even if we left
        // it out. With our list [0], the answer "8 101" gives 8, while the offer "8 101" gives -1.
        ArrayList<Integer> ours = localCodecs(PhoneEngine.getInstance());
        for (int pt : remoteCodecs) {
            if (ours.contains(pt) || (!offer && (pt == 0 || pt == 8))) {
                payloadType = pt;
                break;
            }
        }
    }

    /** Starts or updates the media after an SDP exchange. */
    void startMedia() {
        if (media == null || payloadType < 0 || remotePort < 1) return;
        String me = media.engine.getString("username", "");
        // On an incoming call the peer is the caller and we are the called party; the reverse
        // holds on an outgoing call.
        media.setCallInfo(line, callId, incoming ? peer : me, incoming ? me : peer);
        media.start(remoteHost, remotePort, payloadType);
        // Applied after start, so the media follows a hold from either side.
        media.setHold(hold || remoteHold);
    }

    void stopMedia() {
        if (media != null) media.stop();
    }
}
