/*
 * A daemon thread receives UDP datagrams, parses them and routes each one. Responses go to the
 * client transaction keyed by Via branch plus method. A repeated request gets its stored answer
 * again, and other requests go to engine.onSipRequest. Outgoing requests get a new Via branch and
 * a transaction that tick resends at doubling intervals until a final answer comes or 32 s pass,
 * when the handler gets a made-up 408. A first 401 or 407 is answered by authorize with digest
 * credentials before any handler sees it.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * SIP over UDP: one socket on the signalingport setting (0: any), client transactions that resend
 * a request until its final answer (and answer digest challenges), the last answer of each server
 * transaction for resent requests, and the hand-over of requests to the engine's parts.
 */
public class SipStack extends Thread {

    /** Gets the final answer (or 408 on timeout) and the provisional ones of a request. */
    interface Handler {
        /**
         * In this class it is called from received and tick, both on the receive loop's thread.
         */
        void onResponse(SipMessage request, SipMessage response);
    }

    static class ClientTx {
        SipMessage request;
        String data;
        InetAddress host;
        int port;
        Handler handler;
        /**
         * start is the first send, next the time of the next resend, and interval the current gap,
         * starting at 500 ms.
         */
        long start, next, interval = 500;
        /**
         * Set by a 1xx. From then on an INVITE is neither resent nor timed out by tick.
         */
        boolean provisional;
        int authTries;
    }

    PhoneEngine engine;
    DatagramSocket socket;
    String localIp = "127.0.0.1";
    int localPort;
    boolean running = true;
    Hashtable<String, ClientTx> clients = new Hashtable<String, ClientTx>();
    // key branch+method: the last answer sent to a request, to resend it when the request comes again
    Hashtable<String, Object[]> answered = new Hashtable<String, Object[]>();
    /**
     * Keys of answered in the order first added, so the oldest can be dropped once there are more
     * than 200.
     */
    ArrayList<String> answeredOrder = new ArrayList<String>();
    long lastKeepAlive = 0;

    SipStack(PhoneEngine engine) throws Exception {
        this.engine = engine;
        // A signalingPort of 0 or less lets the OS pick a port. The 100 ms receive timeout makes
        // the loop run tick about ten times a second even when idle.
        socket = new DatagramSocket(engine.signalingPort > 0 ? engine.signalingPort : 0);
        socket.setSoTimeout(100);
        localPort = socket.getLocalPort();
        setName("SIP");
        setDaemon(true);
    }

    static String randomId() {
        // Hex of random bits XORed with nanoTime, with the first two hex digits dropped.
        return Long.toHexString(Double.doubleToLongBits(Math.random()) ^ System.nanoTime()).substring(2);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(PhoneEngine.strToBytes(s));
            StringBuilder sb = new StringBuilder();
            // %02x per byte gives 32 lowercase hex characters.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    //////////////////////// who we are

    /** The local address the server is reached from. */
    void findLocalIp(String serverIp) {
        // Connecting a UDP socket sends nothing. It only makes the OS pick the route and local
        // address toward the server. A configured engine.localIp overrides the result.
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(InetAddress.getByName(serverIp), 5060);
            String ip = s.getLocalAddress().getHostAddress();
            if (!ip.equals("0.0.0.0")) localIp = ip;
        } catch (Exception e) {
            engine.logError(4, "local address", e);
        }
        if (engine.localIp.length() > 0) localIp = engine.localIp;
    }

    String contact() { return "<sip:" + engine.sipUser() + "@" + localIp + ":" + localPort + ">"; }
    String myUri() { return "sip:" + engine.sipUser() + "@" + engine.sipDomainOf(); }
    String displayName() { return engine.sipCredential("displayname"); }
    String userAgent() { return PhoneEngine.userAgent.length() > 0 ? PhoneEngine.userAgent : PhoneEngine.productName; }

    /** sip:user@domain for a user, number or URI. */
    String uriFor(String peer) {
        peer = peer.trim();
        if (peer.startsWith("sip:") || peer.startsWith("sips:")) return peer;
        if (peer.indexOf('@') > 0) return "sip:" + peer;
        return "sip:" + peer + "@" + engine.sipDomainOf();
    }

    //////////////////////// sending

    /** Adds the Via of a new transaction. */
    void addVia(SipMessage m) {
        // Inserted at index 0 as the top Via. The branch starts with the z9hG4bK cookie of RFC
        // 3261, and rport asks the server to answer to our source port.
        m.headers.add(0, new String[] {"Via", "SIP/2.0/UDP " + localIp + ":" + localPort + ";branch=z9hG4bK" + randomId() + ";rport"});
        if (m.get("Max-Forwards").length() < 1) m.add("Max-Forwards", "70");
    }

    /** Sends a request in a new client transaction; handler gets its answers. */
    boolean sendRequest(SipMessage req, Handler handler) {
        // a CANCEL keeps the Via (branch) of its INVITE
        if (!req.method.equals("CANCEL") || req.get("Via").length() < 1) {
            req.remove("Via");
            addVia(req);
        }
        // The first Route, when present, decides where the datagram goes. Otherwise the
        // Request-URI does.
        String target = req.getAll("Route").size() > 0 ? SipMessage.uriOf(req.getAll("Route").get(0)) : req.uri;
        ClientTx tx = new ClientTx();
        tx.request = req;
        tx.handler = handler;
        tx.data = req.toString();
        try {
            String hp = SipMessage.hostPortOf(target);
            // Falls back to port 5060 when the host part has no port.
            tx.host = InetAddress.getByName(engine.resolveAddress(engine.getHost(hp, 5060)));
            tx.port = engine.getPort(hp, 5060);
        } catch (Exception e) {
            engine.logError(3, "SIP cannot resolve " + target, e);
            return false;
        }
        engine.onSipSent(req);
        // An ACK gets no answer, so it is sent once and not tracked.
        if (!req.method.equals("ACK")) {
            tx.start = PhoneEngine.currentTimeMs();
            tx.next = tx.start + tx.interval;
            // The key must match the lookup in received, which uses a response's branch plus its
            // CSeq method.
            clients.put(branch(req) + req.method, tx);
        }
        return sendRaw(tx.data, tx.host, tx.port);
    }

    /** Adds CRLF-separated "Name: value" headers (the customsipheader setting or a line's own). */
    static void addHeaders(SipMessage m, String headers) {
        for (String h : headers.split("\r?\n")) {
            int p = h.indexOf(':');
            if (p > 0) m.add(h.substring(0, p).trim(), h.substring(p + 1).trim());
        }
    }

    boolean sendRaw(String data, InetAddress host, int port) {
        try {
            byte[] b = PhoneEngine.strToBytes(data);
            socket.send(new DatagramPacket(b, b.length, host, port));
            if (engine.logLevel >= 6) engine.log(6, "EVENT,SIP sent to " + host.getHostAddress() + ":" + port + "\r\n" + data);
            return true;
        } catch (Exception e) {
            engine.logError(3, "SIP send", e);
            return false;
        }
    }

    static String branch(SipMessage m) { return SipMessage.param(m.get("Via"), "branch"); }

    /** The answer to a received request, with its Via, From, To (and our tag), Call-ID and CSeq. */
    SipMessage response(SipMessage req, int code, String reason, String toTag) {
        SipMessage r = new SipMessage();
        r.code = code;
        r.reason = reason;
        for (String via : req.getAll("Via")) r.add("Via", via);
        r.add("From", req.get("From"));
        String to = req.get("To");
        // The tag is added only to answers above 100 when the request's To has none. A 180 to a
        // new INVITE gets ";tag=" + toTag, while 100 Trying echoes To unchanged.
        if (code > 100 && req.tag("To").length() < 1 && toTag != null && toTag.length() > 0) to += ";tag=" + toTag;
        r.add("To", to);
        r.add("Call-ID", req.get("Call-ID"));
        r.add("CSeq", req.get("CSeq"));
        // Record-Route is copied into 1xx and 2xx answers to INVITE and SUBSCRIBE.
        if (code < 300 && (req.method.equals("INVITE") || req.method.equals("SUBSCRIBE"))) {
            for (String rr : req.getAll("Record-Route")) r.add("Record-Route", rr);
        }
        r.add("Server", userAgent());
        return r;
    }

    /** Sends an answer back to where the request came from and keeps it for resent requests. */
    void respond(SipMessage req, SipMessage resp) {
        String data = resp.toString();
        try {
            InetAddress host = InetAddress.getByName(req.srcHost);
            sendRaw(data, host, req.srcPort);
            String key = branch(req) + req.method;
            // Holds the 200 most recent keys. A later answer to the same key, such as 200 after
            // 180, replaces the data but keeps the key's original position.
            if (!answered.containsKey(key)) answeredOrder.add(key);
            answered.put(key, new Object[] {data, host, req.srcPort});
            while (answeredOrder.size() > 200) answered.remove(answeredOrder.remove(0));
        } catch (Exception e) {
            engine.logError(3, "SIP respond", e);
        }
        engine.onSipSent(resp);
    }

    void respond(SipMessage req, int code, String reason, String toTag) {
        respond(req, response(req, code, reason, toTag));
    }

    //////////////////////// receiving

    public void run() {
        engine.registerThread("SIP");
        Helper.initThread();
        // 65535 bytes hold any UDP datagram.
        byte[] buf = new byte[65535];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (java.net.SocketTimeoutException e) {
                    p = null;
                }
                if (p != null) {
                    String text = PhoneEngine.bytesToStr(p.getData(), 0, p.getLength());
                    if (text.trim().length() > 0) {
                        if (engine.logLevel >= 6) engine.log(6, "EVENT,SIP received from " + p.getAddress().getHostAddress() + ":" + p.getPort() + "\r\n" + text);
                        SipMessage m = SipMessage.parse(text);
                        if (m != null) {
                            m.srcHost = p.getAddress().getHostAddress();
                            m.srcPort = p.getPort();
                            received(m);
                        }
                    }
                }
                // Runs after every datagram and after every 100 ms timeout.
                tick();
            } catch (Throwable t) {
                // After close sets running to false, the exception from the closed socket is not
                // logged.
                if (running) engine.logError(3, "SIP receive", t);
            }
        }
    }

    void received(SipMessage m) {
        engine.onSipReceived(m);
        if (!m.isRequest()) {
            // Matching on branch plus CSeq method keeps a CANCEL and its INVITE apart, since they
            // share a branch.
            ClientTx tx = clients.get(branch(m) + m.cseqMethod());
            if (tx == null) {
                engine.onStrayResponse(m);
                return;
            }
            if (m.code < 200) {
                tx.provisional = true;
                tx.handler.onResponse(tx.request, m);
                return;
            }
            // The transaction is removed first. authorize then registers a new one under a new
            // branch.
            clients.remove(branch(m) + m.cseqMethod());
            // A non-2xx final answer to an INVITE is acknowledged here by the stack. A 2xx is not
            // acknowledged here.
            if (tx.request.method.equals("INVITE") && m.code >= 300) sendRaw(ackFor(tx.request, m).toString(), tx.host, tx.port);
            // Only the first challenge is answered. authorize copies authTries onto the new
            // transaction, so a second 401 or 407 goes to the handler.
            if ((m.code == 401 || m.code == 407) && tx.authTries < 1 && authorize(tx, m)) return;
            tx.handler.onResponse(tx.request, m);
            return;
        }
        String key = branch(m) + m.method;
        Object[] old = answered.get(key);
        // A repeated request with the same branch and method gets the stored answer again and
        // never reaches the engine. ACKs are always passed on.
        if (old != null && !m.method.equals("ACK")) {
            sendRaw((String) old[0], (InetAddress) old[1], (Integer) old[2]);
            return;
        }
        engine.onSipRequest(m);
    }

    /** The ACK of a non-2xx final answer to an INVITE: same branch, hop by hop. */
    SipMessage ackFor(SipMessage invite, SipMessage resp) {
        SipMessage ack = SipMessage.request("ACK", invite.uri);
        // Reusing the INVITE's Via keeps its branch. To comes from the response so it carries the
        // remote tag.
        ack.add("Via", invite.get("Via"));
        for (String r : invite.getAll("Route")) ack.add("Route", r);
        ack.add("Max-Forwards", "70");
        ack.add("From", invite.get("From"));
        ack.add("To", resp.get("To"));
        ack.add("Call-ID", invite.get("Call-ID"));
        ack.add("CSeq", invite.cseq() + " ACK");
        return ack;
    }

    /**
     * Answers a digest challenge (RFC 2617): the request goes again with a new branch, the next
     * CSeq and the credentials. HA1 is MD5 of user:realm:password, or the stored md5 credential.
     */
    boolean authorize(ClientTx tx, SipMessage challenge) {
        String header = challenge.code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
        String ch = challenge.get(header);
        String realm = SipMessage.authParam(ch, "realm");
        String nonce = SipMessage.authParam(ch, "nonce");
        String qop = SipMessage.authParam(ch, "qop");
        String opaque = SipMessage.authParam(ch, "opaque");
        String user = engine.sipAuthName();
        String ha1 = engine.sipCredential("md5");
        // A set password always wins. Otherwise the stored md5 credential is used directly as HA1,
        // unless it is empty or "MD5AUTH".
        if (ha1.length() < 1 || ha1.equalsIgnoreCase("MD5AUTH") || engine.sipCredential("password").length() > 0) {
            ha1 = md5(user + ":" + realm + ":" + engine.sipCredential("password"));
        }
        SipMessage req = tx.request;
        String uri = req.uri;
        String ha2 = md5(req.method + ":" + uri);
        String value = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", algorithm=MD5";
        if (qop.length() > 0) {
            String cnonce = randomId();
            // Always sends qop=auth with nc 00000001, since each challenge is answered once.
            // response = MD5(HA1:nonce:00000001:cnonce:auth:HA2).
            value += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
        } else {
            value += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        }
        if (opaque.length() > 0) value += ", opaque=\"" + opaque + "\"";
        // Dropping the Via makes sendRequest add a new branch, so the retry is a new transaction.
        req.remove("Via");
        req.remove("Authorization");
        req.remove("Proxy-Authorization");
        req.add(challenge.code == 401 ? "Authorization" : "Proxy-Authorization", value);
        // The retry takes the next CSeq, e.g. 5 REGISTER becomes 6 REGISTER.
        req.set("CSeq", (req.cseq() + 1) + " " + req.method);
        int tries = tx.authTries + 1;
        boolean ok = sendRequest(req, tx.handler);
        ClientTx again = clients.get(branch(req) + req.method);
        if (again != null) again.authTries = tries;
        return ok;
    }

    /** Resends requests without a final answer; a request without any answer in 32 s gets 408. */
    void tick() {
        long now = PhoneEngine.currentTimeMs();
        // Iterates over a copy so entries can be removed inside the loop.
        for (ClientTx tx : clients.values().toArray(new ClientTx[0])) {
            if (tx.provisional && tx.request.method.equals("INVITE")) continue;
            // 32 s counted from the first send, whatever the number of resends.
            if (now - tx.start > 32000) {
                clients.remove(branch(tx.request) + tx.request.method);
                SipMessage timeout = new SipMessage();
                timeout.code = 408;
                timeout.reason = "Request Timeout";
                // The 408 shares the request's headers so handlers still find Call-ID and CSeq.
                // Its srcHost stays "", which SipRegistrar reads as no answer.
                timeout.headers = tx.request.headers;
                tx.handler.onResponse(tx.request, timeout);
            } else if (now >= tx.next) {
                sendRaw(tx.data, tx.host, tx.port);
                // Gaps run 500, 1000, 2000, then 4000 ms for every later resend.
                tx.interval = Math.min(tx.interval * 2, 4000);
                tx.next = now + tx.interval;
            }
        }
        engine.onSipTick(now);
    }

    void close() {
        // running is cleared before closing so the receive error caused by the closed socket is
        // not logged.
        running = false;
        socket.close();
    }
}
