/*
 * Drives two softphones through their line-based TCP API against a local kamailio SIP server, and
 * checks registration, calls, chat, presence, voicemail and video end to end. start launches
 * kamailio on a free UDP port and runs bob as a child JVM. It runs alice inside this JVM, waits
 * for bob to register and then registers alice, so every test begins with both phones registered
 * to the same server. Each test takes a mark on an Api's line list before sending a command, then
 * awaits an event at or after that mark, so events from earlier tests cannot satisfy the wait. The
 * static fields are shared by all tests, and some tests read and change alice's in-JVM PhoneEngine
 * singleton directly.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Two real phones (alice in this JVM, bob a child process) and kamailio with stubs/kamailio.cfg. */
class SipPhonesTest {
    /**
     * Shared by all tests: the process launched for kamailio, and bob's JVM, which stop destroys.
     */
    static Process kamailio, bobProcess;
    /**
     * Kamailio writes its pid here through -P; stop reads it to destroy that process before
     * waiting on the launched one.
     */
    static File pidFile;
    static String server;
    static Api alice, bob;

    /** A raw TCP client of a phone's API server; pushed events are collected. */
    static class Api {
        Socket socket;
        OutputStream out;
        /**
         * Every line read from the socket, in arrival order, guarded by its own monitor. Marks are
         * indexes into it, so it is only appended to and never trimmed.
         */
        final List<String> lines = new ArrayList<String>();

        /**
         * Retries the connect every 200 ms for up to 30 s while the phone's API server comes up;
         * after the deadline the last connect exception is rethrown.
         */
        Api(int port) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (socket == null) {
                try {
                    socket = new Socket("127.0.0.1", port);
                } catch (Exception e) {
                    if (System.currentTimeMillis() > end) throw e;
                    Thread.sleep(200);
                }
            }
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The reader thread appends each line and wakes the waiters in await and cmd. It ends
            // silently when the socket closes or a read fails, and as a daemon it does not keep
            // the JVM alive.
            Thread t = new Thread(() -> {
                try {
                    for (String l; (l = in.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(l);
                            lines.notifyAll();
                        }
                    }
                } catch (Exception e) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /**
         * Index the next received line will get; passing it to await or seen ignores everything
         * already received.
         */
        int mark() {
            synchronized (lines) {
                return lines.size();
            }
        }

        /** The first line from index from on that contains text. */
        String await(int from, String text) throws Exception {
            // Rescans from from after every wakeup and waits at most the rest of a 15 s deadline,
            // so a match already present returns at once. On timeout the error lists the lines
            // seen since from.
            long end = System.currentTimeMillis() + 15000;
            synchronized (lines) {
                while (true) {
                    for (int i = from; i < lines.size(); i++) {
                        if (lines.get(i).contains(text)) return lines.get(i);
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) throw new AssertionError("no " + text + " in " + lines.subList(from, lines.size()));
                    // wait releases the monitor so the reader thread can append; a spurious wakeup
                    // only causes a rescan.
                    lines.wait(left);
                }
            }
        }

        /**
         * Checks only lines already received, without waiting; callers that assert an event did
         * not arrive sleep first to give it time.
         */
        boolean seen(int from, String text) {
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) return true;
                }
                return false;
            }
        }

        /** Runs API_x,params and returns its result (the next line that is not an event). */
        String cmd(String command) throws Exception {
            // The mark is taken before writing, so an answer that arrives before the wait starts
            // is still found.
            int m = mark();
            out.write((command + "\r\n").getBytes("UTF-8"));
            long end = System.currentTimeMillis() + 15000;
            synchronized (lines) {
                while (true) {
                    // The first line after the mark that is not a WPNOTIFICATION event is the
                    // answer. OK: maps to true, ERROR: ending in failed maps to false, and
                    // otherwise the text after the 10-character APIRESULT: is returned, so x
                    // APIRESULT:4 gives 4; a line without it is returned whole.
                    for (int i = m; i < lines.size(); i++) {
                        String l = lines.get(i);
                        if (l.startsWith("WPNOTIFICATION")) continue;
                        if (l.startsWith("OK: ")) return "true";
                        if (l.startsWith("ERROR: ") && l.endsWith(" failed")) return "false";
                        return l.indexOf("APIRESULT:") >= 0 ? l.substring(l.indexOf("APIRESULT:") + 10) : l;
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) throw new AssertionError("no answer to " + command);
                    lines.wait(left);
                }
            }
        }
    }

    /**
     * Port 0 lets the OS pick a free UDP port; it is released when the socket closes so kamailio
     * can bind it.
     */
    static int freeUdpPort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts kamailio on server, its db_text tables copied from the Debian package into a folder beside pidFile. */
    static Process kamailio(String server, File pidFile) throws Exception {
        // The db folder sits beside pidFile in a new temp directory, so each run gets fresh copies
        // of the tables.
        File db = new File(pidFile.getParentFile(), "db");
        db.mkdir();
        for (File f : new File("/usr/share/kamailio/dbtext/kamailio").listFiles()) Files.copy(f.toPath(), new File(db, f.getName()).toPath());
        // -DD and -E keep kamailio in the foreground and log to stderr, which is merged into a
        // temp log file. -l binds UDP on server, -P writes the pid file, and -A defines DBURL as
        // the copied tables for stubs/kamailio.cfg.
        return new ProcessBuilder("kamailio", "-f", "stubs/kamailio.cfg", "-DD", "-E", "-l", "udp:" + server, "-P", pidFile.getPath(), "-A", "DBURL=\"text://" + db + "\"")
                .redirectErrorStream(true).redirectOutput(File.createTempFile("kamailio", ".log")).start();
    }

    @BeforeAll
    static void start() throws Exception {
        int sipPort = freeUdpPort();
        server = "127.0.0.1:" + sipPort;
        pidFile = new File(Files.createTempDirectory("kamailio").toFile(), "pid");
        kamailio = kamailio(server, pidFile);
        int bobPort = StartTest.freePort();
        File bobHome = Files.createTempDirectory("qvbob").toFile();
        // bob gets his own JVM and user.home, so his settings and engine singleton stay apart from
        // alice's. He gets server credentials on the command line, and his output goes to out.txt
        // in that home.
        bobProcess = new ProcessBuilder("java", "-Duser.home=" + bobHome, "-cp", new File("target/classes").getAbsolutePath(), "quarivia.QuariVia",
                "wpapilistenport=" + bobPort, "serveraddress=" + server, "username=bob", "password=test123", "displayname=Bob")
                .redirectErrorStream(true).redirectOutput(new File(bobHome, "out.txt")).start();
        // Gives alice a fresh user.home before her main runs in this JVM.
        StartTest.home();
        int alicePort = StartTest.freePort();
        // alice gets no credentials here and registers through the API below; running her in this
        // JVM lets tests reach PhoneEngine.getInstance().
        QuariVia.main(new String[] {"wpapilistenport=" + alicePort, "loglevel=5"});
        alice = new Api(alicePort);
        bob = new Api(bobPort);
        // Polls up to 150 × 100 ms = 15 s for bob's own registration. If he never registers the
        // loop just ends, and the tests that need him fail later.
        for (int i = 0; i < 150 && !bob.cmd("API_IsRegistered").equals("true"); i++) Thread.sleep(100);
        int m = alice.mark();
        // The Registered status awaited next must be the one from this request, since the mark was
        // taken just before.
        assertEquals("true", alice.cmd("API_Register,server=" + server + ",username=alice,password=test123"));
        alice.await(m, "STATUS,-1,Registered.");
    }

    @AfterAll
    static void stop() throws Exception {
        // bob's JVM is destroyed directly. Kamailio is destroyed through the pid it wrote, and
        // then its launched process is waited for.
        if (bobProcess != null) bobProcess.destroy();
        String pid = new String(Files.readAllBytes(pidFile.toPath())).trim();
        ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
        kamailio.waitFor();
    }

    @Test
    void wrongPasswordFailsWithReasonAndCountsInServerStats() throws Exception {
        // alice's engine lives in this JVM, so its per-server statistics are read directly under
        // keys built from the normalized server address.
        PhoneEngine engine = PhoneEngine.getInstance();
        String key = "encv2_srv_" + engine.normalizeKey(server) + "_stat_";
        // Other tests may already have raised the count, so only the increase is checked: one
        // after the failed attempt, two after the next success.
        int tries = engine.readIntSetting(key + "trycount", 0);
        int m = alice.mark();
        alice.cmd("API_Register,server=" + server + ",username=alice,password=wrong");
        alice.await(m, "STATUS,-1,Registration failed: Wrong username or password (401 Unauthorized)");
        assertEquals("false", alice.cmd("API_IsRegistered"));
        assertEquals("Wrong username or password (401 Unauthorized)", alice.cmd("API_GetRegFailReason,extended=true"));
        // The failed attempt must already be written to the settings file, not only held in
        // memory.
        assertTrue(engine.readFile(engine.settingsFile()).contains(key + "trycount=" + (tries + 1)));
        m = alice.mark();
        alice.cmd("API_Register,server=" + server + ",username=alice,password=test123");
        alice.await(m, "STATUS,-1,Registered.");
        assertEquals(tries + 2, engine.readIntSetting(key + "trycount", 0));
        assertTrue(engine.readIntSetting(key + "connect", 0) >= 2);
        // bob was started with password=test123: the md5 set through the API replaces it
        m = bob.mark();
        // The md5 is taken over user:realm:password with realm 127.0.0.1. A hash of the wrong
        // password must make API_RegisterNoParam fail with 401, and the hash of test123 must
        // register again.
        bob.cmd("API_SetCredentialsMD5,server=" + server + ",username=bob,md5=" + SipStack.md5("bob:127.0.0.1:wrong") + ",realm=127.0.0.1");
        bob.cmd("API_RegisterNoParam");
        bob.await(m, "STATUS,-1,Registration failed: Wrong username or password (401 Unauthorized)");
        m = bob.mark();
        bob.cmd("API_SetCredentialsMD5,server=" + server + ",username=bob,md5=" + SipStack.md5("bob:127.0.0.1:test123") + ",realm=127.0.0.1");
        bob.cmd("API_RegisterNoParam");
        bob.await(m, "STATUS,-1,Registered.");
    }

    @Test
    void autoAcceptAndRecordingSetThroughTheApiTakeEffectAndCallsAreCounted() throws Exception {
        PhoneEngine engine = PhoneEngine.getInstance();
        // Totals taken before two calls: one auto-accepted and connected, one rejected. The stored
        // counts must rise by 2 and by 1.
        int calls = engine.allCallCount, connected = engine.allSuccCallCount;
        int a = alice.mark(), b = bob.mark();
        try {
            assertEquals("true", alice.cmd("API_SetParameters,parameters=autoaccept=1&voicerecording=1"));
            bob.cmd("API_Call,line=-1,peer=alice");
            bob.await(b, "STATUS,1,Speaking,alice");
            alice.await(a, "recording started,AUTO");
            bob.cmd("API_Hangup,line=1");
            alice.await(a, "Finished,bob");
        } finally {
            // Turns auto-accept and recording off even when the call above fails, so later
            // incoming calls to alice ring instead of being answered.
            alice.cmd("API_SetParameters,parameters=autoaccept=0&voicerecording=0");
        }
        a = alice.mark();
        b = bob.mark();
        alice.cmd("API_Call,line=-1,peer=bob");
        bob.await(b, "Incoming...,alice");
        bob.cmd("API_Reject,line=-1");
        alice.await(a, "Finished,bob");
        // the stored settings that a restart reads
        String stored = engine.readFile(engine.settingsFile());
        // Each value is checked with its CRLF, so allcallcount=12 cannot match a stored
        // allcallcount=123.
        assertTrue(stored.contains("allcallcount=" + (calls + 2) + "\r\n") && stored.contains("allsucccallcount=" + (connected + 1) + "\r\n"), stored);
    }

    @Test
    void stopEndsTheSipSideStartStackRegistersAgainAndExitEnds() throws Exception {
        int port = StartTest.freePort();
        // carol runs as a third phone in her own JVM and home, so stopping and exiting her does
        // not disturb alice or bob.
        File home = Files.createTempDirectory("qvcarol").toFile();
        Process carol = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", new File("target/classes").getAbsolutePath(), "quarivia.QuariVia",
                "wpapilistenport=" + port, "serveraddress=" + server, "username=carol", "password=test123")
                .redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
        try {
            Api c = new Api(port);
            for (int i = 0; i < 150 && !c.cmd("API_IsRegistered").equals("true"); i++) Thread.sleep(100);
            int m = c.mark();
            c.cmd("API_Stop");
            c.await(m, "STATUS,-1,Unregistered.");
            Thread.sleep(1000);
            assertEquals("false", c.cmd("API_IsRegistered"));
            m = c.mark();
            assertEquals("true", c.cmd("API_StartStack"));
            c.await(m, "STATUS,-1,Registered.");
            assertEquals("true", c.cmd("API_IsRegistered"));
            c.cmd("API_Exit");
            // API_Exit must end the whole process within 15 s; the finally block destroys it
            // anyway if an earlier step failed.
            assertTrue(carol.waitFor(15, TimeUnit.SECONDS));
        } finally {
            carol.destroy();
        }
    }

    @Test
    void callIsAcceptedHeldResumedGetsDtmfAndEndsOnBothSides() throws Exception {
        int a = alice.mark(), b = bob.mark();
        assertEquals("true", alice.cmd("API_Call,line=-1,peer=bob"));
        bob.await(b, "STATUS,1,Incoming...,alice");
        assertEquals("alice", bob.cmd("API_GetCallerID,line=1"));
        assertEquals("true", bob.cmd("API_Accept,line=-1"));
        alice.await(a, "STATUS,1,Speaking,bob,");
        assertEquals("4", bob.cmd("API_GetLineStatus,line=1"));
        // Fresh marks before each hold step, so an earlier Speaking line cannot satisfy the wait
        // after resume.
        b = bob.mark();
        alice.cmd("API_Hold,line=1,hold=true");
        bob.await(b, "STATUS,1,Held,alice");
        assertEquals("true", alice.cmd("API_IsOnHold,line=1"));
        b = bob.mark();
        alice.cmd("API_Hold,line=1,hold=false");
        bob.await(b, "STATUS,1,Speaking,alice");
        alice.cmd("API_Dtmf,line=1,dtmf=5#");
        // Waiting for # alone is not enough. The half-second sleep lets stray DTMF events arrive,
        // and then the slice since the mark must hold exactly 5 and # in sent order, each once.
        bob.await(b, "DTMF,1,#");
        Thread.sleep(500);
        synchronized (bob.lines) {
            assertEquals(List.of("WPNOTIFICATION,DTMF,1,5,NEOL", "WPNOTIFICATION,DTMF,1,#,NEOL"), bob.lines.subList(b, bob.lines.size()).stream().filter(l -> l.contains("DTMF")).toList());
        }
        a = alice.mark();
        bob.cmd("API_Hangup,line=1");
        alice.await(a, "STATUS,1,Finished,bob,,");
        // await returns the first Finished line since the mark, the same line as above, and its
        // last fields carry the reason.
        assertTrue(alice.await(a, "Finished").endsWith("Remote hangup,NEOL"));
        assertEquals("0", alice.cmd("API_GetLineStatus,line=1"));
        assertEquals("0", bob.cmd("API_GetLineStatus,line=1"));
    }

    @Test
    void rejectedCallEndsWithTheReason() throws Exception {
        int a = alice.mark(), b = bob.mark();
        alice.cmd("API_Call,line=-1,peer=bob");
        bob.await(b, "Incoming...,alice");
        bob.cmd("API_RejectEx,line=-1,reasontext=Not now");
        alice.await(a, "Finished,bob,,");
        // The reason text given by bob comes back to alice with 603 in front.
        assertEquals("603 Not now", alice.cmd("API_GetDiscReasonText,line=1"));
    }

    @Test
    void blacklistedCallerIsRefusedWithoutRinging() throws Exception {
        // Set straight in alice's engine as a list separated by a comma and a space, with bob as
        // the second entry; the finally block clears it so later calls from bob ring.
        PhoneEngine.getInstance().putApiParam("blacklist", "carol, bob");
        try {
            int a = alice.mark(), b = bob.mark();
            bob.cmd("API_Call,line=-1,peer=alice");
            assertTrue(bob.await(b, "STATUS,1,Finished,alice").endsWith("603 Decline,NEOL"));
            // alice must never have reported an incoming call, so the decline came before any
            // ringing.
            assertFalse(alice.seen(a, "Incoming"));
        } finally {
            PhoneEngine.getInstance().putApiParam("blacklist", "");
        }
    }

    @Test
    void chatMessageArrivesAsEvent() throws Exception {
        int a = alice.mark(), b = bob.mark();
        assertEquals("true", alice.cmd("API_SendChat,line=-1,peer=bob,message=hello bob"));
        bob.await(b, "CHAT,-1,alice,hello bob");
        // CHATREPORT carries the delivery status sent back to alice.
        alice.await(a, "CHATREPORT,bob,200,OK");
    }

    @Test
    void presenceAndBlfOfTheOtherPhoneAreSeen() throws Exception {
        int a = alice.mark();
        bob.cmd("API_SetPresenceStatus,status=Busy");
        // Once alice subscribes, bob's second change arrives without a new CheckPresence, because
        // the subscription stays active.
        assertEquals("true", alice.cmd("API_CheckPresence,userlist=bob"));
        alice.await(a, "PRESENCE,bob,Busy");
        a = alice.mark();
        bob.cmd("API_SetPresenceStatus,status=Away");
        alice.await(a, "PRESENCE,bob,Away");
        alice.cmd("API_CheckBLF,userlist=bob");
        alice.await(a, "BLF,bob,idle");
        a = alice.mark();
        // After unsubscribing, bob's change to Online must produce no PRESENCE event for alice
        // within half a second.
        alice.cmd("API_Unsubscribe");
        bob.cmd("API_SetPresenceStatus,status=Online");
        Thread.sleep(500);
        assertFalse(alice.seen(a, "PRESENCE,bob"));
    }

    @Test
    void voicemailSubscriptionIsAnsweredAndEachPublishOfTheMailboxIsNotified() throws Exception {
        int a = alice.mark();
        assertEquals("true", alice.cmd("API_CheckVoicemail"));
        // The first notification must arrive, and no failure of the message-summary subscription
        // may be reported.
        alice.await(a, "VOICEMAIL,alice,");
        assertFalse(alice.seen(a, "SUBSCRIBE,alice,message-summary,failed"));
        // Two different count strings in turn, so each PUBLISH must produce its own notification
        // rather than a repeat of the first.
        for (String counts : new String[] {"2/8 (0/2)", "3/9 (1/2)"}) {
            a = alice.mark();
            String body = "Messages-Waiting: yes\r\nVoice-Message: " + counts + "\r\n";
            // A hand-built PUBLISH sent straight to kamailio; nanoTime makes the branch and
            // Call-ID new on each send. Content-Length uses body.length(), which equals the byte
            // count because the body is ASCII.
            String m = "PUBLISH sip:alice@" + server + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK" + System.nanoTime() + "\r\nFrom: <sip:mailbox@127.0.0.1>;tag=1\r\n"
                    + "To: <sip:alice@127.0.0.1>\r\nCall-ID: " + System.nanoTime() + "\r\nCSeq: 1 PUBLISH\r\nEvent: message-summary\r\n"
                    + "Content-Type: application/simple-message-summary\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(new DatagramPacket(m.getBytes("UTF-8"), m.length(), new InetSocketAddress("127.0.0.1", Integer.parseInt(server.substring(10)))));
            }
            alice.await(a, "VOICEMAIL,alice,yes," + counts);
        }
    }

    @Test
    void subscriptionIsRefreshedBeforeItLapses() throws Exception {
        // With a 4 s expiry, the 9 s sleep outlasts the subscription twice unless the phone
        // refreshes it; the Lunch status after the sleep shows it is still live.
        PhoneEngine.getInstance().presenceExpire = 4;
        try {
            int a = alice.mark();
            alice.cmd("API_CheckPresence,userlist=bob");
            alice.await(a, "PRESENCE,bob");
            Thread.sleep(9000);
            a = alice.mark();
            bob.cmd("API_SetPresenceStatus,status=Lunch");
            alice.await(a, "PRESENCE,bob,Lunch");
        } finally {
            // Restores 0, unsubscribes and sets bob back to Online, so other presence tests start
            // without a subscription.
            PhoneEngine.getInstance().presenceExpire = 0;
            alice.cmd("API_Unsubscribe");
            bob.cmd("API_SetPresenceStatus,status=Online");
        }
    }

    @Test
    void videoIsOfferedAnsweredAndRemoved() throws Exception {
        int a = alice.mark(), b = bob.mark();
        bob.cmd("API_SoftphoneVideoCall,peer=alice");
        alice.await(a, "Incoming...,bob");
        assertEquals("true", alice.cmd("API_IsIncomingVideo"));
        alice.cmd("API_Accept,line=-1");
        bob.await(b, "STATUS,1,Speaking (video),alice");
        a = alice.mark();
        // When bob stops video, alice must return to plain Speaking, and her line details then
        // report video=0.
        bob.cmd("API_StopVideo,line=1");
        alice.await(a, "STATUS,1,Speaking,bob");
        assertTrue(alice.cmd("API_GetLineDetails,line=1").contains("video=0"));
        bob.cmd("API_Hangup,line=1");
        alice.await(a, "Finished,bob");
    }
}
