/*
 * Modal or modeless Swing dialog with two date fields; Aceptar parses both and stores a DateRange
 * before closing, and Cancelar closes without storing anything. The caller reads the choice
 * through getResult once the dialog has been disposed.
 */
package reutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for a period as two dates, dd/mm/yyyy; the constructor returns once the window is closed.
 * getResult is null when it is cancelled.
 */
public class PeriodPickerDialog extends JDialog
{
    private final JTextField fromField = new JTextField(10);
    private final JTextField toField = new JTextField(10);
    private DateRange result = null;

    /**
     * The constructor builds, packs and centers the dialog but does not show it; the caller shows
     * it, and with modal true setVisible(true) then blocks the whole application until the dialog
     * is disposed.
     */
    public PeriodPickerDialog(Window owner, boolean modal)
    {
        super(owner, "Per\u00edodo", modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.add(new JLabel("Desde (dd/mm/aaaa):"));
        fields.add(fromField);
        fields.add(new JLabel("Hasta (dd/mm/aaaa):"));
        fields.add(toField);
        JButton ok = new JButton("Aceptar");
        ok.addActionListener(e -> accept());
        JButton cancel = new JButton("Cancelar");
        // Cancel only disposes, so result stays null; closing the window by its frame has the same
        // outcome.
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        UtilI.center(this);
    }

    private void accept()
    {
        try
        {
            // Both fields are parsed before result is set, so a bad second date leaves result null
            // and the dialog open with an error message.
            DateValue from = parse(fromField.getText());
            DateValue to = parse(toField.getText());
            result = new DateRange(from, to);
            dispose();
        }
        catch (RuntimeException ex)
        {
            UtilI.showError(this, "Fecha inv\u00e1lida; use dd/mm/aaaa.");
        }
    }

    private static DateValue parse(String s)
    {
        // Splits on either / or -, so the two separators may be mixed; input that gives anything
        // but three parts, such as "3-4", throws.
        String[] p = s.trim().split("[/-]");
        if (p.length != 3) throw new IllegalArgumentException(s);
        return new DateValue(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    /**
     * Null until Aceptar succeeds with two valid dates.
     */
    public DateRange getResult()
    {
        return result;
    }
}
