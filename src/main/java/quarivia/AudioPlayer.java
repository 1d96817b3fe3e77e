package quarivia;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * The receiving side of a call's media, or of a sound being played. play (the PLAY_DECODE stage,
 * or an AudioPlayQueue for sounds) decodes G.711 and puts the frames in sequence order; output
 * (the PLAY_IO stage) sets the volume and hands the frame to the speaker, where the frames of
 * all players (the lines of a conference, sounds) are mixed and written to one Java Sound
 * SourceDataLine. Without a speaker the frames are dropped.
 */
public class AudioPlayer {

    /**
     * Not an RTP payload type: it marks data that is already 16-bit linear samples and needs no
     * decoding.
     */
    static final int PCM = -1;

    static java.util.Vector<AudioPlayer> players = new java.util.Vector<AudioPlayer>();
    static SourceDataLine speaker = null;
    static boolean speakerTried = false;
    static int[] mix = null;
    static java.util.HashSet<AudioPlayer> mixed = new java.util.HashSet<AudioPlayer>();
    static int counter = 0;
    static volatile int level = 0;

    int abruptions = 0;
    int available = 0;
    PhoneEngine engine = null;
    int playerId = 0;
    int sequenceNumber = 0;
    AudioWorker worker = null;

    RtpSession session = null;
    AudioQueue decodeQueue = null;
    AudioQueue ioQueue = null;
    int volumeDevice = 1;
    SourceDataLine ownLine = null;
    byte[] lastFrame = null;
    int expected = -1;
    java.util.TreeMap<Integer, byte[]> jitter = new java.util.TreeMap<Integer, byte[]>();

    /** The player of a call: received RTP goes through PLAY_DECODE and PLAY_IO queues. */
    AudioPlayer(PhoneEngine engine, RtpSession session) {
        this.engine = engine;
        this.session = session;
        playerId = ++counter;
        if (session != null) {
            decodeQueue = startQueue(AudioQueue.PLAY_DECODE);
            ioQueue = startQueue(AudioQueue.PLAY_IO);
        }
        players.add(this);
    }

    AudioQueue startQueue(int type) {
        AudioQueue q = new AudioQueue(this, null, type);
        q.setDaemon(true);
        q.start();
        return q;
    }

    void stop() {
        players.remove(this);
        if (decodeQueue != null) decodeQueue.stopQueue();
        if (ioQueue != null) ioQueue.stopQueue();
        if (ownLine != null) ownLine.close();
        ownLine = null;
        synchronized (AudioPlayer.class) {
            mixed.remove(this);
            if (players.isEmpty()) {
                if (speaker != null) {
                    // Plays out what is still buffered before the last player closes the shared
                    // speaker.
                    speaker.drain();
                    speaker.close();
                }
                // Resetting these lets the next call open the speaker again, on whatever device is
                // chosen then.
                speaker = null;
                speakerTried = false;
                mix = null;
                mixed.clear();
                level = 0;
            }
        }
    }

    /** Opens the speaker again (another device was chosen) at the next frame. */
    static synchronized void reopen() {
        if (speaker != null) speaker.close();
        speaker = null;
        speakerTried = false;
    }

    /** Drops what waits to be played, as after hold or mute. */
    void clearQueues() {
        if (decodeQueue != null) decodeQueue.clearAll(1);
        if (ioQueue != null) ioQueue.clearAll(1);
        synchronized (this) {
            jitter.clear();
            // -1 makes the next frame start a new stream instead of being measured against the old
            // sequence.
            expected = -1;
        }
    }

    static SourceDataLine openOutput(PhoneEngine engine, String device) {
        try {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, AudioRecorder.FORMAT);
            Mixer mixer = AudioRecorder.findMixer(device);
            SourceDataLine line = (SourceDataLine) (mixer != null ? mixer.getLine(info) : AudioSystem.getLine(info));
            // The buffer holds 10 frames of 320 bytes, 3200 bytes or 200 ms at 8 kHz 16-bit.
            line.open(AudioRecorder.FORMAT, AudioRecorder.FRAME_BYTES * 10);
            line.start();
            engine.log(5, "EVENT,audio output opened " + line.getFormat());
            return line;
        } catch (Throwable t) {
            engine.log(2, "WARNING,cannot open audio output (" + device + "), playback dropped: " + t);
            return null;
        }
    }

    // PLAY_DECODE: G.711 to linear samples, then in sequence order to PLAY_IO.
    boolean play(byte[] data, int len, long timestamp, int payloadType, boolean marker, int seq) {
        byte[] pcm;
        if (payloadType == G711.PCMU || payloadType == G711.PCMA) pcm = G711.decode(data, 0, len, payloadType);
        else if (payloadType == PCM) pcm = data;
        else return false;
        java.util.ArrayList<byte[]> ready = new java.util.ArrayList<byte[]>();
        synchronized (this) {
            int depth = Math.max(1, engine.jitterSize);
            // The cast keeps the 16-bit sequence wrap: with expected 65535 and seq 2, (short)(2 -
            // 65535) is 3, a frame three ahead.
            int diff = expected < 0 ? 0 : (short) (seq - expected);
            // A late or repeated frame is dropped; a far jump back is a new stream.
            if (diff < 0 && diff > -100) return false;
            if (diff < 0) jitter.clear();
            if (diff <= 0) {
                diff = 0;
                expected = seq;
            }
            // The key is the distance from expected, so key 0 is always the next frame due.
            jitter.put(diff, pcm);
            // A missing frame is waited for until depth frames have come after it.
            while (!jitter.isEmpty() && (jitter.containsKey(0) || jitter.size() > depth)) {
                int first = jitter.firstKey();
                // A frame released with key above 0 means the frames before it were skipped.
                if (first > 0) abruptions++;
                ready.add(jitter.remove(first));
                sequenceNumber = (expected + first) & 0xFFFF;
                expected = (sequenceNumber + 1) & 0xFFFF;
                java.util.TreeMap<Integer, byte[]> rest = new java.util.TreeMap<Integer, byte[]>();
                // The keys are rebased after each release so that 0 again means the next expected
                // frame.
                for (java.util.Map.Entry<Integer, byte[]> e : jitter.entrySet()) rest.put(e.getKey() - first - 1, e.getValue());
                jitter = rest;
            }
            available = jitter.size();
        }
        for (byte[] frame : ready) {
            // A player without a session has no queues, so the frame goes out on the caller's
            // thread.
            if (ioQueue == null) {
                output(frame, frame.length, sequenceNumber);
                continue;
            }
            // Frames that pile up before the speaker (a burst after a stall) are dropped to keep
            // the delay short.
            if (ioQueue.effectiveSize() > 4 + 2 * engine.jitterSize) ioQueue.dropOne(1);
            AudioPacket p = AudioRecorder.packet(frame, frame.length);
            p.seq = sequenceNumber;
            ioQueue.enqueue(p);
        }
        return true;
    }

    // PLAY_IO: volume, then to the speaker.
    void output(byte[] data, int len, int seq) {
        // Volume 50 leaves the samples as they are. 100 doubles them.
        G711.scale(data, len, engine.getVolume(volumeDevice) / 50.0);
        // The scaled frame is kept for the recorders, which mix it into what a conference line
        // sends.
        lastFrame = data;
        level = G711.level(data, len);
        if (session != null) session.recordRemote(data, len);
        if (ownLine != null) ownLine.write(data, 0, len);
        else mixOut(this, data, len);
    }

    /**
     * Adds a frame to the mix of the speaker. The mix is written once every playing player has
     * added to it, or when one adds a second frame before the others have.
     */
    static synchronized void mixOut(AudioPlayer p, byte[] data, int len) {
        // A second frame from the same player first writes the pending mix, so no player is added
        // twice to one mix.
        if (mixed.contains(p)) flush();
        // The first frame sets the mix length. Longer frames are cut to it.
        if (mix == null) mix = new int[len / 2];
        for (int i = 0; i < Math.min(mix.length, len / 2); i++) mix[i] += G711.sample(data, i);
        mixed.add(p);
        // Players that have stopped are out of players, so the mix is not held back waiting for
        // them.
        if (mixed.size() >= players.size()) flush();
    }

    /**
     * Runs only from mixOut, under the class lock that also guards speaker and mix.
     */
    static void flush() {
        if (mix == null) return;
        byte[] out = new byte[mix.length * 2];
        for (int i = 0; i < mix.length; i++) G711.putSample(out, i, mix[i]);
        mix = null;
        mixed.clear();
        // The speaker is opened at the first written mix. speakerTried stops a failed open from
        // being retried every frame until reopen() or the last player stops.
        if (!speakerTried) {
            speakerTried = true;
            PhoneEngine e = PhoneEngine.getInstance();
            speaker = openOutput(e, e.audioDeviceOut);
        }
        if (speaker != null) speaker.write(out, 0, out.length);
    }
}
