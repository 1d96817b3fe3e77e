package quarivia;

import java.security.MessageDigest;
import java.util.Base64;

/**
 * RFC 6455 for the API server: answers the HTTP upgrade, unmasks client text frames and frames
 * server text messages.
 */
public class WebSocketHandler {
    /**
     * The fixed key suffix from RFC 6455; the accept value is the Base64 of the SHA-1 of key +
     * GUID.
     */
    static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    PhoneEngine engine = null;
    // 0 before the handshake, 1 while open, 2 after close
    int state = 0;
    String response = "";
    byte[] pending = new byte[0];

    public WebSocketHandler(PhoneEngine engine) {
        this.engine = engine;
    }

    boolean hasResponse() { return response.length() > 0; }
    String getResponse() { return response; }
    void clearResponse() { response = ""; }

    void close(boolean sendClose) {
        state = 2;
        pending = new byte[0];
    }

    /**
     * Takes len bytes from buf. The upgrade request sets the handshake answer and gives 0; complete
     * text frames are unmasked into buf and their length returned; 0 waits for more data, below 0
     * is a close or an error. A partial frame is kept for the next call.
     */
    int decodeFrame(byte[] buf, int len) {
        try {
            if (state == 0) {
                String req = new String(buf, 0, len, "UTF-8");
                String key = header(req, "Sec-WebSocket-Key");
                if (key.length() < 1) return -1;
                byte[] sha = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes("UTF-8"));
                String proto = header(req, "Sec-WebSocket-Protocol");
                response = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(sha) + "\r\n"
                        + (proto.length() > 0 ? "Sec-WebSocket-Protocol: " + proto.split(",")[0].trim() + "\r\n" : "") + "\r\n";
                state = 1;
                return 0;
            }
            // Bytes left over from the previous call come before the new ones.
            byte[] data = new byte[pending.length + len];
            System.arraycopy(pending, 0, data, 0, pending.length);
            System.arraycopy(buf, 0, data, pending.length, len);
            int pos = 0;
            int out = 0;
            while (data.length - pos >= 2) {
                int opcode = data[pos] & 0x0f;
                boolean masked = (data[pos + 1] & 0x80) != 0;
                long plen = data[pos + 1] & 0x7f;
                int hdr = 2;
                if (plen == 126) {
                    // The 16-bit length has not fully arrived; wait for more data.
                    if (data.length - pos < 4) break;
                    plen = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
                    hdr = 4;
                } else if (plen == 127) {
                    if (data.length - pos < 10) break;
                    plen = 0;
                    // The 64-bit length, read big-endian.
                    for (int i = 2; i < 10; i++) plen = (plen << 8) | (data[pos + i] & 0xff);
                    hdr = 10;
                }
                int mask = masked ? 4 : 0;
                // An oversize frame is refused from its header alone, rather than buffered until
                // it arrives.
                if (plen > WpApiServer.maxBufferSize) return -2;
                // An incomplete frame stops the loop; it is kept in pending for the next call.
                if (data.length - pos < hdr + mask + plen) break;
                if (opcode == 8) {
                    // the server answers with its own close frame while state is 1, then sets 2
                    return -1;
                }
                // Other opcodes, such as ping and pong, are skipped without an answer.
                if (opcode == 1 || opcode == 2 || opcode == 0) {
                    for (int i = 0; i < plen; i++) {
                        byte b = data[pos + hdr + mask + i];
                        // The 4-byte mask sits right after the header; payload byte i is XORed
                        // with mask byte i % 4.
                        if (masked) b ^= data[pos + hdr + (i % 4)];
                        buf[out++] = b;
                    }
                    // Each message is ended with CRLF unless it already ends in a newline, so the
                    // API reads it as a whole line.
                    if (out > 0 && buf[out - 1] != '\n') {
                        buf[out++] = '\r';
                        buf[out++] = '\n';
                    }
                }
                pos += hdr + mask + (int) plen;
            }
            pending = new byte[data.length - pos];
            System.arraycopy(data, pos, pending, 0, pending.length);
            return out;
        } catch (Throwable t) {
            engine.logError(4, "websocket decode", t);
            return -3;
        }
    }

    /** Frames the len bytes at the start of buf as one text message, in place; returns the frame length. */
    int encodeFrame(byte[] buf, int len, int opcode) {
        // Only the 7-bit and 16-bit length forms are written, so anything over 65535 bytes is
        // refused.
        int hdr = len < 126 ? 2 : 4;
        if (len > 65535 || buf.length < len + hdr) return -1;
        // System.arraycopy copies correctly even though source and target overlap, which lets the
        // payload move right in place.
        System.arraycopy(buf, 0, buf, hdr, len);
        // FIN is always set, so each message is one frame; opcode 0 is sent as text (1).
        buf[0] = (byte) (0x80 | (opcode == 0 ? 1 : opcode));
        if (hdr == 2) {
            buf[1] = (byte) len;
        } else {
            buf[1] = 126;
            buf[2] = (byte) (len >> 8);
            buf[3] = (byte) len;
        }
        return len + hdr;
    }

    static String header(String req, String name) {
        for (String line : req.split("\r\n")) {
            int p = line.indexOf(':');
            // Header names match in any case, and the value is trimmed.
            if (p > 0 && line.substring(0, p).trim().equalsIgnoreCase(name)) return line.substring(p + 1).trim();
        }
        return "";
    }
}
