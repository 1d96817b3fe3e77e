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
        getContentPane().add(new JScrollPane(text));
    }

    void addLine(final String line) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (text.getDocument().getLength() > 200000) text.setText("");
                text.append(line + "\n");
            }
        });
    }
}
