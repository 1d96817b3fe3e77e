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

    // Devices and volumes: dev 1 speaker, 2 microphone, 3 ring. Volumes are 0-100 (50 as is).
    boolean API_SetVolume(int p0, int p1) {
        if (p1 < 0 || p1 > 100) return false;
        common.setVolume(p0, p1);
        (p0 == 2 ? jSlider2 : p0 == 3 ? jSlider3 : jSlider1).setValue(p1);
        return true;
    }

    int API_GetVolume(int p0) { return common.getVolume(p0); }

    // Mixer names may hold commas (e.g. "PCH [plughw:0,0]"), so lists of them are ;-separated.

    /** The chosen devices: speaker, microphone and ring, each a Java Sound mixer or "default". */
    String API_AudioDevice() {
        return API_GetAudioDevice(1) + ";" + API_GetAudioDevice(2) + ";" + API_GetAudioDevice(3);
    }

    /** The mixers that can play (dev 1 or 3) or capture (dev 2) 8 kHz mono; any other dev lists all. */
    String API_GetAudioDeviceList(int p0) {
        StringBuilder sb = new StringBuilder();
        for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            if (p0 >= 1 && p0 <= 3 && !audioDeviceFits(p0, info.getName())) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(info.getName());
        }
        return sb.toString();
    }

    boolean audioDeviceFits(int dev, String name) {
        javax.sound.sampled.Mixer m = AudioRecorder.findMixer(name);
        Class<?> c = dev == 2 ? javax.sound.sampled.TargetDataLine.class : javax.sound.sampled.SourceDataLine.class;
        return m != null && m.isLineSupported(new javax.sound.sampled.DataLine.Info(c, AudioRecorder.FORMAT));
    }

    String API_GetAudioDevice(int p0) {
        String d = p0 == 2 ? common.audioDeviceIn : p0 == 3 ? common.audioDeviceRing : common.audioDeviceOut;
        return d.length() > 0 ? d : "default";
    }

    /** Chooses the mixer for dev ("" or "default" for the system's); immediate reopens it in a call. */
    boolean API_SetAudioDevice(int p0, String p1, int p2) {
        String name = p1 == null || p1.equalsIgnoreCase("default") ? "" : p1.trim();
        if (p0 < 1 || p0 > 3) return API_SetAudioDevice(1, p1, p2) & API_SetAudioDevice(2, p1, p2);
        if (name.length() > 0 && !audioDeviceFits(p0, name)) return false;
        String key = p0 == 2 ? "audiodevicein" : p0 == 3 ? "audiodevicering" : "audiodeviceout";
        if (p0 == 2) common.audioDeviceIn = name;
        else if (p0 == 3) common.audioDeviceRing = name;
        else common.audioDeviceOut = name;
        common.putString(key, name);
        if (p2 != 0 && p0 == 2) AudioRecorder.reopen(common);
        if (p2 != 0 && p0 == 1) AudioPlayer.reopen();
        return true;
    }

    /** Plays a wav file to the speaker (islocal) and/or the peer of line, once or looping; start 0 stops it. */
    boolean API_PlaySound(int p0, String p1, int p2, boolean p3, boolean p4, boolean p5, int p6, String p7, boolean p8) {
        return common.playSound(p0, p1, p2, p3, p4, p5, p6, p7, p8);
    }

    /** Whether the microphone has heard speech in the last half second of a call. */
    boolean API_IsSpeaking() {
        return AudioRecorder.capture != null && PhoneEngine.getTickMs() - AudioRecorder.lastSpeech < 500;
    }

    /** The current levels (0-100) of the microphone and of what is played. */
    String API_VAD() {
        return "local:" + AudioRecorder.level + ",remote:" + AudioPlayer.level;
    }

    /** startstop 0 stops, 2 toggles, else starts recording line (-2 all, -1 current). */
    boolean API_VoiceRecord(int p0, int p1, String p2, int p3) { return common.voiceRecord(p0, p1, p2, p3); }

    boolean API_Record(int p0) { return common.voiceRecord(p0, 0, "", -2); }

    boolean API_RecFiles_Upload() { return common.uploadFiles("", ""); }

    /** Uploads the files of the comma-separated list (the pending ones when empty) to the given URL. */
    boolean API_RecFiles_UploadEx(String p0, String p1) { return common.uploadFiles(p0, p1); }

    boolean API_RecFiles_Clear() { return common.clearPending(false); }

    boolean API_RecFiles_Del() { return common.clearPending(true); }

    //////////////////////// window (issue 7)

    void handleAction(ActionEvent e) {
    }

}
