/*
 * Keeps two lists of subscription dialogs: subs for the SUBSCRIBEs we send and watchers for peers
 * subscribed to our presence or dialog state. Outgoing requests are sent with this handler, so
 * onResponse routes each final answer by method: MESSAGE and OPTIONS answers become notifications,
 * and SUBSCRIBE answers either schedule a refresh or drop the subscription. Incoming NOTIFY and
 * SUBSCRIBE requests are matched against these lists with find, and tick drives both the watcher
 * expiry and the refreshes. Both lists are Vectors and are walked over array snapshots, so entries
 * can be removed during a loop.
 */
package quarivia;

import java.util.Vector;

/**
 * Subscriptions and messages outside calls: our SUBSCRIBEs to presence, dialog (BLF) and
 * message-summary (voicemail) and their NOTIFYs; watchers of our own presence and dialog state;
 * chat by MESSAGE; OPTIONS capability requests.
 */
public class SubsHandler implements SipStack.Handler {

    /**
     * One subscription dialog, ours or a watcher's; expiresAt is set only for watchers, refreshAt
     * only for ours (0 means no refresh is due), and version numbers the dialog-info documents
     * sent to a watcher.
     */
    static class Sub extends SipDialog {
        String event = "";
        String user = "";
        long expiresAt = 0;
        long refreshAt = 0;
        int version = 0;
    }

    PhoneEngine engine;
    Vector<Sub> subs = new Vector<Sub>();
    Vector<Sub> watchers = new Vector<Sub>();

    SubsHandler(PhoneEngine engine) {
        this.engine = engine;
    }

    /** Ends our subscriptions (the settings were applied again). */
    void reset() {
        unsubscribe();
    }

    int expires() {
        // Seconds: the configured presence expiry when positive, otherwise 600.
        return engine.presenceExpire > 0 ? (int) engine.presenceExpire : 600;
    }

    /** A request outside any dialog to a user or URI. */
    SipMessage outRequest(String method, String peer, SipDialog d) {
        // d keeps the dialog state that later in-dialog requests on the same Sub, such as
        // refreshes and unsubscribes, are built from.
        d.initLocal(engine.sip, engine.sip.uriFor(peer));
        SipMessage m = d.request(engine.sip, method);
        SipStack.addHeaders(m, engine.customSipHeaders);
        return m;
    }

    //////////////////////// our subscriptions

    /** SUBSCRIBEs to event (presence, dialog, message-summary) of each user in the list. */
    boolean subscribe(String userlist, String event) {
        if (engine.sip == null) return false;
        boolean sent = false;
        // Users may be separated by commas, semicolons or spaces; "alice, bob;carol" gives three
        // users, and empty pieces are skipped.
        for (String user : userlist.split("[,; ]+")) {
            if (user.trim().length() < 1) continue;
            // An existing subscription to the same user and event is first ended with Expires 0,
            // so calling again replaces it instead of duplicating it.
            for (Sub old : subs.toArray(new Sub[0])) {
                if (old.user.equals(user.trim()) && old.event.equals(event)) send(old, 0);
            }
            Sub s = new Sub();
            SipMessage m = outRequest("SUBSCRIBE", user.trim(), s);
            s.user = user.trim();
            s.event = event;
            // The Sub is listed before sending so that onResponse can find it when the answer
            // arrives.
            subs.add(s);
            m.add("Event", event);
            m.add("Accept", event.equals("presence") ? "application/pidf+xml" : event.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary");
            m.add("Expires", PhoneEngine.intToString(expires()));
            sent |= engine.sip.sendRequest(m, this);
        }
        engine.subsActive = subs.size() > 0;
        return sent;
    }

    void send(Sub s, int exp) {
        SipMessage m = s.request(engine.sip, "SUBSCRIBE");
        m.add("Event", s.event);
        m.add("Expires", PhoneEngine.intToString(exp));
        engine.sip.sendRequest(m, this);
        // Removed at once, so the answer to an unsubscribe finds no Sub and onResponse ignores it.
        if (exp == 0) subs.remove(s);
    }

    boolean unsubscribe() {
        boolean any = subs.size() > 0;
        for (Sub s : subs.toArray(new Sub[0])) send(s, 0);
        engine.subsActive = false;
        return any;
    }

    Sub find(Vector<Sub> list, SipMessage m) {
        for (Sub s : list.toArray(new Sub[0])) {
            if (s.matches(m)) return s;
        }
        return null;
    }

    public void onResponse(SipMessage req, SipMessage resp) {
        // Provisional answers are ignored; only final ones are handled.
        if (resp.code < 200) return;
        String peer = SipMessage.userOf(req.get("To"));
        if (peer.length() < 1) peer = SipMessage.uriOf(req.get("To"));
        if (req.method.equals("MESSAGE")) {
            engine.sendNotification("CHATREPORT," + peer + "," + resp.code + "," + resp.reason);
        } else if (req.method.equals("OPTIONS")) {
            // Commas in Allow are removed because the notification fields are comma-separated;
            // "INVITE, ACK" becomes "INVITE ACK".
            engine.sendNotification("CAPABILITY," + peer + "," + resp.code + "," + resp.reason + "," + resp.get("Allow").replace(",", ""));
        } else if (req.method.equals("SUBSCRIBE")) {
            Sub s = find(subs, resp);
            if (s == null) return;
            if (resp.code < 300) {
                s.updateFromResponse(resp);
                // The refresh is due after 800 ms per granted second, which is four fifths of the
                // time; Expires 600 gives 480000 ms.
                s.refreshAt = PhoneEngine.currentTimeMs() + 800L * PhoneEngine.toInt(resp.get("Expires"), expires());
            } else {
                subs.remove(s);
                engine.sendNotification("SUBSCRIBE," + s.user + "," + s.event + ",failed," + resp.code + " " + resp.reason);
            }
        } else if (req.method.equals("NOTIFY") && resp.code == 481) {
            Sub w = find(watchers, resp);
            if (w != null) watchers.remove(w);
        }
    }

    synchronized void onNotify(SipMessage m) {
        Sub s = find(subs, m);
        String event = SipMessage.uriOf(m.get("Event")).toLowerCase();
        // A message-summary NOTIFY is accepted without a matching subscription; any other
        // unmatched NOTIFY is refused with 481.
        if (s == null && !event.equals("message-summary")) {
            engine.sip.respond(m, 481, "Subscription Does Not Exist", null);
            return;
        }
        engine.sip.respond(m, 200, "OK", null);
        engine.subsRecvCount++;
        if (s != null) {
            // The first NOTIFY supplies the remote tag if the 2xx did not, and a Contact moves the
            // target of later requests.
            if (s.remoteTag.length() < 1) s.remoteTag = m.tag("From");
            String contact = SipMessage.uriOf(m.get("Contact"));
            if (contact.length() > 0) s.remoteTarget = contact;
            // A terminated subscription is removed, but the body of this last NOTIFY is still
            // reported.
            if (m.get("Subscription-State").toLowerCase().startsWith("terminated")) subs.remove(s);
        }
        String user = s != null ? s.user : SipMessage.userOf(m.get("From"));
        if (event.equals("presence")) {
            String note = engine.extractBetween(m.body, "<note>", "</note>", true);
            // A note with attributes, such as <note xml:lang="en">Away</note>, is taken after
            // "<note " and cut through its first ">", which leaves "Away".
            if (note.length() < 1) note = engine.extractBetween(m.body, "<note ", "</note>", true).replaceAll("^[^>]*>", "");
            String basic = engine.extractBetween(m.body, "<basic>", "</basic>", true).trim();
            // Without a note, basic "open" shows Online and anything else Offline.
            engine.setPresence(user, note.length() > 0 ? note.trim() : basic.equalsIgnoreCase("open") ? "Online" : "Offline");
        } else if (event.equals("dialog")) {
            String state = engine.extractBetween(m.body, "<state>", "</state>", true).trim();
            engine.sendNotification("BLF," + user + "," + (state.length() > 0 ? state : "idle"));
        } else if (event.equals("message-summary")) {
            // Each value is the rest of its header line; "Messages-Waiting: yes" gives "yes".
            String waiting = engine.substringBefore(engine.substringAfter(m.body, "Messages-Waiting:", true), "\n", false).trim();
            String voice = engine.substringBefore(engine.substringAfter(m.body, "Voice-Message:", true), "\n", false).trim();
            engine.sendNotification("VOICEMAIL," + user + "," + waiting + "," + voice);
        }
    }

    //////////////////////// watchers of our presence and dialog state

    synchronized void onSubscribe(SipMessage m) {
        String event = SipMessage.uriOf(m.get("Event")).toLowerCase();
        // Only presence and dialog are served to watchers; any other event gets 489.
        if (!event.equals("presence") && !event.equals("dialog")) {
            engine.sip.respond(m, 489, "Bad Event", SipStack.randomId());
            return;
        }
        // The requested time, or our default when none is given, capped at 3600 seconds.
        int exp = Math.min(PhoneEngine.toInt(m.get("Expires"), expires()), 3600);
        // A To tag marks a refresh of an existing dialog; if no watcher matches it, the request is
        // refused.
        Sub w = m.tag("To").length() > 0 ? find(watchers, m) : null;
        if (w == null && m.tag("To").length() > 0) {
            engine.sip.respond(m, 481, "Subscription Does Not Exist", null);
            return;
        }
        if (w == null) {
            w = new Sub();
            w.initFromRequest(m);
            w.event = event;
            w.user = SipMessage.userOf(m.get("From"));
            watchers.add(w);
        } else {
            w.remoteCseq = m.cseq();
        }
        w.expiresAt = PhoneEngine.currentTimeMs() + 1000L * exp;
        SipMessage ok = engine.sip.response(m, 200, "OK", w.localTag);
        ok.add("Expires", PhoneEngine.intToString(exp));
        ok.add("Contact", engine.sip.contact());
        engine.sip.respond(m, ok);
        // An Expires of 0 ends the watch, yet a final NOTIFY with a terminated state is still
        // sent.
        if (exp == 0) watchers.remove(w);
        sendNotify(w, exp == 0);
    }

    void sendNotify(Sub w, boolean terminated) {
        SipMessage n = w.request(engine.sip, "NOTIFY");
        n.add("Event", w.event);
        // Whole seconds left, never below 0.
        long left = Math.max(0, (w.expiresAt - PhoneEngine.currentTimeMs()) / 1000);
        n.add("Subscription-State", terminated ? "terminated;reason=timeout" : "active;expires=" + left);
        String entity = engine.sip.myUri();
        if (w.event.equals("presence")) {
            String status = engine.presenceStatus.length() > 0 ? engine.presenceStatus : "Online";
            // Offline and invisible give a closed basic status; the status text itself goes into
            // the note.
            boolean open = !status.equalsIgnoreCase("offline") && !status.equalsIgnoreCase("invisible");
            n.add("Content-Type", "application/pidf+xml");
            n.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\">\r\n"
                    + "<tuple id=\"t1\"><status><basic>" + (open ? "open" : "closed") + "</basic></status><note>" + xml(status) + "</note></tuple>\r\n</presence>\r\n";
        } else {
            StringBuilder d = new StringBuilder();
            // One dialog element for each active line: SPEAKING shows as confirmed, any other
            // state as early.
            for (CallSession c : engine.callManager.lines) {
                if (c == null || !c.active()) continue;
                d.append("<dialog id=\"").append(xml(c.callId)).append("\" direction=\"").append(c.incoming ? "recipient" : "initiator").append("\"><state>")
                        .append(c.state == CallSession.SPEAKING ? "confirmed" : "early").append("</state></dialog>\r\n");
            }
            n.add("Content-Type", "application/dialog-info+xml");
            // version rises with each NOTIFY, and every document gives the full state of all
            // lines.
            n.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + (w.version++)
                    + "\" state=\"full\" entity=\"" + entity + "\">\r\n" + d + "</dialog-info>\r\n";
        }
        engine.subsSentCount++;
        engine.sip.sendRequest(n, this);
    }

    static String xml(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    synchronized void presenceChanged() {
        for (Sub w : watchers.toArray(new Sub[0])) {
            if (w.event.equals("presence")) sendNotify(w, false);
        }
    }

    synchronized void dialogChanged(CallSession c) {
        for (Sub w : watchers.toArray(new Sub[0])) {
            // Every dialog watcher gets the full state of all lines, whichever call changed.
            if (w.event.equals("dialog")) sendNotify(w, false);
        }
    }

    /** Drops lapsed watchers; sends our subscriptions again at four fifths of their time, as the registration is. */
    synchronized void tick(long now) {
        for (Sub w : watchers.toArray(new Sub[0])) {
            // Lapsed watchers are removed without a NOTIFY.
            if (now > w.expiresAt) watchers.remove(w);
        }
        for (Sub s : subs.toArray(new Sub[0])) {
            if (s.refreshAt > 0 && now >= s.refreshAt) {
                // Cleared before sending so the refresh goes out once; its 2xx sets the next time,
                // and a failure removes the Sub.
                s.refreshAt = 0;
                send(s, expires());
            }
        }
    }

    //////////////////////// chat and capability requests

    /** Sends a MESSAGE: text/plain, or an is-composing state (RFC 3994). */
    boolean sendChat(String peer, String text, boolean composing) {
        if (engine.sip == null || peer.trim().length() < 1) return false;
        // A fresh dialog is used only for this single request.
        SipMessage m = outRequest("MESSAGE", peer, new SipDialog());
        if (composing) {
            m.add("Content-Type", "application/im-iscomposing+xml");
            m.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n";
        } else {
            m.add("Content-Type", "text/plain;charset=UTF-8");
            m.body = text;
        }
        return engine.sip.sendRequest(m, this);
    }

    void onMessage(SipMessage m) {
        engine.sip.respond(m, 200, "OK", SipStack.randomId());
        String from = SipMessage.userOf(m.get("From"));
        int line = -1;
        // The line of the last call whose peer is the sender, or -1 when no call matches.
        for (CallSession c : engine.callManager.lines) {
            if (c != null && c.peer.equals(from)) line = c.line;
        }
        if (m.get("Content-Type").toLowerCase().startsWith("application/im-iscomposing")) {
            engine.sendNotification("CHATCOMPOSING," + line + "," + from + "," + engine.extractBetween(m.body, "<state>", "</state>", true));
        } else {
            // Line breaks in the body become spaces so the notification stays on one line.
            engine.sendNotification("CHAT," + line + "," + from + "," + m.body.replace("\r", "").replace("\n", " "));
        }
    }

    /** OPTIONS to the server or a user; the answer comes as a CAPABILITY event. */
    boolean capability(String target) {
        if (engine.sip == null) return false;
        SipMessage m = outRequest("OPTIONS", target, new SipDialog());
        m.add("Accept", "application/sdp");
        return engine.sip.sendRequest(m, this);
    }
}
