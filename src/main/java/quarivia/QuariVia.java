/*
 * Builds a Swing phone window as a JApplet and exposes the phone's functions as API_ methods that
 * hand almost all work to the PhoneEngine kept in common. main turns its arguments into a
 * CRLF-separated command line, builds the window on the event thread, calls init (which creates
 * and attaches the engine once), and then startServices starts the API server and the SIP side and
 * sets afterstartdone. Window clicks reach the ActionHandler that jbInit registers, and
 * handleAction maps each widget to the same API_ methods. Most API_ methods check callManager,
 * registrar or subsHandler for null and then return false, "" or a default, so they can be called
 * before SIP has started. init must run before any other method because common is null until then.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.net.URLDecoder;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The phone window: an applet that a frame holds when the program is started from main. Web pages
 * and scripts drive the same functions through the API server (the API_ methods).
 */
public class QuariVia extends JApplet {
    /**
     * AWT buttons that handleAction matches by identity: button1 is Redial, button2 Register, and
     * button3 to button5 send the text area as chat, DTMF or INFO.
     */
    Button button1 = new Button();
    Button button2 = new Button();
    Button button3 = new Button();
    Button button4 = new Button();
    Button button5 = new Button();
    Color deftextcolor = Color.black;
    /**
     * Login form fields; the GetField getters return their trimmed text, and SetFieldServer and
     * SetFieldCallto can also store what they set.
     */
    JTextField field_authusername = new JTextField();
    JTextField field_callto = new JTextField();
    JTextField field_displayname = new JTextField();
    JPasswordField field_password = new JPasswordField();
    JTextField field_server = new JTextField();
    JTextField field_username = new JTextField();
    /**
     * jButton1 to jButton12 are the dial pad keys 1-9, *, 0 and #; jButton13 to jButton31 get
     * their roles (Chat, Call, Hang up and so on) from the texts set in jbInit.
     */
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
    /**
     * The "Show login" check box; handleAction passes its selected state to ShowLoginFields.
     */
    JCheckBox jCheckBox1 = new JCheckBox();
    JLabel jLabel1 = new JLabel();
    /**
     * label5 and jLabel1xx are the two status labels that SetStatusColor colours together; label5
     * also shows the version when jButton28 is clicked.
     */
    JLabel jLabel1xx = new JLabel();
    JLabel jLabel2 = new JLabel();
    JLabel jLabel3 = new JLabel();
    JLabel jLabel4 = new JLabel();
    JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * VolumeChanged treats jSlider1 and jSlider3 as speaker volume and jSlider2 and jSlider4 as
     * microphone volume.
     */
    JSlider jSlider1 = new JSlider();
    JSlider jSlider2 = new JSlider();
    JSlider jSlider3 = new JSlider();
    JSlider jSlider4 = new JSlider();
    /**
     * Text for the Send chat, Send DTMF and Send INFO buttons; DTMF sends it trimmed, chat and
     * INFO send it as typed.
     */
    JTextArea jTextArea1 = new JTextArea();
    Label label1 = new Label();
    Label label2 = new Label();
    Label label3 = new Label();
    Label label4 = new Label();
    Label label5 = new Label();
    Label label7 = new Label();

    /**
     * Set true only at the end of startServices; API_Start and API_GuiStarted report it.
     */
    boolean afterstartdone = false;
    long asynccfgsave = 0;
    CallSession asyncrec_call = null;
    boolean asyncrec_statuschanged = false;
    boolean auto_call = false;
    boolean auto_capabilityrequest = false;
    boolean auto_natkeepalive = false;
    /**
     * API_StartStack registers again on a running stack only while this is above 0.
     */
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
    /**
     * Static, so main can fill it before the applet object exists.
     */
    static String commandline = "";
    /**
     * The engine that holds settings, SIP, calls and contacts; null until init creates it.
     */
    PhoneEngine common = null;
    java.util.Locale deflocale = null;
    int generatedhkeys = 0;
    boolean hascalltosetting = false;
    boolean iscompact = false;
    /**
     * True only when started from main; getDocumentBase then returns null.
     */
    boolean isStandalone = false;
    int loadedcfgfileversion = 0;
    /**
     * Created on first use by API_ShowLog and reused afterwards; jButton29 hides it.
     */
    LogFrame logframe = null;
    Thread mainthread = null;
    /**
     * VolumeChanged acts on slider moves only while this equals 2.
     */
    int modulestatus = 0;
    String oldstatustext = "";
    String origproxyaddress = "";
    int runtimerdone = 0;
    String serverdomainandport = "";
    static int stopfromapi = 0;
    boolean usestatuscolors = false;
    String usr_proxydomainandport = "";
    boolean wrongserveraddress = false;

    /**
     * Set only by main; ShowLoginFields packs it to resize the window and validates the applet
     * when it is null.
     */
    JFrame frame = null;

    /** Starts the phone: each key=value argument becomes one line of the command line. */
    public static void main(String[] args) throws Exception {
        // The text starts with CRLF and each argument is followed by one, so arguments
        // {"a=1","b=2"} give "\r\na=1\r\nb=2\r\n" and no arguments give "\r\n".
        StringBuilder cmd = new StringBuilder("\r\n");
        for (String arg : args) {
            cmd.append(arg).append("\r\n");
        }
        commandline = cmd.toString();
        final QuariVia applet = new QuariVia();
        // Set before init runs, so getDocumentBase already returns null while settings are read.
        applet.isStandalone = true;
        // invokeAndWait builds and shows the window on the event thread and only returns after
        // that, so startServices below always runs after init; an exception inside run comes back
        // wrapped and leaves main through its throws clause.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                applet.frame = new JFrame(PhoneEngine.productName);
                // Closing the window ends the whole JVM, including the API server started below.
                applet.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                applet.frame.getContentPane().add(applet);
                // init is called directly because no applet container calls it; it runs before
                // pack so the frame is sized to whatever init adds and shows.
                applet.init();
                applet.frame.pack();
                applet.frame.setVisible(true);
            }
        });
        // Runs on the main thread, not the event thread, once the window is visible.
        applet.startServices();
    }

    @Override
    public void init() {
        // The engine is created and attached only once, so a second init keeps the existing engine
        // and its state and only applies settings and loads contacts again.
        if (common == null) {
            common = new PhoneEngine();
            common.attach(this);
        }
        // Settings are applied before contacts are loaded on every init call.
        new SettingsApplier(this, common).initialize();
        common.loadContacts();
        PutToDebugLog(3, "EVENT,init finished");
    }

    /** Starts the API server on the configured ports. */
    void startServices() {
        // The API server result only decides whether the start is logged; the startSip result is
        // not checked, and afterstartdone becomes true whether or not either start worked.
        if (common.startApiServer()) PutToDebugLog(5, "EVENT,api server started");
        common.startSip();
        afterstartdone = true;
    }

    /** Lays out every widget; the settings code shows, hides and colours them afterwards. */
    void jbInit() {
        // The window's switches that no setting reads: the call buttons, the login check box, the
        // volume sliders, the GUI (logo and icons) and the look stage are on, and the status label
        // takes status colours unless color_status gives one colour. The volume controls follow the
        // licence (phoneMode 1 becomes 2 or 3 in the apply stage).
        common.buttonMode = 1;
        common.hasButton1 = true;
        common.hasButton18 = true;
        common.hasButton19 = true;
        common.hasButton23 = true;
        common.hasButton25 = true;
        common.minLevel = 2;
        common.checkboxMode = 1;
        common.phoneMode = 1;
        common.lookAndFeelEnabled = true;
        PhoneEngine.guiEnabled = true;
        usestatuscolors = true;

        // Every text here is English; TranslateGUI does nothing, so these texts stay as set.
        label1.setText("Password");
        label2.setText("Username");
        label3.setText("Call to");
        label4.setText("Server");
        jLabel1.setText("Auth username");
        jLabel4.setText("Display name");
        jLabel2.setText("Speaker");
        jLabel3.setText("Microphone");
        jCheckBox1.setText("Show login");
        // digits and keys are paired by index, so keys[9] gets "*", keys[10] "0" and keys[11] "#";
        // both arrays must keep the same length and order, and handleAction rebuilds the same keys
        // array to find the pressed key.
        String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
        JButton[] keys = {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12};
        for (int i = 0; i < keys.length; i++) {
            keys[i].setText(digits[i]);
        }
        button2.setLabel("Register");
        jButton17.setText("Call");
        jButton18.setText("Hang up");
        jButton19.setText("Hold");
        jButton25.setText("Mute");
        button1.setLabel("Redial");
        jButton13.setText("Chat");
        jButton23.setText("Devices");
        jButton23.setToolTipText("Select audio device");
        jButton16.setText("Log");
        jButton29.setText("Hide log");
        jButton14.setText("Hide login");
        jButton15.setText("Login");
        jButton20.setText("Transfer");
        jButton21.setText("Conference");
        jButton22.setText("Record");
        jButton24.setText("Forward");
        jButton30.setText("Video");
        jButton31.setText("Stop video");
        jButton26.setText("Spk");
        jButton26.setToolTipText("Mute speaker");
        jButton27.setText("Mic");
        jButton27.setToolTipText("Mute microphone");
        jButton28.setToolTipText("Version");
        button3.setLabel("Send chat");
        button4.setLabel("Send DTMF");
        button5.setLabel("Send INFO");
        jTextArea1.setRows(3);

        // The content pane has two parts: top (status label7, login form, check box and status
        // labels) in the north and center (dial pad, buttons, sliders, text area and send buttons)
        // below it.
        getContentPane().setLayout(new BorderLayout());
        JPanel login = new JPanel(new GridBagLayout());
        // Labels and fields alternate, so entry i goes to column i % 2 and row i / 2: label4 lands
        // at (0,0), field_server at (1,0) and field_callto at (1,5); a new entry must be added as
        // a label-field pair to keep the columns aligned.
        Component[] rows = {label4, field_server, label2, field_username, label1, field_password, jLabel1, field_authusername, jLabel4, field_displayname, label3, field_callto};
        for (int i = 0; i < rows.length; i++) {
            AddCell(login, rows[i], i % 2, i / 2);
        }
        JPanel top = new JPanel(new BorderLayout());
        top.add(label7, BorderLayout.NORTH);
        top.add(login, BorderLayout.CENTER);
        JPanel status = new JPanel(new GridBagLayout());
        AddCell(status, jCheckBox1, 0, 0);
        AddCell(status, label5, 0, 1);
        AddCell(status, jLabel1xx, 0, 2);
        top.add(status, BorderLayout.SOUTH);
        // GridLayout fills row by row, giving the phone layout 1 2 3 / 4 5 6 / 7 8 9 / * 0 #.
        JPanel dialpad = new JPanel(new GridLayout(4, 3));
        for (JButton key : keys) {
            dialpad.add(key);
        }
        // Hidden buttons take no room: the ones the licence or video keep hidden are on the last rows.
        JPanel buttons = new JPanel(new GridBagLayout());
        // Four per row: entry i goes to column i % 4 and row i / 4, so the 19 entries fill rows 0
        // to 4 and jButton28 ends at column 2 of row 4. This array also drives listener
        // registration below.
        Component[] others = {button2, jButton17, jButton18, jButton19, jButton25, button1, jButton13, jButton23, jButton16, jButton29, jButton14, jButton15, jButton20, jButton21, jButton22, jButton24, jButton30, jButton31, jButton28};
        for (int i = 0; i < others.length; i++) {
            AddCell(buttons, others[i], i % 4, i / 4);
        }
        JPanel sliders = new JPanel(new GridBagLayout());
        // Two per row: the speaker label and jSlider1 on row 0, the microphone label and jSlider2
        // on row 1, then jButton26 with jSlider3 and jButton27 with jSlider4.
        Component[] volumes = {jLabel2, jSlider1, jLabel3, jSlider2, jButton26, jSlider3, jButton27, jSlider4};
        for (int i = 0; i < volumes.length; i++) {
            AddCell(sliders, volumes[i], i % 2, i / 2);
        }
        jScrollPane1.setViewportView(jTextArea1);
        JPanel extras = new JPanel(new GridBagLayout());
        AddCell(extras, button3, 0, 0);
        AddCell(extras, button4, 1, 0);
        AddCell(extras, button5, 2, 0);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(sliders, BorderLayout.NORTH);
        bottom.add(jScrollPane1, BorderLayout.CENTER);
        bottom.add(extras, BorderLayout.SOUTH);
        JPanel center = new JPanel(new BorderLayout());
        center.add(dialpad, BorderLayout.NORTH);
        center.add(buttons, BorderLayout.CENTER);
        center.add(bottom, BorderLayout.SOUTH);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);

        // One handler serves every widget, and each is registered once: button1 and button2 also
        // appear in others but are AWT Buttons, so the instanceof test below skips them and they
        // keep only the registration from the first loop.
        ActionHandler handler = new ActionHandler(this);
        for (Button b : new Button[] {button1, button2, button3, button4, button5}) {
            b.addActionListener(handler);
        }
        for (JButton b : keys) {
            b.addActionListener(handler);
        }
        for (Component b : others) {
            if (b instanceof JButton) ((JButton) b).addActionListener(handler);
        }
        // jButton26 and jButton27 are not in others, so they need their own registration here.
        jButton26.addActionListener(handler);
        jButton27.addActionListener(handler);
        jCheckBox1.addActionListener(handler);
        // All four sliders share one listener; VolumeChanged decides from the slider which
        // direction it sets.
        ChangeListener volume = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                VolumeChanged((JSlider) e.getSource());
            }
        };
        for (JSlider slider : new JSlider[] {jSlider1, jSlider2, jSlider3, jSlider4}) {
            slider.addChangeListener(volume);
        }
    }

    //////////////////////// fields of the login form

    String GetFieldServer() { return field_server.getText().trim(); }
    String GetFieldUsername() { return field_username.getText().trim(); }
    /**
     * The password is returned as typed, not trimmed, so leading or trailing spaces are kept.
     */
    String GetFieldPwd() { return new String(field_password.getPassword()); }
    String GetFieldAuthusername() { return field_authusername.getText().trim(); }
    String GetFieldDisplayname() { return field_displayname.getText().trim(); }
    String GetFieldCallto() { return field_callto.getText().trim(); }
    /**
     * With save true the server and call-to values are also stored under "serveraddress" and
     * "callto"; the API callers in this class pass false so the field only mirrors values already
     * stored.
     */
    void SetFieldServer(String s, boolean save) { field_server.setText(s); if (save) common.putString("serveraddress", s); }
    void SetFieldUsername(String s) { field_username.setText(s); }
    void SetFieldPwd(String s) { field_password.setText(s); }
    void SetFieldAuthusername(String s) { field_authusername.setText(s); }
    void SetFieldDisplayname(String s) { field_displayname.setText(s); }
    void SetFieldCallto(String s, boolean save) { field_callto.setText(s); if (save) common.putString("callto", s); }

    /** Records the status; the timer shows it in the status label within 100 ms. */
    void SetStatusText(String s) {
        common.setStatus(s);
    }

    //////////////////////// settings and log

    void PutToDebugLog(int level, String text) {
        common.log(level, text);
    }

    /** Reads the stored settings again and notes the version they were saved with. */
    void LoadSettings() {
        // The file is read first so that cfgfileversion comes from the new settings; it is 0 when
        // the setting is missing.
        common.LoadSettingsFile();
        loadedcfgfileversion = common.readIntSetting("cfgfileversion", 0);
    }

    void LoadVolumeSettings(boolean speaker) {
        // true selects jSlider1 and volume_speaker, false jSlider2 and volume_microphone; the
        // slider's current value is the default, so a missing setting leaves the slider where it
        // is.
        JSlider slider = speaker ? jSlider1 : jSlider2;
        // setValue fires the change listener, but VolumeChanged returns early unless modulestatus
        // is 2 and the value differs from the engine's volume.
        slider.setValue(common.readIntSetting(speaker ? "volume_speaker" : "volume_microphone", slider.getValue()));
    }

    void LogEnvironment() {
        PutToDebugLog(5, "EVENT,java " + System.getProperty("java.version") + " on " + System.getProperty("os.name") + ", workdir " + common.appDir + ", userdir " + common.userDir);
    }

    /**
     * Does nothing, so the window keeps the texts set in jbInit.
     */
    void TranslateGUI() {
    }

    // No browser holds this applet, so there is no page script object to join.
    void InitJSObj() {
        PutToDebugLog(5, "EVENT,no browser page (API server only)");
    }

    /** Takes the parameters of a page address query (a=1&b=2). */
    void parseDOCParams(String query) {
        // Each & separated pair is split at its first '=', so "k=a=b" gives the value "a=b"; p < 1
        // skips pairs with no '=' or an empty name such as "flag" or "=x".
        for (String pair : query.split("&")) {
            int p = pair.indexOf('=');
            if (p < 1) continue;
            try {
                // Names and values are URL-decoded, so "a%20b=c+d" sets "a b" to "c d"; a
                // malformed escape throws, and the catch below logs it and loses only that pair.
                common.setParameter(URLDecoder.decode(pair.substring(0, p), "UTF-8"), URLDecoder.decode(pair.substring(p + 1), "UTF-8"), false, 2);
            } catch (Throwable e) {
                common.logError(4, "parse doc params", e);
            }
        }
    }

    @Override
    public String getParameter(String name) {
        // A missing setting and an empty one both give null, which is how Applet reports an absent
        // parameter; before init creates the engine every name gives null.
        String v = common == null ? "" : common.getString(name, "");
        return v.length() > 0 ? v : null;
    }

    // A frame, not a browser, holds the applet when it runs from main.
    @Override
    public java.net.URL getDocumentBase() {
        return isStandalone ? null : super.getDocumentBase();
    }

    int getParameter(String name, int def) {
        // The string form is converted through PhoneEngine.toInt with def as the fallback.
        return PhoneEngine.toInt(getParameter(name), def);
    }



    //////////////////////// API: API server and events

    String API_Poll() { return common.takeNotifications(); }
    String API_PollSync() { return API_Poll(); }

    /** A page starts its session (the server has refreshed a reconnected one): true once the phone is up. */
    boolean API_Start() {
        // The activity time is recorded first; the result of the session check is discarded, so
        // the return value only tells whether startServices has finished.
        common.lastBrowserActivity = PhoneEngine.currentTimeMs();
        API_IsNewBrowserConnection();
        return afterstartdone;
    }

    /** True once for each new client session that the API server detected. */
    boolean API_IsNewBrowserConnection() {
        // A browserSessionTime of 0 means no session was seen; sessionHandled latches, so only the
        // first call after a new session returns true and later ones false until the flag is
        // cleared elsewhere.
        if (common.sessionHandled || common.browserSessionTime == 0) return false;
        common.sessionHandled = true;
        return true;
    }

    //////////////////////// API: settings, contacts, blacklist, HTTP and files, information, life cycle, licence

    boolean API_SetParameter(String param, String value) {
        // A blank name is refused before anything is stored, and the settings are applied again
        // only after a stored value.
        if (!setApiParameter(param, value)) return false;
        new SettingsApplier(this, common).applyAgain();
        return true;
    }

    /** Several key=value pairs separated by commas, line ends or '&'; the settings are applied once after them. */
    boolean API_SetParameters(String parameters) {
        boolean done = false;
        // The regex splits on CRLF, LF, comma and '&', so "a=1,b=2&c=3\nd=4" gives four pairs and
        // a value can hold none of these separators; values are trimmed here and names in
        // setApiParameter.
        for (String pair : parameters.split("\r\n|\n|,|&")) {
            int p = pair.indexOf('=');
            // p > 0 skips pieces without '=' or with an empty name; done becomes true when at
            // least one pair is stored.
            if (p > 0 && setApiParameter(pair.substring(0, p), pair.substring(p + 1).trim())) done = true;
        }
        // The settings are applied once for the whole batch rather than after each pair.
        if (done) new SettingsApplier(this, common).applyAgain();
        return done;
    }

    boolean setApiParameter(String param, String value) {
        // A null or blank name is refused; a null value is stored as "".
        if (param == null || param.trim().length() < 1) return false;
        common.setParameter(param.trim(), value == null ? "" : value, false, 0);
        common.applyApiParameter(param);
        return true;
    }

    /** Sets a login value as an API parameter and a stored setting. */
    void putCredential(String name, String value) {
        // The value is set both as an API parameter and as a stored setting, so it applies now and
        // is still there after a restart.
        common.putApiParam(name, value);
        common.putString(name, value);
    }

    boolean API_SetCredentials(String server, String username, String password, String authname, String displayname) {
        // Only the username is required; an empty server, password or names are stored as given.
        if (username.length() < 1) return false;
        putCredential("serveraddress", server);
        putCredential("username", username);
        putCredential("password", password);
        putCredential("authname", authname);
        // the key the settings code fills the auth name field from at start
        putCredential("authusername", authname);
        putCredential("displayname", displayname);
        // The MD5 credential and auth mode are cleared so that the plain password just set is the
        // one used.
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
        // The username and the digest are required; the realm may be empty.
        if (username.length() < 1 || md5.length() < 1) return false;
        putCredential("serveraddress", server);
        putCredential("username", username);
        // The stored password is cleared so that only the digest remains; the auth name and
        // display name fields are left as they were.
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
            // Each key is removed from the API overrides, when there are any, and stored empty, so
            // neither source keeps the old login.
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
        // The in-memory settings are cleared before the file is deleted; levels 0 and below act
        // like 1.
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
        // -1 is accepted without change; 0 and numbers above maxLines are refused, and the call
        // manager's selected line is kept in step when it exists.
        if (line == -1) return true;
        if (line < 1 || line > PhoneEngine.maxLines) return false;
        common.activeLine = line;
        if (common.callManager != null) common.callManager.selectedLine = line;
        return true;
    }

    /** A line number or the call id of a call on a line. */
    boolean API_SetLineEx(String line) {
        // Text that is a number is used as the line; anything else is looked up as a call id. For
        // "3" the line is 3; for a call id not found CallIDToLine gives -1, clamped to 0, so the
        // result is false. "0" is also looked up as a call id.
        int n = PhoneEngine.toInt(line, 0);
        if (n == 0 && line.trim().length() > 0) n = Math.max(CallIDToLine(line.trim()), 0);
        return n != 0 && API_SetLine(n);
    }

    int API_GetLine() { return common.activeLine; }

    boolean API_SetSSID(String ssidval) {
        // An empty value is refused; otherwise it is kept both in the static field and as a stored
        // setting.
        if (ssidval.length() < 1) return false;
        PhoneEngine.ssidVal = ssidval;
        common.putString("ssidval", ssidval);
        return true;
    }

    boolean API_SetDIDChange(String did1, String did2, String fromcode) {
        // Only did1 is required; did2 and fromcode may be empty.
        if (did1.length() < 1) return false;
        putCredential("did1", did1);
        putCredential("did2", did2);
        putCredential("fromcode", fromcode);
        return true;
    }

    /**
     * Both only set their stored flag to 1; nothing in these methods clears it.
     */
    boolean API_SetAChange() { common.writeIntSetting("achange", 1); return true; }
    boolean API_SetBChange() { common.writeIntSetting("bchange", 1); return true; }

    /** Creates or changes the contact name from "name;sip;phone;speeddial". */
    boolean API_SetContact(String name, String params) {
        if (name.length() < 1) return false;
        // An unknown name creates a contact whose title and code are both the name;
        // readContactText then fills it from params, and the list is saved on every call.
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
        // The title starts empty so an entry without a name is caught by the test below; a missing
        // SIP part defaults to the name.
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
        // The lines are parsed into a separate list first, so a text with no named entry is
        // refused and the current contacts stay untouched; "\r?\n" accepts both CRLF and LF line
        // ends.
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
        // The swap happens under the contacts lock, so a reader that also locks it, as
        // API_GetContacts does, sees either the old or the new list.
        synchronized (common.contacts) {
            common.contacts.clear();
            common.contacts.addAll(read);
        }
        return common.saveContacts();
    }

    String API_GetContacts() {
        StringBuilder sb = new StringBuilder();
        synchronized (common.contacts) {
            // Every contact is followed by CRLF, the last one included; an empty list gives "".
            for (TabRecord r : common.contacts) sb.append(common.contactText(r)).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * These wrappers pass the field numbers 0 to 3 that setContactField and contactField use.
     */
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
        // An empty new name is refused so a contact cannot lose its name; the other fields may be
        // set empty, and any field number above 2 writes extra.
        if (r == null || (field == 0 && value.length() < 1)) return false;
        if (field == 0) r.title = value;
        else if (field == 1) r.code = value;
        else if (field == 2) r.number = value;
        else r.extra = value;
        // The record is refreshed after each change and the list is saved each time.
        r.refresh();
        return common.saveContacts();
    }

    String contactField(String name, int field) {
        TabRecord r = common.findContact(name);
        if (r == null) return "";
        // Any field number above 2 returns extra.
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
        // API_NewUser skips blank and known names, so the result is true whenever the list has
        // entries, even if none of them was new.
        java.util.List<String> users = PhoneEngine.listEntries(userlist);
        for (String user : users) API_NewUser(user);
        return users.size() > 0;
    }

    /** Adds user as a contact; true when it was not one yet. */
    boolean API_NewUser(String user) {
        // The trimmed text is used for the lookup and both fields, so " user " is stored as
        // "user".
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
        // The whole list replaces the stored one; the result is true whatever it holds.
        common.storeBlacklist(list);
        return true;
    }

    String API_GetBlacklist() { return common.blacklist; }

    boolean API_AddToBlacklist(String user) {
        java.util.List<String> list = PhoneEngine.listEntries(common.blacklist);
        // A blank user is refused; a match that differs only in case, such as "User" against
        // "user", returns true without changing the list.
        if (user.trim().length() < 1) return false;
        for (String e : list) {
            if (e.equalsIgnoreCase(user.trim())) return true;
        }
        list.add(user.trim());
        // The new entry is appended and the list stored again joined with commas.
        common.storeBlacklist(String.join(",", list));
        return true;
    }

    /**
     * API_HTTPGet never sends data, API_HTTPPost always posts, and API_HTTPReq posts only when
     * data is not empty.
     */
    String API_HTTPGet(String url) { return common.httpRequest(url, "", false); }
    String API_HTTPPost(String url, String data) { return common.httpRequest(url, data, true); }
    String API_HTTPReq(String url, String data) { return common.httpRequest(url, data, data.length() > 0); }

    /** Returns at once; the answer comes as the event HTTPRESPONSE,url,body. */
    String API_HTTPReqAsync(String url, String data) {
        // An empty URL is refused; the URL serves both as the key of the HTTPRESPONSE event and as
        // the address.
        if (url.length() < 1) return "ERROR: no url";
        common.httpRequestAsync("HTTPRESPONSE", url, url, data, data.length() > 0);
        return "OK: request sent";
    }

    String API_HTTPReqAsyncFavafone(String url, String data) { return API_HTTPReqAsync(url, data); }

    String API_HTTPKeepAlive() {
        // Refreshes the same activity time as API_Start.
        common.onApiActivity();
        common.lastBrowserActivity = PhoneEngine.currentTimeMs();
        return "OK: alive";
    }

    boolean API_SaveFile(String filename, String content) {
        // userFile maps the name to a path in the user directory; an empty path is refused, and
        // the directory is created before writing.
        String path = common.userFile(filename);
        if (path.length() < 1) return false;
        common.makeDirs(common.userDir);
        return common.writeFile(path, content);
    }

    String API_LoadFile(String filename) {
        String path = common.userFile(filename);
        // A missing file gives an ERROR text rather than an empty string, so an empty file can be
        // told apart.
        if (!common.fileExists(path)) return "ERROR: no such file " + filename;
        return common.readFile(path);
    }

    boolean API_SaveFileRemote(String filename, String content) {
        String url = common.remoteFileUrl(filename);
        // Counts as saved unless there is no URL or the answer starts with "ERROR".
        return url.length() > 0 && !common.httpRequest(url, content, true).startsWith("ERROR");
    }

    /** Returns at once; the file comes as the event LOADFILE,filename,content. */
    String API_LoadFileRemote(String filename) {
        String url = common.remoteFileUrl(filename);
        if (url.length() < 1) return "ERROR: no http_addr or file name";
        // Here the event is keyed by the file name, while API_HTTPReqAsync keys its event by the
        // URL.
        common.httpRequestAsync("LOADFILE", filename, url, "", false);
        return "OK: request sent";
    }

    String API_LoadFileRemoteSync(String filename) {
        String url = common.remoteFileUrl(filename);
        if (url.length() < 1) return "ERROR: no http_addr or file name";
        // The synchronous form returns the body, or the error text when no URL can be built.
        return common.httpRequest(url, "", false);
    }

    String API_GetBindir() { return common.appDir; }
    String API_GetWorkdir() { return common.userDir; }
    String API_GetAltWorkdir() { return common.altUserDir; }
    String API_GetVersion() { return PhoneEngine.intToString(PhoneEngine.versionNumber); }
    /**
     * The text takes the form version.build (build date).
     */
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
        // A count of 3 sends TEST,1, TEST,2 and TEST,3 in that order; 0 or less sends nothing and
        // returns false.
        if (count < 1) return false;
        for (int i = 1; i <= count; i++) common.sendNotification("TEST," + PhoneEngine.intToString(i));
        return true;
    }

    /** Shows the log window with the log text so far (it is filled as lines are logged). */
    boolean API_ShowLog() {
        // The call returns true before the window appears because the work is queued on the event
        // thread; canOpenLogView false refuses it.
        if (!PhoneEngine.canOpenLogView) return false;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The log frame is created once and reused, so later calls only show it again.
                if (logframe == null) {
                    LogFrame f = new LogFrame();
                    f.setTitle(common.translate("Logs"));
                    f.setSize(640, 480);
                    logframe = f;
                }
                logframe.setVisible(true);
            }
        });
        return true;
    }

    boolean API_AddLog(int level, String text) {
        // Empty text is refused; the level is passed on unchanged.
        if (text.length() < 1) return false;
        PutToDebugLog(level, text);
        return true;
    }

    boolean API_GuiStarted() { return afterstartdone; }
    boolean API_Start2() { API_Start(); return API_StartStack(); }

    /** Starts the SIP side again after a stop (it registers when the settings ask for it), or registers again while it runs. */
    boolean API_StartStack() {
        // terminating is cleared first so a stack stopped earlier can start; without a stack the
        // startSip result is returned, and with one the phone registers again only while
        // auto_register is above 0.
        common.terminating = false;
        if (common.sip == null) return common.startSip();
        if (auto_register > 0) return API_RegisterNoParam();
        return true;
    }

    /** Unregisters, reads the stored settings and contacts again and starts again. */
    boolean API_ReStart() {
        // Unregisters without waiting before reloading settings and contacts, so the new start
        // uses what is stored now.
        API_Unregister(0);
        LoadSettings();
        common.loadContacts();
        return API_StartStack();
    }

    // The server answers API_Stop with only an unregistration when unregisterOnStop is set; a stop
    // that runs unregisters unless it is fast.
    boolean API_Stop(int fast) {
        // A fast stop (fast 1 or more) skips the unregistration; a normal one waits up to 500 for
        // it.
        if (fast < 1) API_Unregister(500);
        common.stopPhone(false, 0);
        return true;
    }

    boolean API_Exit() {
        // API_Exit unregisters without waiting and passes 500 to stopPhone; API_ExitEx passes 100
        // and skips the unregistration.
        API_Unregister(0);
        common.stopPhone(true, 500);
        return true;
    }

    /** Exits at once without unregistering. */
    boolean API_ExitEx() {
        common.stopPhone(true, 100);
        return true;
    }

    /**
     * A reset is asked for after an init error or while init is incomplete; before a call also
     * while the phone is terminating.
     */
    boolean API_ShouldReset() { return common.initError > 0 || !common.initComplete; }
    boolean API_ShouldResetBeforeCall() { return API_ShouldReset() || common.terminating; }

    /** True once, after ten calls that connected. */
    boolean API_NeedRatingRequest() {
        // Needs at least ten connected calls; the "ratingrequested" setting then makes every later
        // call return false while it stays stored.
        if (common.allSuccCallCount < 10 || common.readIntSetting("ratingrequested", 0) > 0) return false;
        common.writeIntSetting("ratingrequested", 1);
        return true;
    }

    /**
     * True when any of the three encryption switches is on.
     */
    boolean API_IsEncrypted() { return PhoneEngine.useEncryption || PhoneEngine.useTls || common.mediaEncryption > 0; }
    boolean API_HasLicenseLimit() { return !common.licensed; }
    boolean API_LcExpired() { return PhoneEngine.licenseExpired(java.time.LocalDate.now()); }

    /** No key is accepted: the key is refused and the program stays unlicensed. */
    boolean API_EnterLicKey(String lickey) {
        // A non-empty key sets licenseResult to 1 and an empty one leaves it; the result is false
        // in every case.
        if (lickey.length() > 0) common.licenseResult = 1;
        PutToDebugLog(3, "EVENT,license key refused");
        return false;
    }

    boolean API_CanShowLicKeyUserInput() { return !common.licensed && !PhoneEngine.licenseLocked && !PhoneEngine.serviceMode; }

    //////////////////////// API: SIP: registration, calls, messages, presence, video

    /** Stores the login values as API parameters and settings and shows them in the login fields. */
    void sipLogin(String server, String username, String password, String authname, String displayname) {
        // Only non-empty values are stored and shown, so an empty argument keeps the earlier
        // setting and field; API_ServerInit relies on this to pass only a server.
        String[][] values = {{"serveraddress", server}, {"username", username}, {"password", password}, {"authname", authname}, {"displayname", displayname}};
        for (String[] v : values) {
            if (v[1] != null && v[1].length() > 0) putCredential(v[0], v[1]);
        }
        if (server.length() > 0) SetFieldServer(server, false);
        if (username.length() > 0) SetFieldUsername(username);
        if (password.length() > 0) SetFieldPwd(password);
        if (authname.length() > 0) SetFieldAuthusername(authname);
        if (displayname.length() > 0) SetFieldDisplayname(displayname);
    }

    boolean API_Register(String server, String username, String password, String authname, String displayname) {
        sipLogin(server, username, password, authname, displayname);
        return API_RegisterNoParam();
    }

    /** accounts: server,username,password[,authname[,displayname]]; the first of several (separated by ;) registers. */
    boolean API_RegisterEx(String accounts) {
        // Only the text before the first ';' is used; the padding and the -1 limit keep empty
        // fields, so "srv,user,pw" gives a[3] and a[4] as "". The password is not trimmed, unlike
        // the other parts.
        String[] a = (accounts.split(";")[0] + ",,,,").split(",", -1);
        return API_Register(a[0].trim(), a[1].trim(), a[2], a[3].trim(), a[4].trim());
    }

    /**
     * Registration is attempted only after startSip returns true.
     */
    boolean API_RegisterNoParam() { return common.startSip() && common.registrar.register(); }
    /**
     * A negative wait is clamped to 0.
     */
    boolean API_Unregister(int waitfor) { return common.registrar != null && common.registrar.unregister(Math.max(waitfor, 0)); }
    boolean API_IsRegistered() { return common.registrar != null && common.registrar.state == SipRegistrar.REGISTERED; }
    /**
     * Registered and not in the middle of unregistering.
     */
    boolean API_IsRegisteredEx() { return API_IsRegistered() && !common.registrar.unregistering; }

    String API_GetRegFailReason(boolean extended) {
        if (common.registrar == null) return "";
        SipRegistrar r = common.registrar;
        // The code is added only when extended is true and a code is known, giving for example
        // "Forbidden (403)".
        return extended && r.failCode.length() > 0 ? r.failReason + " (" + r.failCode + ")" : r.failReason;
    }

    /**
     * Online also counts a server that answered even when registration did not succeed.
     */
    boolean API_IsOnline() { return common.registrar != null && (common.registrar.serverAnswered || API_IsRegistered()); }
    /**
     * Sends a capability request to the phone's own SIP domain.
     */
    boolean API_CheckConnection() { return common.subsHandler != null && common.subsHandler.capability("sip:" + common.sipDomainOf()); }

    boolean API_ServerInit(String address) {
        // An empty address keeps the current server; the domain is then resolved on a DNS thread
        // that is joined for at most 5000 ms, and an interrupt just ends the wait.
        if (address.length() > 0) sipLogin(address, "", "", "", "");
        String srv = common.sipDomainOf();
        if (srv.length() < 1) return false;
        DnsThread dns = new DnsThread(common, srv);
        dns.start();
        try {
            dns.join(5000);
        } catch (InterruptedException e) {
        }
        // True only when startSip succeeds and the resolved address consists of digits and dots,
        // so a host name or an IPv6 text gives false.
        return common.startSip() && common.resolveAddress(srv).matches("[0-9.]+");
    }

    boolean API_NATKeepAlive(String server) { return common.sendKeepAlive(server); }

    boolean API_CapabilityRequest(String server, String username) {
        if (common.subsHandler == null) return false;
        // A blank server uses the configured one; the URI is "sip:user@host" with a username and
        // "sip:host" without.
        String srv = common.normalizeAddress(server.length() > 0 ? server : common.sipServer());
        return common.subsHandler.capability("sip:" + (username.length() > 0 ? username + "@" : "") + srv);
    }

    String API_GetMySIPURI(boolean all) {
        // Before the stack exists the URI is built from the settings; with all set, the contact
        // URI follows the own URI after a comma.
        if (common.sip == null) return "sip:" + common.sipUser() + "@" + common.sipDomainOf();
        return all ? common.sip.myUri() + "," + SipMessage.uriOf(common.sip.contact()) : common.sip.myUri();
    }

    /** The presence text of a contact, or this phone's own for an empty or own username. */
    String API_GetProfileStatusText(String username) {
        // An empty name or the phone's own user gives this phone's presence; an unknown contact
        // gives "".
        if (username.length() < 1 || username.equals(common.sipUser())) return common.presenceStatus;
        TabRecord r = common.findContact(username);
        return r == null ? "" : r.status;
    }

    boolean API_Call(int line, String peer) { return API_CallEx(line, peer, 0); }
    /**
     * The call is placed only after startSip returns true; the result is whether the call manager
     * created a call.
     */
    boolean API_CallEx(int line, String peer, int calltype) { return common.startSip() && common.callManager.call(line, peer, calltype) != null; }
    boolean API_Hangup(int line, String reasontext) {
        if (common.callManager == null) return false;
        // Line -2 hangs up every line; any other number is passed on as it is.
        if (line != -2) return common.callManager.hangup(line, reasontext);
        boolean any = false;
        // The loop starts at index 1, and the |= with a right-hand && still tries every occupied
        // line after a failure; the result is true if any line was hung up.
        for (int i = 1; i < common.callManager.lines.length; i++) any |= common.callManager.lines[i] != null && common.callManager.hangup(i, reasontext);
        return any;
    }
    boolean API_Accept(int line) { return common.callManager != null && common.callManager.accept(line, true); }
    boolean API_Reject(int line) { return API_RejectEx(line, ""); }

    /** 486 Busy Here (or the userrejectdisccode setting); with a reason text 603 and that text. */
    boolean API_RejectEx(int line, String reasontext) {
        if (common.callManager == null) return false;
        if (reasontext.length() > 0) return common.callManager.reject(line, 603, reasontext, null);
        // A reason text rejects with 603 and that text; otherwise userRejectDiscCode is used when
        // it is 400 or more, else 486. The phrase follows the code: 486 "Busy Here", 603
        // "Decline", any other, such as 480, "Rejected".
        int code = common.userRejectDiscCode >= 400 ? common.userRejectDiscCode : 486;
        return common.callManager.reject(line, code, code == 486 ? "Busy Here" : code == 603 ? "Decline" : "Rejected", null);
    }

    boolean API_Ignore(int line) { return common.callManager != null && common.callManager.ignore(line); }
    /**
     * Forwarding rejects the call with 302 and the peer's URI; an empty peer is refused.
     */
    boolean API_Forward(int line, String peer) { return common.callManager != null && peer.length() > 0 && common.callManager.reject(line, 302, "Moved Temporarily", common.sip.uriFor(peer)); }
    boolean API_Transfer(int line, String peer) { return common.callManager != null && common.callManager.transfer(line, peer); }
    // There is no dialog window for the target: the call-to field holds it.
    boolean API_TransferDialog() { return API_Transfer(-1, GetFieldCallto()); }
    boolean API_Hold(int line, boolean hold) { return common.callManager != null && common.callManager.hold(line, hold); }
    /**
     * Toggles the hold state of the line's call.
     */
    boolean API_HoldChange(int line) { return API_Hold(line, !API_IsOnHold(line)); }

    /** The call on a line (the current one for line < 1), or null. */
    CallSession callOn(int line) { return common.callManager == null ? null : common.callManager.get(line); }

    boolean API_IsOnHold(int line) {
        CallSession c = callOn(line);
        return c != null && c.hold;
    }

    boolean API_Mute(int line, boolean mute) { return API_MuteEx(line, mute, 0); }
    boolean API_MuteEx(int line, boolean mute, int direction) { return common.callManager != null && common.callManager.mute(line, mute, direction); }

    boolean API_IsMuted(int line) {
        CallSession c = callOn(line);
        return c != null && c.muted;
    }

    boolean API_Dtmf(int line, String dtmf) { return common.callManager != null && common.callManager.dtmf(line, dtmf); }
    boolean API_Info(int line, String msg) { return common.callManager != null && common.callManager.info(line, msg); }
    boolean API_Conf(String peer) { return API_ConfEx(-1, peer, true); }
    boolean API_ConfEx(int line, String peer, boolean add) { return common.callManager != null && common.callManager.conference(line, peer, add); }

    /** The status text of a line, or for line < 1 of the current call or else of the registration. */
    String API_GetStatus(int line, int strict) {
        CallSession c = callOn(line);
        if (c != null) return c.statusText();
        if (line > 0) return CallSession.STATUS_TEXT[0];
        return common.registrar == null ? "" : common.registrar.statusText;
    }

    String API_GetLineDetails(int line) { return common.callManager == null ? "" : CallManager.details(common.callManager.get(line)); }

    int API_GetLineStatus(int line) {
        CallSession c = callOn(line);
        // A line without a call reports IDLE.
        return c == null ? CallSession.IDLE : c.state;
    }

    String API_GetLineStatusText(int line) {
        CallSession c = callOn(line);
        return c == null ? CallSession.STATUS_TEXT[0] : c.statusText();
    }

    String LineToCallID(int line) {
        CallSession c = callOn(line);
        return c == null ? "" : c.callId;
    }

    /**
     * Returns the line of the first call whose id matches, or -1 when none does or there is no
     * call manager.
     */
    int CallIDToLine(String callid) {
        if (common.callManager == null) return -1;
        for (CallSession c : common.callManager.lines) {
            if (c != null && c.callId.equals(callid)) return c.line;
        }
        return -1;
    }

    String API_GetCallerID(int line) {
        CallSession c = callOn(line);
        return c == null ? "" : c.peer;
    }

    String API_GetIncomingDisplay(int line) {
        CallSession c = common.callManager == null ? null : common.callManager.getIncoming(line);
        if (c == null) return "";
        // "Name (peer)" when the caller sent a name, else only the peer.
        return c.remoteName.length() > 0 ? c.remoteName + " (" + c.peer + ")" : c.peer;
    }

    /** The disconnect reason of a line's call, or of the last ended call. */
    String API_GetDiscReasonText(String line) {
        if (common.callManager == null) return "";
        // A non-numeric text, a number below 1, or a line without a call all fall back to the last
        // ended call.
        CallSession c = PhoneEngine.toInt(line, -1) > 0 ? common.callManager.get(PhoneEngine.toInt(line, -1)) : null;
        if (c == null) c = common.callManager.lastCall;
        return c == null ? "" : c.discReason;
    }

    int API_GetCurrentConnectedCallCount() { return common.callManager == null ? 0 : common.callManager.connectedCount(); }
    String API_GetLastCallDetails() { return common.callManager == null ? "" : CallManager.details(common.callManager.lastCall); }

    boolean API_IsInCall() {
        CallSession c = callOn(-1);
        // A ringing incoming call does not count, so while it rings the dial pad still adds digits
        // to the call-to field.
        return c != null && c.state != CallSession.INCOMING;
    }

    String API_GetLastRecInvite() { return common.callManager == null || common.callManager.lastRecInvite == null ? "" : common.callManager.lastRecInvite.toString(); }
    String API_GetLastSentInvite() { return common.callManager == null || common.callManager.lastSentInvite == null ? "" : common.callManager.lastSentInvite.toString(); }

    String API_GetLastRecSIPMessage(String line) { return API_GetSIPMessage(PhoneEngine.toInt(line, -1), 0, 0); }

    /** dir 0 received, 1 sent; type 0 the last message, 1 the INVITE of the line's call. Line < 1: the phone's last. */
    String API_GetSIPMessage(int line, int dir, int type) {
        CallManager cm = common.callManager;
        if (cm == null) return "";
        CallSession c = line > 0 ? cm.get(line) : null;
        SipMessage m;
        if (type == 1) m = c != null && c.incoming == (dir == 0) ? c.invite : dir == 0 ? cm.lastRecInvite : cm.lastSentInvite;
        else if (c != null) m = dir == 0 ? c.lastReceived : c.lastSent;
        else m = dir == 0 ? cm.lastReceived : cm.lastSent;
        return m == null ? "" : m.toString();
    }

    /** A header of the last message received on the line (of the phone for line < 1). */
    String API_GetSIPHeader(int line, String hdr) {
        CallManager cm = common.callManager;
        if (cm == null) return "";
        CallSession c = line > 0 ? cm.get(line) : null;
        // Without a call on the line the header comes from the phone's last received message.
        SipMessage m = c != null ? c.lastReceived : cm.lastReceived;
        return m == null ? "" : m.get(hdr);
    }

    /** A header of the INVITE that started the line's call. */
    String API_GetSIPHeaderInternal(int line, String hdr) {
        CallSession c = callOn(line);
        // Without a call the header comes from the last received INVITE.
        SipMessage m = c != null ? c.invite : common.callManager == null ? null : common.callManager.lastRecInvite;
        return m == null ? "" : m.get(hdr);
    }

    /** Adds "Name: value" to the next requests of a line (of all requests for line < 1). */
    boolean API_SetSIPHeader(int line, String hdr) {
        // The colon must follow at least one character, so "X-Foo: 1" is accepted while "X-Foo"
        // and ": 1" are refused.
        if (hdr.indexOf(':') < 1) return false;
        // Lines below 1 or beyond the line array go to the headers of all requests; a valid line
        // adds to that line's own list.
        if (line < 1 || common.callManager == null || line >= common.callManager.lines.length) common.customSipHeaders = common.appendSipHeader(common.customSipHeaders, hdr.trim());
        else common.callManager.lineHeaders[line] = common.appendSipHeader(common.callManager.lineHeaders[line], hdr.trim());
        return true;
    }

    /** Sends a SIP request given as text (lines separated by CRLF, LF or a literal \r\n). */
    boolean API_SendSIP(String msg) {
        if (!common.startSip()) return false;
        // Literal \r\n text becomes CRLF first, then every CRLF becomes LF and every LF CRLF, so
        // CRLF, LF and mixed endings all end up as single CRLFs.
        SipMessage m = SipMessage.parse(msg.replace("\\r\\n", "\r\n").replace("\r\n", "\n").replace("\n", "\r\n"));
        if (m == null || !m.isRequest()) return false;
        return common.sip.sendRequest(m, new SipStack.Handler() {
            public void onResponse(SipMessage req, SipMessage resp) {
                // Only final responses (200 and above) produce a SIPRESPONSE event; provisional
                // ones are dropped.
                if (resp.code >= 200) common.sendNotification("SIPRESPONSE," + req.method + "," + resp.code + "," + resp.reason);
            }
        });
    }

    /** peer,text: sends text to peer. */
    boolean API_Chat(String peer) { return peer.indexOf(',') > 0 && API_SendChat(-1, peer.substring(0, peer.indexOf(',')), "", peer.substring(peer.indexOf(',') + 1)); }

    boolean API_SendChat(int line, String peer, String group, String message) {
        if (common.subsHandler == null) return false;
        // An empty peer means the caller of the given line.
        if (peer.length() < 1) peer = API_GetCallerID(line);
        return common.subsHandler.sendChat(peer, message, false);
    }

    boolean API_SendChatIsComposing(int line, String peer) {
        if (common.subsHandler == null) return false;
        return common.subsHandler.sendChat(peer.length() > 0 ? peer : API_GetCallerID(line), "", true);
    }

    boolean API_SetPresenceStatus(String status) {
        // The status is kept, stored as lastpresence, and announced when the subscription handler
        // exists.
        common.presenceStatus = status;
        common.putString("lastpresence", status);
        if (common.subsHandler != null) common.subsHandler.presenceChanged();
        return true;
    }

    String API_GetPresenceStatus() { return common.presenceStatus; }
    /**
     * An empty list uses the configured presence or BLF list; presence uses the "presence" event
     * and BLF the "dialog" event.
     */
    boolean API_CheckPresence(String userlist) { return common.subsHandler != null && common.subsHandler.subscribe(userlist.length() > 0 ? userlist : common.presenceUserList, "presence"); }
    boolean API_CheckBLF(String userlist) { return common.subsHandler != null && common.subsHandler.subscribe(userlist.length() > 0 ? userlist : common.blfUserList, "dialog"); }
    boolean API_Unsubscribe() { return common.subsHandler != null && common.subsHandler.unsubscribe(); }
    /**
     * The line is not used; the mailbox of the phone's own user is always the one asked for.
     */
    boolean API_CheckVoicemail(int line) { return common.subsHandler != null && common.subsHandler.subscribe(common.sipUser(), "message-summary"); }
    /**
     * Call type 1 is a video call and 2 a screen share.
     */
    boolean API_SoftphoneVideoCall(String peer) { return API_CallEx(-1, peer, 1); }
    boolean API_SoftphoneScreenshare(String peer) { return API_CallEx(-1, peer, 2); }

    /** Adds screen share to the call with peer, or calls peer with it. */
    boolean API_ScreenShare(String peer) {
        int line = peerLine(peer);
        return line > 0 ? API_AddVideo(line, 2) : API_SoftphoneScreenshare(peer);
    }

    /** Answers the ringing call of peer with its video. */
    boolean API_ScreenShareAccept(String peer) {
        int line = peerLine(peer);
        // When peer has no line, -1 answers the current ringing call.
        return common.callManager != null && common.callManager.accept(line > 0 ? line : -1, true);
    }

    /** Answers the ringing call of peer without the video, or removes the video of its call. */
    boolean API_ScreenShareReject(String peer) {
        int line = peerLine(peer);
        if (common.callManager == null) return false;
        // A ringing call is answered without video; a connected one has its video stopped.
        if (common.callManager.getIncoming(line > 0 ? line : -1) != null) return common.callManager.accept(line > 0 ? line : -1, false);
        return API_StopVideo(line);
    }

    int peerLine(String peer) {
        if (common.callManager == null) return -1;
        for (CallSession c : common.callManager.lines) {
            // Returns the first line in array order whose peer matches; an empty peer matches the
            // first call found.
            if (c != null && (c.peer.equals(peer) || peer.length() < 1)) return c.line;
        }
        return -1;
    }

    /**
     * A call type of 0 or less becomes 1, plain video.
     */
    boolean API_AddVideo(int line, int calltype) { return common.callManager != null && common.callManager.setVideo(line, calltype > 0 ? calltype : 1); }
    boolean API_StopVideo(int line) { return common.callManager != null && common.callManager.setVideo(line, 0); }

    boolean API_IsIncomingVideo() {
        CallSession c = common.callManager == null ? null : common.callManager.getIncoming(-1);
        // The ringing call offers video when its remote video port is above 0.
        return c != null && c.remoteVideoPort > 0;
    }

    //////////////////////// API: audio and recording

    // Devices and volumes: dev 1 speaker, 2 microphone, 3 ring. Volumes are 0-100 (50 as is).
    boolean API_SetVolume(int dev, int volume) {
        // Volumes outside 0-100 are refused; the ring volume has no slider, and every device other
        // than 2 moves jSlider1.
        if (volume < 0 || volume > 100) return false;
        common.setVolume(dev, volume);
        // The slider echo reaches VolumeChanged, which returns early because the engine already
        // holds this volume.
        if (dev != 3) (dev == 2 ? jSlider2 : jSlider1).setValue(volume);
        return true;
    }

    int API_GetVolume(int dev) { return common.getVolume(dev); }

    // Mixer names may hold commas (e.g. "PCH [plughw:0,0]"), so lists of them are ;-separated.

    /** The chosen devices: speaker, microphone and ring, each a Java Sound mixer or "default". */
    String API_AudioDevice() {
        // Always three entries in the order speaker, microphone, ring.
        return API_GetAudioDevice(1) + ";" + API_GetAudioDevice(2) + ";" + API_GetAudioDevice(3);
    }

    /** The mixers that can play (dev 1 or 3) or capture (dev 2) 8 kHz mono; any other dev lists all. */
    String API_GetAudioDeviceList(int line) {
        StringBuilder sb = new StringBuilder();
        for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            // Only devices 1 to 3 filter the list; any other number lists every mixer.
            if (line >= 1 && line <= 3 && !audioDeviceFits(line, info.getName())) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(info.getName());
        }
        return sb.toString();
    }

    boolean audioDeviceFits(int dev, String name) {
        // The mixer must exist and accept a line in AudioRecorder.FORMAT: a capture line
        // (TargetDataLine) for dev 2, a playback line (SourceDataLine) for 1 and 3.
        javax.sound.sampled.Mixer m = AudioRecorder.findMixer(name);
        Class<?> c = dev == 2 ? javax.sound.sampled.TargetDataLine.class : javax.sound.sampled.SourceDataLine.class;
        return m != null && m.isLineSupported(new javax.sound.sampled.DataLine.Info(c, AudioRecorder.FORMAT));
    }

    String API_GetAudioDevice(int line) {
        String d = line == 2 ? common.audioDeviceIn : line == 3 ? common.audioDeviceRing : common.audioDeviceOut;
        // An empty stored name means the system device and is shown as "default".
        return d.length() > 0 ? d : "default";
    }

    /** Chooses the mixer for dev ("" or "default" for the system's); immediate reopens it in a call. */
    boolean API_SetAudioDevice(int dev, String devicename, int immediate) {
        // null or "default" in any case becomes "", the system device.
        String name = devicename == null || devicename.equalsIgnoreCase("default") ? "" : devicename.trim();
        // An out-of-range dev sets the same device for speaker and microphone; the
        // non-short-circuit & tries both even if the first fails, and the ring device is left
        // alone.
        if (dev < 1 || dev > 3) return API_SetAudioDevice(1, devicename, immediate) & API_SetAudioDevice(2, devicename, immediate);
        // A named device that cannot play or capture is refused before anything changes.
        if (name.length() > 0 && !audioDeviceFits(dev, name)) return false;
        String key = dev == 2 ? "audiodevicein" : dev == 3 ? "audiodevicering" : "audiodeviceout";
        if (dev == 2) common.audioDeviceIn = name;
        else if (dev == 3) common.audioDeviceRing = name;
        else common.audioDeviceOut = name;
        common.putString(key, name);
        // Only the microphone and speaker are reopened at once; a ring device change is only
        // stored.
        if (immediate != 0 && dev == 2) AudioRecorder.reopen(common);
        if (immediate != 0 && dev == 1) AudioPlayer.reopen();
        return true;
    }

    /** The Devices button: a dialog with the device lists and the current ones; a confirmed choice is applied. */
    boolean ChooseAudioDevices() {
        // The -1 limit keeps all three entries, so current[i] always exists.
        String[] current = API_AudioDevice().split(";", -1);
        String[] names = {"Speaker", "Microphone", "Ring"};
        JPanel panel = new JPanel(new GridLayout(3, 2));
        JComboBox<?>[] lists = new JComboBox<?>[3];
        for (int i = 0; i < 3; i++) {
            // "default" heads each list, followed by the devices that fit that role.
            lists[i] = new JComboBox<String>(("default;" + API_GetAudioDeviceList(i + 1)).split(";"));
            lists[i].setSelectedItem(current[i]);
            panel.add(new JLabel(common.translate(names[i])));
            panel.add(lists[i]);
        }
        boolean ok = true;
        // Cancelling returns true: ok reports a refused choice, not whether anything changed.
        if (JOptionPane.showConfirmDialog(this, panel, common.translate("Audio devices"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return ok;
        for (int i = 0; i < 3; i++) {
            // Only changed choices are applied, each reopened at once; ok turns false if any is
            // refused.
            if (!lists[i].getSelectedItem().equals(current[i])) ok &= API_SetAudioDevice(i + 1, (String) lists[i].getSelectedItem(), 1);
        }
        return ok;
    }

    /** Plays a wav file to the speaker (islocal) and/or the peer of line, once or looping; start 0 stops it. */
    boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring) {
        return common.playSound(start, file, looping, async, islocal, toremotepeer, line, audiodevice, isring);
    }

    /** Whether the microphone has heard speech in the last half second of a call. */
    boolean API_IsSpeaking() {
        // Speech counts only while capture runs and the last speech was less than 500 ms ago.
        return AudioRecorder.capture != null && PhoneEngine.currentTimeMs() - AudioRecorder.lastSpeech < 500;
    }

    /** The current levels (0-100) of the microphone and of what is played. */
    String API_VAD() {
        // The text takes the form "local:35,remote:60".
        return "local:" + AudioRecorder.level + ",remote:" + AudioPlayer.level;
    }

    /** startstop 0 stops, 2 toggles, else starts recording line (-2 all, -1 current). */
    boolean API_VoiceRecord(int startstop, int now, String filename, int line) { return common.voiceRecord(startstop, now, filename, line); }

    /**
     * Records all lines (-2) at once, with no file name given.
     */
    boolean API_Record(int record) { return common.voiceRecord(record, 0, "", -2); }

    /**
     * Empty list and target let the engine upload its pending files.
     */
    boolean API_RecFiles_Upload() { return common.uploadFiles("", ""); }

    /** Uploads the files of the comma-separated list (the pending ones when empty) to the given URL. */
    boolean API_RecFiles_UploadEx(String filelist, String ftp) { return common.uploadFiles(filelist, ftp); }

    /**
     * API_RecFiles_Clear and API_RecFiles_Del differ only in the flag passed to clearPending.
     */
    boolean API_RecFiles_Clear() { return common.clearPending(false); }

    boolean API_RecFiles_Del() { return common.clearPending(true); }

    //////////////////////// window

    // The number the Call button called last, for Redial.
    String redialnumber = "";

    /** Runs what the clicked widget stands for: the dial pad or the API function of its role. */
    void handleAction(ActionEvent e) {
        Object s = e.getSource();
        try {
            JButton[] keys = {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12};
            for (JButton key : keys) {
                if (s != key) continue;
                // In a call the digit goes to the peer as DTMF, otherwise it is added to the number.
                if (API_IsInCall()) API_Dtmf(-1, key.getText());
                else field_callto.setText(field_callto.getText() + key.getText());
                return;
            }
            // The ringing state is read once, so Call answers and Hang up rejects while a call
            // rings.
            boolean ringing = common.callManager != null && common.callManager.getIncomingCall() != null;
            boolean ok = true;
            if (s == jButton17) {
                if (ringing) ok = API_Accept(-1);
                else {
                    redialnumber = GetFieldCallto();
                    ok = API_Call(-1, redialnumber);
                }
            } else if (s == jButton18) {
                ok = ringing ? API_Reject(-1) : API_Hangup(-1, "");
            } else if (s == button1) {
                // With no earlier number the Redial button calls whatever the call-to field holds.
                if (redialnumber.length() > 0) SetFieldCallto(redialnumber, false);
                ok = API_Call(-1, GetFieldCallto());
            } else if (s == button2) {
                ok = API_Register(GetFieldServer(), GetFieldUsername(), GetFieldPwd(), GetFieldAuthusername(), GetFieldDisplayname());
            } else if (s == jButton19) {
                ok = API_HoldChange(-1);
            } else if (s == jButton25) {
                ok = API_Mute(-1, !API_IsMuted(-1));
            } else if (s == jButton26 || s == jButton27) {
                // The speaker and microphone icons mute their direction (2 speaker, 1 microphone).
                JButton b = (JButton) s;
                // The selected state is flipped first and then sent, so a selected icon means that
                // direction is muted.
                b.setSelected(!b.isSelected());
                ok = API_MuteEx(-1, b.isSelected(), s == jButton26 ? 2 : 1);
            } else if (s == jButton13) {
                ok = API_Chat(GetFieldCallto());
            } else if (s == jButton20) {
                ok = API_Transfer(-1, GetFieldCallto());
            } else if (s == jButton21) {
                ok = API_Conf(GetFieldCallto());
            } else if (s == jButton22) {
                jButton22.setSelected(!jButton22.isSelected());
                // The button's text follows its selected state, and record 1 starts while 0 stops.
                jButton22.setText(jButton22.isSelected() ? "Stop record" : "Record");
                ok = API_Record(jButton22.isSelected() ? 1 : 0);
            } else if (s == jButton24) {
                ok = API_Forward(-1, GetFieldCallto());
            } else if (s == jButton30) {
                // In a call video is added to it; otherwise a video call goes to the number in the
                // call-to field.
                ok = API_IsInCall() ? API_AddVideo(-1, 1) : API_SoftphoneVideoCall(GetFieldCallto());
            } else if (s == jButton31) {
                ok = API_StopVideo(-1);
            } else if (s == jButton23) {
                ok = ChooseAudioDevices();
            } else if (s == jButton16) {
                ok = API_ShowLog();
            } else if (s == jButton29) {
                if (logframe != null) logframe.setVisible(false);
            } else if (s == jButton14 || s == jButton15 || s == jCheckBox1) {
                // The check box passes its own state, Login shows the fields and Hide login hides
                // them.
                ShowLoginFields(s == jCheckBox1 ? jCheckBox1.isSelected() : s == jButton15);
            } else if (s == jButton28) {
                label5.setText(PhoneEngine.productName + " " + API_GetVersion());
            } else if (s == button3) {
                ok = API_SendChat(-1, GetFieldCallto(), "", jTextArea1.getText());
            } else if (s == button4) {
                ok = API_Dtmf(-1, jTextArea1.getText().trim());
            } else if (s == button5) {
                ok = API_Info(-1, jTextArea1.getText());
            }
            // The action command is logged with " failed" when ok is false; branches that set
            // nothing, such as Hide log and Version, log it as successful.
            PutToDebugLog(5, "EVENT,window " + e.getActionCommand() + (ok ? "" : " failed"));
        } catch (Throwable t) {
            // Any failure is logged here, so it does not propagate out of the listener.
            common.logError(3, "window action " + e.getActionCommand(), t);
        }
    }

    /** Shows or hides the login fields as the compact and full layouts of the settings code do. */
    void ShowLoginFields(boolean show) {
        // The server row also stays hidden whenever hideServer is set; the auth and display name
        // rows also need their display switches.
        boolean server = show && !PhoneEngine.hideServer;
        label4.setVisible(server);
        field_server.setVisible(server);
        label2.setVisible(show);
        field_username.setVisible(show);
        label1.setVisible(show);
        field_password.setVisible(show);
        jLabel1.setVisible(show && common.displaySipUsername);
        field_authusername.setVisible(show && common.displaySipUsername);
        jLabel4.setVisible(show && common.displayDisplayName);
        field_displayname.setVisible(show && common.displayDisplayName);
        jCheckBox1.setSelected(show);
        // Packing resizes the frame to the new set of visible rows; inside a plain applet only the
        // layout is redone.
        if (frame != null) frame.pack();
        else validate();
    }

    /** A slider the user moved sets its volume: sliders 1 and 3 the speaker (1), 2 and 4 the microphone (2). */
    void VolumeChanged(JSlider slider) {
        boolean speaker = slider == jSlider1 || slider == jSlider3;
        // Returns while modulestatus is not 2, while the slider is still being dragged so only the
        // final value counts, and when the engine already has the value, which stops the echo from
        // API_SetVolume.
        if (modulestatus != 2 || slider.getValueIsAdjusting() || common.getVolume(speaker ? 1 : 2) == slider.getValue()) return;
        API_SetVolume(speaker ? 1 : 2, slider.getValue());
        // The new volume is stored after it has been set.
        common.writeIntSetting(speaker ? "volume_speaker" : "volume_microphone", slider.getValue());
    }

    void SetStatusColor(Color c) {
        label5.setForeground(c);
        jLabel1xx.setForeground(c);
    }

    void AddCell(JPanel panel, Component c, int x, int y) {
        // fill BOTH with weightx 1 makes every column share extra width equally; weighty stays 0,
        // so rows keep their preferred height.
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = x;
        g.gridy = y;
        g.fill = GridBagConstraints.BOTH;
        g.weightx = 1;
        panel.add(c, g);
    }

    // The window's background and foreground (color_background, color_foreground) go to the
    // panels that hold the widgets; the applet itself is covered by them.
    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        // rootPane is checked because getContentPane cannot be reached before the root pane
        // exists.
        if (rootPane != null) SetPanelColor(getContentPane(), c, true);
    }

    @Override
    public void setForeground(Color c) {
        super.setForeground(c);
        if (rootPane != null) SetPanelColor(getContentPane(), c, false);
    }

    void SetPanelColor(Component panel, Color c, boolean background) {
        if (background) panel.setBackground(c);
        else panel.setForeground(c);
        // Only nested JPanels are recoloured; buttons, fields and labels keep their own colours.
        for (Component child : ((java.awt.Container) panel).getComponents()) {
            if (child instanceof JPanel) SetPanelColor(child, c, background);
        }
    }

}
