package quarivia;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs every 100 ms on the event thread: shows the status and the line states, makes the ringing
 * lines blink, brings the frame to the front for extcmd_popup and saves the settings when a save
 * was asked for.
 */
public class TimerTickListener implements ActionListener {
    QuariVia phone;
    // The status label's colour after the look stage: the colour of a status that has no colour of its own.
    Color normal;
    // The call that extcmd_popup shows in the status label while it rings in.
    CallSession popupShown = null;

    TimerTickListener(QuariVia phone) {
        this.phone = phone;
        normal = phone.label5.getForeground();
        if (normal == null) normal = phone.deftextcolor;
    }

    public void actionPerformed(ActionEvent e) {
        PhoneEngine engine = phone.common;
        try {
            String status = engine.statusText;
            // Once the popup call stops ringing in, the status label returns to the engine's
            // status on this tick.
            if (popupShown != null && popupShown.state != CallSession.INCOMING) {
                popupShown = null;
                phone.asyncrec_statuschanged = true;
            }
            if (phone.asyncrec_statuschanged || !status.equals(phone.oldstatustext)) {
                phone.asyncrec_statuschanged = false;
                phone.oldstatustext = status;
                phone.label5.setText(status);
            }
            // The state of each line in use; a ringing line blinks (half a second on, half off).
            StringBuilder lines = new StringBuilder();
            boolean ringing = false;
            for (int line = 1; phone.blinkiglines != null && line < phone.blinkiglines.length && line <= PhoneEngine.maxLines; line++) {
                int state = phone.API_GetLineStatus(line);
                if (state == CallSession.IDLE) {
                    phone.blinkiglines[line] = 0;
                    continue;
                }
                String text = phone.API_GetLineStatusText(line);
                if (state == CallSession.INCOMING || state == CallSession.RINGING) {
                    phone.blinkiglines[line]++;
                    ringing = true;
                    // With a 100 ms tick, the count mod 10 blanks the text on ticks 5 to 9: 0.5 s
                    // shown, then 0.5 s blank.
                    if (phone.blinkiglines[line] % 10 >= 5) text = "";
                } else {
                    phone.blinkiglines[line] = 0;
                }
                lines.append("Line ").append(line).append(": ").append(text).append("   ");
            }
            String linestate = lines.toString().trim();
            if (!linestate.equals(phone.jLabel1xx.getText())) {
                // The line row appears or goes: the frame is laid out again to fit it.
                boolean row = linestate.isEmpty() != phone.jLabel1xx.getText().isEmpty();
                phone.jLabel1xx.setText(linestate);
                if (row && phone.frame != null) phone.frame.pack();
            }
            // extcmd_popup: the frame comes to the front with the incoming call's line selected and its caller shown.
            CallSession popup = phone.asyncrec_call;
            if (engine.popupRequested && popup != null) {
                engine.popupRequested = false;
                phone.asyncrec_call = null;
                popupShown = popup;
                phone.API_SetLine(popup.line);
                phone.label5.setText(engine.translate("Incoming call") + ": " + phone.API_GetIncomingDisplay(popup.line));
                if (phone.frame != null) {
                    // Clears ICONIFIED so that a minimised frame is restored before it is brought
                    // to the front.
                    phone.frame.setExtendedState(phone.frame.getExtendedState() & ~java.awt.Frame.ICONIFIED);
                    phone.frame.setVisible(true);
                    phone.frame.toFront();
                }
            }
            if (phone.usestatuscolors) {
                Color c = normal;
                String s = status.toLowerCase();
                // Priority: a ringing line comes first, then a call in progress, then a status
                // mentioning a failure or an error.
                if (ringing) c = new Color(230, 120, 0);
                else if (phone.API_IsInCall()) c = new Color(0, 140, 0);
                else if (s.indexOf("fail") >= 0 || s.indexOf("error") >= 0) c = Color.red;
                // Sets the colour only when it differs from the current one, so most ticks change
                // nothing.
                if (!c.equals(phone.label5.getForeground())) phone.SetStatusColor(c);
            }
            if (phone.asynccfgsave > 0 || engine.asynccfgsave > 0) engine.saveSettingsFile();
        } catch (Throwable t) {
            engine.logError(4, "timer tick", t);
        }
    }
}
