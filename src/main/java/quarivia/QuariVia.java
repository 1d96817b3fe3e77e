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
        PutToDebugLog(3, "EVENT,init finished");
    }

    /** Starts the API server on the configured ports. */
    void startServices() {
        if (common.startApiServer()) PutToDebugLog(5, "EVENT,api server started");
        common.startSip();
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

    boolean API_SetParameter(String p0, String p1) { return false; }
    boolean API_SetParameters(String p0) { return false; }
    boolean API_SetCredentials(String p0, String p1, String p2, String p3, String p4) { return false; }
    boolean API_SetCredentialsMD5(String p0, String p1, String p2, String p3) { return false; }
    boolean API_ClearCredentials() { return false; }
    boolean API_DelSettings(int p0) { return false; }
    String API_GetConfigHash() { return ""; }
    boolean API_SetLine(int p0) { return false; }
    boolean API_SetLineEx(String p0) { return false; }
    int API_GetLine() { return 0; }
    boolean API_SetSSID(String p0) { return false; }
    boolean API_SetDIDChange(String p0, String p1, String p2) { return false; }
    boolean API_SetAChange() { return false; }
    boolean API_SetBChange() { return false; }
    boolean API_SetContact(String p0, String p1) { return false; }
    String API_GetContact(String p0) { return ""; }
    boolean API_AddContact(String p0) { return false; }
    boolean API_DelContact(String p0) { return false; }
    boolean API_SetContacts(String p0) { return false; }
    String API_GetContacts() { return ""; }
    boolean API_SetContactName(String p0, String p1) { return false; }
    boolean API_SetContactSIP(String p0, String p1) { return false; }
    boolean API_SetContactPhone(String p0, String p1) { return false; }
    boolean API_SetContactSpeedDial(String p0, String p1) { return false; }
    String API_GetContactName(String p0) { return ""; }
    String API_GetContactSIP(String p0) { return ""; }
    String API_GetContactPhone(String p0) { return ""; }
    String API_GetContactSpeedDial(String p0) { return ""; }
    int API_GetContactPresence(String p0) { return 0; }
    String API_GetContactPresenceStr(String p0) { return ""; }
    boolean API_PushContactlist(String p0) { return false; }
    boolean API_NewUser(String p0) { return false; }
    boolean API_NumExists() { return false; }
    boolean API_SetBlacklist(String p0) { return false; }
    String API_GetBlacklist() { return ""; }
    boolean API_AddToBlacklist(String p0) { return false; }
    String API_HTTPGet(String p0) { return ""; }
    String API_HTTPPost(String p0, String p1) { return ""; }
    String API_HTTPReq(String p0, String p1) { return ""; }
    String API_HTTPReqAsync(String p0, String p1) { return ""; }
    String API_HTTPReqAsyncFavafone(String p0, String p1) { return ""; }
    String API_HTTPKeepAlive() { return ""; }
    boolean API_SaveFile(String p0, String p1) { return false; }
    String API_LoadFile(String p0) { return ""; }
    boolean API_SaveFileRemote(String p0, String p1) { return false; }
    String API_LoadFileRemote(String p0) { return ""; }
    String API_LoadFileRemoteSync(String p0) { return ""; }
    String API_GetBindir() { return ""; }
    String API_GetWorkdir() { return ""; }
    String API_GetAltWorkdir() { return ""; }
    String API_GetVersion() { return PhoneEngine.intToString(PhoneEngine.versionNumber); }
    String API_GetExeVersion() { return ""; }
    int API_GetBuildNumber() { return PhoneEngine.buildNumber; }
    String API_Test() { return ""; }
    String API_TestEx() { return ""; }
    String API_TestEcho(String echo) { return echo; }
    String API_TestPrint() { return ""; }
    String API_TestEncoded() { return ""; }
    String API_TestService() { return ""; }
    boolean API_JSSendTest(int p0) { return false; }
    boolean API_ShowLog() { return false; }
    boolean API_AddLog(int p0, String p1) { return false; }
    boolean API_GuiStarted() { return false; }
    boolean API_Start2() { return false; }
    boolean API_StartStack() { return false; }
    boolean API_ReStart() { return false; }
    boolean API_Stop(int p0) { return false; }
    boolean API_Exit() { return false; }
    boolean API_ExitEx() { return false; }
    boolean API_ShouldReset() { return false; }
    boolean API_ShouldResetBeforeCall() { return false; }
    boolean API_NeedRatingRequest() { return false; }
    boolean API_IsEncrypted() { return false; }
    boolean API_HasLicenseLimit() { return false; }
    boolean API_LcExpired() { return false; }
    boolean API_EnterLicKey(String p0) { return false; }
    boolean API_CanShowLicKeyUserInput() { return false; }

    //////////////////////// API: SIP: registration, calls, messages, presence, video (issue 5)

    /** Stores the login values as API parameters and settings and shows them in the login fields. */
    void sipLogin(String server, String username, String password, String authname, String displayname) {
        String[][] values = {{"serveraddress", server}, {"username", username}, {"password", password}, {"authname", authname}, {"displayname", displayname}};
        for (String[] v : values) {
            if (v[1] == null || v[1].length() < 1) continue;
            common.putApiParam(v[0], v[1]);
            common.putString(v[0], v[1]);
        }
        if (server.length() > 0) SetFieldServer(server, false);
        if (username.length() > 0) SetFieldUsername(username);
        if (password.length() > 0) SetFieldPwd(password);
        if (authname.length() > 0) SetFieldAuthusername(authname);
        if (displayname.length() > 0) SetFieldDisplayname(displayname);
    }

    boolean API_Register(String p0, String p1, String p2, String p3, String p4) {
        sipLogin(p0, p1, p2, p3, p4);
        return API_RegisterNoParam();
    }

    /** accounts: server,username,password[,authname[,displayname]]; the first of several (separated by ;) registers. */
    boolean API_RegisterEx(String p0) {
        String[] a = (p0.split(";")[0] + ",,,,").split(",", -1);
        return API_Register(a[0].trim(), a[1].trim(), a[2], a[3].trim(), a[4].trim());
    }

    boolean API_RegisterNoParam() { return common.startSip() && common.registrar.register(); }
    boolean API_Unregister(int p0) { return common.registrar != null && common.registrar.unregister(Math.max(p0, 0)); }
    boolean API_IsRegistered() { return common.registrar != null && common.registrar.state == SipRegistrar.REGISTERED; }
    boolean API_IsRegisteredEx() { return API_IsRegistered() && !common.registrar.unregistering; }

    String API_GetRegFailReason(boolean p0) {
        if (common.registrar == null) return "";
        SipRegistrar r = common.registrar;
        return p0 && r.failCode.length() > 0 ? r.failReason + " (" + r.failCode + ")" : r.failReason;
    }

    boolean API_IsOnline() { return common.registrar != null && (common.registrar.serverAnswered || API_IsRegistered()); }
    boolean API_CheckConnection() { return common.subsHandler != null && common.subsHandler.capability("sip:" + common.sipDomainOf()); }

    boolean API_ServerInit(String p0) {
        if (p0.length() > 0) sipLogin(p0, "", "", "", "");
        String srv = common.sipDomainOf();
        if (srv.length() < 1) return false;
        DnsThread dns = new DnsThread(common, srv);
        dns.start();
        try {
            dns.join(5000);
        } catch (InterruptedException e) {
        }
        return common.startSip() && common.resolveAddress(srv).matches("[0-9.]+");
    }

    boolean API_NATKeepAlive(String p0) { return common.sendKeepAlive(p0); }

    boolean API_CapabilityRequest(String p0, String p1) {
        if (common.subsHandler == null) return false;
        String srv = common.normalizeAddress(p0.length() > 0 ? p0 : common.sipServer());
        return common.subsHandler.capability("sip:" + (p1.length() > 0 ? p1 + "@" : "") + srv);
    }

    String API_GetMySIPURI(boolean p0) {
        if (common.sip == null) return "sip:" + common.sipUser() + "@" + common.sipDomainOf();
        return p0 ? common.sip.myUri() + "," + SipMessage.uriOf(common.sip.contact()) : common.sip.myUri();
    }

    /** The presence text of a contact, or this phone's own for an empty or own username. */
    String API_GetProfileStatusText(String p0) {
        if (p0.length() < 1 || p0.equals(common.sipUser())) return common.presenceStatus;
        TabRecord r = common.findContact(p0);
        return r == null ? "" : r.status;
    }

    boolean API_Call(int p0, String p1) { return API_CallEx(p0, p1, 0); }
    boolean API_CallEx(int p0, String p1, int p2) { return common.startSip() && common.callManager.call(p0, p1, p2) != null; }
    boolean API_Hangup(int p0, String p1) {
        if (common.callManager == null) return false;
        if (p0 != -2) return common.callManager.hangup(p0, p1);
        boolean any = false;
        for (int i = 1; i < common.callManager.lines.length; i++) any |= common.callManager.lines[i] != null && common.callManager.hangup(i, p1);
        return any;
    }
    boolean API_Accept(int p0) { return common.callManager != null && common.callManager.accept(p0, true); }
    boolean API_Reject(int p0) { return API_RejectEx(p0, ""); }

    /** 486 Busy Here (or the userrejectdisccode setting); with a reason text 603 and that text. */
    boolean API_RejectEx(int p0, String p1) {
        if (common.callManager == null) return false;
        if (p1.length() > 0) return common.callManager.reject(p0, 603, p1, null);
        int code = common.userRejectDiscCode >= 400 ? common.userRejectDiscCode : 486;
        return common.callManager.reject(p0, code, code == 486 ? "Busy Here" : code == 603 ? "Decline" : "Rejected", null);
    }

    boolean API_Ignore(int p0) { return common.callManager != null && common.callManager.ignore(p0); }
    boolean API_Forward(int p0, String p1) { return common.callManager != null && p1.length() > 0 && common.callManager.reject(p0, 302, "Moved Temporarily", common.sip.uriFor(p1)); }
    boolean API_Transfer(int p0, String p1) { return common.callManager != null && common.callManager.transfer(p0, p1); }
    // There is no dialog window for the target: the call-to field holds it.
    boolean API_TransferDialog() { return API_Transfer(-1, GetFieldCallto()); }
    boolean API_Hold(int p0, boolean p1) { return common.callManager != null && common.callManager.hold(p0, p1); }
    boolean API_HoldChange(int p0) { return API_Hold(p0, !API_IsOnHold(p0)); }

    boolean API_IsOnHold(int p0) {
        CallSession c = common.callManager == null ? null : common.callManager.get(p0);
        return c != null && c.hold;
    }

    boolean API_Mute(int p0, boolean p1) { return API_MuteEx(p0, p1, 0); }
    boolean API_MuteEx(int p0, boolean p1, int p2) { return common.callManager != null && common.callManager.mute(p0, p1, p2); }

    boolean API_IsMuted(int p0) {
        CallSession c = common.callManager == null ? null : common.callManager.get(p0);
        return c != null && c.muted;
    }

    boolean API_Dtmf(int p0, String p1) { return common.callManager != null && common.callManager.dtmf(p0, p1); }
    boolean API_Info(int p0, String p1) { return common.callManager != null && common.callManager.info(p0, p1); }
    boolean API_Conf(String p0) { return API_ConfEx(-1, p0, true); }
    boolean API_ConfEx(int p0, String p1, boolean p2) { return common.callManager != null && common.callManager.conference(p0, p1, p2); }

    /** The status text of a line, or for line < 1 of the current call or else of the registration. */
    String API_GetStatus(int p0, int p1) {
        CallSession c = common.callManager == null ? null : common.callManager.get(p0);
        if (c != null) return c.statusText();
        if (p0 > 0) return CallSession.STATUS_TEXT[0];
        return common.registrar == null ? "" : common.registrar.statusText;
    }

    String API_GetLineDetails(int p0) { return common.callManager == null ? "" : CallManager.details(common.callManager.get(p0)); }

    int API_GetLineStatus(int p0) {
        CallSession c = common.callManager == null ? null : common.callManager.get(p0);
        return c == null ? CallSession.IDLE : c.state;
    }

    String API_GetLineStatusText(int p0) {
        CallSession c = common.callManager == null ? null : common.callManager.get(p0);
        return c == null ? CallSession.STATUS_TEXT[0] : c.statusText();
    }

    String LineToCallID(int line) {
        CallSession c = common.callManager == null ? null : common.callManager.get(line);
        return c == null ? "" : c.callId;
    }

    int CallIDToLine(String callid) {
        if (common.callManager == null) return -1;
        for (CallSession c : common.callManager.lines) {
            if (c != null && c.callId.equals(callid)) return c.line;
        }
        return -1;
    }

    String API_GetCallerID(int p0) {
        CallSession c = common.callManager == null ? null : common.callManager.get(p0);
        return c == null ? "" : c.peer;
    }

    String API_GetIncomingDisplay(int p0) {
        CallSession c = common.callManager == null ? null : common.callManager.getIncoming(p0);
        if (c == null) return "";
        return c.remoteName.length() > 0 ? c.remoteName + " (" + c.peer + ")" : c.peer;
    }

    /** The disconnect reason of a line's call, or of the last ended call. */
    String API_GetDiscReasonText(String p0) {
        if (common.callManager == null) return "";
        CallSession c = PhoneEngine.toInt(p0, -1) > 0 ? common.callManager.get(PhoneEngine.toInt(p0, -1)) : null;
        if (c == null) c = common.callManager.lastCall;
        return c == null ? "" : c.discReason;
    }

    int API_GetCurrentConnectedCallCount() { return common.callManager == null ? 0 : common.callManager.connectedCount(); }
    String API_GetLastCallDetails() { return common.callManager == null ? "" : CallManager.details(common.callManager.lastCall); }

    boolean API_IsInCall() {
        CallSession c = common.callManager == null ? null : common.callManager.get(-1);
        return c != null && c.state != CallSession.INCOMING;
    }

    String API_GetLastRecInvite() { return common.callManager == null || common.callManager.lastRecInvite == null ? "" : common.callManager.lastRecInvite.toString(); }
    String API_GetLastSentInvite() { return common.callManager == null || common.callManager.lastSentInvite == null ? "" : common.callManager.lastSentInvite.toString(); }

    String API_GetLastRecSIPMessage(String p0) { return API_GetSIPMessage(PhoneEngine.toInt(p0, -1), 0, 0); }

    /** dir 0 received, 1 sent; type 0 the last message, 1 the INVITE of the line's call. Line < 1: the phone's last. */
    String API_GetSIPMessage(int p0, int p1, int p2) {
        CallManager cm = common.callManager;
        if (cm == null) return "";
        CallSession c = p0 > 0 ? cm.get(p0) : null;
        SipMessage m;
        if (p2 == 1) m = c != null && c.incoming == (p1 == 0) ? c.invite : p1 == 0 ? cm.lastRecInvite : cm.lastSentInvite;
        else if (c != null) m = p1 == 0 ? c.lastReceived : c.lastSent;
        else m = p1 == 0 ? cm.lastReceived : cm.lastSent;
        return m == null ? "" : m.toString();
    }

    /** A header of the last message received on the line (of the phone for line < 1). */
    String API_GetSIPHeader(int p0, String p1) {
        CallManager cm = common.callManager;
        if (cm == null) return "";
        CallSession c = p0 > 0 ? cm.get(p0) : null;
        SipMessage m = c != null ? c.lastReceived : cm.lastReceived;
        return m == null ? "" : m.get(p1);
    }

    /** A header of the INVITE that started the line's call. */
    String API_GetSIPHeaderInternal(int p0, String p1) {
        CallSession c = common.callManager == null ? null : common.callManager.get(p0);
        SipMessage m = c != null ? c.invite : common.callManager == null ? null : common.callManager.lastRecInvite;
        return m == null ? "" : m.get(p1);
    }

    /** Adds "Name: value" to the next requests of a line (of all requests for line < 1). */
    boolean API_SetSIPHeader(int p0, String p1) {
        if (p1.indexOf(':') < 1) return false;
        if (p0 < 1 || common.callManager == null || p0 >= common.callManager.lines.length) common.customSipHeaders = common.appendSipHeader(common.customSipHeaders, p1.trim());
        else common.callManager.lineHeaders[p0] = common.appendSipHeader(common.callManager.lineHeaders[p0], p1.trim());
        return true;
    }

    /** Sends a SIP request given as text (lines separated by CRLF, LF or a literal \r\n). */
    boolean API_SendSIP(String p0) {
        if (!common.startSip()) return false;
        SipMessage m = SipMessage.parse(p0.replace("\\r\\n", "\r\n").replace("\r\n", "\n").replace("\n", "\r\n"));
        if (m == null || !m.isRequest()) return false;
        return common.sip.sendRequest(m, new SipStack.Handler() {
            public void onResponse(SipMessage req, SipMessage resp) {
                if (resp.code >= 200) common.sendNotification("SIPRESPONSE," + req.method + "," + resp.code + "," + resp.reason);
            }
        });
    }

    /** peer,text: sends text to peer. */
    boolean API_Chat(String p0) { return p0.indexOf(',') > 0 && API_SendChat(-1, p0.substring(0, p0.indexOf(',')), "", p0.substring(p0.indexOf(',') + 1)); }

    boolean API_SendChat(int p0, String p1, String p2, String p3) {
        if (common.subsHandler == null) return false;
        String peer = p1.length() > 0 ? p1 : API_GetCallerID(p0);
        return common.subsHandler.sendChat(peer, p3, false);
    }

    boolean API_SendChatIsComposing(int p0, String p1) {
        if (common.subsHandler == null) return false;
        return common.subsHandler.sendChat(p1.length() > 0 ? p1 : API_GetCallerID(p0), "", true);
    }

    boolean API_SetPresenceStatus(String p0) {
        common.presenceStatus = p0;
        common.putString("lastpresence", p0);
        if (common.subsHandler != null) common.subsHandler.presenceChanged();
        return true;
    }

    String API_GetPresenceStatus() { return common.presenceStatus; }
    boolean API_CheckPresence(String p0) { return common.subsHandler != null && common.subsHandler.subscribe(p0.length() > 0 ? p0 : common.presenceUserList, "presence"); }
    boolean API_CheckBLF(String p0) { return common.subsHandler != null && common.subsHandler.subscribe(p0.length() > 0 ? p0 : common.blfUserList, "dialog"); }
    boolean API_Unsubscribe() { return common.subsHandler != null && common.subsHandler.unsubscribe(); }
    boolean API_CheckVoicemail(int p0) { return common.subsHandler != null && common.subsHandler.subscribe(common.sipUser(), "message-summary"); }
    boolean API_SoftphoneVideoCall(String p0) { return API_CallEx(-1, p0, 1); }
    boolean API_SoftphoneScreenshare(String p0) { return API_CallEx(-1, p0, 2); }

    /** Adds screen share to the call with peer, or calls peer with it. */
    boolean API_ScreenShare(String p0) {
        int line = peerLine(p0);
        return line > 0 ? API_AddVideo(line, 2) : API_SoftphoneScreenshare(p0);
    }

    /** Answers the ringing call of peer with its video. */
    boolean API_ScreenShareAccept(String p0) {
        int line = peerLine(p0);
        return common.callManager != null && common.callManager.accept(line > 0 ? line : -1, true);
    }

    /** Answers the ringing call of peer without the video, or removes the video of its call. */
    boolean API_ScreenShareReject(String p0) {
        int line = peerLine(p0);
        if (common.callManager == null) return false;
        if (common.callManager.getIncoming(line > 0 ? line : -1) != null) return common.callManager.accept(line > 0 ? line : -1, false);
        return API_StopVideo(line);
    }

    int peerLine(String peer) {
        if (common.callManager == null) return -1;
        for (CallSession c : common.callManager.lines) {
            if (c != null && (c.peer.equals(peer) || peer.length() < 1)) return c.line;
        }
        return -1;
    }

    boolean API_AddVideo(int p0, int p1) { return common.callManager != null && common.callManager.setVideo(p0, p1 > 0 ? p1 : 1); }
    boolean API_StopVideo(int p0) { return common.callManager != null && common.callManager.setVideo(p0, 0); }

    boolean API_IsIncomingVideo() {
        CallSession c = common.callManager == null ? null : common.callManager.getIncoming(-1);
        return c != null && c.remoteVideoPort > 0;
    }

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
