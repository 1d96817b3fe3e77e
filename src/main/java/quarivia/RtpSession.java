/*
 * Carries one call's audio as RTP packets over a UDP socket bound to a free local port. The
 * constructor registers the session with the engine and randomizes sequence number, timestamp and
 * SSRC. start resolves the peer, settles the payload type and launches the receive worker, player
 * and recorder; stop unregisters the session, stops them and closes the socket. Outgoing voice
 * (sendVoice) and digits (sendDtmf) both end in sendRtp, which owns the sequence counter under the
 * object lock, while receiveLoop parses incoming packets into the player's queue or DTMF
 * notifications. Volatile hold, mute and DTMF flags are read across these threads, and recording
 * mixes each sent frame with buffered heard frames into a wav file.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The media of one call: RTP over UDP with G.711. The SIP part creates it before it offers or
 * answers SDP, starts it once the remote address and payload type are known and stops it when
 * the call ends.
 */
public class RtpSession {
    /**
     * Payload type that marks outgoing telephone-event packets and selects which incoming packets
     * are read as digits.
     */
    static final int TELEPHONE_EVENT = 101;
    /**
     * The index in this string is the event code: 0-9 map to themselves, * is 10, # is 11 and A to
     * D are 12 to 15.
     */
    static final String DTMF_EVENTS = "0123456789*#ABCD";

    PhoneEngine engine = null;
    CallSession call = null;
    DatagramSocket socket = null;

    InetSocketAddress remote = null;
    /**
     * Written by start and read by sendVoice on another thread, hence volatile.
     */
    volatile int payloadType = G711.PCMU;
    volatile boolean started = false;
    volatile boolean stopped = false;
    volatile boolean hold = false;
    volatile boolean muteSend = false;
    volatile boolean muteReceive = false;
    volatile boolean dtmfActive = false;
    volatile boolean conference = false;
    AudioPlayer player = null;
    AudioRecorder recorder = null;
    AudioWorker receiver = null;
    /**
     * Wrapped to 16 bits in sendRtp after every packet.
     */
    int seq = 0;
    /**
     * Advanced by sendVoice by the frame length, one G.711 byte per sample, and kept within 32
     * bits.
     */
    long timestamp = 0;
    int ssrc = 0;
    /**
     * Gives the first voice packet the marker bit.
     */
    boolean firstVoice = true;
    /**
     * The end of a digit is sent three times with one timestamp, so remembering it lets
     * receivedDtmf notify once.
     */
    long lastDtmfTimestamp = -1;
    final Object dtmfLock = new Object();
    /**
     * The most recently started DTMF thread, which the next digit's thread waits for.
     */
    Thread dtmfThread = null;
    /**
     * Capped at 25 frames by addPeerSound; extra frames are dropped, not queued.
     */
    java.util.LinkedList<byte[]> peerSound = new java.util.LinkedList<byte[]>();

    // Call fields for recordings and events, given by setCallInfo.
    int line = 0;
    String callId = "";
    String caller = "";
    String called = "";

    WavFile recording = null;
    String recordingName = "";
    /**
     * The newest heard frames, at most 10, waiting to be mixed with sent frames.
     */
    java.util.LinkedList<byte[]> recordingRemote = new java.util.LinkedList<byte[]>();

    public RtpSession(PhoneEngine engine, CallSession call) throws Exception {
        this.engine = engine;
        this.call = call;
        // Port 0 lets the system pick any free port, which localPort then reports for the SDP.
        socket = new DatagramSocket(0);
        java.util.Random r = new java.util.Random();
        seq = r.nextInt(0x10000);
        // Masked to 31 bits so the starting timestamp is never negative.
        timestamp = r.nextInt() & 0x7FFFFFFFL;
        ssrc = r.nextInt();
        // stop removes the session from this list again.
        engine.mediaSessions.add(this);
    }

    /** The local UDP port to put in the SDP. */
    int localPort() { return socket.getLocalPort(); }

    /** The line, call-id and parties of the call, for recordings, their upload and events. */
    void setCallInfo(int line, String callId, String caller, String called) {
        this.line = line;
        this.callId = callId == null ? "" : callId;
        this.caller = caller == null ? "" : caller;
        this.called = called == null ? "" : called;
    }

    /** Starts sending and receiving to the remote RTP address with payload type 0 (PCMU) or 8 (PCMA). */
    void start(String remoteHost, int remotePort, int payloadType) {
        // A stopped session has a closed socket, so it is never started again.
        if (stopped) return;
        try {
            remote = new InetSocketAddress(InetAddress.getByName(remoteHost), remotePort);
        } catch (Throwable t) {
            engine.logError(2, "rtp remote address " + remoteHost, t);
            return;
        }
        // Any other type, for example 18, is replaced by the first type the engine offers, or by
        // PCMU when that list is empty.
        if (payloadType != G711.PCMU && payloadType != G711.PCMA) {
            java.util.List<Integer> offered = engine.audioPayloadTypes();
            int pt = offered.isEmpty() ? G711.PCMU : offered.get(0);
            engine.log(2, "WARNING,rtp payload type " + payloadType + " not supported, sending " + pt);
            payloadType = pt;
        }
        this.payloadType = payloadType;
        engine.log(5, "EVENT,rtp " + localPort() + " to " + remoteHost + ":" + remotePort + " payload " + payloadType);
        // Address and payload type are updated on every call, but only the first start creates
        // workers; the check-and-set is locked so two callers can't both pass.
        synchronized (this) {
            if (started) return;
            started = true;
        }
        player = new AudioPlayer(engine, this);
        recorder = new AudioRecorder(engine, this);
        receiver = new AudioWorker("RtpReceive" + localPort(), null) {
            public void run() { receiveLoop(this); }
        };
        player.worker = receiver;
        receiver.start();
        recorder.start();
        // Automatic recording uses the name from the settings and reports AUTO in its
        // notification.
        if (engine.voiceRecording > 0) startRecording("", false);
    }

    /** A line of a conference: its peer hears the microphone mixed with the other conference lines. */
    void setConference(boolean conference) {
        this.conference = conference;
    }

    /** Hold: sendonly/inactive stops sending (and playing). */
    void setHold(boolean hold) {
        this.hold = hold;
        // Drops audio queued under the old state.
        clearQueues();
    }

    /** Mute: direction 0 both, 1 microphone (send), 2 speaker (receive). */
    void setMute(int direction, boolean mute) {
        if (direction == 0 || direction == 1) muteSend = mute;
        if (direction == 0 || direction == 2) muteReceive = mute;
        clearQueues();
    }

    void clearQueues() {
        if (player != null) player.clearQueues();
        if (recorder != null) recorder.clearQueues();
    }

    /** RFC 2833 telephone-event for one digit, after the digits sent before it. */
    void sendDtmf(char digit) {
        // An unknown character gives -1 and is ignored, as are digits before start or after stop.
        final int event = DTMF_EVENTS.indexOf(Character.toUpperCase(digit));
        if (event < 0 || !started || stopped) return;
        // Each new thread joins the previous one, so digits go out in the order they were asked
        // for.
        final Thread before = dtmfThread;
        dtmfThread = new Thread("RtpDtmf") {
            public void run() {
                try {
                    if (before != null) before.join();
                } catch (InterruptedException e) {
                }
                synchronized (dtmfLock) {
                    dtmfActive = true;
                    // All packets of one digit carry the timestamp at its start, while sendVoice
                    // keeps advancing the shared counter.
                    long ts = timestamp;
                    // Five packets 20 ms apart while the key is down, then the end sent three times.
                    for (int i = 1; i <= 8 && !stopped; i++) {
                        // Duration grows 160, 320 … 800 over packets 1 to 5, then stays 960;
                        // packets 6 to 8 set the end bit 0x80, and 10 is the volume field.
                        int duration = 160 * Math.min(i, 6);
                        byte[] p = {(byte) event, (byte) ((i >= 6 ? 0x80 : 0) | 10), (byte) (duration >> 8), (byte) duration};
                        sendRtp(TELEPHONE_EVENT, p, p.length, i == 1, ts);
                        // No pause after packet 5, so the three end packets go out back to back.
                        if (i < 6) PhoneEngine.sleepMs(20);
                    }
                    // While this flag is set, sendVoice drops voice frames so they don't
                    // interleave with the digit.
                    dtmfActive = false;
                }
            }
        };
        dtmfThread.start();
        engine.log(5, "EVENT,rtp dtmf " + digit);
    }

    void stop() {
        // Set first so the send and receive threads stop logging errors caused by the closing
        // socket.
        stopped = true;
        engine.mediaSessions.remove(this);
        if (receiver != null) receiver.stopWorker();
        if (recorder != null) recorder.stop();
        if (player != null) player.stop();
        stopRecording();
        // Closing the socket makes a blocked receive in receiveLoop throw, and the loop then ends
        // on stopped.
        socket.close();
    }

    /** Sends one frame of encoded voice; the timestamp moves on also while nothing is sent. */
    void sendVoice(byte[] payload, int len) {
        long ts;
        // The timestamp moves on even for dropped frames, so a 160-byte frame during hold still
        // adds 160 and timing stays continuous.
        synchronized (this) {
            ts = timestamp;
            timestamp = (timestamp + len) & 0xFFFFFFFFL;
        }
        // remote is null until start has resolved the peer.
        if (dtmfActive || hold || remote == null) return;
        sendRtp(payloadType, payload, len, firstVoice, ts);
        firstVoice = false;
    }

    /**
     * Locked so the voice and DTMF threads never share a sequence number or interleave packets.
     */
    synchronized void sendRtp(int pt, byte[] payload, int len, boolean marker, long ts) {
        byte[] b = new byte[12 + len];
        // Version 2 with no padding, extension or CSRC; bytes 2-3 hold the sequence, 4-7 the
        // timestamp and 8-11 the SSRC, big-endian.
        b[0] = (byte) 0x80;
        b[1] = (byte) ((marker ? 0x80 : 0) | pt);
        b[2] = (byte) (seq >> 8);
        b[3] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            b[4 + i] = (byte) (ts >> (24 - 8 * i));
            b[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, b, 12, len);
        // Wraps from 65535 to 0.
        seq = (seq + 1) & 0xFFFF;
        try {
            socket.send(new DatagramPacket(b, b.length, remote));
        } catch (Throwable t) {
            if (!stopped) engine.logError(4, "rtp send", t);
        }
    }

    void receiveLoop(AudioWorker w) {
        Helper.initThread();
        // One buffer is reused for every packet; the payload is copied out before the next
        // receive.
        byte[] b = new byte[2048];
        while (!w.stopRequested && !stopped) {
            try {
                DatagramPacket dp = new DatagramPacket(b, b.length);
                socket.receive(dp);
                int len = dp.getLength();
                // Drops packets shorter than the fixed header or whose version is not 2.
                if (len < 12 || (b[0] & 0xC0) != 0x80) continue;
                // Skips the CSRC list; a count of 2 in the low four bits puts the payload at 20.
                int off = 12 + 4 * (b[0] & 0x0F);
                // With the extension bit set, its length in 32-bit words follows; a length of 1
                // skips 8 more bytes.
                if ((b[0] & 0x10) != 0 && len >= off + 4) off += 4 + 4 * (((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF));
                // With the padding bit set, the last byte gives how many trailing bytes to drop.
                int end = (b[0] & 0x20) != 0 ? len - (b[len - 1] & 0xFF) : len;
                if (end <= off) continue;
                int pt = b[1] & 0x7F;
                // The first byte is widened to long so the unsigned 32-bit value stays positive.
                long ts = ((b[4] & 0xFFL) << 24) | ((b[5] & 0xFF) << 16) | ((b[6] & 0xFF) << 8) | (b[7] & 0xFF);
                if (pt == TELEPHONE_EVENT) {
                    // The first payload byte is the event code; bit 0x80 of the second is its end
                    // flag.
                    receivedDtmf(b[off] & 0xFF, (b[off + 1] & 0x80) != 0, ts);
                    continue;
                }
                // On hold or receive mute, and for other payload types, packets are read but
                // discarded.
                if (hold || muteReceive || (pt != G711.PCMU && pt != G711.PCMA)) continue;
                AudioPacket p = new AudioPacket();
                p.data = java.util.Arrays.copyOfRange(b, off, end);
                p.length = end - off;
                p.payloadType = pt;
                p.marker = (b[1] & 0x80) != 0;
                p.seq = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                p.timestamp = ts;
                player.decodeQueue.enqueue(p);
                // The decode queue's size is reported as the worker's load.
                w.loadLevel = player.decodeQueue.effectiveSize();
            } catch (Throwable t) {
                if (!stopped) engine.logError(4, "rtp receive", t);
            }
        }
    }

    void receivedDtmf(int event, boolean end, long ts) {
        // Only end packets count; for three end packets with timestamp 4000 the first notifies and
        // the two repeats match lastDtmfTimestamp.
        if (!end || ts == lastDtmfTimestamp || event >= DTMF_EVENTS.length()) return;
        lastDtmfTimestamp = ts;
        engine.sendNotification("DTMF," + line + "," + DTMF_EVENTS.charAt(event));
    }

    /** Queues a frame of a sound that the peer hears mixed with the microphone. */
    void addPeerSound(byte[] frame) {
        synchronized (peerSound) {
            if (peerSound.size() < 25) peerSound.add(frame);
        }
    }

    byte[] takePeerSound() {
        synchronized (peerSound) {
            return peerSound.poll();
        }
    }

    //////// recording: the microphone side (as sent) mixed with the peer (as heard)

    /** Starts writing the call to a wav file; fileName may be empty for the name from the settings. */
    synchronized boolean startRecording(String fileName, boolean byApi) {
        // A running recording returns true without opening a new file; a stopped session returns
        // false.
        if (recording != null || stopped) return recording != null;
        String path = engine.recordingPath(this, fileName);
        try {
            recording = new WavFile(path, engine.voiceRecFormat);
            recordingName = path;
            // State 1 marks start here; stopRecording sends state 2.
            engine.sendNotification("VREC," + line + ",1,0," + engine.escapeField(path) + ",recording started," + (byApi ? "API" : "AUTO"));
            engine.log(5, "EVENT,voice recording to " + path);
            return true;
        } catch (Throwable t) {
            engine.logError(2, "voice recording " + path, t);
            return false;
        }
    }

    synchronized void stopRecording() {
        if (recording == null) return;
        try {
            recording.close();
        } catch (Throwable t) {
            engine.logError(2, "voice recording close " + recordingName, t);
        }
        // The byte count is read after close, also when close failed.
        long bytes = recording.dataBytes;
        recording = null;
        // Clears leftover heard frames so a later recording doesn't mix them in.
        recordingRemote.clear();
        engine.sendNotification("VREC," + line + ",2,0," + engine.escapeField(recordingName) + ",recording finished " + bytes + " bytes,AUTO");
        engine.recordingFinished(this, recordingName);
    }

    synchronized void recordRemote(byte[] pcm, int len) {
        if (recording == null) return;
        recordingRemote.add(java.util.Arrays.copyOf(pcm, len));
        // Keeps the 10 newest; the oldest goes when the sent side falls behind.
        if (recordingRemote.size() > 10) recordingRemote.removeFirst();
    }

    synchronized void recordLocal(byte[] pcm, int len) {
        if (recording == null) return;
        byte[] frame = java.util.Arrays.copyOf(pcm, len);
        // Each sent frame is paired with the oldest buffered heard frame.
        G711.mix(frame, recordingRemote.poll(), len);
        try {
            recording.write(frame, len);
        } catch (Throwable t) {
            engine.logError(2, "voice recording write " + recordingName, t);
            // A failed write ends the recording, which closes the file and sends the finish
            // notification.
            stopRecording();
        }
    }
}
