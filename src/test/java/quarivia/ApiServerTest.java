package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApiServerTest {

    PhoneEngine engine;

    /** Starts engine, window settings and API server as main does, with the given settings. */
    PhoneEngine start(String... settings) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("qvapi").toString());
        QuariVia.commandline = "\r\nloglevel=5\r\n" + String.join("\r\n", settings) + "\r\n";
        engine = new PhoneEngine();
        QuariVia phone = new QuariVia();
        phone.common = engine;
        engine.attach(phone);
        new SettingsApplier(phone, engine).initialize();
        phone.startServices();
        return engine;
    }

    @AfterEach
    void stop() {
        if (engine != null && engine.apiServer != null) {
            engine.apiServer.terminate();
            engine.apiServer.closeAll();
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The next line that is not an event; events seen on the way are added to events. */
    static String answer(BufferedReader in, StringBuilder events) throws Exception {
        String line = in.readLine();
        while (line.startsWith("WPNOTIFICATION")) {
            events.append(line).append('\n');
            line = in.readLine();
        }
        return line;
    }

    static String raw(int port, String command) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(command.getBytes("UTF-8"));
            return answer(new BufferedReader(new InputStreamReader(s.getInputStream())), new StringBuilder());
        }
    }

    /** Sends one HTTP request and reads the head and the Content-Length body. */
    static String http(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            return http(s, request);
        }
    }

    static String http(Socket s, String request) throws Exception {
        s.getOutputStream().write(request.getBytes("UTF-8"));
        DataInputStream in = new DataInputStream(s.getInputStream());
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.readUnsignedByte());
        int at = head.indexOf("Content-Length: ");
        byte[] body = new byte[at < 0 ? 0 : Integer.parseInt(head.substring(at + 16, head.indexOf("\r\n", at)))];
        in.readFully(body);
        return head + new String(body, "UTF-8");
    }

    @Test
    void tcpCommandsEventsPollAndNewSession() throws Exception {
        int port = freePort();
        start("wpapilistenport=" + port);
        engine.sendNotification("TEST,early");
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            StringBuilder events = new StringBuilder();
            out.write("API_TestEcho,echo=hi\r\n".getBytes());
            // the cached events come ahead of the first answer, once, and the answer is not sent again after them
            assertEquals("hi", answer(in, events));
            assertEquals("WPNOTIFICATION,START,api,NEOL\nWPNOTIFICATION,START,sip,NEOL\nWPNOTIFICATION,TEST,early,NEOL\n", events.toString());
            out.write("API_TestEcho,echo=two\r\n".getBytes());
            assertEquals("two", answer(in, events));
            assertEquals(3, events.toString().split("\n").length);
            out.write("API_Nope,a=b\r\n".getBytes());
            assertEquals("ERROR: no such function API_Nope", answer(in, events));
        }
        assertEquals("APIREQUEST:API_TestEchoRPARAM1:hiRPARAM2:APIRESULT:hi",
                raw(port, "BOFCOMMAND BOFLINE API_TestEcho EOFLINE BOFLINE echo=hi EOFLINE EOFCOMMAND"));
        // a later raw client gets the raw form again and no command left from before
        assertEquals("hi", raw(port, "API_TestEcho,echo=hi\r\n"));
        assertEquals("ERROR: no function name parameter", raw(port, "echo=hi,a=b\r\n"));

        // the raw client took the cached events, so a poll does not get them again
        assertFalse(http(port, "GET /?function=API_Poll HTTP/1.1\r\n\r\n").contains("TEST,early"));
        assertEquals("", raw(port, "extcmd_poll\r\n"));

        // a reconnected client starting its session gets a fresh status
        engine.browserSessionTime = 0;
        assertEquals("OK: API_Start succeed", raw(port, "API_Start\r\n"));
        assertTrue(engine.browserSessionTime > 0 && engine.sessionHandled);
    }

    @Test
    void httpAnswersAndForms() throws Exception {
        int port = freePort();
        start("wpapilistenport=" + port);
        String get = http(port, "GET /?function=API_TestEcho&echo=hi HTTP/1.1\r\nHost: x\r\n\r\n");
        assertTrue(get.startsWith("HTTP/1.1 200 OK\r\n"), get);
        assertTrue(get.contains("Access-Control-Allow-Origin: *\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nhi"), get);
        assertTrue(http(port, "GET /?function=API_TestEcho&echo=hi HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK"));
        // the length counts bytes
        assertTrue(http(port, "GET /?function=API_TestEcho&echo=%C3%A4 HTTP/1.1\r\n\r\n").endsWith("Content-Length: 2\r\n\r\n\u00e4"));
        assertTrue(http(port, "GET /favicon.ico HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
        String policy = http(port, "GET /crossdomain.xml HTTP/1.1\r\n\r\n");
        assertTrue(policy.contains("Content-Type: text/xml") && policy.contains("<allow-access-from domain=\"*\""), policy);
        String nofunc = http(port, "GET /?function=API_Nope HTTP/1.1\r\n\r\n");
        assertTrue(nofunc.startsWith("HTTP/1.1 404 Not found"), nofunc);

        String json = "{\"function\":\"API_TestEcho\",\"echo\":\"hi\"}";
        assertTrue(http(port, "POST / HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: " + json.length() + "\r\n\r\n" + json)
                .endsWith("{\r\n  \"code\": 200,\r\n  \"text\": \"hi\",\r\n  \"frequest\": \"API_TestEcho\"\r\n}\r\n"));
        String xml = "<q><function>API_TestEcho</function><echo>hi</echo></q>";
        String xmlAnswer = http(port, "POST / HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: " + xml.length() + "\r\n\r\n" + xml);
        assertTrue(xmlAnswer.contains("<mvapianswer>\r\n  <code>200</code>\r\n  <text>hi</text>\r\n  <frequest>API_TestEcho</frequest>"), xmlAnswer);
        String soap = http(port, "POST / HTTP/1.1\r\nSOAPAction: \"echo\"\r\nContent-Length: " + xml.length() + "\r\n\r\n" + xml);
        assertTrue(soap.contains("Content-Type: application/soap+xml") && soap.contains("<m:text>hi</m:text>"), soap);
        // answer texts are escaped for the form they go in
        json = json.replace("hi", "%3Cb%3E%09%26%22");
        assertTrue(http(port, "POST / HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: " + json.length() + "\r\n\r\n" + json)
                .contains("\"text\": \"<b>\\u0009&\\\"\","), "json");
        xml = xml.replace(">hi<", ">%3Cb%3E%09%26%22<");
        assertTrue(http(port, "POST / HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: " + xml.length() + "\r\n\r\n" + xml).contains("<text>&lt;b&gt;\t&amp;&quot;</text>"), "xml");

        // a web page of another site may neither run a command nor read the answer; pages of this machine may
        String foreign = http(port, "GET /?function=API_SaveFile&filename=x.txt&content=x HTTP/1.1\r\nOrigin: http://example.com\r\n\r\n");
        assertTrue(foreign.startsWith("HTTP/1.1 403 ") && !foreign.contains("Access-Control-Allow-Origin"), foreign);
        assertFalse(new java.io.File(engine.userDir, "x.txt").exists());
        assertTrue(http(port, "GET /?function=API_TestEcho&echo=hi HTTP/1.1\r\nOrigin: http://localhost:8080\r\n\r\n")
                .contains("Access-Control-Allow-Origin: http://localhost:8080\r\n"));
    }

    @Test
    void httpClientGetsItsAnswerFirstAndEventsByPoll() throws Exception {
        int port = freePort();
        start("wpapilistenport=" + port);
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            while (engine.apiServer.outputStream == null) Thread.sleep(10);
            // the client has sent nothing yet: the event waits rather than going out ahead of an HTTP answer
            engine.sendNotification("TEST,race");
            String echo = http(s, "GET /?function=API_TestEcho&echo=RACE3 HTTP/1.1\r\n\r\n");
            assertTrue(echo.startsWith("HTTP/1.1 200 OK\r\n") && echo.endsWith("\r\n\r\nRACE3"), echo);
            engine.sendNotification("TEST,during");
            String poll = http(s, "GET /?function=API_Poll HTTP/1.1\r\n\r\n");
            assertTrue(poll.startsWith("HTTP/1.1 200 OK\r\n") && poll.endsWith("\nWPNOTIFICATION,TEST,race,NEOL\r\nWPNOTIFICATION,TEST,during,NEOL\r\n"), poll);
        }
        assertFalse(http(port, "GET /?function=API_Poll HTTP/1.1\r\n\r\n").contains("TEST,"));
    }

    @Test
    void emptyValueStaysEmpty() throws Exception {
        int port = freePort();
        start("wpapilistenport=" + port);
        assertTrue(http(port, "GET /?function=API_TestEcho&echo=&x=1 HTTP/1.1\r\n\r\n").endsWith("Content-Length: 0\r\n\r\n"));
        assertTrue(http(port, "GET /?function=API_SaveFile&filename=&content=x HTTP/1.1\r\n\r\n").endsWith("\r\n\r\nERROR: API_SaveFile failed"));
        assertEquals("ERROR: API_SaveFile failed", raw(port, "API_SaveFile,filename=,content=y\r\n"));
        assertEquals("ERROR: API_AddLog failed", raw(port, "API_AddLog,text=,level=1\r\n"));
    }

    static void sendFrame(OutputStream out, int opcode, String text) throws Exception {
        byte[] data = text.getBytes("UTF-8");
        byte[] mask = {1, 2, 3, 4};
        out.write(new byte[] {(byte) (0x80 | opcode), (byte) (0x80 | data.length)});
        out.write(mask);
        for (int i = 0; i < data.length; i++) out.write(data[i] ^ mask[i % 4]);
    }

    static String readFrame(DataInputStream in) throws Exception {
        int first = in.readUnsignedByte();
        byte[] data = new byte[in.readUnsignedByte()];
        in.readFully(data);
        return Integer.toHexString(first) + ":" + new String(data, "UTF-8");
    }

    @Test
    void webSocketEchoEventsAndClose() throws Exception {
        int port = freePort();
        start("wpapilistenport=" + port);
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            String key = "dGhlIHNhbXBsZSBub25jZQ==";
            out.write(("GET /ws HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
                    + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.readUnsignedByte());
            String accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
            assertTrue(head.toString().startsWith("HTTP/1.1 101 ") && head.toString().contains("Sec-WebSocket-Accept: " + accept + "\r\n"), head.toString());
            sendFrame(out, 1, "API_TestEcho,echo=hi");
            // the events cached before this client came, then the answer and the events as they come
            assertEquals("81:WPNOTIFICATION,START,api,NEOL\r\nWPNOTIFICATION,START,sip,NEOL\r\n", readFrame(in));
            assertEquals("81:hi", readFrame(in));
            engine.sendNotification("TEST,ws");
            assertEquals("81:WPNOTIFICATION,TEST,ws,NEOL\r\n", readFrame(in));
            sendFrame(out, 8, "");
            assertEquals("88:", readFrame(in));
            assertEquals(-1, in.read());
        }
    }

    @Test
    void tlsListener() throws Exception {
        int port = freePort();
        start("wpapilistenporttls=" + port);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream res = getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties")) {
            ks.load(res, "mmwwpp".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        try (Socket s = ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("API_TestEcho,echo=hi\r\n".getBytes());
            assertEquals("hi", answer(new BufferedReader(new InputStreamReader(s.getInputStream())), new StringBuilder()));
        }
    }

    @Test
    void udpAnswersTheSender() throws Exception {
        int port;
        try (DatagramSocket d = new DatagramSocket(0)) {
            port = d.getLocalPort();
        }
        start("wpapiudplistenport=" + port);
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            client.setSoTimeout(5000);
            byte[] cmd = "API_TestEcho,echo=hi\r\n".getBytes();
            client.send(new DatagramPacket(cmd, cmd.length, InetAddress.getByName("127.0.0.1"), engine.apiUdpPort));
            String got = "";
            while (!got.startsWith("hi")) {
                DatagramPacket p = new DatagramPacket(new byte[5000], 5000);
                client.receive(p);
                got = new String(p.getData(), 0, p.getLength(), "UTF-8");
            }
            assertEquals("hi\r\n", got);
        }
    }

    @Test
    void connectsOutTakesCommandsAndReconnects() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            listener.setSoTimeout(10000);
            start("wpapiconnecttoaddress=127.0.0.1:" + listener.getLocalPort());
            assertEquals(1, engine.apiServer.mode);
            for (String echo : new String[] {"first", "again"}) {
                try (Socket s = listener.accept()) {
                    s.setSoTimeout(5000);
                    s.getOutputStream().write(("API_TestEcho,echo=" + echo + "\r\n").getBytes());
                    assertEquals(echo, answer(new BufferedReader(new InputStreamReader(s.getInputStream())), new StringBuilder()));
                }
            }
        }
    }

    @Test
    void reconnectedClientGetsTheKeptEventsFirstAndEachOnce() throws Exception {
        try (ServerSocket listener = new ServerSocket(0); DatagramSocket sip = new DatagramSocket(0)) {
            listener.setSoTimeout(10000);
            start("wpapiconnecttoaddress=127.0.0.1:" + listener.getLocalPort(), "serveraddress=127.0.0.1:" + sip.getLocalPort(), "username=alice");
            listener.accept().close();
            try (Socket s = listener.accept()) {
                s.setSoTimeout(5000);
                while (engine.apiServer.remoteSocket == null || engine.apiServer.remoteSocket.getLocalPort() != s.getPort()) Thread.sleep(10);
                // a call's first event is the first message to the new connection
                assertTrue(engine.quarivia.API_Call(1, "bob"));
                s.getOutputStream().write("API_TestEcho,echo=end\r\n".getBytes());
                StringBuilder events = new StringBuilder();
                assertEquals("end", answer(new BufferedReader(new InputStreamReader(s.getInputStream())), events));
                assertTrue(events.toString().matches("WPNOTIFICATION,START,api,NEOL\nWPNOTIFICATION,START,sip,NEOL\nWPNOTIFICATION,STATUS,1,Calling[^\n]*\n"), events.toString());
            }
        }
    }
}
