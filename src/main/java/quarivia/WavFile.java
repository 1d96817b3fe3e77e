package quarivia;

import java.io.RandomAccessFile;

/**
 * A wav file written as a call goes: 8 kHz mono, as 16-bit PCM (format 0), mu-law (1) or A-law (2).
 * The sizes in the header are filled in when it is closed.
 */
public class WavFile {
    RandomAccessFile file = null;
    String path = "";
    int format = 0;
    long dataBytes = 0;

    WavFile(String path, int format) throws Exception {
        this.path = path;
        this.format = format == 1 || format == 2 ? format : 0;
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        file.write(header());
    }

    byte[] header() {
        boolean pcm = format == 0;
        // A G.711 fmt chunk is 18 bytes (with a zero extra-size field) against 16 for PCM, so the
        // header is 44 or 46 bytes.
        int fmtSize = pcm ? 16 : 18;
        int bits = pcm ? 16 : 8;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(28 + fmtSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file size minus 8: 4 for "WAVE", 8 + fmtSize for fmt, and 8 + dataBytes
        // for data.
        b.put("RIFF".getBytes()).putInt((int) (20 + fmtSize + dataBytes)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(fmtSize);
        // WAVE format tags: 1 is PCM, 7 is mu-law, 6 is A-law.
        b.putShort((short) (pcm ? 1 : format == 1 ? 7 : 6)).putShort((short) 1).putInt(8000);
        // Byte rate: 16000 for 16-bit PCM, 8000 for 8-bit G.711.
        b.putInt(8000 * bits / 8).putShort((short) (bits / 8)).putShort((short) bits);
        if (!pcm) b.putShort((short) 0);
        b.put("data".getBytes()).putInt((int) dataBytes);
        return b.array();
    }

    /** Appends len bytes of 16-bit linear samples. */
    synchronized void write(byte[] pcm, int len) throws Exception {
        if (file == null) return;
        byte[] data = format == 0 ? pcm : G711.encode(pcm, len, format == 1 ? G711.PCMU : G711.PCMA);
        // For G.711 the encoded array's length is written, not the length of the linear input.
        int n = format == 0 ? len : data.length;
        file.write(data, 0, n);
        dataBytes += n;
    }

    synchronized void close() throws Exception {
        if (file == null) return;
        // The header is rewritten in place with the final sizes; they are stored as 32-bit values.
        file.seek(0);
        file.write(header());
        file.close();
        file = null;
    }
}
