/*
 * Drives the Swing phone window without a SIP stack. Phone overrides the API methods the widgets
 * call so that each records a string in calls, and tests click widgets on the event thread and
 * compare the recorded list. start builds a PhoneEngine and Phone, applies settings from a
 * command-line string on the event thread, and clears calls, so each test sees only its own
 * actions. inCall and lineStatus are static switches the overrides read, so a test can change what
 * the window sees between clicks. Checks on timer-driven updates poll with waitFor instead of
 * asserting at once.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.jupiter.api.Test;

class WindowTest {

    /**
     * Static so the event thread and the test thread use the same list; only start clears it.
     */
    static List<String> calls = new ArrayList<String>();
    static boolean inCall = false;
    static int lineStatus = 0;

    // The window as the program builds it; the API functions it runs record their arguments.
    static class Phone extends QuariVia {
        /**
         * Records the call and returns true, so the window takes its success path.
         */
        boolean rec(String s) { calls.add(s); return true; }
        boolean API_Call(int l, String p) { return rec("call " + l + " " + p); }
        boolean API_Hangup(int l, String r) { return rec("hangup " + l); }
        boolean API_Dtmf(int l, String d) { return rec("dtmf " + l + " " + d); }
        boolean API_IsInCall() { return inCall; }
        boolean API_SetVolume(int d, int v) { return rec("volume " + d + " " + v); }
        boolean API_Register(String s, String u, String p, String a, String d) { return rec("register " + s + " " + u); }
        boolean API_HoldChange(int l) { return rec("hold " + l); }
        boolean API_Mute(int l, boolean m) { return rec("mute " + l + " " + m); }
        boolean API_MuteEx(int l, boolean m, int d) { return rec("muteex " + m + " " + d); }
        boolean API_Chat(String p) { return rec("chat " + p); }
        boolean API_Transfer(int l, String p) { return rec("transfer " + p); }
        boolean API_Conf(String p) { return rec("conf " + p); }
        boolean API_Record(int r) { return rec("record " + r); }
        boolean API_Forward(int l, String p) { return rec("forward " + p); }
        boolean API_SoftphoneVideoCall(String p) { return rec("video " + p); }
        boolean API_StopVideo(int l) { return rec("stopvideo " + l); }
        /**
         * Each device name carries the requested device number, so device 2 gives Out 2 and In 2
         * and the dialog shows which list was asked for.
         */
        String API_GetAudioDeviceList(int d) { return "Out " + d + ";In " + d; }
        boolean API_SetAudioDevice(int d, String n, int i) { return rec("device " + d + " " + n + " " + i); }
        boolean API_ShowLog() { return rec("showlog"); }
        boolean API_SendChat(int l, String p, String g, String m) { return rec("sendchat " + p + " " + m); }
        boolean API_Info(int l, String m) { return rec("info " + m); }
        int API_GetLineStatus(int l) { return l == 1 ? lineStatus : 0; }
        String API_GetLineStatusText(int l) { return "Ringing"; }
    }

    static Phone start(String cmd) throws Exception {
        // A fresh user.home per start keeps settings saved by one test out of the next.
        System.setProperty("user.home", Files.createTempDirectory("qvwin").toString());
        QuariVia.commandline = cmd;
        final PhoneEngine engine = new PhoneEngine();
        final Phone phone = new Phone();
        phone.common = engine;
        engine.attach(phone);
        // initialize touches Swing components, so it runs on the event thread, and start waits for
        // it to finish.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                new SettingsApplier(phone, engine).initialize();
            }
        });
        // Drops anything recorded during initialization, so the test's list starts empty.
        calls.clear();
        return phone;
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * JButton and JCheckBox use doClick. Anything else is cast to an AWT Button and gets an
     * ACTION_PERFORMED event with its label as the command.
     */
    static void click(final Object widget) throws Exception {
        edt(new Runnable() {
            public void run() {
                if (widget instanceof JButton) ((JButton) widget).doClick();
                else if (widget instanceof javax.swing.JCheckBox) ((javax.swing.JCheckBox) widget).doClick();
                else ((java.awt.Button) widget).dispatchEvent(new ActionEvent(widget, ActionEvent.ACTION_PERFORMED, ((java.awt.Button) widget).getLabel()));
            }
        });
    }

    /**
     * Polls up to 50 × 50 ms = 2.5 s, then asserts once more, so a condition that never held fails
     * the test.
     */
    static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 50 && !cond.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(cond.getAsBoolean());
    }

    @Test
    void dialPadCallButtonsAndSlidersRunTheirApiFunctions() throws Exception {
        final Phone p = start("\r\nserveraddress=127.0.0.1\r\nusername=alice\r\n");
        JButton[] keys = {p.jButton1, p.jButton2, p.jButton3, p.jButton4, p.jButton5, p.jButton6, p.jButton7, p.jButton8, p.jButton9, p.jButton10, p.jButton11, p.jButton12};
        // The twelve keys clicked in order type 123456789*0# into the call-to field.
        for (JButton key : keys) click(key);
        assertEquals("123456789*0#", p.GetFieldCallto());
        click(p.jButton17);
        // With inCall true the 5 key sends DTMF instead of typing, and jButton18 hangs up the call
        // jButton17 placed.
        inCall = true;
        click(p.jButton5);
        click(p.jButton18);
        inCall = false;
        edt(new Runnable() {
            public void run() {
                p.SetFieldCallto("", false);
            }
        });
        // With the field emptied, button1 calls the last dialed number again and puts it back in
        // the field.
        click(p.button1);
        assertEquals(List.of("call -1 123456789*0#", "dtmf -1 5", "hangup -1", "call -1 123456789*0#"), calls);
        assertEquals("123456789*0#", p.GetFieldCallto());

        calls.clear();
        edt(new Runnable() {
            public void run() {
                p.SetFieldCallto("bob", false);
                p.jTextArea1.setText("hi");
                p.jSlider1.setValue(30);
                p.jSlider4.setValue(70);
                p.jButton30.setEnabled(true);
                p.jButton31.setEnabled(true);
            }
        });
        // The two volume entries come from the slider changes above; then each of these 15 clicks
        // adds one entry, in the same order as the expected list.
        Object[] buttons = {p.button2, p.jButton19, p.jButton25, p.jButton26, p.jButton27, p.jButton13, p.jButton20, p.jButton21, p.jButton22, p.jButton24, p.jButton30, p.jButton31, p.jButton16, p.button3, p.button5};
        for (Object b : buttons) click(b);
        assertEquals(List.of("volume 1 30", "volume 2 70", "register 127.0.0.1 alice", "hold -1", "mute -1 true", "muteex true 2", "muteex true 1", "chat bob", "transfer bob",
                "conf bob", "record 1", "forward bob", "video bob", "stopvideo -1", "showlog", "sendchat bob hi", "info hi"), calls);
        // The speaker slider value is also stored as a setting.
        assertEquals(30, p.common.readIntSetting("volume_speaker", 0));
    }

    /**
     * Depth-first search that does not descend into a match, so a matching container's children
     * are skipped; results are appended to out, which is returned.
     */
    static <T> List<T> find(Container c, Class<T> type, List<T> out) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            else if (k instanceof Container) find((Container) k, type, out);
        }
        return out;
    }

    /**
     * The first showing JDialog in Window.getWindows order, or null.
     */
    static JDialog dialog() {
        for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
        return null;
    }

    @Test
    void devicesButtonShowsTheListsAndAppliesTheChoice() throws Exception {
        final Phone p = start("\r\n");
        // invokeLater instead of edt, because the click opens a modal dialog that would block
        // invokeAndWait until it closes.
        SwingUtilities.invokeLater(() -> p.jButton23.doClick());
        waitFor(() -> dialog() != null);
        final List<JComboBox> lists = new ArrayList<JComboBox>();
        edt(() -> find(dialog(), JComboBox.class, lists));
        assertEquals(3, lists.size());
        // The second list holds default, then the names from API_GetAudioDeviceList(2).
        assertEquals(List.of("default", "Out 2", "In 2"), List.of(lists.get(1).getItemAt(0), lists.get(1).getItemAt(1), lists.get(1).getItemAt(2)));
        assertEquals("default", lists.get(1).getSelectedItem());
        edt(() -> {
            lists.get(1).setSelectedItem("In 2");
            // Setting OK on the option pane closes the dialog as if OK were pressed. The choice is
            // then recorded as device 2, name In 2, index 1, though In 2 is the third combo item.
            find(dialog(), JOptionPane.class, new ArrayList<JOptionPane>()).get(0).setValue(JOptionPane.OK_OPTION);
        });
        waitFor(() -> dialog() == null && calls.size() > 0);
        assertEquals(List.of("device 2 In 2 1"), calls);
    }

    @Test
    void popupBringsTheFrameUpWithTheIncomingCall() throws Exception {
        final Phone p = start("\r\n");
        CallSession c = new CallSession();
        c.line = 2;
        c.state = CallSession.INCOMING;
        c.peer = "alice";
        c.remoteName = "Alice";
        p.common.callManager = new CallManager(p.common);
        p.common.callManager.lines[2] = c;
        edt(() -> {
            p.frame = new JFrame();
            p.frame.getContentPane().add(p);
            p.frame.pack();
            p.frame.setVisible(true);
            // The frame is iconified first, so the popup must bring it back to NORMAL.
            p.frame.setExtendedState(Frame.ICONIFIED);
        });
        // as extcmd_popup does with an incoming call
        p.asyncrec_call = c;
        p.common.popupRequested = true;
        waitFor(() -> !p.common.popupRequested);
        assertEquals(2, p.API_GetLine());
        assertEquals("Incoming call: Alice (alice)", p.label5.getText());
        assertEquals(Frame.NORMAL, p.frame.getExtendedState());
        // once the call is answered the status label shows the status again
        c.state = CallSession.SPEAKING;
        waitFor(() -> p.label5.getText().equals(p.common.statusText));
    }

    @Test
    void loginFieldsAndLogWindowFollowTheirButtons() throws Exception {
        final Phone p = start("\r\nloglevel=5\r\n");
        // jCheckBox1 starts ticked with the login fields shown. Unticking hides server, username,
        // password and label1; jButton15 shows them again with the box ticked, and jButton14 hides
        // them with it unticked.
        assertTrue(p.field_server.isVisible() && p.jCheckBox1.isVisible() && p.jCheckBox1.isSelected());
        click(p.jCheckBox1);
        assertFalse(p.field_server.isVisible() || p.field_username.isVisible() || p.field_password.isVisible() || p.label1.isVisible());
        click(p.jButton15);
        assertTrue(p.field_server.isVisible() && p.field_username.isVisible() && p.field_password.isVisible() && p.jCheckBox1.isSelected());
        click(p.jButton14);
        assertFalse(p.field_username.isVisible() || p.jCheckBox1.isSelected());

        // The log window holds the lines logged before it was built and those after.
        String first = p.common.logBuffer.toString().split("\r\n")[0];
        // The log window already holds the first buffered line (CRLF in the buffer, LF in the
        // window), and a line logged now must reach it too.
        p.common.log(1, "EVENT,a later line");
        waitFor(() -> p.logframe.text.getText().contains("a later line"));
        assertTrue(p.logframe.text.getText().startsWith(first + "\n"), first);
        edt(new Runnable() {
            public void run() {
                p.logframe.setVisible(true);
            }
        });
        click(p.jButton29);
        // jButton29 hides the log window.
        assertFalse(p.logframe.isVisible());
    }

    @Test
    void timerShowsStatusAndRingingLineAndSavesSettings() throws Exception {
        final Phone p = start("\r\n");
        // The timer sets the status label. A failure status turns it red, and a later normal
        // status restores the original colour.
        waitFor(() -> p.label5.getText().equals("Ready"));
        Color normal = p.label5.getForeground();
        p.common.setStatus("Registration failed");
        waitFor(() -> p.label5.getText().equals("Registration failed") && p.label5.getForeground().equals(Color.red));

        lineStatus = CallSession.INCOMING;
        waitFor(() -> p.jLabel1xx.getText().equals("Line 1: Ringing"));
        waitFor(() -> p.jLabel1xx.getText().equals("Line 1:"));
        assertEquals(new Color(230, 120, 0), p.jLabel1xx.getForeground());
        lineStatus = 0;
        waitFor(() -> p.jLabel1xx.getText().equals(""));
        p.common.setStatus("Registered");
        waitFor(() -> p.label5.getForeground().equals(normal));

        p.common.cfgSettings.put("saved_by_timer", "yes");
        // A timestamp in asynccfgsave asks for a deferred save, and it returns to 0 once written;
        // a new engine then reads the value from storage.
        p.asynccfgsave = PhoneEngine.currentTimeMs();
        waitFor(() -> p.asynccfgsave == 0);
        assertEquals("yes", new PhoneEngine().getStoredString("saved_by_timer"));
    }

    @Test
    void coloursAndLookComeFromTheSettings() throws Exception {
        // The nonsense colour name must leave the call-to field readable. With color_status set,
        // usestatuscolors ends up false.
        Phone p = start("\r\ncolor_background=#ff0000\r\ncolor_foreground=white\r\nlookandfeel=nimbus\r\ncolor_edit_foreground=nonsense\r\ncolor_status=#0000ff\r\n");
        assertEquals(Color.red, p.getContentPane().getBackground());
        JPanel login = (JPanel) p.field_server.getParent();
        assertEquals(Color.red, login.getBackground());
        assertEquals(Color.white, p.label3.getForeground());
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        // Nimbus is built on Synth, so a Synth UI class on jButton17 shows the look reached
        // widgets that already existed.
        assertTrue(p.jButton17.getUI().getClass().getName().contains("Synth"), p.jButton17.getUI().getClass().getName());
        assertNotEquals(p.field_callto.getBackground(), p.field_callto.getForeground());
        assertEquals(new Color(0, 0, 255), p.label5.getForeground());
        assertFalse(p.usestatuscolors);
    }
}
