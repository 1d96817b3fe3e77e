/*
 * Drives the running program through its local API socket, one text command per line. start()
 * launches QuariVia.main with an API port and opens one socket that every test shares. api()
 * writes a line and reads until it gets a line that is not a WPNOTIFICATION, saving the
 * notifications it skips into events. ok() turns an answer into a boolean. Tests check the answer,
 * the live engine and often a fresh PhoneEngine reading stored settings. The engine, the socket
 * and events are shared, so state and notifications carry over from test to test.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local API functions, sent as raw lines to the API server of the started program. */
class LocalApiTest {
    static File home;
    static int port;
    static PhoneEngine engine;
    static QuariVia phone;
    static Socket sock;
    static BufferedReader in;
    static StringBuilder events = new StringBuilder();

    @BeforeAll
    static void start() throws Exception {
        home = StartTest.home();
        port = StartTest.freePort();
        QuariVia.main(new String[] {"loglevel=5", "wpapilistenport=" + port, "username=cmduser"});
        engine = PhoneEngine.getInstance();
        phone = engine.quarivia;
        sock = new Socket("127.0.0.1", port);
        // A 10 s read timeout makes a missing answer fail the test instead of hanging it.
        sock.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
        // a new connection may get an answer twice: read up to the echo of a second command
        sock.getOutputStream().write("API_TestEcho,echo=first\r\n".getBytes());
        // The pause gives the first echo time to be answered before the second command is sent.
        Thread.sleep(300);
        sock.getOutputStream().write("API_TestEcho,echo=synced\r\n".getBytes());
        // Throws away every line up to the second echo's answer, so each later read starts at the
        // answer to its own command.
        while (!in.readLine().endsWith("synced")) { }
    }

    /** Sends one command line; events that come before the answer are kept in events. */
    static String api(String line) throws Exception {
        // Each command ends with CRLF.
        sock.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        String r = in.readLine();
        // Notifications can arrive before the answer; they are kept so tests can look for them
        // later.
        while (r.startsWith("WPNOTIFICATION")) {
            events.append(r).append('\n');
            r = in.readLine();
        }
        int p = r.indexOf("APIRESULT:");
        // Strips everything up to and including the 10-character APIRESULT: marker. For example,
        // "...APIRESULT:true" gives "true"; a line without the marker is returned whole.
        return p < 0 ? r : r.substring(p + 10);
    }

    static boolean ok(String line) throws Exception {
        String r = api(line);
        // Any other answer, such as false or an ERROR text, counts as failure.
        return r.equals("true") || r.startsWith("OK");
    }

    @Test
    void settingsCredentialsAndLine() throws Exception {
        // The hash is taken before the username changes and must differ afterwards.
        String hash = api("API_GetConfigHash");
        assertTrue(ok("API_SetParameter,param=username,value=apiuser"));
        assertEquals("apiuser", engine.getString("username", ""));
        assertEquals("apiuser", phone.GetFieldUsername());
        assertTrue(!hash.equals(api("API_GetConfigHash")));
        // Several settings travel in one value, separated by &.
        assertTrue(ok("API_SetParameters,parameters=maxlines=4&http_addr=http://127.0.0.1:9/f"));
        assertEquals("http://127.0.0.1:9/f", engine.httpAddr);
        // A pair without = is rejected.
        assertFalse(ok("API_SetParameters,parameters=nothing"));
        assertTrue(ok("API_SetLine,line=4"));
        assertFalse(ok("API_SetLine,line=5"));
        // SetLineEx takes -1 but rejects a call id that matches no call.
        assertTrue(ok("API_SetLineEx,line=-1"));
        assertFalse(ok("API_SetLineEx,line=no-such-callid"));
        assertEquals("4", api("API_GetLine"));

        assertTrue(ok("API_SetCredentials,server=sip.example,username=alice,password=pw,authname=a1,displayname=Alice A"));
        assertEquals("sip.example", phone.GetFieldServer());
        assertEquals("a1", phone.GetFieldAuthusername());
        assertEquals("pw", engine.getString("password", ""));
        // Without a username the credentials are rejected.
        assertFalse(ok("API_SetCredentials,server=sip.example,password=pw"));
        // Setting an MD5 credential leaves the password field empty and stores md5.
        assertTrue(ok("API_SetCredentialsMD5,server=sip.example,username=bob,md5=0a1b,realm=sip.example"));
        assertEquals("", phone.GetFieldPwd());
        assertEquals("0a1b", engine.getString("md5", ""));
        assertTrue(ok("API_SetSSID,ssidval=home"));
        assertTrue(ok("API_SetDIDChange,did1=100,did2=200,fromcode=9"));
        // A new engine reads only stored settings, which proves each value was written to the
        // store.
        PhoneEngine restarted = new PhoneEngine();
        assertEquals("bob", restarted.getStoredString("username"));
        assertEquals("sip.example", restarted.getStoredString("realm"));
        assertEquals("home", restarted.getStoredString("ssidval"));
        assertEquals("200", restarted.getStoredString("did2"));

        assertTrue(ok("API_ClearCredentials"));
        assertEquals("", phone.GetFieldUsername());
        assertEquals("", engine.getStoredString("md5"));
        api("API_DelSettings,level=1");
        // DelSettings at level 1 removes the settings file; its answer is not checked.
        assertFalse(new File(engine.settingsFile()).exists());
    }

    @Test
    void contactsAreKeptAndSurviveARestart() throws Exception {
        // Fields are separated by semicolons: name, username, number and a fourth field that speed
        // dial later sets.
        assertTrue(ok("API_AddContact,params=Alice;alice;100;1"));
        assertTrue(ok("API_AddContact,params=Bob;bob;200;2"));
        // A contact with an empty name is rejected.
        assertFalse(ok("API_AddContact,params=;noname;300"));
        // Alice already exists, and the name match ignores case, so adding alice again is
        // rejected.
        assertFalse(ok("API_AddContact,params=alice;other"));
        // Empty fields keep their old values, so only the number changes to 555.
        assertTrue(ok("API_SetContact,name=Alice,params=;;555"));
        assertEquals("Alice;alice;555;1", api("API_GetContact,name=alice"));
        assertTrue(ok("API_SetContactSpeedDial,name=Bob,param=7"));
        assertEquals("7", api("API_GetContactSpeedDial,name=bob"));
        assertFalse(ok("API_SetContactPhone,name=nobody,param=1"));
        engine.setPresence("bob", "busy");
        // A presence string set on the engine is reported as a number; an unknown contact gives
        // -1.
        assertEquals("4", api("API_GetContactPresence,name=Bob"));
        assertEquals("busy", api("API_GetContactPresenceStr,name=Bob"));
        assertEquals("-1", api("API_GetContactPresence,name=nobody"));
        assertTrue(ok("API_PushContactlist,userlist=carol;dave"));
        // Fails because PushContactlist has already added carol.
        assertFalse(ok("API_NewUser,user=carol"));
        assertTrue(ok("API_DelContact,name=dave"));
        assertFalse(ok("API_DelContact,name=dave"));
        phone.SetFieldCallto("200", false);
        // NumExists checks the call-to field, which holds 200, bob's number.
        assertTrue(ok("API_NumExists"));

        PhoneEngine restarted = new PhoneEngine();
        restarted.loadContacts();
        // Alice, Bob and carol remain after dave was deleted.
        assertEquals(3, restarted.contacts.size());
        TabRecord bob = restarted.findContact("bob");
        assertEquals("7", bob.extra);
        // Presence is not stored, so it is empty after a reload.
        assertEquals("", bob.status);

        // CRLF written out as text separates contacts. Yuri has an empty username, which comes
        // back filled with the name. The new list replaces the old one, leaving 2 contacts.
        assertTrue(ok("API_SetContacts,contacts=Xena;xena;1;CRLFYuri;;2;"));
        assertEquals("Yuri;Yuri;2;", api("API_GetContact,name=Yuri"));
        assertEquals(2, engine.contacts.size());
        // A list without a valid record is rejected and leaves the current list in place.
        assertFalse(ok("API_SetContacts,contacts=;;"));
        assertEquals(2, engine.contacts.size());
    }

    @Test
    void blacklistIsStored() throws Exception {
        assertTrue(ok("API_SetBlacklist,str=bob;carol"));
        assertTrue(ok("API_AddToBlacklist,str=dave"));
        // BOB matches bob regardless of case, so the call succeeds but the list keeps three names.
        assertTrue(ok("API_AddToBlacklist,str=BOB"));
        assertFalse(ok("API_AddToBlacklist"));
        assertEquals("bob,carol,dave", api("API_GetBlacklist"));
        assertEquals("bob,carol,dave", engine.getString("blacklist", ""));
        assertEquals("bob,carol,dave", new PhoneEngine().getString("blacklist", ""));
    }

    @Test
    void httpRequestsAndFiles() throws Exception {
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, String> files = new ConcurrentHashMap<>();
        // The server stores each POST body under its path and answers every request with the
        // method and the stored body; /missing answers 404.
        hs.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if (x.getRequestMethod().equals("POST")) files.put(path, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = (x.getRequestMethod() + ":" + files.getOrDefault(path, "")).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        hs.start();
        String base = "http://127.0.0.1:" + hs.getAddress().getPort();
        try {
            assertEquals("POST:a=1", api("API_HTTPPost,url=" + base + "/p,data=a=1"));
            assertEquals("GET:a=1", api("API_HTTPGet,url=" + base + "/p"));
            // With data HTTPReq posts; without it, as the async case shows, it makes a GET.
            assertEquals("POST:b=2", api("API_HTTPReq,url=" + base + "/p,data=b=2"));
            // A non-200 status comes back as ERROR followed by the code.
            assertEquals("ERROR: http 404", api("API_HTTPReq,url=" + base + "/missing"));
            assertTrue(api("API_HTTPGet,url=notaurl").startsWith("ERROR"));
            assertTrue(ok("API_HTTPReqAsync,url=" + base + "/p"));
            // Remote file names are appended to http_addr; the server path shows the space in the
            // file name kept as is.
            assertTrue(ok("API_SetParameter,param=http_addr,value=" + base + "/files/"));
            assertTrue(ok("API_SaveFileRemote,filename=my file.txt,content=remote text"));
            assertEquals("remote text", files.get("/files/my file.txt"));
            assertEquals("GET:remote text", api("API_LoadFileRemoteSync,filename=my file.txt"));
            assertTrue(ok("API_LoadFileRemote,filename=my file.txt"));
            // Each keepalive forces a read, which moves queued notifications into events; the loop
            // gives up after 50 tries of 100 ms.
            for (int i = 0; i < 50 && events.indexOf("LOADFILE") < 0; i++) {
                Thread.sleep(100);
                assertTrue(ok("API_HTTPKeepAlive"));
            }
            assertTrue(events.indexOf("HTTPRESPONSE," + base + "/p,GET:b=2") >= 0, events.toString());
            assertTrue(events.indexOf("LOADFILE,my file.txt,GET:remote text") >= 0, events.toString());
        } finally {
            hs.stop(0);
        }

        assertTrue(ok("API_SaveFile,filename=notes.txt,content=hello file"));
        assertTrue(ok("API_SaveFile,filename=../up.txt,content=up"));
        // A name starting with ../ leaves the file directly in userDir.
        assertTrue(new File(engine.userDir, "up.txt").isFile());
        assertFalse(ok("API_SaveFile,content=x"));
        assertEquals("hello file", api("API_LoadFile,filename=notes.txt"));
        // A missing file gives an ERROR answer.
        assertTrue(api("API_LoadFile,filename=none.txt").startsWith("ERROR"));
        assertEquals(engine.userDir, api("API_GetWorkdir"));
        assertEquals(engine.appDir, api("API_GetBindir"));
    }

    @Test
    void informationAndLog() throws Exception {
        assertEquals("518", api("API_GetVersion"));
        assertEquals("518", api("API_GetBuildNumber"));
        assertTrue(api("API_Test").startsWith("OK: QuariVia"));
        assertTrue(ok("API_AddLog,level=1,text=line from api"));
        assertFalse(ok("API_AddLog,level=1"));
        // TestPrint writes test print into the log buffer; its answer is not checked.
        api("API_TestPrint");
        assertTrue(engine.logBuffer.indexOf("line from api") > 0 && engine.logBuffer.indexOf("test print") > 0);
        // count=2 produces two TEST notifications numbered 1 and 2; count=0 is rejected.
        assertTrue(ok("API_JSSendTest,count=2"));
        assertFalse(ok("API_JSSendTest,count=0"));
        // events joins lines with newlines, so this checks the two notifications arrived one after
        // the other.
        assertTrue(events.indexOf("TEST,1,NEOL\nWPNOTIFICATION,TEST,2,NEOL") >= 0, events.toString());
        assertTrue(ok("API_ShowLog"));
        // The log window appears asynchronously, so the test polls for up to 5 s.
        for (int i = 0; i < 50 && (phone.logframe == null || !phone.logframe.isVisible()); i++) Thread.sleep(100);
        assertTrue(phone.logframe.isVisible());
        assertTrue(ok("API_GuiStarted"));
        assertFalse(ok("API_ShouldReset"));
    }

    @Test
    void licenceStaysUnlicensed() throws Exception {
        // The program is unlicensed: it reports a limit and an expired licence, and rejects both a
        // key and a missing key.
        assertTrue(ok("API_HasLicenseLimit"));
        assertTrue(ok("API_LcExpired"));
        assertFalse(ok("API_EnterLicKey,lickey=ABCD-1234-EFGH"));
        assertFalse(ok("API_EnterLicKey"));
        assertTrue(ok("API_CanShowLicKeyUserInput"));
        assertFalse(engine.licensed);
        // The two checks bracket the expiry boundary: the first day shown still counts as valid
        // and the next day counts as expired.
        assertFalse(PhoneEngine.licenseExpired(LocalDate.of(2020, 7, 31)));
        assertTrue(PhoneEngine.licenseExpired(LocalDate.of(2020, 8, 1)));
    }

    @Test
    void contactsFileSkipsLinesThatAreNoRecord() throws Exception {
        PhoneEngine e = new PhoneEngine();
        // The user directory must exist before the contacts file can be written.
        e.makeDirs(e.userDir);
        // Lines are tab-separated. The lines without tabs are skipped, and the Ann line becomes
        // the only contact, found by its username.
        Files.write(new File(e.contactsFile()).toPath(), "x\r\nAnn\tann\t1\t\r\nno tabs here\r\n".getBytes());
        e.loadContacts();
        assertEquals(1, e.contacts.size());
        assertEquals("1", e.findContact("ann").number);
    }
}
