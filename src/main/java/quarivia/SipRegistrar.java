/*
 * Keeps one registration alive. register resolves the server, sets up a ServerState plus a Call-ID
 * and From tag for it, and sends REGISTER through SipStack with this object as handler. onResponse
 * turns final answers into one of the states below, schedules the next refresh and adjusts the
 * try, connect and working counters, saving them after each change. tick, given the current time,
 * resends REGISTER once the refresh time is reached. unregister sends Expires 0 and polls the
 * state until the answer arrives or the wait ends.
 */
package quarivia;

/**
 * Registration with the SIP server: REGISTER with digest auth, refresh before expiry, unregister
 * with Expires 0, the fail reason, status events, and the ServerState statistics of the server.
 */
public class SipRegistrar implements SipStack.Handler {
    static final int NONE = 0, REGISTERING = 1, REGISTERED = 2, FAILED = 3, UNREGISTERED = 4;

    PhoneEngine engine;
    int state = NONE;
    String statusText = "";
    String failReason = "";
    String failCode = "";
    /**
     * The Call-ID and From tag stay the same across refreshes, so the server sees one
     * registration. They change only when the server name changes.
     */
    String callId = "";
    String fromTag = "";
    /**
     * Grows by one per REGISTER and is raised to any higher CSeq seen, since authorize resends
     * with CSeq + 1.
     */
    int cseq = 0;
    int expires = 0;
    /**
     * Time in ms at which tick sends the next REGISTER.
     */
    long refreshAt = 0;
    boolean unregistering = false;
    boolean serverAnswered = false;
    boolean autoCallDone = false;
    ServerState server = null;

    SipRegistrar(PhoneEngine engine) {
        this.engine = engine;
    }

    /** Resolves the server through DnsThread, counts the try in ServerState and sends REGISTER. */
    boolean register() {
        String srv = engine.normalizeAddress(engine.sipServer());
        if (srv.length() < 1 || engine.sipUser().length() < 1) {
            fail("", "No server address or username");
            return false;
        }
        DnsThread dns = new DnsThread(engine, srv);
        dns.start();
        try {
            // Waits up to 5 s for DnsThread. An interrupt is ignored, and resolveAddress is called
            // either way.
            dns.join(5000);
        } catch (InterruptedException e) {
        }
        String ip = engine.resolveAddress(srv);
        // The local IP must be found before the Call-ID below is built, because both the Call-ID
        // and the Contact use it.
        engine.sip.findLocalIp(ip);
        if (server == null || !server.hostName.equals(srv)) {
            server = new ServerState(engine);
            server.currentServer = ServerState.MAIN;
            server.hostName = srv;
            server.serverId = engine.normalizeKey(srv);
            server.loadAndScaleStats();
            callId = SipStack.randomId() + "@" + engine.sip.localIp;
            fromTag = SipStack.randomId();
        }
        server.tryCount++;
        server.saveStats();
        unregistering = false;
        // The requested expiry is registerInterval, or 3600 s when that is 0 or less.
        expires = engine.registerInterval > 0 ? (int) engine.registerInterval : 3600;
        setStatus(REGISTERING, "Registering...");
        return send(expires);
    }

    boolean unregister(int waitMs) {
        if (server == null || (state != REGISTERED && state != REGISTERING)) return false;
        unregistering = true;
        // With unregistering set, the next final answer ends in UNREGISTERED, whether it is a
        // success or a failure.
        boolean sent = send(0);
        // Polls every 20 ms until the answer sets UNREGISTERED or waitMs runs out.
        long end = PhoneEngine.currentTimeMs() + waitMs;
        while (state != UNREGISTERED && PhoneEngine.currentTimeMs() < end) PhoneEngine.sleepMs(20);
        return sent;
    }

    boolean send(int exp) {
        String aor = "sip:" + engine.sipUser() + "@" + server.hostName;
        SipMessage m = SipMessage.request("REGISTER", "sip:" + server.hostName);
        String name = engine.sipCredential("displayname");
        m.add("From", (name.length() > 0 ? "\"" + name + "\" " : "") + "<" + aor + ">;tag=" + fromTag);
        m.add("To", "<" + aor + ">");
        m.add("Call-ID", callId);
        m.add("CSeq", (++cseq) + " REGISTER");
        m.add("Contact", engine.sip.contact());
        m.add("Expires", PhoneEngine.intToString(exp));
        m.add("Allow", "INVITE, ACK, BYE, CANCEL, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, INFO, REFER");
        m.add("User-Agent", engine.sip.userAgent());
        SipStack.addHeaders(m, engine.customSipHeaders);
        return engine.sip.sendRequest(m, this);
    }

    public void onResponse(SipMessage req, SipMessage resp) {
        // Provisional answers are ignored.
        if (resp.code < 200) return;
        // After a digest retry the request carries a higher CSeq than ours. Adopting it keeps the
        // next REGISTER increasing.
        if (req.cseq() > cseq) cseq = req.cseq();
        if (resp.code < 300) {
            serverAnswered = true;
            if (unregistering) {
                setStatus(UNREGISTERED, "Unregistered.");
                return;
            }
            // The granted time comes from the first Contact's expires parameter, else the Expires
            // header, else the requested value. A Contact whose URI equals our own contact then
            // overrides it.
            int granted = PhoneEngine.toInt(SipMessage.param(resp.get("Contact"), "expires"), PhoneEngine.toInt(resp.get("Expires"), expires));
            for (String c : resp.getAll("Contact")) {
                if (SipMessage.uriOf(c).equals(SipMessage.uriOf(engine.sip.contact()))) granted = PhoneEngine.toInt(SipMessage.param(c, "expires"), granted);
            }
            if (granted < 1) granted = expires;
            // Refreshes at 80% of the granted time: 3600 s granted gives 3600 × 800 = 2,880,000
            // ms.
            refreshAt = PhoneEngine.currentTimeMs() + granted * 800L;
            server.connectCount++;
            server.workingCount++;
            server.saveStats();
            failReason = "";
            failCode = "";
            if (state != REGISTERED) setStatus(REGISTERED, "Registered.");
            // The automatic call happens only on the first successful registration of this object.
            if (!autoCallDone && engine.quarivia != null && engine.quarivia.auto_call) {
                autoCallDone = true;
                String to = engine.quarivia.GetFieldCallto();
                if (to.length() < 1) to = engine.getString("callto", "");
                if (to.length() > 0) engine.callManager.call(-1, to, 0);
            }
            return;
        }
        // A response without a source host is the 408 that SipStack.tick makes, which means the
        // server never answered.
        if (resp.srcHost.length() < 1) {
            serverAnswered = false;
            server.connectCount--;
            fail("408", "No answer from the server");
        } else {
            serverAnswered = true;
            server.connectCount++;
            // 401 and 407 reach here only after the stack's single digest retry. Those and 403 are
            // reported as bad credentials.
            fail(resp.code + " " + resp.reason, resp.code == 401 || resp.code == 407 || resp.code == 403 ? "Wrong username or password" : resp.reason);
        }
        server.workingCount--;
        server.saveStats();
    }

    void fail(String code, String reason) {
        failCode = code;
        failReason = reason;
        if (unregistering) setStatus(UNREGISTERED, "Unregistered.");
        else setStatus(FAILED, "Registration failed: " + reason + (code.length() > 0 ? " (" + code + ")" : ""));
    }

    void setStatus(int st, String text) {
        state = st;
        statusText = text;
        engine.sendNotification("STATUS,-1," + text);
        if (engine.quarivia != null) engine.quarivia.SetStatusText(text);
    }

    void tick(long now) {
        if (state == REGISTERED && !unregistering && now >= refreshAt) {
            // Pushes refreshAt 30 s ahead so tick doesn't resend on every call while the answer is
            // pending. A success sets the real refresh time.
            refreshAt = now + 30000;
            server.tryCount++;
            server.saveStats();
            send(expires);
        }
    }
}
