package quarivia;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.net.URLDecoder;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The phone window: an applet that a frame holds when the program is started from main. Web pages
 * and scripts drive the same functions through the API server (the API_ methods).
 */
public class QuariVia extends JApplet {
    Button button1 = new Button();
    Button button2 = new Button();
    Button button3 = new Button();
    Button button4 = new Button();
    Button button5 = new Button();
    Color deftextcolor = Color.black;
    JTextField field_authusername = new JTextField();
    JTextField field_callto = new JTextField();
    JTextField field_displayname = new JTextField();
    JPasswordField field_password = new JPasswordField();
    JTextField field_server = new JTextField();
    JTextField field_username = new JTextField();
    JButton jButton1 = new JButton();
    JButton jButton10 = new JButton();
    JButton jButton11 = new JButton();
    JButton jButton12 = new JButton();
    JButton jButton13 = new JButton();
    JButton jButton14 = new JButton();
    JButton jButton15 = new JButton();
    JButton jButton16 = new JButton();
    JButton jButton17 = new JButton();
    JButton jButton18 = new JButton();
    JButton jButton19 = new JButton();
    JButton jButton2 = new JButton();
    JButton jButton20 = new JButton();
    JButton jButton21 = new JButton();
    JButton jButton22 = new JButton();
    JButton jButton23 = new JButton();
    JButton jButton24 = new JButton();
    JButton jButton25 = new JButton();
    JButton jButton26 = new JButton();
    JButton jButton27 = new JButton();
    JButton jButton28 = new JButton();
    JButton jButton29 = new JButton();
    JButton jButton3 = new JButton();
    JButton jButton30 = new JButton();
    JButton jButton31 = new JButton();
    JButton jButton4 = new JButton();
    JButton jButton5 = new JButton();
    JButton jButton6 = new JButton();
    JButton jButton7 = new JButton();
    JButton jButton8 = new JButton();
    JButton jButton9 = new JButton();
    JCheckBox jCheckBox1 = new JCheckBox();
    JLabel jLabel1 = new JLabel();
    JLabel jLabel1xx = new JLabel();
    JLabel jLabel2 = new JLabel();
    JLabel jLabel3 = new JLabel();
    JLabel jLabel4 = new JLabel();
    JScrollPane jScrollPane1 = new JScrollPane();
    JSlider jSlider1 = new JSlider();
    JSlider jSlider2 = new JSlider();
    JSlider jSlider3 = new JSlider();
    JSlider jSlider4 = new JSlider();
    JTextArea jTextArea1 = new JTextArea();
    Label label1 = new Label();
    Label label2 = new Label();
    Label label3 = new Label();
    Label label4 = new Label();
    Label label5 = new Label();
    Label label7 = new Label();

    boolean afterstartdone = false;
    long asynccfgsave = 0;
    CallSession asyncrec_call = null;
    boolean asyncrec_statuschanged = false;
    boolean auto_call = false;
    boolean auto_capabilityrequest = false;
    boolean auto_natkeepalive = false;
    int auto_register = 0;
    int[] blinkiglines = null;
    String cfgproxyaddress = "";
    String color_background = "";
    String color_buton_background = "";
    String color_buton_foreground = "";
    String color_edit_background = "";
    String color_edit_foreground = "";
    String color_label_background = "";
    String color_label_foreground = "";
    String color_other_foreground = "";
    static String commandline = "";
    PhoneEngine common = null;
    java.util.Locale deflocale = null;
    int generatedhkeys = 0;
    boolean hascalltosetting = false;
    boolean iscompact = false;
    boolean isStandalone = false;
    int loadedcfgfileversion = 0;
    LogFrame logframe = null;
    Thread mainthread = null;
    int modulestatus = 0;
    String oldstatustext = "";
    String origproxyaddress = "";
    int runtimerdone = 0;
    String serverdomainandport = "";
    static int stopfromapi = 0;
    boolean usestatuscolors = false;
    String usr_proxydomainandport = "";
    boolean wrongserveraddress = false;

    JFrame frame = null;

    /** Starts the phone: each key=value argument becomes one line of the command line. */
    public static void main(String[] args) throws Exception {
        StringBuilder cmd = new StringBuilder("\r\n");
        for (String arg : args) {
            cmd.append(arg).append("\r\n");
        }
        commandline = cmd.toString();
        final QuariVia applet = new QuariVia();
        applet.isStandalone = true;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                applet.frame = new JFrame(PhoneEngine.productName);
                applet.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                applet.frame.getContentPane().add(applet);
                applet.init();
                applet.frame.pack();
                applet.frame.setVisible(true);
            }
        });
        applet.startServices();
    }

    @Override
    public void init() {
        if (common == null) {
            common = new PhoneEngine();
            common.attach(this);
        }
        new SettingsApplier(this, common).initialize();
        common.loadContacts();
        PutToDebugLog(3, "EVENT,init finished");
    }

    /** Starts the API server on the configured ports. */
    void startServices() {
        if (common.startApiServer()) PutToDebugLog(5, "EVENT,api server started");
        afterstartdone = true;
    }

    /** Lays out every widget; the settings code shows, hides and colours them afterwards. */
    void jbInit() {
        getContentPane().setLayout(new BorderLayout());
        JPanel login = new JPanel(new GridLayout(0, 2));
        login.add(label1);
        login.add(field_server);
        login.add(label2);
        login.add(field_username);
        login.add(label3);
        login.add(field_password);
        login.add(jLabel1);
        login.add(field_authusername);
        login.add(jLabel2);
        login.add(field_displayname);
        login.add(label4);
        login.add(field_callto);
        login.add(jCheckBox1);
        login.add(label5);
        JPanel top = new JPanel(new BorderLayout());
        top.add(label7, BorderLayout.NORTH);
        top.add(login, BorderLayout.CENTER);
        top.add(jLabel1xx, BorderLayout.SOUTH);
        JPanel dialpad = new JPanel(new GridLayout(4, 3));
        JButton[] keys = {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12};
        for (JButton key : keys) {
            dialpad.add(key);
        }
        JPanel buttons = new JPanel(new GridLayout(0, 4));
        JButton[] others = {jButton13, jButton14, jButton15, jButton16, jButton17, jButton18, jButton19, jButton20, jButton21, jButton22, jButton23, jButton24, jButton25, jButton26, jButton27, jButton28, jButton29, jButton30, jButton31};
        for (JButton b : others) {
            buttons.add(b);
        }
        for (Button b : new Button[] {button1, button2, button3, button4, button5}) {
            buttons.add(b);
            b.addActionListener(new ActionHandler(this));
        }
        for (JButton b : keys) {
            b.addActionListener(new ActionHandler(this));
        }
        for (JButton b : others) {
            b.addActionListener(new ActionHandler(this));
        }
        JPanel sliders = new JPanel(new GridLayout(0, 2));
        sliders.add(jLabel3);
        sliders.add(jSlider1);
        sliders.add(jLabel4);
        sliders.add(jSlider2);
        sliders.add(new JLabel());
        sliders.add(jSlider3);
        sliders.add(new JLabel());
        sliders.add(jSlider4);
        jScrollPane1.setViewportView(jTextArea1);
        JPanel center = new JPanel(new BorderLayout());
        center.add(dialpad, BorderLayout.NORTH);
        center.add(buttons, BorderLayout.CENTER);
        center.add(sliders, BorderLayout.SOUTH);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(jScrollPane1, BorderLayout.SOUTH);
    }

    //////////////////////// fields of the login form

    String GetFieldServer() { return field_server.getText().trim(); }
    String GetFieldUsername() { return field_username.getText().trim(); }
    String GetFieldPwd() { return new String(field_password.getPassword()); }
    String GetFieldAuthusername() { return field_authusername.getText().trim(); }
    String GetFieldDisplayname() { return field_displayname.getText().trim(); }
    String GetFieldCallto() { return field_callto.getText().trim(); }
    void SetFieldServer(String s, boolean save) { field_server.setText(s); if (save) common.putString("serveraddress", s); }
    void SetFieldUsername(String s) { field_username.setText(s); }
    void SetFieldPwd(String s) { field_password.setText(s); }
    void SetFieldAuthusername(String s) { field_authusername.setText(s); }
    void SetFieldDisplayname(String s) { field_displayname.setText(s); }
    void SetFieldCallto(String s, boolean save) { field_callto.setText(s); if (save) common.putString("callto", s); }

    void SetStatusText(String s) {
        label5.setText(s);
        jLabel1xx.setText(s);
    }

    //////////////////////// settings and log

    void PutToDebugLog(int level, String text) {
        common.log(level, text);
    }

    /** Reads the stored settings again and notes the version they were saved with. */
    void LoadSettings() {
        common.LoadSettingsFile();
        loadedcfgfileversion = common.readIntSetting("cfgfileversion", 0);
    }

    void LoadVolumeSettings(boolean speaker) {
        JSlider slider = speaker ? jSlider1 : jSlider2;
        slider.setValue(common.readIntSetting(speaker ? "volume_speaker" : "volume_microphone", slider.getValue()));
    }

    void LogEnvironment() {
        PutToDebugLog(5, "EVENT,java " + System.getProperty("java.version") + " on " + System.getProperty("os.name") + ", workdir " + common.appDir + ", userdir " + common.userDir);
    }

    void TranslateGUI() {
    }

    // No browser holds this applet, so there is no page script object to join.
    void InitJSObj() {
        PutToDebugLog(5, "EVENT,no browser page (API server only)");
    }

    /** Takes the parameters of a page address query (a=1&b=2). */
    void parseDOCParams(String query) {
        for (String pair : query.split("&")) {
            int p = pair.indexOf('=');
            if (p < 1) continue;
            try {
                common.setParameter(URLDecoder.decode(pair.substring(0, p), "UTF-8"), URLDecoder.decode(pair.substring(p + 1), "UTF-8"), false, 2);
            } catch (Throwable e) {
                common.logError(4, "parse doc params", e);
            }
        }
    }

    @Override
    public String getParameter(String name) {
        String v = common == null ? "" : common.getParam(name, "");
        return v.length() > 0 ? v : null;
    }

    // A frame, not a browser, holds the applet when it runs from main.
    @Override
    public java.net.URL getDocumentBase() {
        return isStandalone ? null : super.getDocumentBase();
    }

    int getParameter(String name, int def) {
        return PhoneEngine.toInt(getParameter(name), def);
    }



    //////////////////////// API: API server and events (issue 3)

    String API_Poll() { return common.takeNotifications(); }
    String API_PollSync() { return API_Poll(); }
    boolean API_Start() { return false; }
    boolean API_IsNewBrowserConnection() { return false; }

    //////////////////////// API: settings, contacts, blacklist, HTTP and files, information, life cycle, licence (issue 4)

    boolean API_SetParameter(String param, String value) {
        if (param == null || param.trim().length() < 1) return false;
        common.setParameter(param.trim(), value == null ? "" : value, false, 0);
        common.applyApiParameter(param);
        return true;
    }

    /** Several key=value pairs separated by commas, line ends or '&'. */
    boolean API_SetParameters(String parameters) {
        boolean done = false;
        for (String pair : parameters.split("\r\n|\n|,|&")) {
            int p = pair.indexOf('=');
            if (p > 0 && API_SetParameter(pair.substring(0, p), pair.substring(p + 1).trim())) done = true;
        }
        return done;
    }

    /** Sets a login value as an API parameter and a stored setting. */
    void putCredential(String name, String value) {
        common.putApiParam(name, value);
        common.putString(name, value);
    }

    boolean API_SetCredentials(String server, String username, String password, String authname, String displayname) {
        if (username.length() < 1) return false;
        putCredential("serveraddress", server);
        putCredential("username", username);
        putCredential("password", password);
        putCredential("authname", authname);
        // the key the settings code fills the auth name field from at start
        putCredential("authusername", authname);
        putCredential("displayname", displayname);
        putCredential("md5", "");
        common.authMode = "";
        SetFieldServer(server, false);
        SetFieldUsername(username);
        SetFieldPwd(password);
        SetFieldAuthusername(authname);
        SetFieldDisplayname(displayname);
        return true;
    }

    /** Like API_SetCredentials with the MD5 digest of user:realm:password instead of the password. */
    boolean API_SetCredentialsMD5(String server, String username, String md5, String realm) {
        if (username.length() < 1 || md5.length() < 1) return false;
        putCredential("serveraddress", server);
        putCredential("username", username);
        putCredential("password", "");
        putCredential("md5", md5);
        putCredential("realm", realm);
        common.md5Credential = md5;
        common.authMode = md5;
        common.realm = realm;
        SetFieldServer(server, false);
        SetFieldUsername(username);
        SetFieldPwd("");
        return true;
    }

    boolean API_ClearCredentials() {
        for (String name : new String[] {"serveraddress", "username", "password", "authname", "authusername", "displayname", "md5", "realm"}) {
            if (common.paramOverrides != null) common.paramOverrides.remove(name);
            common.putString(name, "");
        }
        common.md5Credential = "";
        common.authMode = "";
        SetFieldServer("", false);
        SetFieldUsername("");
        SetFieldPwd("");
        SetFieldAuthusername("");
        SetFieldDisplayname("");
        return true;
    }

    /** Level 1 (or less) deletes the stored settings file, 2 and above the contacts file too. */
    boolean API_DelSettings(int level) {
        common.cfgSettings.clear();
        common.deleteFile(common.settingsFile());
        if (level >= 2) {
            common.contacts.clear();
            common.deleteFile(common.contactsFile());
        }
        PutToDebugLog(3, "EVENT,settings deleted at level " + PhoneEngine.intToString(level));
        return true;
    }

    String API_GetConfigHash() { return common.configHash(); }

    /** Selects the line (1..maxLines); -1 keeps the current one. */
    boolean API_SetLine(int line) {
        if (line == -1) return true;
        if (line < 1 || line > PhoneEngine.maxLines) return false;
        common.activeLine = line;
        return true;
    }

    /** A line number or the call id of a call on a line. */
    boolean API_SetLineEx(String line) {
        int n = PhoneEngine.toInt(line, 0);
        if (n == 0 && line.trim().length() > 0) n = CallIDToLine(line.trim());
        return n != 0 && API_SetLine(n);
    }

    int API_GetLine() { return common.activeLine; }

    boolean API_SetSSID(String ssidval) {
        if (ssidval.length() < 1) return false;
        PhoneEngine.ssidVal = ssidval;
        common.putString("ssidval", ssidval);
        return true;
    }

    boolean API_SetDIDChange(String did1, String did2, String fromcode) {
        if (did1.length() < 1) return false;
        putCredential("did1", did1);
        putCredential("did2", did2);
        putCredential("fromcode", fromcode);
        return true;
    }

    boolean API_SetAChange() { common.writeIntSetting("achange", 1); return true; }
    boolean API_SetBChange() { common.writeIntSetting("bchange", 1); return true; }

    /** Creates or changes the contact name from "name;sip;phone;speeddial". */
    boolean API_SetContact(String name, String params) {
        if (name.length() < 1) return false;
        TabRecord r = common.findContact(name);
        if (r == null) {
            r = new TabRecord(common);
            r.title = name;
            r.code = name;
            common.contacts.add(r);
        }
        common.readContactText(r, params);
        return common.saveContacts();
    }

    String API_GetContact(String name) {
        TabRecord r = common.findContact(name);
        return r == null ? "" : common.contactText(r);
    }

    /** Adds a contact from "name;sip;phone;speeddial"; fails for an empty or known name. */
    boolean API_AddContact(String params) {
        TabRecord r = new TabRecord(common);
        r.title = "";
        common.readContactText(r, params);
        if (r.title.length() < 1 || common.findContact(r.title) != null) return false;
        if (r.code.length() < 1) r.code = r.title;
        common.contacts.add(r);
        return common.saveContacts();
    }

    boolean API_DelContact(String name) {
        TabRecord r = common.findContact(name);
        if (r == null) return false;
        common.contacts.remove(r);
        return common.saveContacts();
    }

    /** Replaces the list with the given contacts, one "name;sip;phone;speeddial" per line. */
    boolean API_SetContacts(String list) {
        java.util.Vector<TabRecord> read = new java.util.Vector<TabRecord>();
        for (String line : list.split("\r?\n")) {
            TabRecord r = new TabRecord(common);
            r.title = "";
            common.readContactText(r, line);
            if (r.title.length() < 1) continue;
            if (r.code.length() < 1) r.code = r.title;
            read.add(r);
        }
        if (read.isEmpty()) return false;
        synchronized (common.contacts) {
            common.contacts.clear();
            common.contacts.addAll(read);
        }
        return common.saveContacts();
    }

    String API_GetContacts() {
        StringBuilder sb = new StringBuilder();
        synchronized (common.contacts) {
            for (TabRecord r : common.contacts) sb.append(common.contactText(r)).append("\r\n");
        }
        return sb.toString();
    }

    boolean API_SetContactName(String name, String value) { return setContactField(name, 0, value); }
    boolean API_SetContactSIP(String name, String value) { return setContactField(name, 1, value); }
    boolean API_SetContactPhone(String name, String value) { return setContactField(name, 2, value); }
    boolean API_SetContactSpeedDial(String name, String value) { return setContactField(name, 3, value); }
    String API_GetContactName(String name) { return contactField(name, 0); }
    String API_GetContactSIP(String name) { return contactField(name, 1); }
    String API_GetContactPhone(String name) { return contactField(name, 2); }
    String API_GetContactSpeedDial(String name) { return contactField(name, 3); }

    /** Field 0 name, 1 SIP, 2 phone, 3 speed dial of the contact name. */
    boolean setContactField(String name, int field, String value) {
        TabRecord r = common.findContact(name);
        if (r == null || (field == 0 && value.length() < 1)) return false;
        if (field == 0) r.title = value;
        else if (field == 1) r.code = value;
        else if (field == 2) r.number = value;
        else r.extra = value;
        r.refresh();
        return common.saveContacts();
    }

    String contactField(String name, int field) {
        TabRecord r = common.findContact(name);
        if (r == null) return "";
        return field == 0 ? r.title : field == 1 ? r.code : field == 2 ? r.number : r.extra;
    }

    /** -1 for no such contact, else the code of PhoneEngine.presenceCode. */
    int API_GetContactPresence(String name) {
        TabRecord r = common.findContact(name);
        return r == null ? -1 : PhoneEngine.presenceCode(r.status);
    }

    String API_GetContactPresenceStr(String name) {
        TabRecord r = common.findContact(name);
        return r == null ? "" : r.status;
    }

    /** Adds each user of the list that is not a contact yet. */
    boolean API_PushContactlist(String userlist) {
        java.util.List<String> users = PhoneEngine.listEntries(userlist);
        for (String user : users) API_NewUser(user);
        return users.size() > 0;
    }

    /** Adds user as a contact; true when it was not one yet. */
    boolean API_NewUser(String user) {
        if (user.trim().length() < 1 || common.findContact(user.trim()) != null) return false;
        TabRecord r = new TabRecord(common);
        r.title = user.trim();
        r.code = user.trim();
        common.contacts.add(r);
        return common.saveContacts();
    }

    /** Whether the number in the call-to field is one of the contacts. */
    boolean API_NumExists() { return common.findContact(GetFieldCallto()) != null; }

    boolean API_SetBlacklist(String list) {
        common.storeBlacklist(list);
        return true;
    }

    String API_GetBlacklist() { return common.blacklist; }

    boolean API_AddToBlacklist(String user) {
        java.util.List<String> list = PhoneEngine.listEntries(common.blacklist);
        if (user.trim().length() < 1) return false;
        for (String e : list) {
            if (e.equalsIgnoreCase(user.trim())) return true;
        }
        list.add(user.trim());
        common.storeBlacklist(String.join(",", list));
        return true;
    }

    String API_HTTPGet(String url) { return common.httpRequest(url, "", false); }
    String API_HTTPPost(String url, String data) { return common.httpRequest(url, data, true); }
    String API_HTTPReq(String url, String data) { return common.httpRequest(url, data, data.length() > 0); }

    /** Returns at once; the answer comes as the event HTTPRESPONSE,url,body. */
    String API_HTTPReqAsync(String url, String data) {
        if (url.length() < 1) return "ERROR: no url";
        common.httpRequestAsync("HTTPRESPONSE", url, url, data, data.length() > 0);
        return "OK: request sent";
    }

    String API_HTTPReqAsyncFavafone(String url, String data) { return API_HTTPReqAsync(url, data); }

    String API_HTTPKeepAlive() {
        common.onApiActivity();
        common.lastBrowserActivity = PhoneEngine.currentTimeMs();
        return "OK: alive";
    }

    boolean API_SaveFile(String filename, String content) {
        String path = common.userFile(filename);
        if (path.length() < 1) return false;
        common.makeDirs(common.userDir);
        return common.writeFile(path, content);
    }

    String API_LoadFile(String filename) {
        String path = common.userFile(filename);
        if (!common.fileExists(path)) return "ERROR: no such file " + filename;
        return common.readFile(path);
    }

    boolean API_SaveFileRemote(String filename, String content) {
        String url = common.remoteFileUrl(filename);
        return url.length() > 0 && !common.httpRequest(url, content, true).startsWith("ERROR");
    }

    /** Returns at once; the file comes as the event LOADFILE,filename,content. */
    String API_LoadFileRemote(String filename) {
        String url = common.remoteFileUrl(filename);
        if (url.length() < 1) return "ERROR: no http_addr or file name";
        common.httpRequestAsync("LOADFILE", filename, url, "", false);
        return "OK: request sent";
    }

    String API_LoadFileRemoteSync(String filename) {
        String url = common.remoteFileUrl(filename);
        if (url.length() < 1) return "ERROR: no http_addr or file name";
        return common.httpRequest(url, "", false);
    }

    String API_GetBindir() { return common.appDir; }
    String API_GetWorkdir() { return common.userDir; }
    String API_GetAltWorkdir() { return common.altUserDir; }
    String API_GetVersion() { return PhoneEngine.intToString(PhoneEngine.versionNumber); }
    String API_GetExeVersion() { return PhoneEngine.intToString(PhoneEngine.versionNumber) + "." + PhoneEngine.intToString(PhoneEngine.buildNumber) + " (" + PhoneEngine.buildDate + ")"; }
    int API_GetBuildNumber() { return PhoneEngine.buildNumber; }
    String API_Test() { return "OK: " + PhoneEngine.productName + " " + API_GetVersion(); }
    String API_TestEx() { return API_Test() + " build " + PhoneEngine.intToString(PhoneEngine.buildNumber) + " loglevel " + PhoneEngine.intToString(common.logLevel) + " line " + PhoneEngine.intToString(common.activeLine); }
    String API_TestEcho(String echo) { return echo; }

    String API_TestPrint() {
        PutToDebugLog(1, "EVENT,test print from API");
        return "OK";
    }

    /** A URL-encoded test text with the characters the API syntax uses. */
    String API_TestEncoded() { return java.net.URLEncoder.encode("OK: test a=1&b=2, \"c\"\r\n", java.nio.charset.StandardCharsets.UTF_8); }

    String API_TestService() { return "OK: " + (PhoneEngine.serviceMode ? "service" : "desktop") + " api port " + PhoneEngine.intToString(common.apiTcpPort); }

    /** Sends count events TEST,1 .. TEST,count. */
    boolean API_JSSendTest(int count) {
        if (count < 1) return false;
        for (int i = 1; i <= count; i++) common.sendNotification("TEST," + PhoneEngine.intToString(i));
        return true;
    }

    /** Shows the log window with the log text so far (it is filled as lines are logged). */
    boolean API_ShowLog() {
        if (!PhoneEngine.canOpenLogView) return false;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (logframe == null) {
                    LogFrame f = new LogFrame();
                    f.setTitle(common.translate("Logs"));
                    f.setSize(640, 480);
                    logframe = f;
                }
                synchronized (common.logBuffer) {
                    logframe.text.setText(common.logBuffer.toString().replace("\r\n", "\n"));
                }
                logframe.setVisible(true);
            }
        });
        return true;
    }

    boolean API_AddLog(int level, String text) {
        if (text.length() < 1) return false;
        PutToDebugLog(level, text);
        return true;
    }

    boolean API_GuiStarted() { return afterstartdone; }
    boolean API_Start2() { API_Start(); return API_StartStack(); }

    /** Runs again after a stop and registers when the settings ask for it. */
    boolean API_StartStack() {
        common.terminating = false;
        if (auto_register > 0) return API_RegisterNoParam();
        return true;
    }

    /** Unregisters, reads the stored settings and contacts again and starts again. */
    boolean API_ReStart() {
        API_Unregister(0);
        LoadSettings();
        common.loadContacts();
        return API_StartStack();
    }

    // The server answers API_Stop with only an unregistration when unregisterOnStop is set; a stop
    // that runs unregisters unless it is fast.
    boolean API_Stop(int fast) {
        if (fast < 1) API_Unregister(0);
        common.stopPhone(false, fast > 0 ? 100 : 500);
        return true;
    }

    boolean API_Exit() {
        API_Unregister(0);
        common.stopPhone(true, 500);
        return true;
    }

    /** Exits at once without unregistering. */
    boolean API_ExitEx() {
        common.stopPhone(true, 100);
        return true;
    }

    boolean API_ShouldReset() { return common.initError > 0 || !common.initComplete; }
    boolean API_ShouldResetBeforeCall() { return API_ShouldReset() || common.terminating; }

    /** True once, after ten calls that connected. */
    boolean API_NeedRatingRequest() {
        if (common.allSuccCallCount < 10 || common.readIntSetting("ratingrequested", 0) > 0) return false;
        common.writeIntSetting("ratingrequested", 1);
        return true;
    }

    boolean API_IsEncrypted() { return PhoneEngine.useEncryption || PhoneEngine.useTls || common.mediaEncryption > 0; }
    boolean API_HasLicenseLimit() { return !common.licensed; }
    boolean API_LcExpired() { return PhoneEngine.licenseExpired(java.time.LocalDate.now()); }

    /** No key is accepted: the key is refused and the program stays unlicensed. */
    boolean API_EnterLicKey(String lickey) {
        if (lickey.length() > 0) common.licenseResult = 1;
        PutToDebugLog(3, "EVENT,license key refused");
        return false;
    }

    boolean API_CanShowLicKeyUserInput() { return !common.licensed && !PhoneEngine.licenseLocked && !PhoneEngine.serviceMode; }

    //////////////////////// API: SIP: registration, calls, messages, presence, video (issue 5)

    boolean API_Register(String p0, String p1, String p2, String p3, String p4) { return false; }
    boolean API_RegisterEx(String p0) { return false; }
    boolean API_RegisterNoParam() { return false; }
    boolean API_Unregister(int p0) { return false; }
    boolean API_IsRegistered() { return false; }
    boolean API_IsRegisteredEx() { return false; }
    String API_GetRegFailReason(boolean p0) { return ""; }
    boolean API_IsOnline() { return false; }
    boolean API_CheckConnection() { return false; }
    boolean API_ServerInit(String p0) { return false; }
    boolean API_NATKeepAlive(String p0) { return false; }
    boolean API_CapabilityRequest(String p0, String p1) { return false; }
    String API_GetMySIPURI(boolean p0) { return ""; }
    String API_GetProfileStatusText(String p0) { return ""; }
    boolean API_Call(int p0, String p1) { return false; }
    boolean API_CallEx(int p0, String p1, int p2) { return false; }
    boolean API_Hangup(int p0, String p1) { return false; }
    boolean API_Accept(int p0) { return false; }
    boolean API_Reject(int p0) { return false; }
    boolean API_RejectEx(int p0, String p1) { return false; }
    boolean API_Ignore(int p0) { return false; }
    boolean API_Forward(int p0, String p1) { return false; }
    boolean API_Transfer(int p0, String p1) { return false; }
    boolean API_TransferDialog() { return false; }
    boolean API_Hold(int p0, boolean p1) { return false; }
    boolean API_HoldChange(int p0) { return false; }
    boolean API_IsOnHold(int p0) { return false; }
    boolean API_Mute(int p0, boolean p1) { return false; }
    boolean API_MuteEx(int p0, boolean p1, int p2) { return false; }
    boolean API_IsMuted(int p0) { return false; }
    boolean API_Dtmf(int p0, String p1) { return false; }
    boolean API_Info(int p0, String p1) { return false; }
    boolean API_Conf(String p0) { return false; }
    boolean API_ConfEx(int p0, String p1, boolean p2) { return false; }
    String API_GetStatus(int p0, int p1) { return ""; }
    String API_GetLineDetails(int p0) { return ""; }
    int API_GetLineStatus(int p0) { return 0; }
    String API_GetLineStatusText(int p0) { return ""; }
    String LineToCallID(int line) { return ""; }
    int CallIDToLine(String callid) { return 0; }
    String API_GetCallerID(int p0) { return ""; }
    String API_GetIncomingDisplay(int p0) { return ""; }
    String API_GetDiscReasonText(String p0) { return ""; }
    int API_GetCurrentConnectedCallCount() { return 0; }
    String API_GetLastCallDetails() { return ""; }
    boolean API_IsInCall() { return false; }
    String API_GetLastRecInvite() { return ""; }
    String API_GetLastSentInvite() { return ""; }
    String API_GetLastRecSIPMessage(String p0) { return ""; }
    String API_GetSIPMessage(int p0, int p1, int p2) { return ""; }
    String API_GetSIPHeader(int p0, String p1) { return ""; }
    String API_GetSIPHeaderInternal(int p0, String p1) { return ""; }
    boolean API_SetSIPHeader(int p0, String p1) { return false; }
    boolean API_SendSIP(String p0) { return false; }
    boolean API_Chat(String p0) { return false; }
    boolean API_SendChat(int p0, String p1, String p2, String p3) { return false; }
    boolean API_SendChatIsComposing(int p0, String p1) { return false; }
    boolean API_SetPresenceStatus(String p0) { return false; }
    String API_GetPresenceStatus() { return ""; }
    boolean API_CheckPresence(String p0) { return false; }
    boolean API_CheckBLF(String p0) { return false; }
    boolean API_Unsubscribe() { return false; }
    boolean API_CheckVoicemail(int p0) { return false; }
    boolean API_SoftphoneVideoCall(String p0) { return false; }
    boolean API_SoftphoneScreenshare(String p0) { return false; }
    boolean API_ScreenShare(String p0) { return false; }
    boolean API_ScreenShareAccept(String p0) { return false; }
    boolean API_ScreenShareReject(String p0) { return false; }
    boolean API_AddVideo(int p0, int p1) { return false; }
    boolean API_StopVideo(int p0) { return false; }
    boolean API_IsIncomingVideo() { return false; }

    //////////////////////// API: audio and recording (issue 6)

    boolean API_SetVolume(int p0, int p1) { return false; }
    int API_GetVolume(int p0) { return 0; }
    String API_AudioDevice() { return ""; }
    String API_GetAudioDeviceList(int p0) { return ""; }
    String API_GetAudioDevice(int p0) { return ""; }
    boolean API_SetAudioDevice(int p0, String p1, int p2) { return false; }
    boolean API_PlaySound(int p0, String p1, int p2, boolean p3, boolean p4, boolean p5, int p6, String p7, boolean p8) { return false; }
    boolean API_IsSpeaking() { return false; }
    String API_VAD() { return ""; }
    boolean API_VoiceRecord(int p0, int p1, String p2, int p3) { return false; }
    boolean API_Record(int p0) { return false; }
    boolean API_RecFiles_Upload() { return false; }
    boolean API_RecFiles_UploadEx(String p0, String p1) { return false; }
    boolean API_RecFiles_Clear() { return false; }
    boolean API_RecFiles_Del() { return false; }

    //////////////////////// window (issue 7)

    void handleAction(ActionEvent e) {
    }

}
