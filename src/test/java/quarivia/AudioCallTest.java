/*
 * Runs two phone JVMs, registered as alice and bob with a SIP proxy started by
 * SipPhonesTest.kamailio, once for all tests, and drives them through their API ports with
 * SipPhonesTest.Api. Each phone's home holds capture.raw, which the ALSA configuration in
 * stubs/asoundrc reads as the microphone, and playback.raw, which receives the speaker output.
 * Audio is 8 kHz 16-bit mono, so 16000 bytes make one second. The tests time their steps by how
 * far playback.raw has grown, then measure tone levels in byte ranges of it with a Goertzel
 * filter. Both tests share the same processes, so each ends its call before returning.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A call between two real phones (child processes of the program) through kamailio, with the
 * ALSA stand-in (stubs/asoundrc): alice's microphone file holds a 440 Hz tone, bob's a 1000 Hz
 * tone; the test decodes what each phone wrote to its speaker file and bob's recording.
 */
class AudioCallTest {
    static Process kamailio, aliceProcess, bobProcess;
    static File pidFile, aliceHome, bobHome;
    static SipPhonesTest.Api alice, bob;

    static File home(String name, double hz) throws Exception {
        // The 1000 frames of 160 samples give 160000 samples, which at 8000 per second are the 20
        // s named below.
        File home = Files.createTempDirectory("qv" + name).toFile();
        // 20 s of the tone at amplitude 8000; capture is silence after it.
        Files.write(new File(home, "capture.raw").toPath(), AudioMediaTest.tone(hz, 8000, 1000, 0));
        return home;
    }

    /**
     * Runs quarivia.QuariVia from target/classes with user.home set to home, so each phone keeps
     * its own files, as the recording checked under bob's home shows. The settings in more go
     * after the fixed ones, as bob's voicerecording=1 does. Output and errors go to out.txt in the
     * home, and the environment points ALSA at the configuration and at this phone's capture and
     * playback files.
     */
    static Process phone(File home, int apiPort, String server, String user, String... more) throws Exception {
        String[] cmd = {System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp", new File("target/classes").getAbsolutePath(),
                "quarivia.QuariVia", "wpapilistenport=" + apiPort, "serveraddress=" + server, "username=" + user, "password=test123"};
        String[] all = Arrays.copyOf(cmd, cmd.length + more.length);
        System.arraycopy(more, 0, all, cmd.length, more.length);
        ProcessBuilder pb = new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
        pb.environment().put("ALSA_CONFIG_PATH", new File("stubs/asoundrc").getAbsolutePath());
        pb.environment().put("QV_CAPTURE", new File(home, "capture.raw").getPath());
        pb.environment().put("QV_PLAYBACK", new File(home, "playback.raw").getPath());
        return pb.start();
    }

    @BeforeAll
    static void start() throws Exception {
        String server = "127.0.0.1:" + SipPhonesTest.freeUdpPort();
        pidFile = new File(Files.createTempDirectory("kamailio").toFile(), "pid");
        kamailio = SipPhonesTest.kamailio(server, pidFile);
        aliceHome = home("alice", 440);
        bobHome = home("bob", 1000);
        int alicePort = StartTest.freePort(), bobPort = StartTest.freePort();
        aliceProcess = phone(aliceHome, alicePort, server, "alice");
        bobProcess = phone(bobHome, bobPort, server, "bob", "voicerecording=1");
        alice = new SipPhonesTest.Api(alicePort);
        bob = new SipPhonesTest.Api(bobPort);
        for (SipPhonesTest.Api p : new SipPhonesTest.Api[] {alice, bob}) {
            // Polls each phone up to 150 times at 100 ms, about 15 s, until it reports
            // registration; the assertion after the loop fails the whole class if it never does.
            for (int i = 0; i < 150 && !p.cmd("API_IsRegistered").equals("true"); i++) Thread.sleep(100);
            assertEquals("true", p.cmd("API_IsRegistered"));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        for (Process p : new Process[] {aliceProcess, bobProcess}) {
            if (p != null) p.destroy();
        }
        // The proxy is ended through the process id read from pidFile, and kamailio.waitFor then
        // waits for the started process to exit; without a pid file only the wait is done.
        if (pidFile.isFile()) {
            String pid = new String(Files.readAllBytes(pidFile.toPath())).trim();
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
        }
        kamailio.waitFor();
    }

    /** Amplitude of the hz component of samples [from, from+n) (Goertzel). */
    static double amplitude(byte[] pcm, int from, int n, double hz) {
        // Goertzel recurrence with coefficient 2cos(2πf/8000); for 440 Hz that is 2cos(0.3456) ≈
        // 1.882.
        double coeff = 2 * Math.cos(2 * Math.PI * hz / 8000), s1 = 0, s2 = 0;
        for (int i = from; i < from + n; i++) {
            double s = G711.sample(pcm, i) + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        // The magnitude from the last two states, doubled and divided by n, gives the sine's peak
        // amplitude: a 440 Hz tone of amplitude 8000 over 400 samples, which hold exactly 22
        // periods, yields about 8000. Math.max keeps rounding from taking the root of a negative
        // number.
        return 2 * Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - coeff * s1 * s2)) / n;
    }

    /**
     * How many 50 ms blocks of the 16-bit samples in bytes [from, to) hold the tone hz at about
     * amplitude level, 8000 unless given (the ring tone, 440 with 480 Hz, does not count).
     */
    static int toneBlocks(byte[] pcm, int from, int to, double hz) {
        return toneBlocks(pcm, from, to, hz, 8000);
    }

    static int toneBlocks(byte[] pcm, int from, int to, double hz, double level) {
        int n = 0;
        // Steps through samples, not bytes, so from and to are halved; each block is 400 samples,
        // 50 ms at 8000 Hz, and a block that would run past to or the array's end is left out.
        for (int b = from / 2; b + 400 <= Math.min(to, pcm.length) / 2; b += 400) {
            double a = amplitude(pcm, b, 400, hz);
            // With level 8000 a block counts when its amplitude lies between 6800 and 9200 and its
            // 480 Hz part stays under 1500, which rejects the ring tone.
            if (a > level * 0.85 && a < level * 1.15 && amplitude(pcm, b, 400, 480) < 1500) n++;
        }
        return n;
    }

    static long size(File home) {
        return new File(home, "playback.raw").length();
    }

    /** Waits (up to 15 s) until the playback file of home has grown to at least bytes. */
    static long awaitSize(File home, long bytes) throws Exception {
        // 300 waits of 50 ms make the 15 s; the size returned is read after the wait, so it may
        // exceed bytes.
        for (int i = 0; i < 300 && size(home) < bytes; i++) Thread.sleep(50);
        assertTrue(size(home) >= bytes, home + ": " + size(home) + " bytes played, waited for " + bytes);
        return size(home);
    }

    static byte[] played(File home) throws Exception {
        return Files.readAllBytes(new File(home, "playback.raw").toPath());
    }

    @Test
    void tonesCrossTheCallMuteStopsAliceAndBobRecordsTheCall() throws Exception {
        int a = alice.mark(), b = bob.mark();
        assertEquals("true", alice.cmd("API_Call,line=-1,peer=bob"));
        bob.await(b, "STATUS,1,Incoming...,alice");
        assertEquals("true", bob.cmd("API_Accept,line=-1"));
        alice.await(a, "STATUS,1,Speaking,bob");
        // Bob's speaker file may begin with his ring tone; the call's audio comes after it.
        long b0 = size(bobHome);
        // 32000 bytes past b0 are 2 s of call audio at bob, the range later checked for alice's
        // tone; alice's file only needs 2 s in total.
        long s0 = awaitSize(bobHome, b0 + 32000);
        awaitSize(aliceHome, 32000);

        assertEquals("true", alice.cmd("API_Mute,line=1,mute=true"));
        // The 700 ms let audio sent before the mute drain out, so the growth from s1 to s2 covers
        // 1.5 s of mute alone.
        Thread.sleep(700);
        long s1 = size(bobHome);
        Thread.sleep(1500);
        long s2 = size(bobHome);
        assertEquals("true", alice.cmd("API_Mute,line=1,mute=false"));
        awaitSize(bobHome, s2 + 16000);

        b = bob.mark();
        assertEquals("true", bob.cmd("API_Hangup,line=1"));
        String vrec = bob.await(b, "recording finished");

        byte[] bobHeard = played(bobHome);
        int before = toneBlocks(bobHeard, (int) b0, (int) s0, 440);
        assertTrue(before >= 25, before + " blocks of alice's 440 Hz in bob's first 2 s");
        // 6400 bytes are 0.2 s, so at most that much of the 1.5 s may reach bob's speaker while
        // alice is muted.
        assertTrue(s2 - s1 <= 6400, (s2 - s1) + " bytes reached bob's speaker in 1.5 s of mute");
        // Counted from s2 to the end, which holds at least the 1 s awaited after unmute, that is
        // 20 blocks.
        int after = toneBlocks(bobHeard, (int) s2, bobHeard.length, 440);
        assertTrue(after >= 12, after + " blocks of 440 Hz after unmute");
        int bobTone = toneBlocks(played(aliceHome), 0, Integer.MAX_VALUE, 1000);
        assertTrue(bobTone >= 25, bobTone + " blocks of bob's 1000 Hz at alice");

        // The sixth comma-separated field of the line returned by await is taken as the
        // recording's path.
        File rec = new File(vrec.split(",")[5]);
        assertEquals(new File(bobHome, ".quarivia"), rec.getParentFile());
        assertTrue(rec.getName().matches("rec_\\d{8}_\\d{6}_alice_bob\\.wav"), rec.getName());
        AudioInputStream in = AudioSystem.getAudioInputStream(rec);
        assertEquals(new AudioFormat(8000f, 16, 1, true, false).toString(), in.getFormat().toString());
        byte[] wav = in.readAllBytes();
        // The bytes read are the 16-bit samples, so two per frame must match the frame count given
        // by the header.
        assertEquals(in.getFrameLength() * 2, wav.length, "data size in the header");
        // The recording mixes bob's microphone (1000 Hz) with what he heard (alice's 440 Hz).
        int recAlice = toneBlocks(wav, 0, wav.length, 440), recBob = toneBlocks(wav, 0, wav.length, 1000);
        // 40 and 60 blocks are 2 s and 3 s; wav.length / 16000 gives the recorded seconds for the
        // message.
        assertTrue(recAlice >= 40 && recBob >= 60, recAlice + " blocks of 440 Hz, " + recBob + " of 1000 Hz in " + wav.length / 16000.0 + " s recorded");
    }

    @Test
    void microphoneVolumeChangesOnlyWhatThePeerHears() throws Exception {
        int a = alice.mark(), b = bob.mark();
        assertEquals("true", alice.cmd("API_Call,line=-1,peer=bob"));
        bob.await(b, "STATUS,1,Incoming...,alice");
        assertEquals("true", bob.cmd("API_Accept,line=-1"));
        alice.await(a, "STATUS,1,Speaking,bob");
        try {
            // Lowers dev=2 on bob to 20; dev=1 must still read 50.
            assertEquals("true", bob.cmd("API_SetVolume,dev=2,volume=20"));
            assertEquals("50", bob.cmd("API_GetVolume,dev=1"));
            // After 0.5 s for the audio on its way, 2 s of each speaker: bob's own is as it was.
            long a0 = awaitSize(aliceHome, size(aliceHome) + 8000), b0 = awaitSize(bobHome, size(bobHome) + 8000);
            awaitSize(aliceHome, a0 + 32000);
            awaitSize(bobHome, b0 + 32000);
            // Bob's speaker is still checked for alice's 440 Hz at the full level of 8000.
            int bobHears = toneBlocks(played(bobHome), (int) b0, (int) b0 + 32000, 440, 8000);
            // Alice expects bob's 1000 Hz at 3200, which is 8000 scaled by 20/50.
            int aliceHears = toneBlocks(played(aliceHome), (int) a0, (int) a0 + 32000, 1000, 3200);
            assertTrue(bobHears >= 25 && aliceHears >= 25, bobHears + " blocks of 440 Hz at 8000 at bob, " + aliceHears + " of 1000 Hz at 3200 at alice");
        } finally {
            // Restores the level and ends the call even when an assertion failed, so the next test
            // finds both phones idle; waiting for Finished at alice makes the hangup complete
            // before returning.
            bob.cmd("API_SetVolume,dev=2,volume=50");
            a = alice.mark();
            bob.cmd("API_Hangup,line=1");
            alice.await(a, "STATUS,1,Finished,bob");
        }
    }
}
