/*
 * Checks that main starts the window and the line-based API server, and that settings resolve with
 * API values over command line over ini file. home and freePort are also used by SipPhonesTest to
 * give alice a fresh home and free API ports. The second test wires an engine and window by hand
 * and runs SettingsApplier.initialize directly.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class StartTest {

    /**
     * Each call makes a new empty folder and sets user.home to it; callers run it before starting
     * a phone or building a PhoneEngine.
     */
    static File home() throws Exception {
        File dir = Files.createTempDirectory("qvhome").toFile();
        System.setProperty("user.home", dir.getPath());
        return dir;
    }

    /**
     * Port 0 makes the OS pick a free TCP port; it is released on return so the API server can
     * bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void mainStartsWindowAndApiServer() throws Exception {
        home();
        int port = freePort();
        QuariVia.main(new String[] {"loglevel=5", "wpapilistenport=" + port, "serveraddress=127.0.0.1", "username=alice"});
        PhoneEngine engine = PhoneEngine.getInstance();
        assertEquals("127.0.0.1", engine.quarivia.GetFieldServer());
        assertEquals("alice", engine.quarivia.GetFieldUsername());
        assertTrue(engine.logBuffer.toString().contains("init finished"));
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write("API_TestEcho,echo=hi\r\n".getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line = in.readLine();
            while (line.startsWith("WPNOTIFICATION")) line = in.readLine();
            assertTrue(line.endsWith("hi"), line);
        }
    }

    @Test
    void commandLineWinsOverIniFileAndApiWinsOverBoth() throws Exception {
        home();
        File ini = new File(PhoneEngine.iniFileName);
        // Lines starting with # or / must not become keys. Spaces around = and quotes around
        // values must be stripped, as the ini.example and Ini Name entries check.
        Files.write(ini.toPath(), "# comment=x\r\n/skip=y\r\nserveraddress = \"ini.example\"\r\nusername=inifile\r\ndisplayname=\"Ini Name\"\r\n".getBytes());
        try {
            // The command line is CRLF-separated key=value text with a leading CRLF, the same form
            // start in WindowTest uses.
            QuariVia.commandline = "\r\nusername=cmdline\r\ndisablewbforpstn=1\r\n";
            PhoneEngine engine = new PhoneEngine();
            QuariVia phone = new QuariVia();
            phone.common = engine;
            engine.attach(phone);
            // Set before initialize, so the API value must survive the ini and command-line values
            // for the same key.
            engine.putApiParam("displayname", "api");
            new SettingsApplier(phone, engine).initialize();
            assertEquals("ini.example", engine.getString("serveraddress", ""));
            assertEquals("cmdline", engine.getString("username", ""));
            assertEquals("api", engine.getString("displayname", ""));
            assertEquals("", engine.getString("# comment", ""));
            assertEquals("", engine.getString("/skip", ""));
            assertEquals(1, engine.disableWbForPstn);
            // A key given nowhere keeps 0.
            assertEquals(0, engine.detectLanPeers);
        } finally {
            ini.delete();
        }
    }
}
