package quarivia;

import java.util.ArrayList;

/**
 * The state of one SIP dialog (RFC 3261 section 12): Call-ID, tags, URIs, remote target, route set
 * and CSeq numbers. Calls and subscriptions are dialogs.
 */
public class SipDialog {
    String callId = "";
    String localTag = "";
    String remoteTag = "";
    String localUri = "";
    String localName = "";
    String remoteUri = "";
    String remoteName = "";
    String remoteTarget = "";
    ArrayList<String> routes = new ArrayList<String>();
    int localCseq = 0;
    /**
     * -1 until a request from the peer sets it.
     */
    int remoteCseq = -1;

    /** Starts a dialog of ours toward remoteUri. */
    void initLocal(SipStack sip, String remote) {
        callId = SipStack.randomId() + "@" + sip.localIp;
        localTag = SipStack.randomId();
        localUri = sip.myUri();
        localName = sip.displayName();
        remoteUri = remote;
        remoteTarget = remote;
        // The starting CSeq is random in 1..1000. request() increments before use, so the first
        // request goes out with 2..1001.
        localCseq = (int) (Math.random() * 1000) + 1;
    }

    /** Takes the dialog from a received request that starts it (we are the server). */
    void initFromRequest(SipMessage req) {
        callId = req.get("Call-ID");
        remoteTag = req.tag("From");
        localTag = SipStack.randomId();
        remoteUri = SipMessage.uriOf(req.get("From"));
        remoteName = SipMessage.displayOf(req.get("From"));
        localUri = SipMessage.uriOf(req.get("To"));
        remoteTarget = SipMessage.uriOf(req.get("Contact"));
        // Without a Contact, the From URI is used so that in-dialog requests still have a
        // Request-URI.
        if (remoteTarget.length() < 1) remoteTarget = remoteUri;
        // As the server, we keep the route set in received order. As the client
        // (updateFromResponse), we reverse it.
        routes = req.getAll("Record-Route");
        remoteCseq = req.cseq();
    }

    /** Takes the remote tag, target and route set from a response to our request. */
    void updateFromResponse(SipMessage resp) {
        // Provisional answers may lack a To tag; they must not clear one already learned.
        if (resp.tag("To").length() > 0) remoteTag = resp.tag("To");
        String contact = SipMessage.uriOf(resp.get("Contact"));
        if (contact.length() > 0) remoteTarget = contact;
        ArrayList<String> rr = resp.getAll("Record-Route");
        if (rr.size() > 0) {
            routes = new ArrayList<String>();
            for (int i = rr.size() - 1; i >= 0; i--) routes.add(rr.get(i));
        }
        // Follows a CSeq raised by a digest retry (authorize adds 1), so the next request does not
        // reuse it.
        if (resp.cseq() > localCseq) localCseq = resp.cseq();
    }

    /** True when a request or response belongs to this dialog. */
    boolean matches(SipMessage m) {
        if (!callId.equals(m.get("Call-ID"))) return false;
        // In a request from the peer, our tag is in To. An unknown remote tag accepts any From
        // tag.
        if (m.isRequest()) return localTag.equals(m.tag("To")) && (remoteTag.length() < 1 || remoteTag.equals(m.tag("From")));
        return localTag.equals(m.tag("From"));
    }

    /** A request inside the dialog, with the next CSeq. */
    SipMessage request(SipStack sip, String method) {
        SipMessage m = SipMessage.request(method, remoteTarget);
        for (String r : routes) m.add("Route", r);
        m.add("Max-Forwards", "70");
        m.add("From", (localName.length() > 0 ? "\"" + localName + "\" " : "") + "<" + localUri + ">;tag=" + localTag);
        m.add("To", "<" + remoteUri + ">" + (remoteTag.length() > 0 ? ";tag=" + remoteTag : ""));
        m.add("Call-ID", callId);
        // ACK reuses the INVITE's number; every other method takes the next one.
        m.add("CSeq", (method.equals("ACK") ? localCseq : ++localCseq) + " " + method);
        m.add("Contact", sip.contact());
        m.add("User-Agent", sip.userAgent());
        return m;
    }
}
