/*
 * Checks that call recordings are written as wav files and posted as multipart uploads to a
 * loopback HTTP server, and that failed uploads stay on a stored pending list until they are sent
 * or deleted. server() starts a server whose handler copies each request into the shared static
 * uploads vector and answers with the shared status value. phone() wires a QuariVia to a
 * PhoneEngine and applies space-separated settings. call() runs a two-session loopback call while
 * a generated tone plays, and waitFor() polls uploads. Each test calls server() first, because it
 * resets both shared fields, and stops the server in finally.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;

/**
 * Recording and upload. No sound device is needed: without one the microphone is silence, and
 * alice plays a wav file to bob (API_PlaySound to the peer), so both recordings hold that sound.
 */
class AudioRecordTest {

    /**
     * Each entry holds, in order: the request URI, the X-callid header, the X-user, X-caller and
     * X-called headers joined by commas, the body, and the Transfer-Encoding header. A Vector is
     * used because the server thread adds entries while the test thread reads them.
     */
    static Vector<String[]> uploads = new Vector<String[]>();
    /**
     * Tests set this between uploads: 500 makes an upload fail and 0 drops the connection. It is
     * atomic because the handler thread reads it.
     */
    static AtomicInteger status = new AtomicInteger(200);

    static HttpServer server() throws Exception {
        uploads.clear();
        status.set(200);
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort() to build voicerecupload.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // ISO-8859-1 maps every byte to one char, so the wav bytes inside the body can be
            // recovered exactly with getBytes("ISO-8859-1") later.
            byte[] body = ex.getRequestBody().readAllBytes();
            uploads.add(new String[] {ex.getRequestURI().toString(), ex.getRequestHeaders().getFirst("X-callid"),
                    ex.getRequestHeaders().getFirst("X-user") + "," + ex.getRequestHeaders().getFirst("X-caller") + "," + ex.getRequestHeaders().getFirst("X-called"),
                    new String(body, "ISO-8859-1"), ex.getRequestHeaders().getFirst("Transfer-Encoding")});
            // Status 0: the connection is dropped with no answer.
            if (status.get() > 0) ex.sendResponseHeaders(status.get(), -1);
            // With status 0 no headers were sent, so closing here leaves the client with a
            // connection that ended without an answer.
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * user.home points the settings and recordings at the temp directory. Spaces become CRLF so
     * each setting is its own line, which means no setting value may contain a space.
     */
    static QuariVia phone(File home, String settings) throws Exception {
        System.setProperty("user.home", home.getPath());
        QuariVia.commandline = settings.replace(" ", "\r\n");
        PhoneEngine engine = new PhoneEngine();
        QuariVia phone = new QuariVia();
        phone.common = engine;
        engine.attach(phone);
        new SettingsApplier(phone, engine).initialize();
        return phone;
    }

    /** A call from alice to bob on loopback, during which alice plays a 1 kHz wav file to bob. */
    static void call(QuariVia phone, File wav) throws Exception {
        PhoneEngine engine = phone.common;
        RtpSession alice = new RtpSession(engine, null);
        RtpSession bob = new RtpSession(engine, null);
        // Both sessions carry caller alice and callee bob but different lines and call ids, so the
        // two uploads can be told apart by their X-callid header.
        alice.setCallInfo(1, "call-1@127.0.0.1", "alice", "bob");
        bob.setCallInfo(2, "call-2@127.0.0.1", "alice", "bob");
        // Each session sends to the other's local port, so both must be created before either
        // starts.
        alice.start("127.0.0.1", bob.localPort(), 0);
        bob.start("127.0.0.1", alice.localPort(), 0);
        assertTrue(phone.API_PlaySound(1, wav.getPath(), 0, false, false, true, 1, "", false));
        // The call runs for 300 ms before both sessions stop; the tests then wait for one upload
        // per session.
        Thread.sleep(300);
        alice.stop();
        bob.stop();
    }

    static File toneWav(File dir) throws Exception {
        // 16 kHz stereo, as a user's file may be: it is converted to 8 kHz mono.
        byte[] pcm = new byte[16000 * 4];
        for (int i = 0; i < 16000; i++) {
            // A 1 kHz sine sampled at 16 kHz gives 16 samples per cycle; amplitude 8000 stays well
            // inside the 16-bit range.
            int s = (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 16000.0));
            // The same sample goes into both channels of frame i.
            G711.putSample(pcm, 2 * i, s);
            G711.putSample(pcm, 2 * i + 1, s);
        }
        File f = new File(dir, "tone.wav");
        AudioFormat fmt = new AudioFormat(16000f, 16, 2, true, false);
        // A frame length of 16000 matches the one second held in pcm.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, 16000), AudioFileFormat.Type.WAVE, f);
        return f;
    }

    static void waitFor(int count) throws Exception {
        // Polls up to 400 times at 50 ms, about 20 s, until count requests have arrived. The extra
        // 300 ms lets work done after the response settle before the test asserts.
        for (int i = 0; i < 400 && uploads.size() < count; i++) Thread.sleep(50);
        Thread.sleep(300);
    }

    @Test
    void recordedCallsAreUploadedWithTheirCallFields() throws Exception {
        HttpServer server = server();
        File home = Files.createTempDirectory("qvrec").toFile();
        try {
            // FILENAME in the URL is replaced by the recording's file name, which the test reads
            // back from the path after /up/.
            QuariVia phone = phone(home, "username=alice voicerecording=1 keeprecfiles=1 voicerecupload=http://127.0.0.1:" + server.getAddress().getPort() + "/up/FILENAME");
            call(phone, toneWav(home));
            waitFor(2);
            assertEquals(2, uploads.size());
            // The two uploads can arrive in either order, so bob's recording is picked by its call
            // id.
            String[] up = uploads.get(0)[1].equals("call-2@127.0.0.1") ? uploads.get(0) : uploads.get(1);
            // X-user comes from the username setting; caller and callee come from setCallInfo.
            assertEquals("alice,alice,bob", up[2]);
            String name = up[0].substring("/up/".length());
            // The name is rec_, eight digits, six digits, caller and callee, with an optional _2
            // suffix.
            assertTrue(name.matches("rec_\\d{8}_\\d{6}_alice_bob(_2)?\\.wav"), name);
            assertTrue(up[3].contains("Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\""), up[3]);
            // The file part is bob's recording: a wav of the call that holds the tone alice played.
            String body = up[3];
            int start = body.indexOf("RIFF");
            // The wav runs from its RIFF header to the last boundary delimiter, which starts with
            // CRLF and two dashes.
            byte[] wav = body.substring(start, body.lastIndexOf("\r\n--")).getBytes("ISO-8859-1");
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
            // Whatever the source file's format was, the recording is 8 kHz, 16-bit, signed, mono,
            // little-endian.
            assertEquals(new AudioFormat(8000f, 16, 1, true, false).toString(), in.getFormat().toString());
            double[][] frames = AudioMediaTest.frames(in.readAllBytes());
            assertTrue(AudioMediaTest.toneFrames(frames, 1000) > 10, "frames of the tone in the recording");
            assertTrue(new File(home, ".quarivia/" + name).isFile(), "keeprecfiles keeps the local file");
            // The notification names the final URL with FILENAME replaced, followed by uploaded.
            assertTrue(phone.common.takeNotifications().contains("VREC,-1,3,3,http://127.0.0.1:" + server.getAddress().getPort() + "/up/" + name + ",uploaded"));
            // A successful upload leaves nothing pending; pendingList is shown if the check fails.
            assertTrue(phone.common.pendingFiles().isEmpty(), phone.common.pendingList);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void failedUploadsStayPendingUntilUploadedOrDeleted() throws Exception {
        HttpServer server = server();
        File home = Files.createTempDirectory("qvrec").toFile();
        uploads.clear();
        try {
            String settings = "voicerecording=1 voicerecfilename=1 voicerecupload=http://127.0.0.1:" + server.getAddress().getPort() + "/up/FILENAME?c=CALLID";
            QuariVia phone = phone(home, settings);
            // Set after the phone is built and before the call, so both recordings meet a 500
            // answer.
            status.set(500);
            call(phone, toneWav(home));
            waitFor(2);
            List<String> pending = phone.common.pendingFiles();
            assertEquals(2, pending.size(), phone.common.pendingList);
            // pendingList holds a name and a path for each file, each followed by a comma. Two
            // files give four fields, because split drops the trailing empty string.
            assertEquals(4, phone.common.pendingList.split(",").length, "each file once: " + phone.common.pendingList);
            assertTrue(pending.get(0).endsWith("rec_call-1_127.0.0.1.wav") || pending.get(1).endsWith("rec_call-1_127.0.0.1.wav"), pending.toString());
            assertTrue(new File(pending.get(0)).isFile() && new File(pending.get(1)).isFile());
            // The list is kept in the stored settings.
            assertEquals(phone.common.pendingList, new PhoneEngine().getStoredString("pendinglist"));

            // Started again, the phone sends a pending recording with the fields of its call.
            phone = phone(home, settings);
            status.set(200);
            assertTrue(phone.API_RecFiles_UploadEx(pending.get(0), ""));
            waitFor(3);
            String call = pending.get(0).endsWith("rec_call-1_127.0.0.1.wav") ? "call-1@127.0.0.1" : "call-2@127.0.0.1";
            // The third request carries the pending file's own call id in the CALLID placeholder,
            // so the call fields come back with a stored file.
            assertEquals("/up/" + new File(pending.get(0)).getName() + "?c=" + call, uploads.get(2)[0]);
            // No username setting is given here, so X-user is empty and the joined fields start
            // with two commas.
            assertEquals(call + ",,alice,bob", uploads.get(2)[1] + "," + uploads.get(2)[2]);
            assertEquals(List.of(pending.get(1)), phone.common.pendingFiles());
            assertFalse(new File(pending.get(0)).exists(), "uploaded in mode 2: the local file is deleted");

            // A connection dropped with no answer is no upload: the file stays, pending once.
            status.set(0);
            assertTrue(phone.API_RecFiles_UploadEx(pending.get(1), ""));
            waitFor(4);
            assertTrue(new File(pending.get(1)).isFile());
            // Only the second file remains, as a single name and path pair.
            assertEquals(new File(pending.get(1)).getName() + "," + pending.get(1) + ",", phone.common.pendingList);

            // Del removes both the remaining file and its pending entry, after which Upload has
            // nothing to send.
            assertTrue(phone.API_RecFiles_Del());
            assertFalse(new File(pending.get(1)).exists());
            assertTrue(phone.common.pendingFiles().isEmpty());
            assertFalse(phone.API_RecFiles_Upload(), "nothing pending");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void uploadsStreamInTheirModeAndLeaveTheOtherPendingEntries() throws Exception {
        HttpServer server = server();
        File home = Files.createTempDirectory("qvrec").toFile();
        try {
            PhoneEngine engine = phone(home, "voicerecupload=http://127.0.0.1:" + server.getAddress().getPort() + "/up").common;
            // The name keeps its COUNTER placeholder, and storedCount is set alongside it.
            File f = new File(home, "memoCOUNTER.wav");
            Files.write(f.toPath(), "RIFF data".getBytes());
            engine.storedCount = 1;
            // Mode 2 sends the whole body with a fixed length, mode 4 in chunks.
            for (int mode : new int[] {2, 4}) {
                engine.uploadMode = mode;
                // The list is reset before each mode to an entry that belongs to another file.
                engine.pendingList = "a.wav,/x/a.wav,";
                // Made with a path and a name alone, the uploader posts to voicerecupload.
                new HttpFileUploader(f.getPath(), f.getName()).run();
                String[] up = uploads.lastElement();
                // Only mode 4 sends a Transfer-Encoding header; mode 2 sends none.
                assertEquals(mode == 4 ? "chunked" : null, up[4]);
                // The file bytes sit between the part headers' blank line and the next boundary,
                // and the body ends with the closing boundary's two dashes.
                assertTrue(up[3].contains("\r\n\r\nRIFF data\r\n--") && up[3].endsWith("--\r\n"), up[3]);
                // The entry queued under the name with its placeholder goes, the other stays.
                assertEquals("a.wav,/x/a.wav,", engine.pendingList);
            }
        } finally {
            server.stop(0);
        }
    }
}
