/*
 * Keeps the calls of the phone in an array indexed by line number and moves each through its
 * states as SIP requests and responses arrive (onRequest, onResponse) or as the user acts (call,
 * accept, hangup, hold and the rest). Outgoing messages are built by request() from the call's
 * dialog plus custom headers and sent through engine.sip with this object as the handler, so their
 * responses come back to onResponse. Each state change ends in status(), which updates ringing and
 * sends the STATUS event. Most entry points are synchronized on the manager, which guards the
 * lines array and the selected line.
 */
package quarivia;

/**
 * The lines 1..maxLines, each with its CallSession: outgoing and incoming calls (INVITE, ACK,
 * BYE, CANCEL, re-INVITE for hold and video, REFER, INFO), STATUS events and the SIP messages
 * last sent and received.
 */
public class CallManager implements SipStack.Handler {
    PhoneEngine engine;
    /**
     * Slot 0 is never filled: freeLine only returns 1 and above, so the array has maxLines + 1
     * slots.
     */
    CallSession[] lines;
    /**
     * Extra headers per line, added to every request of that line except ACK and CANCEL; end()
     * resets a freed line's entry to an empty string.
     */
    String[] lineHeaders;
    // the line API_SetLine chose; -1: none
    int selectedLine = -1;
    /**
     * Set by end(): the call that ended most recently.
     */
    CallSession lastCall = null;
    SipMessage lastSent = null;
    SipMessage lastReceived = null;
    SipMessage lastSentInvite = null;
    SipMessage lastRecInvite = null;

    CallManager(PhoneEngine engine) {
        this.engine = engine;
        lines = new CallSession[Math.max(1, PhoneEngine.maxLines) + 1];
        lineHeaders = new String[lines.length];
        java.util.Arrays.fill(lineHeaders, "");
    }

    /** The ringing incoming call that is not ignored, or null. */
    synchronized CallSession getIncomingCall() {
        for (CallSession c : lines) {
            if (c != null && c.state == CallSession.INCOMING && !c.ignored) return c;
        }
        return null;
    }

    /** Sends the STATUS event of every line in a call again. */
    synchronized void refreshStatus() {
        // An empty string contains no event, so no line is skipped.
        refreshStatus("");
    }

    /** Sends each line's status again but for the lines whose status is among the events just sent. */
    synchronized void refreshStatus(String sent) {
        for (CallSession c : lines) {
            if (c != null && !sent.contains("WPNOTIFICATION,STATUS," + c.line + ",")) status(c);
        }
    }

    /**
     * Called after every state change of a call.
     */
    void status(CallSession c) {
        if (c.media != null) c.media.setConference(c.conference);
        // Ringing depends on all lines, not only on c: the ringer stays on while any other call
        // rings in and is not ignored.
        if (getIncomingCall() != null) engine.startRing();
        else engine.stopRing();
        // An ignored incoming call is reported as Ignored instead of its own status text.
        String text = c.state == CallSession.INCOMING && c.ignored ? "Ignored" : c.statusText();
        // The remote name and the disconnect reason are escaped; the other fields are sent as they
        // are.
        engine.sendNotification("STATUS," + c.line + "," + text + "," + c.peer + "," + engine.escapeField(c.remoteName) + "," + c.callId + "," + engine.escapeField(c.discReason));
        if (engine.subsHandler != null) engine.subsHandler.dialogChanged(c);
    }

    //////////////////////// line selection

    /**
     * The call of a line: line 1..maxLines gives that line; otherwise the selected line when it has
     * a call, then the first call that is speaking, then any call.
     */
    synchronized CallSession get(int line) {
        // A line number past the array gives null rather than an exception.
        if (line > 0) return line < lines.length ? lines[line] : null;
        // The selected line wins even when its call is not speaking.
        if (selectedLine > 0 && selectedLine < lines.length && lines[selectedLine] != null) return lines[selectedLine];
        CallSession any = null;
        for (CallSession c : lines) {
            if (c == null) continue;
            // The first speaking call in line order wins; otherwise the first non-empty line is
            // kept.
            if (c.state == CallSession.SPEAKING) return c;
            if (any == null) any = c;
        }
        return any;
    }

    /** The ringing call of a line, or the first ringing call for line < 1. */
    synchronized CallSession getIncoming(int line) {
        if (line > 0) {
            CallSession c = line < lines.length ? lines[line] : null;
            return c != null && c.state == CallSession.INCOMING ? c : null;
        }
        for (CallSession c : lines) {
            if (c != null && c.state == CallSession.INCOMING) return c;
        }
        return null;
    }

    /** The wanted line when it is free, else the selected one when free, else the first free one; -1 when all are busy. */
    int freeLine(int line) {
        // A wanted line that is busy gives -1; there is no fallback to another line.
        if (line > 0 && line < lines.length) return lines[line] == null ? line : -1;
        if (selectedLine > 0 && selectedLine < lines.length && lines[selectedLine] == null) return selectedLine;
        // Not synchronized itself; its callers, call() and incomingCall() through onRequest, hold
        // the manager's lock.
        for (int i = 1; i < lines.length; i++) {
            if (lines[i] == null) return i;
        }
        return -1;
    }

    CallSession find(SipMessage m) {
        for (CallSession c : lines) {
            if (c != null && c.matches(m)) return c;
        }
        return null;
    }

    int connectedCount() {
        // Only speaking calls are counted; held calls still count, since hold does not change the
        // state.
        int n = 0;
        for (CallSession c : lines) {
            if (c != null && c.state == CallSession.SPEAKING) n++;
        }
        return n;
    }

    /** Keeps the last sent and received message, per line and for the phone. */
    synchronized void track(SipMessage m, boolean sent) {
        if (sent) lastSent = m;
        else lastReceived = m;
        // Only INVITE requests are remembered apart; responses to an INVITE only update the last
        // sent or received message.
        if (m.isRequest() && m.method.equals("INVITE")) {
            if (sent) lastSentInvite = m;
            else lastRecInvite = m;
        }
        for (CallSession c : lines) {
            // Each line whose call id equals the message's Call-ID takes it as its last message.
            if (c != null && c.callId.equals(m.get("Call-ID"))) {
                if (sent) c.lastSent = m;
                else c.lastReceived = m;
            }
        }
    }

    //////////////////////// outgoing requests

    SipMessage request(CallSession c, String method) {
        SipMessage m = c.request(engine.sip, method);
        // ACK and CANCEL get neither the global custom headers nor the line's headers.
        if (!method.equals("ACK") && !method.equals("CANCEL")) {
            SipStack.addHeaders(m, engine.customSipHeaders);
            SipStack.addHeaders(m, lineHeaders[c.line]);
        }
        return m;
    }

    void sendInvite(CallSession c) {
        SipMessage m = request(c, "INVITE");
        m.add("Allow", "INVITE, ACK, BYE, CANCEL, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, INFO, REFER");
        m.add("Content-Type", "application/sdp");
        // The argument true asks for an offer; okWithSdp passes false for an answer.
        m.body = c.sdp(engine, engine.sip.localIp, true);
        // Once the call is speaking, a re-INVITE for hold or video does not replace the dialog's
        // first INVITE.
        if (c.invite == null || c.state != CallSession.SPEAKING) c.invite = m;
        // Passing this routes the responses to onResponse.
        engine.sip.sendRequest(m, this);
    }

    /** Opens the call's RTP session and puts it on its line in the given state. */
    void place(CallSession c, int state) {
        // If the RTP session cannot be created the error is only logged, and the call still takes
        // its line without a new media session.
        try {
            c.media = new RtpSession(engine, c);
        } catch (Exception e) {
            engine.logError(3, "RTP port", e);
        }
        c.state = state;
        // find() only searches lines, so the call must be on its line before its INVITE goes out.
        lines[c.line] = c;
    }

    /** Calls peer (user, number or SIP URI) on a line; callType 1 adds video, 2 screen share. */
    synchronized CallSession call(int line, String peer, int callType) {
        // Null when there is no SIP stack, the peer is empty or no line is free.
        if (engine.sip == null || peer == null || peer.trim().length() < 1) return null;
        int l = freeLine(line);
        if (l < 0) return null;
        CallSession c = new CallSession();
        c.line = l;
        String uri = engine.sip.uriFor(peer);
        c.initLocal(engine.sip, uri);
        // The peer is the user part of the URI, or the trimmed input when the URI has none.
        c.peer = SipMessage.userOf(uri).length() > 0 ? SipMessage.userOf(uri) : peer.trim();
        c.callType = callType;
        // Both callType 1 and 2 ask for video.
        c.video = callType > 0;
        place(c, CallSession.CALLING);
        sendInvite(c);
        status(c);
        return c;
    }

    public synchronized void onResponse(SipMessage req, SipMessage resp) {
        CallSession c = find(resp);
        String method = req.method;
        // Responses that match no line are ignored.
        if (c == null) return;
        if (method.equals("INVITE")) {
            if (resp.code < 200) {
                // A provisional response with a To tag sets up the early dialog; 100 Trying
                // changes no state, 180 or 183 moves CALLING to RINGING once.
                if (resp.tag("To").length() > 0) c.updateFromResponse(resp);
                if (resp.code > 100 && c.state == CallSession.CALLING) {
                    c.state = CallSession.RINGING;
                    status(c);
                }
            } else if (resp.code < 300) {
                c.updateFromResponse(resp);
                c.readSdp(resp.body, false);
                // The ACK is kept so onStrayResponse can send it again when the 2xx is repeated.
                c.ack = request(c, "ACK");
                // The ACK carries the INVITE's CSeq number with method ACK.
                c.ack.set("CSeq", req.cseq() + " ACK");
                engine.sip.sendRequest(c.ack, this);
                // A 2xx to a re-INVITE keeps the first connect time, so the duration counts from
                // the first answer.
                if (c.state != CallSession.SPEAKING) {
                    c.state = CallSession.SPEAKING;
                    c.connectTime = PhoneEngine.currentTimeMs();
                }
                c.startMedia();
                status(c);
            } else if (resp.code < 400 && c.state != CallSession.SPEAKING && resp.get("Contact").length() > 0 && c.redirects++ < 3) {
                // redirected: the same line calls the new target
                c.remoteUri = SipMessage.uriOf(resp.get("Contact"));
                c.remoteTarget = c.remoteUri;
                // Tag, routes and stored INVITE are cleared so the new target gets a new dialog
                // and sendInvite stores its INVITE.
                c.remoteTag = "";
                c.routes.clear();
                c.peer = SipMessage.userOf(c.remoteUri);
                c.invite = null;
                sendInvite(c);
                status(c);
            } else if (c.state != CallSession.SPEAKING) {
                // A final failure before connecting ends the call; 408 is shown as No answer.
                end(c, resp.code == 408 ? "No answer" : resp.code + " " + resp.reason);
            } else if (resp.cseq() > c.localCseq) {
                c.localCseq = resp.cseq();
            }
        } else if (method.equals("REFER") && resp.code >= 300) {
            engine.sendNotification("TRANSFER," + c.line + ",failed," + resp.code + " " + resp.reason);
        } else if (resp.cseq() > c.localCseq) {
            c.localCseq = resp.cseq();
        }
    }

    /** A 2xx to an INVITE that came again: the ACK is sent again. */
    synchronized void onStrayResponse(SipMessage resp) {
        CallSession c = find(resp);
        // Only a 2xx whose CSeq method is INVITE, on a call that has already sent its ACK, is
        // acknowledged again.
        if (c != null && c.ack != null && resp.code >= 200 && resp.code < 300 && resp.cseqMethod().equals("INVITE")) {
            engine.sip.sendRequest(c.ack, this);
        }
    }

    //////////////////////// incoming requests

    synchronized void onRequest(SipMessage m) {
        SipStack sip = engine.sip;
        if (m.method.equals("CANCEL")) {
            for (CallSession c : lines) {
                // A CANCEL is matched to the incoming call by Call-ID and by the Via branch of its
                // INVITE.
                if (c != null && c.incoming && c.invite != null && c.callId.equals(m.get("Call-ID")) && SipStack.branch(c.invite).equals(SipStack.branch(m))) {
                    sip.respond(m, 200, "OK", c.localTag);
                    // The CANCEL always gets 200, but 487 goes to the INVITE only while it still
                    // rings; a call that was already accepted stays up.
                    if (c.state == CallSession.INCOMING) {
                        end(c, "Cancelled");
                        sip.respond(c.invite, 487, "Request Terminated", c.localTag);
                    }
                    return;
                }
            }
            sip.respond(m, 481, "Call/Transaction Does Not Exist", null);
            return;
        }
        // An INVITE without a To tag starts a new call; with a tag it is a re-INVITE in a dialog.
        if (m.method.equals("INVITE") && m.tag("To").length() < 1) {
            incomingCall(m);
            return;
        }
        CallSession c = find(m);
        if (c == null) {
            // A request outside any call gets 481, except ACK, which never gets a response.
            if (!m.method.equals("ACK")) sip.respond(m, 481, "Call/Transaction Does Not Exist", null);
            return;
        }
        if (m.method.equals("ACK")) return;
        // A CSeq that does not rise gets 500: with a last CSeq of 5, another 5 is refused; while
        // remoteCseq is negative any value is taken.
        if (m.cseq() <= c.remoteCseq && c.remoteCseq >= 0) {
            sip.respond(m, 500, "Server Internal Error", null);
            return;
        }
        c.remoteCseq = m.cseq();
        if (m.method.equals("BYE")) {
            // The call ends and its media stop before the 200 is sent.
            end(c, "Remote hangup");
            sip.respond(m, 200, "OK", null);
        } else if (m.method.equals("INVITE")) {
            // re-INVITE: hold, resume, video added or removed
            String contact = SipMessage.uriOf(m.get("Contact"));
            if (contact.length() > 0) c.remoteTarget = contact;
            c.readSdp(m.body, true);
            // Video follows whether the new offer has a video port.
            c.video = c.remoteVideoPort > 0;
            SipMessage ok = okWithSdp(m, c);
            sip.respond(m, ok);
            c.startMedia();
            status(c);
        } else if (m.method.equals("INFO")) {
            sip.respond(m, 200, "OK", null);
            String type = m.get("Content-Type").toLowerCase();
            // dtmf-relay is checked first because application/dtmf is a prefix of it. A body
            // "Signal=5\r\nDuration=160" gives "5": the text after Signal= up to the newline, with
            // the \r trimmed.
            if (type.startsWith("application/dtmf-relay")) {
                engine.sendNotification("DTMF," + c.line + "," + engine.substringBefore(engine.substringAfter(m.body, "Signal=", true), "\n", false).trim());
            } else if (type.startsWith("application/dtmf")) {
                engine.sendNotification("DTMF," + c.line + "," + m.body.trim());
            } else {
                // Other INFO bodies are flattened to one line so the notification stays a single
                // line.
                engine.sendNotification("INFO," + c.line + "," + m.body.trim().replace("\r", " ").replace("\n", " "));
            }
        } else if (m.method.equals("REFER")) {
            String target = SipMessage.uriOf(m.get("Refer-To"));
            if (target.length() < 1) {
                sip.respond(m, 400, "Missing Refer-To", null);
                return;
            }
            // The referred call is not ended here; a NOTIFY in sipfrag reports 100 Trying and ends
            // the subscription right away.
            sip.respond(m, 202, "Accepted", null);
            SipMessage n = request(c, "NOTIFY");
            n.add("Event", "refer");
            n.add("Subscription-State", "terminated;reason=noresource");
            n.add("Content-Type", "message/sipfrag;version=2.0");
            n.body = "SIP/2.0 100 Trying\r\n";
            sip.sendRequest(n, this);
            engine.sendNotification("TRANSFER," + c.line + "," + target);
            // The new call takes the selected or first free line; when none is free, call()
            // returns null and nothing more is reported.
            call(-1, target, 0);
        } else if (m.method.equals("NOTIFY")) {
            // the progress of our REFER: the transfer is taken, our call ends
            sip.respond(m, 200, "OK", null);
            // The body is not read: any NOTIFY on a speaking call ends it as transferred.
            if (c.state == CallSession.SPEAKING) hangup(c.line, "Transferred");
        } else {
            sip.respond(m, 501, "Not Implemented", null);
        }
    }

    /**
     * A 200 with an SDP answer; used when accepting a call and when answering a re-INVITE.
     */
    SipMessage okWithSdp(SipMessage req, CallSession c) {
        SipMessage ok = engine.sip.response(req, 200, "OK", c.localTag);
        ok.add("Contact", engine.sip.contact());
        ok.add("Allow", "INVITE, ACK, BYE, CANCEL, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, INFO, REFER");
        ok.add("Content-Type", "application/sdp");
        ok.body = c.sdp(engine, engine.sip.localIp, false);
        return ok;
    }

    void incomingCall(SipMessage m) {
        SipStack sip = engine.sip;
        String user = SipMessage.userOf(m.get("From"));
        String name = SipMessage.displayOf(m.get("From"));
        // Refused by user or by display name; the random tag stands in because no call holds a
        // local tag yet.
        if (engine.isBlacklisted(user) || engine.isBlacklisted(name)) {
            engine.log(4, "EVENT,call from blacklisted " + user + " refused");
            sip.respond(m, 603, "Decline", SipStack.randomId());
            return;
        }
        int l = freeLine(-1);
        // With every line busy the INVITE gets 486.
        if (l < 0) {
            sip.respond(m, 486, "Busy Here", SipStack.randomId());
            return;
        }
        CallSession c = new CallSession();
        c.initFromRequest(m);
        c.line = l;
        c.incoming = true;
        // Without a user part the peer is the host and port of From.
        c.peer = user.length() > 0 ? user : SipMessage.hostPortOf(m.get("From"));
        // The INVITE is kept to match a later CANCEL and to build the answer in accept or reject.
        c.invite = c.lastReceived = m;
        c.readSdp(m.body, true);
        // An offer with video turns a plain call into a video call.
        if (c.remoteVideoPort > 0 && c.callType == 0) c.callType = 1;
        place(c, CallSession.INCOMING);
        sip.respond(m, 100, "Trying", null);
        SipMessage ringing = sip.response(m, 180, "Ringing", c.localTag);
        ringing.add("Contact", sip.contact());
        sip.respond(m, ringing);
        status(c);
        // Auto answer runs while the lock is still held, which Java's reentrant monitors allow;
        // video is accepted when offered.
        if (engine.autoAccept || PhoneEngine.autoAnswer) accept(l, c.remoteVideoPort > 0);
    }

    //////////////////////// what the user does with a call

    synchronized boolean accept(int line, boolean withVideo) {
        CallSession c = getIncoming(line);
        if (c == null) return false;
        // Video is only used when it is both wanted and offered.
        c.video = withVideo && c.remoteVideoPort > 0;
        engine.sip.respond(c.invite, okWithSdp(c.invite, c));
        c.answered = true;
        c.state = CallSession.SPEAKING;
        c.connectTime = PhoneEngine.currentTimeMs();
        c.startMedia();
        status(c);
        return true;
    }

    /** Refuses a ringing call with code and reason (486 busy, 603 decline, 302 with contact to forward). */
    synchronized boolean reject(int line, int code, String reason, String contact) {
        CallSession c = getIncoming(line);
        if (c == null) return false;
        SipMessage r = engine.sip.response(c.invite, code, reason, c.localTag);
        // The forward target is put in angle brackets, so contact must be a bare URI.
        if (contact != null) r.add("Contact", "<" + contact + ">");
        engine.sip.respond(c.invite, r);
        end(c, contact != null ? "Forwarded to " + SipMessage.userOf(contact) : code + " " + reason);
        return true;
    }

    synchronized boolean ignore(int line) {
        CallSession c = getIncoming(line);
        if (c == null) return false;
        // The call keeps ringing for the peer; only the local ringer stops, since getIncomingCall
        // skips ignored calls.
        c.ignored = true;
        status(c);
        return true;
    }

    /** Ends a call: BYE when it is connected, CANCEL while it rings out, 603 while it rings in. */
    synchronized boolean hangup(int line, String reason) {
        CallSession c = get(line);
        if (c == null) return false;
        // A ringing incoming call is declined with 603, with the reason as the reason phrase.
        if (c.state == CallSession.INCOMING) return reject(c.line, 603, reason.length() > 0 ? reason : "Decline", null);
        if (c.state == CallSession.SPEAKING) {
            SipMessage bye = request(c, "BYE");
            // Quotes are removed so the reason cannot end the quoted text early.
            if (reason.length() > 0) bye.add("Reason", "SIP;text=\"" + reason.replace("\"", "") + "\"");
            engine.sip.sendRequest(bye, this);
        } else if (c.invite != null) {
            // The CANCEL copies the INVITE's Via (same branch), routes, From, To, Call-ID and CSeq
            // number, as needed to match its transaction.
            SipMessage cancel = SipMessage.request("CANCEL", c.invite.uri);
            cancel.add("Via", c.invite.get("Via"));
            for (String r : c.invite.getAll("Route")) cancel.add("Route", r);
            cancel.add("Max-Forwards", "70");
            cancel.add("From", c.invite.get("From"));
            cancel.add("To", c.invite.get("To"));
            cancel.add("Call-ID", c.callId);
            cancel.add("CSeq", c.invite.cseq() + " CANCEL");
            engine.sip.sendRequest(cancel, this);
        }
        // The call ends locally without waiting for the response to the BYE or CANCEL.
        end(c, reason.length() > 0 ? reason : "Hangup");
        return true;
    }

    void end(CallSession c, String reason) {
        c.state = CallSession.FINISHED;
        c.discReason = reason;
        c.endTime = PhoneEngine.currentTimeMs();
        c.stopMedia();
        // Every ended call counts; only calls that were connected count as successful.
        engine.writeIntSetting("allcallcount", ++engine.allCallCount);
        if (c.connectTime > 0) engine.writeIntSetting("allsucccallcount", ++engine.allSuccCallCount);
        // The line is only freed when it still holds this call, so a newer call on the same line
        // is kept.
        if (lines[c.line] == c) {
            lines[c.line] = null;
            lineHeaders[c.line] = "";
        }
        lastCall = c;
        status(c);
    }

    /** Hold by re-INVITE with sendonly (inactive when the peer holds too); resume with sendrecv. */
    synchronized boolean hold(int line, boolean hold) {
        CallSession c = get(line);
        if (c == null || c.state != CallSession.SPEAKING) return false;
        // Set before sendInvite builds the new offer from the call.
        c.hold = hold;
        sendInvite(c);
        // The media is held at once, before the answer arrives, and stays held while either side
        // holds.
        if (c.media != null) c.media.setHold(hold || c.remoteHold);
        status(c);
        return true;
    }

    /** Adds (callType 1 video, 2 screen share) or removes (callType 0) the video line by re-INVITE. */
    synchronized boolean setVideo(int line, int callType) {
        CallSession c = get(line);
        if (c == null || c.state != CallSession.SPEAKING) return false;
        c.video = callType > 0;
        // callType 0 only drops the video; the earlier call type is kept.
        if (callType > 0) c.callType = callType;
        sendInvite(c);
        return true;
    }

    synchronized boolean mute(int line, boolean mute, int direction) {
        CallSession c = get(line);
        if (c == null) return false;
        c.muted = mute;
        // Directions other than 1 and 2 become 0; mute works in any call state.
        if (c.media != null) c.media.setMute(direction == 1 || direction == 2 ? direction : 0, mute);
        return true;
    }

    /** Digits as INFO (application/dtmf-relay) with dtmfmode 1 or without media, else as RFC 2833 events through the media. */
    synchronized boolean dtmf(int line, String digits) {
        CallSession c = get(line);
        if (c == null || c.state != CallSession.SPEAKING) return false;
        for (char d : digits.toCharArray()) {
            // Characters that are not DTMF digits are skipped without error.
            if ("0123456789*#ABCDabcd".indexOf(d) < 0) continue;
            if (PhoneEngine.dtmfMode != 1 && c.media != null) {
                c.media.sendDtmf(d);
                continue;
            }
            SipMessage m = request(c, "INFO");
            m.add("Content-Type", "application/dtmf-relay");
            // Each digit is sent in its own INFO with a fixed duration of 160.
            m.body = "Signal=" + d + "\r\nDuration=160\r\n";
            engine.sip.sendRequest(m, this);
        }
        return true;
    }

    synchronized boolean info(int line, String text) {
        CallSession c = get(line);
        if (c == null || c.state != CallSession.SPEAKING) return false;
        SipMessage m = request(c, "INFO");
        m.add("Content-Type", "text/plain");
        m.body = text;
        // The result only says whether the INFO was sent, not whether the peer took it.
        return engine.sip.sendRequest(m, this);
    }

    /** Blind transfer by REFER; the call ends when the other side reports it took the transfer. */
    synchronized boolean transfer(int line, String target) {
        CallSession c = get(line);
        // The call is not ended here; it ends when the peer's NOTIFY arrives in onRequest.
        if (c == null || c.state != CallSession.SPEAKING || target.trim().length() < 1) return false;
        SipMessage m = request(c, "REFER");
        m.add("Refer-To", "<" + engine.sip.uriFor(target) + ">");
        m.add("Referred-By", "<" + engine.sip.myUri() + ">");
        return engine.sip.sendRequest(m, this);
    }

    /** Joins a line (or with a peer, a new call to it) into the conference; the audio part mixes them. */
    synchronized boolean conference(int line, String peer, boolean add) {
        // A peer that is not a number, such as a name, first joins every speaking call and then
        // calls that peer with its conference flag set.
        if (peer != null && peer.trim().length() > 0 && PhoneEngine.toInt(peer.trim(), -1) < 0) {
            conference(-1, null, add);
            CallSession c = call(-1, peer, 0);
            if (c != null) c.conference = add;
            return c != null;
        }
        // A numeric peer such as "2" is taken as the line to join.
        if (peer != null && PhoneEngine.toInt(peer.trim(), -1) > 0) line = PhoneEngine.toInt(peer.trim(), -1);
        boolean done = false;
        for (CallSession c : lines) {
            // A line of 0 or below selects every speaking call.
            if (c == null || c.state != CallSession.SPEAKING || (line > 0 && c.line != line)) continue;
            c.conference = add;
            // A held call is resumed when it joins.
            if (add && c.hold) hold(c.line, false);
            status(c);
            done = true;
        }
        return done;
    }

    /** line=..., state, peer and times of a call, comma separated. */
    static String details(CallSession c) {
        if (c == null) return "";
        long now = PhoneEngine.currentTimeMs();
        // Whole seconds: connected at 10000 ms and ended at 75500 ms gives 65; a running call
        // counts up to now.
        long dur = c.connectTime > 0 ? ((c.endTime > 0 ? c.endTime : now) - c.connectTime) / 1000 : 0;
        // Commas in name and reason are replaced so the fields stay comma separated; payload 8 is
        // PCMA, 0 is PCMU, others are empty.
        return "line=" + c.line + ",state=" + c.state + ",status=" + c.statusText() + ",peer=" + c.peer + ",name=" + c.remoteName.replace(',', ' ')
                + ",callid=" + c.callId + ",direction=" + (c.incoming ? "in" : "out") + ",duration=" + dur + ",hold=" + (c.hold ? 1 : 0)
                + ",mute=" + (c.muted ? 1 : 0) + ",video=" + (c.videoActive() ? 1 : 0) + ",conference=" + (c.conference ? 1 : 0)
                + ",codec=" + (c.payloadType == 8 ? "PCMA" : c.payloadType == 0 ? "PCMU" : "") + ",reason=" + c.discReason.replace(',', ' ');
    }
}
