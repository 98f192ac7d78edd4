/*
 * Builds a single-selection list with Aceptar and Cancelar buttons and records the chosen index
 * and value only on accept. A double click and Aceptar both go through accept, while Cancelar just
 * disposes. The constructor builds, packs and centers the window without showing it. After the
 * caller's setVisible(true) returns on a modal dialog, the getters give the result.
 */
package reutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick one of a list of options; the constructor returns once the window is closed.
 * Nothing is selected when it is cancelled.
 */
public class SelectionDialog extends JDialog
{
    private final JList list;
    /**
     * -1 and null mean nothing was accepted.
     */
    private int selectedIndex = -1;
    private Object selectedValue = null;

    public SelectionDialog(Window owner, boolean modal, String title, Object[] options)
    {
        // A true modal maps to APPLICATION_MODAL, which blocks input to all the application's
        // windows, and false maps to MODELESS.
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        list = new JList(options);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click accepts the item the clicks have just selected.
                if (e.getClickCount() == 2) accept();
            }
        });
        JButton ok = new JButton("Aceptar");
        ok.addActionListener(e -> accept());
        JButton cancel = new JButton("Cancelar");
        // Cancelling leaves the fields untouched, so the index stays -1 and the value stays null.
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        UtilI.center(this);
    }

    public SelectionDialog(Window owner, boolean modal, String title, List options)
    {
        // The list is copied into an array, so later changes to it do not reach the dialog, and a
        // null list throws NullPointerException.
        this(owner, modal, title, options.toArray());
    }

    private void accept()
    {
        // With nothing selected the dialog stays open, so Aceptar does nothing until an item is
        // picked.
        if (list.getSelectedIndex() == -1) return;
        selectedIndex = list.getSelectedIndex();
        selectedValue = list.getSelectedValue();
        dispose();
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public Object getSelectedValue()
    {
        return selectedValue;
    }

    /**
     * Returns the same value as getSelectedValue.
     */
    public Object getSelection()
    {
        return getSelectedValue();
    }
}
