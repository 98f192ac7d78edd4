/*
 * Keeps and edits a whole-hour offset that the program adds to the system clock, stored as one
 * signed integer in ajusteHora.txt. loadHourAdjust reads the file into Util.hourAdjustment. The
 * dialog copies that value into hourOffset, lets the user step it in edit mode, and writes it back
 * on save. A background thread started by the constructor periodically posts HourRefresher to the
 * Swing event thread, so the field previews the time with the pending offset. Closing the window
 * sets the volatile stopped flag, which ends that thread.
 */
package facturacion.servidor;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import reutil.Util;
import reutil.UtilI;

public class HourAdjustDialog
        extends JDialog
        implements ActionListener, WindowListener,
        Runnable {

    /**
     * Only two values are used: 2 is the view phase, where only Modificar is enabled, and 4 is the
     * edit phase, which enables stepping, saving and cancelling. updateButtons derives every
     * button state from this field.
     */
    private int phase = 1; //2=view,4=edit
    /**
     * Pending offset being edited. It differs from Util.hourAdjustment only between a step and the
     * following save or cancel.
     */
    private int hourOffset = 0; //horas para ajustar reloj
    /**
     * A relative File resolves against the working directory, so the parent of its absolute path
     * is that directory. Both reading and saving the offset file use it.
     */
    public static String dataDirectory = new File("datos")
            .getAbsoluteFile().getParent();

    //use volatile for variables shared among threads
    private volatile boolean stopped = false;

    //-----------------------------------------------------------------
    public static void loadHourAdjust() throws Exception {
        try {
            //El archivo ajusteHora.txt, si existe, contiene un entero (+ o -)
            //con las horas que se suman a la hora del sistema
            //para obtener la hora del programa.
            File f = new File(dataDirectory + File.separator + "ajusteHora.txt");
            // A missing file means no adjustment, and any value set earlier is reset to zero.
            if (!f.exists()) {
                Util.hourAdjustment = 0;
                return;
            }
            reutil.ConfigFile cf = new reutil.ConfigFile();
            cf.read(f);
            // Only the first line is read. An empty file leaves Util.hourAdjustment as it was and
            // prints nothing.
            if (cf.lines.size() > 0) {
                String str = cf.lines.get(0);
                // A leading minus is stripped and the rest is checked on its own, so "-2" yields
                // -2. A line that passes neither check leaves the previous value unchanged.
                if (str.startsWith("-")
                        && reutil.CodeValidator.isValid(str.substring(1), 1)) {
                    Util.hourAdjustment = -Integer.parseInt(str.substring(1));
                } else if (reutil.CodeValidator.isValid(str, 0)) {
                    Util.hourAdjustment = Integer.parseInt(str);
                }
                System.out.println("ajusteHora=" + Util.hourAdjustment);
            }
        } catch (Exception e) {
            // Any read or parse failure becomes an AppException. Its message includes the current
            // time so the user can judge whether the clock is off.
            throw new reutil.AppException("PROBLEMA: No se pudo leer configuración de ajuste de hora."
                    + "\n\nSi la siguiente hora es incorrecta por cerca de una hora o incluso más,"
                    + "\nfavor corregir el asunto de inmediato en Opciones->Ajuste de hora."
                    + "\n\nHora es: " + (new reutil.SqlTime())
                    + "\n\n" + e.getMessage());
        }
    }

    //-----------------------------------------------------------------
    public HourAdjustDialog(JFrame frame, boolean modal) {
        super(frame, modal);
        setUp();
    }

    private void setUp() {
        buildUi();
        // Starting from the saved adjustment makes the first preview show the unchanged program
        // time. The refresher thread starts before the phase is set, and the buttons are refreshed
        // afterward.
        hourOffset = Util.hourAdjustment;
        (new Thread(this)).start(); //despliega hora
        phase = 2;
        updateButtons();
        UtilI.center((Window) this);
    }

    private void updateButtons() {
        // Forward is allowed only while the offset is at most 1, so a step from 1 reaches 2 and
        // then disables the button. Back mirrors this down to -2.
        btnForward.setEnabled(phase == 4 && hourOffset <= 1);
        btnBack.setEnabled(phase == 4 && hourOffset >= -1);
        btnCancel.setEnabled(phase == 4);
        btnModify.setEnabled(phase == 2);
        btnSave.setEnabled(phase == 4);
    }

    //-----------------------------------------------------------------
    public void run() {
        // The volatile flag is rechecked on each pass, so after onClose runs on the event thread
        // the loop exits within one sleep interval. The field update is posted with invokeLater
        // because Swing components are updated on the event thread.
        while (!stopped) {
            SwingUtilities.invokeLater(new HourRefresher(this));

            //espera antes de volver a desplegar la hora
            reutil.Util.sleep(60);
        }
        //cerró ventana
        setVisible(false);
        dispose();
    }

    final void refreshHourField() {
        reutil.SqlTime st = new reutil.SqlTime();
        // Adds only the difference between the pending and the saved offset. With no pending
        // change the hour is shown as SqlTime gives it; after two forward steps it is 2 hours
        // later.
        st.hour += hourOffset - Util.hourAdjustment;
        // Wraps the hour into the day: 25 becomes 1, and -1 becomes 24 - 1 = 23.
        if (st.hour >= 0) {
            st.hour = st.hour % 24;
        } else {
            st.hour = 24 - (-st.hour % 24);
        }
        hourField.setText("" + st.format());
    }

    //===================================================================
    //   UI
    //===================================================================
    private void buildUi() {
        mainPanel = new JPanel();
        buttonPanel = new JPanel();
        btnModify = new JButton();
        btnSave = new JButton();
        btnCancel = new JButton();
        labelCurrent = new JLabel();
        labelAuthority = new JLabel();
        adjustPanel = new JPanel();
        btnBack = new JButton();
        hourField = new JTextField();
        btnForward = new JButton();
        labelHint = new JLabel();
        labelWarning = new JLabel();
        labelNote = new JLabel();
        labelFirst = new JLabel();
        labelShutdown = new JLabel();
        labelFix = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Ajuste de Hora");
        // Registering itself is what lets windowClosing stop the refresher loop. DISPOSE_ON_CLOSE
        // alone would not end that loop, because it only checks the stopped flag.
        addWindowListener(this);
        getContentPane().setLayout(new AbsoluteLayout());

        mainPanel.setLayout(new AbsoluteLayout());

        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 1));

        btnModify.setText("Modificar");
        btnModify.addActionListener(this);
        buttonPanel.add(btnModify);

        btnSave.setText("Guardar");
        btnSave.addActionListener(this);
        buttonPanel.add(btnSave);

        btnCancel.setText("Cancelar");
        btnCancel.addActionListener(this);
        buttonPanel.add(btnCancel);

        // The button row sits at the bottom of the fixed 441x297 panel. Every component is placed
        // by absolute pixel coordinates.
        mainPanel.add(buttonPanel, new AbsoluteConstraints(0, 261, 441, 36));

        labelCurrent.setText("Hora Actual");
        mainPanel.add(labelCurrent, new AbsoluteConstraints(72, 189, -1, -1));

        // The instruction labels read top to bottom by their y values (18, 36, 54, 81, 99, 117,
        // 135), not in the order they are created here.
        labelAuthority.setText("Cuando la autoridad cambia las reglas c/r a ajustes de hora en el año,");
        mainPanel.add(labelAuthority, new AbsoluteConstraints(27, 18, -1, -1));

        adjustPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 5));

        btnBack.setText("< -1h");
        btnBack.addActionListener(this);
        adjustPanel.add(btnBack);

        hourField.setEditable(false);
        hourField.setHorizontalAlignment(SwingConstants.RIGHT);
        hourField.setPreferredSize(new java.awt.Dimension(70, 20));
        adjustPanel.add(hourField);

        btnForward.setText("+1h >");
        btnForward.addActionListener(this);
        adjustPanel.add(btnForward);

        mainPanel.add(adjustPanel, new AbsoluteConstraints(153, 180, 252, 36));

        labelHint.setText("Si la sgte hora está una o más horas desfasada, favor ajustar.");
        mainPanel.add(labelHint, new AbsoluteConstraints(27, 81, -1, -1));

        labelWarning.setText("puede producirse un desajuste en la hora del programa.");
        mainPanel.add(labelWarning, new AbsoluteConstraints(27, 36, -1, -1));

        labelNote.setText("(hora del programa desfasada en 1 o + horas c/r a la del PC...)");
        mainPanel.add(labelNote, new AbsoluteConstraints(27, 54, -1, -1));

        labelFirst.setText("Pero PRIMERO, si es que la hora en su computador está errónea,");
        mainPanel.add(labelFirst, new AbsoluteConstraints(27, 99, -1, -1));

        labelShutdown.setText("Apague el Layla Servidor, revise las opciones de zona horaria en el pc,");
        mainPanel.add(labelShutdown, new AbsoluteConstraints(27, 117, -1, -1));

        labelFix.setText("corrija la hora,  y sólo después de eso venga a ajustar si es necesario.");
        mainPanel.add(labelFix, new AbsoluteConstraints(27, 135, -1, -1));

        getContentPane().add(mainPanel, new AbsoluteConstraints(0, 0, 441, 297));

        pack();
    }

    private JButton btnCancel;
    private JButton btnSave;
    private JButton btnForward;
    private JButton btnBack;
    private JButton btnModify;
    private JLabel labelAuthority;
    private JLabel labelHint;
    private JLabel labelWarning;
    private JLabel labelCurrent;
    private JLabel labelNote;
    private JLabel labelFirst;
    private JLabel labelShutdown;
    private JLabel labelFix;
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JPanel adjustPanel;
    private JTextField hourField;

    //===================================================================
    //   ActionListener
    //===================================================================
    public void actionPerformed(ActionEvent e) {
        // One listener serves all five buttons, so the handler is chosen by comparing the event
        // source with each button.
        if (e.getSource() == btnModify) {
            onModify(e);
        } else if (e.getSource() == btnSave) {
            onSave(e);
        } else if (e.getSource() == btnCancel) {
            onCancel(e);
        } else if (e.getSource() == btnBack) {
            onBack(e);
        } else if (e.getSource() == btnForward) {
            onForward(e);
        }
    }

    //===================================================================
    //   WindowListener
    //===================================================================
    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        // Only the closing of this dialog stops the refresher thread.
        if (e.getSource() == this) {
            onClose(e);
        }
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    //===================================================================
    //   event handlers
    //===================================================================
    private void onModify(ActionEvent e) {
        // Entering edit mode changes only the phase; hourOffset still equals the saved adjustment.
        phase = 4;
        updateButtons();
    }

    private void onCancel(ActionEvent e) {
        // Discards the stepped hours by copying the saved adjustment back, then repaints the
        // preview.
        hourOffset = Util.hourAdjustment;
        refreshHourField();
        phase = 2;
        updateButtons();
    }

    private void onSave(ActionEvent e) {
        UtilI.commitEdits(this);
        reutil.ConfigFile adjustHourFile = new reutil.ConfigFile();
        // Writes the offset as one signed line, such as "-1", which is the format loadHourAdjust
        // parses.
        adjustHourFile.addLine("" + hourOffset);
        adjustHourFile.fileName = "ajusteHora.txt";
        try {
            // If the write fails, the error is shown and the method returns while still in edit
            // phase. Util.hourAdjustment is left untouched, so the program time does not change.
            adjustHourFile.save(dataDirectory);
        } catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        // The program-wide adjustment changes only after the file is saved, keeping the running
        // value and the stored one in step.
        Util.hourAdjustment = hourOffset;
        phase = 2;
        updateButtons();
    }

    private void onClose(WindowEvent we) {
        // Only raises the flag; the refresher thread hides and disposes the dialog when it next
        // checks it.
        stopped = true;
    }

    private void onBack(ActionEvent e) {
        // Each step moves the preview by one hour and re-evaluates the limits, which may disable
        // the button just used.
        --hourOffset;
        refreshHourField();
        updateButtons();
    }

    private void onForward(ActionEvent e) {
        ++hourOffset;
        refreshHourField();
        updateButtons();
    }

}
