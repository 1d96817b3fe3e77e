package quarivia;

/**
 * G.711 speech coding: mu-law (PCMU, RTP payload type 0) and A-law (PCMA, payload type 8).
 * Linear samples are 16-bit signed, little-endian, two bytes each.
 */
public class G711 {
    static final int PCMU = 0;
    static final int PCMA = 8;

    static final short[] ULAW_TO_LINEAR = new short[256];
    static final short[] ALAW_TO_LINEAR = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Mu-law bytes are stored inverted. Per G.711, the bias 0x84 is added before the shift
            // and removed after it.
            int u = ~i & 0xFF;
            int t = ((u & 0x0F) << 3) + 0x84;
            t <<= (u & 0x70) >> 4;
            ULAW_TO_LINEAR[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);

            // A-law bytes have their even bits inverted (0x55), and a set top bit means a positive
            // sample.
            int a = i ^ 0x55;
            int v = (a & 0x0F) << 4;
            int seg = (a & 0x70) >> 4;
            if (seg == 0) v += 8;
            else if (seg == 1) v += 0x108;
            else v = (v + 0x108) << (seg - 1);
            ALAW_TO_LINEAR[i] = (short) ((a & 0x80) != 0 ? v : -v);
        }
    }

    /**
     * Counts how many doubling thresholds (first, 2*first+1, ...) the value exceeds, up to 8. For
     * example, 100 with first 0x3F exceeds only 63, so the segment is 1.
     */
    static int segment(int value, int first) {
        int seg = 0;
        for (int end = first; seg < 8 && value > end; end = (end << 1) | 1) seg++;
        return seg;
    }

    static byte linearToUlaw(int pcm) {
        int mask = 0xFF;
        pcm >>= 2;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        }
        // With the bias added on the next line, this largest magnitude becomes 8192, and the seg
        // >= 8 check maps that to the top code.
        if (pcm > 8159) pcm = 8159;
        pcm += 0x21;
        int seg = segment(pcm, 0x3F);
        if (seg >= 8) return (byte) (0x7F ^ mask);
        return (byte) (((seg << 4) | ((pcm >> (seg + 1)) & 0x0F)) ^ mask);
    }

    static byte linearToAlaw(int pcm) {
        int mask = 0xD5;
        pcm >>= 3;
        if (pcm < 0) {
            mask = 0x55;
            // Negative A-law values use one's complement (-pcm - 1), so -1 encodes the same as 0.
            pcm = -pcm - 1;
        }
        int seg = segment(pcm, 0x1F);
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int v = seg << 4;
        v |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
        return (byte) (v ^ mask);
    }

    /** Encodes len bytes of linear samples into len/2 G.711 bytes. */
    static byte[] encode(byte[] pcm, int len, int payloadType) {
        // When len is odd, the last byte is not read.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            // Little-endian: the low byte comes first, and the high byte carries the sign.
            int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            out[i] = payloadType == PCMA ? linearToAlaw(s) : linearToUlaw(s);
        }
        return out;
    }

    /** Decodes len G.711 bytes into 2*len bytes of linear samples. */
    static byte[] decode(byte[] data, int off, int len, int payloadType) {
        short[] table = payloadType == PCMA ? ALAW_TO_LINEAR : ULAW_TO_LINEAR;
        byte[] out = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            short s = table[data[off + i] & 0xFF];
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    static int sample(byte[] pcm, int i) {
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }

    static void putSample(byte[] pcm, int i, int s) {
        if (s > 32767) s = 32767;
        if (s < -32768) s = -32768;
        pcm[2 * i] = (byte) s;
        pcm[2 * i + 1] = (byte) (s >> 8);
    }

    /** Multiplies every sample by gain, clipping at the 16-bit range. */
    static void scale(byte[] pcm, int len, double gain) {
        // A gain of 1.0 leaves the frame as it is.
        if (gain == 1.0) return;
        for (int i = 0; i < len / 2; i++) putSample(pcm, i, (int) (sample(pcm, i) * gain));
    }

    /** Adds the samples of other into pcm, clipping at the 16-bit range. */
    static void mix(byte[] pcm, byte[] other, int len) {
        if (other == null) return;
        // Only the samples that both buffers hold are mixed.
        for (int i = 0; i < Math.min(len, other.length) / 2; i++) putSample(pcm, i, sample(pcm, i) + sample(other, i));
    }

    /** The loudness of a frame from 0 (silence) to 100 (full scale), from its mean absolute sample. */
    static int level(byte[] pcm, int len) {
        // Less than one whole sample counts as silence.
        if (len < 2) return 0;
        long sum = 0;
        for (int i = 0; i < len / 2; i++) sum += Math.abs(sample(pcm, i));
        // A mean absolute sample of half scale gives 100. For example, a mean of 8192 gives
        // 8192*200/32768 = 50.
        return (int) Math.min(100, sum * 200 / (len / 2) / 32768);
    }
}
