/*
 * Acts as a SIP server and caller by hand on a UDP socket. start() launches the program pointed at
 * that socket, with a stored digest hash instead of a password and a limit of two lines. recv()
 * drops datagrams until one contains every needle, request() builds requests from bob with a
 * chosen Call-ID, To tag, CSeq and branch, and reply() answers a received request with the
 * engine's own response builder plus extra headers. All tests share the one program and socket, so
 * every test ends its calls to free the lines.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The phone against a scripted SIP peer on a UDP socket of the test: digest auth, dialog matching, lines. */
class SipBranchTest {
    static DatagramSocket peer;
    static PhoneEngine engine;
    static String server;
    /**
     * The digest HA1 is the MD5 of username, realm and password joined by colons; it is passed as
     * md5= so the program never holds the password.
     */
    static final String HA1 = SipStack.md5("alice:test:secret");

    @BeforeAll
    static void start() throws Exception {
        peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A 5 s timeout makes a missing message fail the test with SocketTimeoutException.
        peer.setSoTimeout(5000);
        server = "127.0.0.1:" + peer.getLocalPort();
        StartTest.home();
        // maxlines=2 lets the last test fill every line with two calls.
        QuariVia.main(new String[] {"wpapilistenport=" + StartTest.freePort(), "serveraddress=" + server, "username=alice", "md5=" + HA1, "maxlines=2"});
        engine = PhoneEngine.getInstance();
    }

    /** The next message from the phone whose text has every needle (others are skipped). */
    static SipMessage recv(String... needles) throws Exception {
        // Retransmissions and other messages that lack a needle are dropped. The loop ends only on
        // a match or a timeout.
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
            peer.receive(p);
            String text = new String(p.getData(), 0, p.getLength(), "UTF-8");
            boolean all = true;
            for (String n : needles) all &= text.contains(n);
            if (all) return SipMessage.parse(text);
        }
    }

    static void send(String text) throws Exception {
        byte[] b = text.getBytes("UTF-8");
        peer.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), engine.sip.localPort));
    }

    static void reply(SipMessage req, int code, String reason, String extra) throws Exception {
        String r = engine.sip.response(req, code, reason, "srv").toString();
        // The extra headers go just before the empty-body Content-Length line, so extra must end
        // with CRLF and the response must have an empty body.
        send(r.replace("Content-Length: 0\r\n", extra + "Content-Length: 0\r\n"));
    }

    /**
     * An empty toTag leaves the To tag off, as in a first request. Content-Length uses the char
     * count, which equals the byte count for the ASCII bodies used here.
     */
    static String request(String method, String callId, String toTag, int cseq, String branch, String body) {
        return method + " sip:alice@127.0.0.1:" + engine.sip.localPort + " SIP/2.0\r\nVia: SIP/2.0/UDP " + server + ";branch=z9hG4bK" + branch
                + "\r\nFrom: <sip:bob@" + server + ">;tag=bobtag\r\nTo: <sip:alice@" + server + ">" + (toTag.length() > 0 ? ";tag=" + toTag : "")
                + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:bob@" + server + ">\r\n"
                + (body.length() > 0 ? "Content-Type: application/sdp\r\n" : "") + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    /**
     * The offer lists payloads 8, 0 and 101 on port 4000.
     */
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 8 0 101\r\na=sendrecv\r\n";

    @Test
    void digestUsesStoredMd5ThenQopWithPasswordAndGivesUpOnASecondChallenge() throws Exception {
        String uri = "sip:" + server;
        SipMessage first = recv("REGISTER sip:");
        reply(first, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n1\"\r\n");
        SipMessage auth = recv("REGISTER sip:", "Authorization:");
        // The authenticated retry uses the next CSeq.
        assertEquals(first.cseq() + 1, auth.cseq());
        String a = auth.get("Authorization");
        // Without qop, response = MD5(HA1:nonce:MD5(method:uri)), built from the stored hash as
        // is.
        assertEquals(SipStack.md5(HA1 + ":n1:" + SipStack.md5("REGISTER:" + uri)), SipMessage.authParam(a, "response"));
        reply(auth, 200, "OK", "Contact: " + engine.sip.contact() + ";expires=60\r\n");
        for (int i = 0; i < 50 && !engine.quarivia.API_IsRegistered(); i++) Thread.sleep(100);
        assertTrue(engine.quarivia.API_IsRegistered());

        // Registering runs on its own thread so the test thread can answer the REGISTER it sends.
        new Thread(() -> engine.quarivia.API_Register(server, "alice", "other", "", "")).start();
        // Expires: 3600 picks the new registration out of any other REGISTER.
        reply(recv("REGISTER sip:", "Expires: 3600"), 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n2\", qop=\"auth\"\r\n");
        auth = recv("REGISTER sip:", "nonce=\"n2\"");
        a = auth.get("Authorization");
        String cnonce = SipMessage.authParam(a, "cnonce");
        String ha1 = SipStack.md5("alice:test:other");
        // With qop=auth, response = MD5(HA1:nonce:nc:cnonce:qop:MD5(method:uri)), with nc 00000001
        // on the first use of the nonce. HA1 now comes from the new password.
        assertEquals(SipStack.md5(ha1 + ":n2:00000001:" + cnonce + ":auth:" + SipStack.md5("REGISTER:" + uri)), SipMessage.authParam(a, "response"));
        // A second challenge after an authenticated attempt makes the registrar give up and report
        // the failure reason.
        reply(auth, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n3\"\r\n");
        for (int i = 0; i < 50 && engine.registrar.state != SipRegistrar.FAILED; i++) Thread.sleep(100);
        assertEquals("Wrong username or password (401 Unauthorized)", engine.quarivia.API_GetRegFailReason(true));
        // No REGISTER answering nonce n3 may follow. recv never returns null, so the assertion
        // fails only if such a message arrives; a timeout is the expected result.
        peer.setSoTimeout(700);
        try {
            assertNull(recv("nonce=\"n3\""));
        } catch (java.net.SocketTimeoutException e) {
        } finally {
            peer.setSoTimeout(5000);
        }
    }

    @Test
    void requestsMatchTheirDialogByTagsBranchAndCseq() throws Exception {
        send(request("INVITE", "c1", "", 1, "i1", SDP));
        String tag = recv("180 Ringing", "Call-ID: c1").tag("To");
        // A CANCEL with a branch different from the INVITE's matches no transaction and gets 481.
        send(request("CANCEL", "c1", "", 1, "other", ""));
        recv("481 ", "CANCEL", "Call-ID: c1");
        // A BYE with a wrong To tag matches no dialog and gets 481.
        send(request("BYE", "c1", "wrong", 2, "b1", ""));
        recv("481 ", "BYE", "Call-ID: c1");
        // The matching branch ends the transaction: 200 to the CANCEL and 487 to the INVITE.
        send(request("CANCEL", "c1", "", 1, "i1", ""));
        recv("200 OK", "CANCEL", "Call-ID: c1");
        recv("487 ", "INVITE", "Call-ID: c1");
        assertEquals("Cancelled", engine.quarivia.API_GetDiscReasonText(""));

        send(request("INVITE", "c2", "", 5, "i2", SDP));
        tag = recv("180 Ringing", "Call-ID: c2").tag("To");
        assertTrue(engine.quarivia.API_Accept(-1));
        SipMessage ok = recv("200 OK", "Call-ID: c2", "INVITE");
        // The answer keeps payloads 8 and 101 of the offer and leaves out 0.
        assertTrue(ok.body.contains("m=audio ") && ok.body.contains("RTP/AVP 8 101"), ok.body);
        send(request("ACK", "c2", tag, 5, "a2", ""));
        // A BYE reusing the INVITE's CSeq 5 is refused with 500, and the call keeps speaking.
        send(request("BYE", "c2", tag, 5, "b2", ""));
        recv("500 ", "BYE", "Call-ID: c2");
        assertEquals(CallSession.SPEAKING, engine.quarivia.API_GetLineStatus(1));
        // A higher CSeq is accepted and the call ends as a remote hangup.
        send(request("BYE", "c2", tag, 6, "b3", ""));
        recv("200 OK", "BYE", "Call-ID: c2");
        assertEquals("Remote hangup", engine.quarivia.API_GetDiscReasonText(""));
    }

    @Test
    void sipGettersOfARingingLineGiveTheInvite() throws Exception {
        send(request("INVITE", "g1", "", 1, "g1", SDP));
        recv("180 Ringing", "Call-ID: g1");
        int line = engine.quarivia.CallIDToLine("g1");
        assertEquals("g1", engine.quarivia.API_GetSIPHeader(line, "Call-ID"));
        // Rejecting frees the line for the following tests.
        assertTrue(engine.quarivia.API_Reject(line));
    }

    @Test
    void conferenceByNameResumesAHeldLine() throws Exception {
        send(request("INVITE", "f1", "", 1, "f1", SDP));
        String tag = recv("180 Ringing", "Call-ID: f1").tag("To");
        assertTrue(engine.quarivia.API_Accept(-1));
        recv("200 OK", "Call-ID: f1");
        send(request("ACK", "f1", tag, 1, "f2", ""));
        int line = engine.quarivia.CallIDToLine("f1");
        // Holding sends a re-INVITE with a=sendonly, which reply accepts.
        assertTrue(engine.quarivia.API_Hold(line, true));
        reply(recv("INVITE sip:bob", "Call-ID: f1", "a=sendonly"), 200, "OK", "");
        // A conference by name resumes the held line with a=sendrecv.
        assertTrue(engine.quarivia.API_Conf("carol"));
        reply(recv("INVITE sip:bob", "Call-ID: f1", "a=sendrecv"), 200, "OK", "");
        assertEquals("Speaking (conference)", engine.quarivia.API_GetLineStatusText(line));
        // Line -2 hangs up every line, as the last test shows with a BYE and a 603 on two lines.
        assertTrue(engine.quarivia.API_Hangup(-2, ""));
    }

    @Test
    void callsTakeFreeLinesAndLineMinusOnePrefersSelectedThenSpeaking() throws Exception {
        send(request("INVITE", "l1", "", 1, "l1", SDP));
        recv("180 Ringing", "Call-ID: l1");
        send(request("INVITE", "l2", "", 1, "l2", SDP));
        recv("180 Ringing", "Call-ID: l2");
        // Both lines of maxlines=2 are in use, so the third call gets 486.
        send(request("INVITE", "l3", "", 1, "l3", SDP));
        recv("486 Busy Here", "Call-ID: l3");
        assertEquals(2, engine.quarivia.CallIDToLine("l2"));
        // With no line selected, -1 answers the first ringing call, l1.
        assertTrue(engine.quarivia.API_Accept(-1));
        recv("200 OK", "Call-ID: l1");
        // With no line selected, -1 reports the speaking line.
        assertEquals(CallSession.SPEAKING, engine.quarivia.API_GetLineStatus(-1));
        engine.callManager.selectedLine = 2;
        assertEquals(CallSession.INCOMING, engine.quarivia.API_GetLineStatus(-1));
        engine.callManager.selectedLine = -1;
        // Hangup on -2 sends BYE for the answered call and 603 for the ringing one.
        assertTrue(engine.quarivia.API_Hangup(-2, ""));
        recv("BYE sip:bob", "Call-ID: l1");
        recv("603 ", "Call-ID: l2");
        assertEquals(0, engine.quarivia.API_GetCurrentConnectedCallCount());
    }
}
