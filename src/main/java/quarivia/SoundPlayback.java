package quarivia;

import java.io.File;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * A sound (a wav file, or the ring tone) played in 20 ms frames: to the speaker through an
 * AudioPlayQueue into its own AudioPlayer, and/or to the peers of calls, mixed with the
 * microphone. It plays once, or loops until it is stopped.
 */
public class SoundPlayback {
    PhoneEngine engine = null;
    byte[] pcm = null;
    boolean loop = false;
    java.util.List<RtpSession> peers = null;
    AudioPlayer player = null;
    AudioPlayQueue queue = null;
    AudioWorker worker = null;

    /** Plays pcm (8 kHz 16-bit mono) to the speaker when local, and to each of peers. */
    SoundPlayback(PhoneEngine engine, byte[] pcm, boolean loop, boolean local, java.util.List<RtpSession> peers, boolean ring, String device) {
        this.engine = engine;
        this.pcm = pcm;
        this.loop = loop;
        this.peers = peers;
        if (local) {
            player = new AudioPlayer(engine, null);
            player.volumeDevice = ring ? 3 : 1;
            // Only a device other than the engine's output device gets a line of its own; the
            // player has no device otherwise.
            if (device != null && device.length() > 0 && !device.equalsIgnoreCase(engine.audioDeviceOut)) player.ownLine = AudioPlayer.openOutput(engine, device);
            queue = new AudioPlayQueue(player);
            queue.setDaemon(true);
            queue.start();
        }
        worker = new AudioWorker("SoundPlayback", null) {
            public void run() { playLoop(this); }
        };
    }

    /** Reads a sound file of any format Java Sound knows as 8 kHz 16-bit mono samples. */
    static byte[] load(String fileName) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(fileName));
        AudioFormat f = in.getFormat();
        // Converts in two steps: first the encoding to signed 16-bit little-endian at the file's
        // own rate and channels, then the rate and channels to AudioRecorder.FORMAT.
        if (!f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) || f.getSampleSizeInBits() != 16 || f.isBigEndian()) {
            in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
        }
        // Only a file that is not yet mono at 8000 Hz takes the second conversion.
        if (in.getFormat().getChannels() != 1 || in.getFormat().getSampleRate() != 8000f) {
            in = AudioSystem.getAudioInputStream(AudioRecorder.FORMAT, in);
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** The ring tone: 440 and 480 Hz together for 2 s, then 4 s of silence. */
    static byte[] ringTone() {
        // Six seconds at 8000 samples a second and 2 bytes a sample is 96000 bytes; only the first
        // 16000 samples (2 s) are written, so the remaining 4 s stay zero, which is silence.
        byte[] pcm = new byte[6 * 16000];
        for (int i = 0; i < 16000; i++) {
            double t = i / 8000.0;
            // Each tone peaks at 6000, so the sum stays within ±12000, well inside the 16-bit
            // range of ±32767.
            G711.putSample(pcm, i, (int) (6000 * (Math.sin(2 * Math.PI * 440 * t) + Math.sin(2 * Math.PI * 480 * t))));
        }
        return pcm;
    }

    void start() {
        worker.start();
    }

    void stop() {
        worker.stopWorker();
    }

    void playLoop(AudioWorker w) {
        Helper.initThread();
        long next = PhoneEngine.currentTimeMs();
        int seq = 0;
        try {
            do {
                for (int off = 0; off < pcm.length && !w.stopRequested; off += AudioRecorder.FRAME_BYTES) {
                    byte[] frame = new byte[AudioRecorder.FRAME_BYTES];
                    // The last frame of the sound may be short; the rest of its array stays zero,
                    // so it is padded with silence.
                    System.arraycopy(pcm, off, frame, 0, Math.min(frame.length, pcm.length - off));
                    if (queue != null) {
                        AudioPacket p = AudioRecorder.packet(frame, frame.length);
                        p.payloadType = AudioPlayer.PCM;
                        // Sequence numbers wrap at 16 bits, as RTP sequence numbers do.
                        p.seq = seq++ & 0xFFFF;
                        queue.enqueue(p);
                        w.loadLevel = queue.queueSize();
                    }
                    if (peers != null) {
                        // Each peer gets its own copy of the frame.
                        for (RtpSession s : peers) s.addPeerSound(frame.clone());
                    }
                    // The deadline advances from the start time, not from the moment of waking, so
                    // late wake-ups do not add up to drift across a long or looping sound.
                    next += 20;
                    PhoneEngine.sleepMs(next - PhoneEngine.currentTimeMs());
                }
            } while (loop && !w.stopRequested);
        } catch (Throwable t) {
            engine.logError(3, "sound playback", t);
        }
        if (queue != null) {
            // Let the last frames reach the speaker, then end the queue (a null packet wakes it).
            for (int i = 0; i < 50 && queue.queueSize() > 0; i++) PhoneEngine.sleepMs(10);
            queue.stopQueue();
            queue.enqueue(null);
            player.stop();
        }
        engine.log(5, "EVENT,sound playback finished");
    }
}
