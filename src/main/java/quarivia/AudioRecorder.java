package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * The sending side of a call's media. One capture thread reads the microphone (a Java Sound
 * TargetDataLine, 8 kHz 16-bit mono) in 20 ms frames for every call and hands each frame to the
 * recorders of the calls; each recorder passes it through its queues: REC_PREPROCESS (gain, mute,
 * sounds for the peer, conference mix, recording), REC_ENCODE (G.711) and REC_SEND (RTP out).
 * Without a microphone the clock still runs and the frames are silence.
 */
public class AudioRecorder {

    /**
     * 8 kHz, 16-bit signed, mono, little-endian.
     */
    static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);
    /**
     * 160 samples of 2 bytes: 20 ms at 8 kHz.
     */
    static final int FRAME_BYTES = 320;

    static java.util.Vector<AudioRecorder> active = new java.util.Vector<AudioRecorder>();
    static AudioWorker capture = null;
    static int counter = 0;
    static volatile int level = 0;
    static volatile long lastSpeech = 0;

    PhoneEngine engine = null;
    int recorderId = 0;
    AudioWorker worker = null;
    RtpSession session = null;
    AudioQueue preprocessQueue = null;
    AudioQueue encodeQueue = null;
    AudioQueue sendQueue = null;

    AudioRecorder(PhoneEngine engine, RtpSession session) {
        this.engine = engine;
        this.session = session;
        recorderId = ++counter;
        preprocessQueue = startQueue(AudioQueue.REC_PREPROCESS);
        encodeQueue = startQueue(AudioQueue.REC_ENCODE);
        sendQueue = startQueue(AudioQueue.REC_SEND);
    }

    AudioQueue startQueue(int type) {
        AudioQueue q = new AudioQueue(null, this, type);
        q.setDaemon(true);
        q.start();
        return q;
    }

    static AudioPacket packet(byte[] data, int length) {
        AudioPacket p = new AudioPacket();
        p.data = data;
        p.length = length;
        return p;
    }

    /** Joins the capture clock, starting it (and opening the microphone) for the first call. */
    void start() {
        synchronized (active) {
            active.add(this);
            // All recorders share one capture thread; only the first recorder starts it.
            if (capture == null) startCapture(engine);
            worker = capture;
        }
    }

    static void startCapture(final PhoneEngine engine) {
        capture = new AudioWorker("AudioCapture", null) {
            public void run() { captureLoop(engine, this); }
        };
        capture.start();
    }

    /** Opens the microphone again (another device was chosen) while calls are running. */
    static void reopen(PhoneEngine engine) {
        synchronized (active) {
            if (capture == null) return;
            // The old thread closes its microphone once its loop sees the stop. The new one opens
            // the device that is set now.
            capture.stopWorker();
            startCapture(engine);
            for (AudioRecorder r : active) r.worker = capture;
        }
    }

    void stop() {
        synchronized (active) {
            active.remove(this);
            // The clock and the microphone stop with the last call.
            if (active.isEmpty() && capture != null) {
                capture.stopWorker();
                capture = null;
            }
        }
        preprocessQueue.stopQueue();
        encodeQueue.stopQueue();
        sendQueue.stopQueue();
    }

    /** Drops what waits to be sent, as after hold or mute. */
    void clearQueues() {
        preprocessQueue.clearAll(1);
        encodeQueue.clearAll(1);
        sendQueue.clearAll(1);
    }

    /** The Java Sound mixer whose name is name, or null for the default device. */
    static Mixer findMixer(String name) {
        if (name == null || name.length() < 1) return null;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equalsIgnoreCase(name)) return AudioSystem.getMixer(info);
        }
        return null;
    }

    static TargetDataLine openMicrophone(PhoneEngine engine) {
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            Mixer mixer = findMixer(engine.audioDeviceIn);
            TargetDataLine line = (TargetDataLine) (mixer != null ? mixer.getLine(info) : AudioSystem.getLine(info));
            // The microphone buffer holds 10 frames, 200 ms.
            line.open(FORMAT, FRAME_BYTES * 10);
            line.start();
            engine.log(5, "EVENT,audio input opened " + line.getFormat());
            return line;
        } catch (Throwable t) {
            engine.log(2, "WARNING,cannot open audio input (" + engine.audioDeviceIn + "), sending silence: " + t);
            return null;
        }
    }

    static void captureLoop(PhoneEngine engine, AudioWorker w) {
        Helper.initThread();
        TargetDataLine line = openMicrophone(engine);
        long next = PhoneEngine.currentTimeMs();
        while (!w.stopRequested) {
            try {
                // A fresh zeroed frame each time, so without a microphone, or after a short read,
                // the rest is silence.
                byte[] frame = new byte[FRAME_BYTES];
                if (line != null) {
                    int got = 0;
                    while (got < FRAME_BYTES && !w.stopRequested) {
                        int n = line.read(frame, got, FRAME_BYTES - got);
                        // A read that returns nothing ends the frame early instead of looping.
                        if (n <= 0) break;
                        got += n;
                    }
                }
                // A device that hands out samples faster than real time (or none) is held to 20 ms.
                next += 20;
                long wait = next - PhoneEngine.currentTimeMs();
                if (wait > 0) PhoneEngine.sleepMs(wait);
                else if (wait < -200) next = PhoneEngine.currentTimeMs();

                // The shown level follows the microphone volume, where 50 leaves it unchanged. It
                // is capped at 100.
                int lv = G711.level(frame, FRAME_BYTES) * engine.getVolume(2) / 50;
                level = Math.min(100, lv);
                if (level >= 3) lastSpeech = PhoneEngine.currentTimeMs();

                int load = 0;
                // Iterates a copy, so calls that start or stop meanwhile do not disturb the loop.
                for (Object o : active.toArray()) {
                    AudioRecorder r = (AudioRecorder) o;
                    // Each recorder gets its own copy, because preprocess scales and mixes into
                    // the array in place.
                    r.preprocessQueue.enqueue(packet(frame.clone(), FRAME_BYTES));
                    load = Math.max(load, r.preprocessQueue.effectiveSize());
                }
                // The deepest preprocess queue among the calls is reported as the load.
                w.loadLevel = load;
            } catch (Throwable t) {
                engine.logError(3, "audio capture", t);
                // The pause after an error keeps a failing step from spinning and keeps roughly
                // the 20 ms pace.
                PhoneEngine.sleepMs(20);
            }
        }
        if (line != null) {
            line.stop();
            line.close();
        }
        level = 0;
        engine.log(5, "EVENT,audio capture stopped");
    }

    // REC_PREPROCESS: microphone gain, sounds for the peer, conference mix, recording, mute and hold.
    void preprocess(byte[] data, int len) {
        // The gain is applied before mixing, so it reaches only the microphone and not the sounds
        // or the other lines.
        G711.scale(data, len, engine.getVolume(2) / 50.0);
        G711.mix(data, session.takePeerSound(), len);
        if (session.conference) {
            for (Object o : engine.mediaSessions.toArray()) {
                RtpSession other = (RtpSession) o;
                // Each conference line sends the last frame played from every other unheld
                // conference line, so all parties hear each other.
                if (other != session && other.conference && !other.hold && other.player != null) G711.mix(data, other.player.lastFrame, len);
            }
        }
        boolean silent = session.muteSend || session.hold;
        // A new zeroed array replaces the data, so the recording also gets silence while muted or
        // on hold.
        if (silent) data = new byte[len];
        session.recordLocal(data, len);
        // On hold nothing is sent. When muted, silence is sent only if sendRtpOnMuted is set.
        if (silent && (session.hold || !engine.sendRtpOnMuted)) return;
        encodeQueue.enqueue(packet(data, len));
    }

    // REC_ENCODE: G.711 with the negotiated payload type.
    void encode(byte[] data, int len) {
        byte[] out = G711.encode(data, len, session.payloadType);
        // A send queue that no longer drains (a blocked network) is emptied rather than let the
        // delay grow.
        if (sendQueue.effectiveSize() > 10) sendQueue.clearAll(2);
        sendQueue.enqueue(packet(out, out.length));
    }

    // REC_SEND: one RTP packet.
    void send(byte[] data, int len) {
        session.sendVoice(data, len);
    }
}
