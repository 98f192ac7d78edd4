/*
 * Swing dialog that flips the static BackupManager.suspended flag and shows its current value. The
 * label text and the toggle button text are always refreshed together through showState, once
 * after construction and again after every toggle.
 */
package facturacion.servidor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import reutil.UtilI;

/**
 * Server maintenance dialog: suspends and resumes the automatic work of the backup loop
 * (BackupManager.suspended), that is the scheduled backups and the e-mail notifications, while
 * the data is being worked on. The index refresh goes on.
 */
public class MaintenanceDialog extends JDialog implements ActionListener {

    private JLabel stateLabel;
    private JButton toggleButton;
    private JButton closeButton;

    public MaintenanceDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        setTitle("Mantención");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        stateLabel = new JLabel();
        toggleButton = new JButton();
        toggleButton.addActionListener(this);
        closeButton = new JButton("Cerrar");
        closeButton.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(toggleButton);
        buttons.add(closeButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(stateLabel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The state text is set before pack, so the dialog is sized to fit the text that is
        // actually shown.
        showState();
        pack();
        UtilI.center((Window) this);
    }

    private void showState() {
        // The flag is read from BackupManager on each call, so the dialog shows its own toggles
        // but does not notice changes made elsewhere while it is open.
        if (BackupManager.suspended) {
            stateLabel.setText("  Respaldos automáticos y avisos por e-mail SUSPENDIDOS.  ");
            toggleButton.setText("Reanudar");
        } else {
            stateLabel.setText("  Respaldos automáticos y avisos por e-mail activos.  ");
            toggleButton.setText("Suspender");
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == toggleButton) {
            // Inverts the shared static flag directly, then redraws so that the button offers the
            // opposite action.
            BackupManager.suspended = !BackupManager.suspended;
            showState();
        } else if (e.getSource() == closeButton) {
            // Closing leaves the flag as it is, so closing the dialog while suspended keeps
            // backups and notices suspended.
            setVisible(false);
            dispose();
        }
    }
}
