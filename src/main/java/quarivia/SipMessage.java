/*
 * Parses received SIP text into a start line, ordered header pairs and a body, and builds outgoing
 * messages whose toString writes a fresh Content-Length. Every add, lookup and removal passes the
 * header name through longName, so compact and long forms hit the same entries. The static helpers
 * pull pieces out of header values: parameters, the URI, the display name, the user and host
 * parts, and digest challenge fields. A message counts as a request while code is 0, so any
 * response must get a code above 0.
 */
package quarivia;

import java.util.ArrayList;

/**
 * One SIP request or response (RFC 3261): the start line, the headers in their order and the body.
 */
public class SipMessage {
    String method = "";
    String uri = "";
    int code = 0;
    String reason = "";
    /**
     * Each entry is a two-element {name, value} array. List order is wire order and duplicates are
     * kept, which get (first match), getAll and remove depend on.
     */
    ArrayList<String[]> headers = new ArrayList<String[]>();
    String body = "";
    // where a received message came from
    String srcHost = "";
    int srcPort = 0;

    /**
     * Pairs of compact letter and long name. Even indexes hold the letter, and the next odd index
     * holds the name longName returns for either form.
     */
    static final String[] COMPACT = {"v", "Via", "f", "From", "t", "To", "i", "Call-ID", "m", "Contact", "l", "Content-Length",
            "c", "Content-Type", "o", "Event", "u", "Allow-Events", "k", "Supported", "r", "Refer-To", "s", "Subject"};

    static SipMessage request(String method, String uri) {
        SipMessage m = new SipMessage();
        m.method = method;
        m.uri = uri;
        return m;
    }

    /** Parses a message, or returns null when the text is not one. */
    static SipMessage parse(String text) {
        // Headers end at the first blank line. CRLF is tried first, then bare LF. When neither is
        // found, the whole text is headers and the body is empty. skip is the length of the
        // separator to step over.
        int end = text.indexOf("\r\n\r\n");
        int skip = 4;
        if (end < 0) {
            end = text.indexOf("\n\n");
            skip = 2;
        }
        if (end < 0) {
            end = text.length();
            skip = 0;
        }
        String[] lines = text.substring(0, end).split("\r?\n");
        // Splitting into at most three parts keeps a reason phrase with spaces whole, e.g.
        // "SIP/2.0 404 Not Found" gives code 404 and reason "Not Found".
        String[] first = lines[0].trim().split(" ", 3);
        if (first.length < 3) return null;
        SipMessage m = new SipMessage();
        if (first[0].startsWith("SIP/")) {
            m.code = PhoneEngine.toInt(first[1], 0);
            m.reason = first[2];
            // A status code that does not parse comes back as 0 and is rejected here, so isRequest
            // cannot take it for a request.
            if (m.code < 100) return null;
        } else if (first[2].startsWith("SIP/")) {
            m.method = first[0].toUpperCase();
            m.uri = first[1];
        } else {
            return null;
        }
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            // A line starting with a space or tab continues the previous header's value and is
            // joined to it with one space.
            if ((line.startsWith(" ") || line.startsWith("\t")) && m.headers.size() > 0) {
                String[] last = m.headers.get(m.headers.size() - 1);
                last[1] += " " + line.trim();
                continue;
            }
            int p = line.indexOf(':');
            // Lines with no colon, or starting with one, are dropped.
            if (p < 1) continue;
            m.headers.add(new String[] {longName(line.substring(0, p).trim()), line.substring(p + 1).trim()});
        }
        m.body = end + skip <= text.length() ? text.substring(end + skip) : "";
        int len = PhoneEngine.toInt(m.get("Content-Length"), -1);
        // A Content-Length trims extra trailing text from the datagram. A missing or unparsable
        // value gives -1, which keeps the whole rest.
        if (len >= 0 && len < m.body.length()) m.body = m.body.substring(0, len);
        return m;
    }

    /**
     * Either form matches without regard to case, so "i", "I" and "call-id" all become "Call-ID".
     * Unknown names come back unchanged.
     */
    static String longName(String name) {
        for (int i = 0; i < COMPACT.length; i += 2) {
            if (name.equalsIgnoreCase(COMPACT[i]) || name.equalsIgnoreCase(COMPACT[i + 1])) return COMPACT[i + 1];
        }
        return name;
    }

    boolean isRequest() { return code == 0; }

    /** The first value of the header, or "". */
    String get(String name) {
        name = longName(name);
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return "";
    }

    /** All values of the header; comma lists of Via, Route, Record-Route and Contact are split. */
    ArrayList<String> getAll(String name) {
        name = longName(name);
        // Only these four headers are split on commas. For any other header, each header line is
        // one value.
        boolean split = name.equals("Via") || name.equals("Route") || name.equals("Record-Route") || name.equals("Contact");
        ArrayList<String> list = new ArrayList<String>();
        for (String[] h : headers) {
            if (!h[0].equalsIgnoreCase(name)) continue;
            if (!split) {
                list.add(h[1]);
                continue;
            }
            int start = 0;
            boolean inUri = false, inQuote = false;
            String v = h[1];
            // The scan runs one past the end with a made-up comma so the last item is flushed.
            // Commas inside <...> or quotes don't split, so "<sip:a;lr>, <sip:b>" gives two
            // entries.
            for (int i = 0; i <= v.length(); i++) {
                char c = i < v.length() ? v.charAt(i) : ',';
                if (c == '"') inQuote = !inQuote;
                else if (c == '<') inUri = true;
                else if (c == '>') inUri = false;
                else if (c == ',' && !inUri && !inQuote) {
                    if (v.substring(start, i).trim().length() > 0) list.add(v.substring(start, i).trim());
                    start = i + 1;
                }
            }
        }
        return list;
    }

    void add(String name, String value) {
        headers.add(new String[] {longName(name), value});
    }

    /** Replaces the header (all of its values) or adds it. */
    void set(String name, String value) {
        // remove then add moves the header to the end of the list instead of keeping its old
        // place.
        remove(name);
        add(name, value);
    }

    void remove(String name) {
        name = longName(name);
        // Walking backwards means a removal never shifts an index not yet visited.
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) headers.remove(i);
        }
    }

    /**
     * Takes the number before the first space. A missing header yields 0.
     */
    int cseq() { return PhoneEngine.toInt(get("CSeq").split(" ")[0], 0); }

    String cseqMethod() {
        String[] p = get("CSeq").trim().split("\\s+");
        return p.length > 1 ? p[1].toUpperCase() : "";
    }

    /** The tag of the From or To header. */
    String tag(String name) { return param(get(name), "tag"); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isRequest()) sb.append(method).append(' ').append(uri).append(" SIP/2.0\r\n");
        else sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String[] h : headers) {
            // Any stored Content-Length is skipped. A new one, counted in the body's bytes from
            // strToBytes, is written last, followed by the blank line and the body.
            if (!h[0].equals("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        sb.append("Content-Length: ").append(PhoneEngine.strToBytes(body).length).append("\r\n\r\n").append(body);
        return sb.toString();
    }

    //////////////////////// header values

    /** A ;name=value parameter of a header value (outside its <uri>), or "". */
    static String param(String value, String name) {
        // Only text after the last '>' is searched, so URI parameters such as ;lr inside <...>
        // don't match. A parameter without '=' returns its own name, and quotes are stripped from
        // values.
        int gt = value.lastIndexOf('>');
        String params = gt >= 0 ? value.substring(gt + 1) : value;
        for (String p : params.split(";")) {
            int eq = p.indexOf('=');
            String n = (eq < 0 ? p : p.substring(0, eq)).trim();
            if (n.equalsIgnoreCase(name)) return eq < 0 ? n : p.substring(eq + 1).trim().replace("\"", "");
        }
        return "";
    }

    /** The URI of a name-addr (inside <>) or of an addr-spec without its parameters. */
    static String uriOf(String value) {
        int lt = value.indexOf('<');
        if (lt >= 0) {
            // A missing '>' takes everything after '<'.
            int gt = value.indexOf('>', lt);
            return value.substring(lt + 1, gt < 0 ? value.length() : gt).trim();
        }
        int semi = value.indexOf(';');
        return (semi < 0 ? value : value.substring(0, semi)).trim();
    }

    /** The display name of a name-addr, or "". */
    static String displayOf(String value) {
        int lt = value.indexOf('<');
        // lt > 0 requires text before '<'. An addr-spec, or a value starting with '<', gives "".
        return lt > 0 ? value.substring(0, lt).trim().replace("\"", "") : "";
    }

    /** The user part of a SIP URI (sip:user@host), or "" when it has none. */
    static String userOf(String uri) {
        uri = uriOf(uri);
        int colon = uri.indexOf(':');
        int at = uri.indexOf('@');
        // Example: "sip:alice@host" gives "alice", the text between the scheme colon and '@'.
        return at < 0 ? "" : uri.substring(colon + 1, at);
    }

    /** The host[:port] of a SIP URI. */
    static String hostPortOf(String uri) {
        uri = uriOf(uri);
        int at = uri.indexOf('@');
        // Example: "sip:alice@pbx:5070;transport=udp" gives "pbx:5070". Without '@', the text
        // after the scheme colon is used, then parameters and headers are cut off.
        String hp = at >= 0 ? uri.substring(at + 1) : uri.substring(uri.indexOf(':') + 1);
        int semi = hp.indexOf(';');
        if (semi >= 0) hp = hp.substring(0, semi);
        int q = hp.indexOf('?');
        return q >= 0 ? hp.substring(0, q) : hp;
    }

    /** A header value from its name=value parameters in a digest challenge. */
    static String authParam(String value, String name) {
        // A space is put in front so that the first name after "Digest" meets the [\s,] guard.
        // Group 2 is a quoted value and group 3 a bare token, so realm="x", qop=auth yields x for
        // realm and auth for qop.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[\\s,]" + name + "\\s*=\\s*(\"([^\"]*)\"|([^,\\s]*))").matcher(" " + value);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2) : m.group(3);
    }
}
