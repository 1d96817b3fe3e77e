package quarivia;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window with the log text, filled as lines are logged.
 */
public class LogFrame extends JFrame {
    JTextArea text = new JTextArea();

    public LogFrame() {
        text.setEditable(false);
        // The lines logged before the window was built; later ones come through addLine.
        PhoneEngine engine = PhoneEngine.getInstance();
        if (engine != null) text.setText(engine.logBuffer.toString().replace("\r\n", "\n"));
        getContentPane().add(new JScrollPane(text));
    }

    void addLine(final String line) {
        // The text area is only changed on the Swing event thread, while log may call this from
        // any thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Cleared once it holds more than 200000 characters, so the window does not grow
                // without limit.
                if (text.getDocument().getLength() > 200000) text.setText("");
                text.append(line + "\n");
            }
        });
    }
}
