/*
 * Checks the RTP media of RtpSession without a SIP server: each case writes a microphone file,
 * runs main in a child JVM whose ALSA configuration reads that file and writes playback.raw, then
 * analyzes playback.raw in 20 ms frames by level and zero crossings. In call mode two sessions in
 * the child send to each other, with a codec change and a DTMF digit; in burst mode packets built
 * by sendFrames arrive faster than real time and then during hold. The child prints its
 * notifications and log, which the parent searches and adds to failure messages. The play-queue
 * case runs in the test's own JVM.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * The media of calls through the ALSA stand-in (stubs/asoundrc). ALSA reads its config path and
 * the capture and playback files from the environment, so each case runs the phone's classes in
 * a child JVM (main below) with its own files.
 */
class AudioMediaTest {

    /**
     * Fills frames of 160 samples, 320 bytes each, with a sine; first shifts the phase by that
     * many frames, so a 50-frame tone with first 150 continues exactly where a 150-frame tone from
     * 0 ended.
     */
    static byte[] tone(double hz, int amplitude, int frames, int first) {
        byte[] pcm = new byte[frames * 320];
        for (int i = 0; i < frames * 160; i++) G711.putSample(pcm, i, (int) (amplitude * Math.sin(2 * Math.PI * hz * (first * 160 + i) / 8000.0)));
        return pcm;
    }

    /** Per 20 ms frame of raw 16-bit samples: {rms, frequency from zero crossings}. */
    static double[][] frames(byte[] pcm) {
        double[][] out = new double[pcm.length / 320][];
        for (int f = 0; f < out.length; f++) {
            double sum = 0;
            int crossings = 0;
            for (int i = 0; i < 160; i++) {
                int s = G711.sample(pcm, f * 160 + i);
                sum += (double) s * s;
                // A sine of f Hz crosses zero 2f times a second, 0.04f times in 20 ms, so
                // crossings × 25 returns f: 440 Hz gives 17 or 18 crossings, read as 425 or 450
                // Hz. Only the 159 pairs inside a frame are compared.
                if (i > 0 && (s < 0) != (G711.sample(pcm, f * 160 + i - 1) < 0)) crossings++;
            }
            out[f] = new double[] {Math.sqrt(sum / 160), crossings * 25.0};
        }
        return out;
    }

    /** How many frames hold a tone near hz (the crossings of a 20 ms frame give it within 50 Hz). */
    static int toneFrames(double[][] frames, double hz) {
        int n = 0;
        // Frames with rms of 1000 or less count as silence whatever their crossings.
        for (double[] f : frames) if (f[0] > 1000 && Math.abs(f[1] - hz) <= 50) n++;
        return n;
    }

    static String runChild(File dir, String mode, byte[] capture) throws Exception {
        File cap = new File(dir, "capture.raw");
        Files.write(cap.toPath(), capture);
        // test-classes is on the class path so that this class's main can run; the directory and
        // the mode are its two arguments.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes" + File.pathSeparator + "target/test-classes", "quarivia.AudioMediaTest", dir.getPath(), mode);
        pb.environment().put("ALSA_CONFIG_PATH", new File("stubs/asoundrc").getAbsolutePath());
        pb.environment().put("QV_CAPTURE", cap.getPath());
        pb.environment().put("QV_PLAYBACK", new File(dir, "playback.raw").getPath());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // The output is read to its end before waitFor, so a child that prints much cannot block
        // on a full pipe; a nonzero exit fails with that output as the message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void aliceToneReachesBobInPcmaThenPcmuWithDtmf() throws Exception {
        File dir = Files.createTempDirectory("qvmedia").toFile();
        String out = runChild(dir, "call", tone(440, 8000, 250, 0));
        double[][] heard = frames(Files.readAllBytes(new File(dir, "playback.raw").toPath()));
        int tone = toneFrames(heard, 440);
        // About 2 s were sent: PCMA, then PCMU after the re-INVITE.
        assertTrue(tone > 70, tone + " frames of 440 Hz\n" + out);
        double rms = 0;
        for (double[] f : heard) if (f[0] > 1000) rms = Math.max(rms, f[0]);
        // A sine of amplitude 8000 has rms 8000/√2 ≈ 5657; the 400 of slack allows for G.711
        // coding error.
        assertEquals(8000 / Math.sqrt(2), rms, 400, "level of the tone");
        assertTrue(out.contains("DTMF,2,5"), out);
    }

    @Test
    void burstIsCutShortAndNothingIsPlayedOnHold() throws Exception {
        File dir = Files.createTempDirectory("qvmedia").toFile();
        String out = runChild(dir, "burst", new byte[0]);
        double[][] heard = frames(Files.readAllBytes(new File(dir, "playback.raw").toPath()));
        int played = toneFrames(heard, 1000);
        // 150 frames (3 s) arrive at once: the queues drop many of them to keep the delay short.
        assertTrue(played > 5 && played < 110, played + " frames of 1000 Hz\n" + out);
        assertEquals(0, toneFrames(heard, 500), "frames played while on hold");
    }

    @Test
    void stopEndsAPlayQueueThatWaitsForPackets() throws Exception {
        AudioPlayer player = new AudioPlayer(new PhoneEngine(), null);
        AudioPlayQueue queue = new AudioPlayQueue(player);
        queue.start();
        while (!queue.started) Thread.sleep(10);
        // No packet is ever sent, so the extra 100 ms after started let the queue reach its wait;
        // join gives stopQueue 2 s to end the thread.
        Thread.sleep(100);
        queue.stopQueue();
        queue.join(2000);
        player.stop();
        assertFalse(queue.isAlive(), "the play queue still waits after stopQueue");
    }

    static void sendFrames(DatagramSocket s, int port, int pt, double hz, int first, int count) throws Exception {
        byte[] pcm = tone(hz, 8000, count, first);
        for (int k = 0; k < count; k++) {
            // 172 bytes are a 12-byte RTP header and 160 G.711 bytes: 0x80 sets version 2 with no
            // padding, extension or CSRC, byte 1 holds the payload type with the marker bit clear,
            // bytes 2 and 3 the sequence number big-endian, and timestamp and SSRC stay zero.
            byte[] p = new byte[172];
            p[0] = (byte) 0x80;
            p[1] = (byte) pt;
            p[2] = (byte) ((first + k) >> 8);
            p[3] = (byte) (first + k);
            // Each 320-byte slice of 16-bit samples encodes to 160 bytes with the codec of pt;
            // payload type 0 is PCMU in the standard RTP profile.
            System.arraycopy(G711.encode(java.util.Arrays.copyOfRange(pcm, k * 320, k * 320 + 320), 320, pt), 0, p, 12, 160);
            s.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** The child: alice and bob share the one stand-in device, so bob's microphone is muted. */
    public static void main(String[] args) throws Exception {
        System.setProperty("user.home", args[0]);
        PhoneEngine engine = new PhoneEngine();
        engine.logLevel = 5;
        RtpSession bob = new RtpSession(engine, null);
        bob.setCallInfo(2, "c2", "alice", "bob");
        bob.setMute(1, true);
        if (args[1].equals("call")) {
            RtpSession alice = new RtpSession(engine, null);
            alice.setCallInfo(1, "c1", "alice", "bob");
            // Alice sends with payload type 8, PCMA, and bob with 0; the loop below waits until
            // bob's player has a nonzero sequence number.
            alice.start("127.0.0.1", bob.localPort(), 8);
            bob.start("127.0.0.1", alice.localPort(), 0);
            while (bob.player.sequenceNumber == 0) Thread.sleep(10);
            Thread.sleep(1000);
            alice.sendDtmf('5');
            // Starting alice again with type 0 switches her to PCMU for the second half of the
            // call.
            alice.start("127.0.0.1", bob.localPort(), 0);
            Thread.sleep(1000);
            alice.stop();
        } else {
            DatagramSocket s = new DatagramSocket();
            bob.start("127.0.0.1", s.getLocalPort(), 0);
            // 150 frames, 3 s of 1000 Hz, go out without pacing; the 2 s wait lets bob play what
            // his queues keep.
            sendFrames(s, bob.localPort(), 0, 1000, 0, 150);
            Thread.sleep(2000);
            bob.setHold(true);
            sendFrames(s, bob.localPort(), 0, 500, 150, 50);
            Thread.sleep(500);
        }
        bob.stop();
        Thread.sleep(200);
        // Notifications and then the log buffer go to standard output, which runChild returns; the
        // exit ends threads still running and gives the 0 that runChild checks.
        System.out.println(engine.takeNotifications());
        System.out.println(engine.logBuffer);
        System.exit(0);
    }
}
