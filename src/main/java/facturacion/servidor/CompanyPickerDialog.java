/*
 * Provides a modal picker that lists every company from CompanyService and lets the user choose
 * one by selection and Aceptar, a double-click, Enter in the list, or a typed search. Each way of
 * choosing stores the record in selected and disposes the dialog, while Cancelar or closing the
 * window leaves it null. Callers read the choice through getResult or its two aliases. Typed text
 * starting with a digit is looked up as a RUT; other text is matched against the names already
 * loaded in the list.
 */
package facturacion.servidor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import facturacion.config.Configuracion;
import reutil.CodeValidator;
import reutil.DocumentRecord;
import reutil.SelectionDialog;
import reutil.Util;
import reutil.UtilI;

public class CompanyPickerDialog extends JDialog implements ActionListener, KeyListener, MouseListener, WindowListener, ListSelectionListener {
    
    /**
     * The three constructors differ only in owner type and title. Each builds the controls, loads
     * the list, focuses the search field and disables Aceptar until a row is selected.
     */
    public CompanyPickerDialog(JDialog parent, boolean modal) {
        super(parent, modal);
        buildUi();
        loadCompanies();
        searchField.requestFocus();
        updateAcceptEnabled();
        UtilI.center((Window)this);
    }
    
    public CompanyPickerDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        buildUi();
        loadCompanies();
        searchField.requestFocus();
        updateAcceptEnabled();
        UtilI.center((Window)this);
    }
    
    public CompanyPickerDialog(JFrame parent, boolean modal, String title) {
        super(parent, title, modal);
        buildUi();
        loadCompanies();
        searchField.requestFocus();
        updateAcceptEnabled();
        UtilI.center((Window)this);
    }
    
    private void updateAcceptEnabled() {
        acceptButton.setEnabled(companyList.getSelectedIndex() != -1);
    }
    
    /**
     * On failure the error is shown and the list stays empty.
     */
    private void loadCompanies() {
        try {
            companyList.setListData(CompanyService.listCompanies(Configuracion.database));
        } catch (Exception ex) {
            UtilI.showException(this, ex);
        }
    }

    /**
     * The list listens for keys, selection changes and mouse clicks; the search field listens for
     * Enter (as an action) and for keys.
     */
    private void buildUi() {
        mainPanel = new JPanel();
        cancelButton = new JButton();
        listScroll = new JScrollPane();
        companyList = new JList();
        acceptButton = new JButton();
        searchLabel = new JLabel();
        searchField = new JTextField();
        listLabel = new JLabel();

        getContentPane().setLayout(new AbsoluteLayout());

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Seleccione Empresa");
        addWindowListener(this);

        mainPanel.setLayout(new AbsoluteLayout());

        cancelButton.setText("Cancelar");
        cancelButton.addActionListener(this);
        mainPanel.add(cancelButton, new AbsoluteConstraints(250, 430, -1, -1));

        companyList.addKeyListener(this);
        companyList.addListSelectionListener(this);
        companyList.addMouseListener(this);
        listScroll.setViewportView(companyList);

        mainPanel.add(listScroll, new AbsoluteConstraints(20, 80, 310, 340));

        acceptButton.setText("Aceptar");
        acceptButton.addActionListener(this);
        mainPanel.add(acceptButton, new AbsoluteConstraints(170, 430, -1, -1));

        searchLabel.setText("Busque por RUT o palabra clave");
        mainPanel.add(searchLabel, new AbsoluteConstraints(20, 20, -1, -1));

        searchField.addActionListener(this);
        searchField.addKeyListener(this);
        mainPanel.add(searchField, new AbsoluteConstraints(20, 40, 110, -1));

        listLabel.setText("o seleccione de la lista");
        mainPanel.add(listLabel, new AbsoluteConstraints(20, 60, -1, -1));

        getContentPane().add(mainPanel, new AbsoluteConstraints(0, 0, 350, 460));

        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            onCancel(e);
        } else if (e.getSource() == acceptButton) {
            onAccept(e);
        } else if (e.getSource() == searchField) {
            onSearch(e);
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getSource() == companyList) {
            onEnterKey(e);
        } else if (e.getSource() == searchField) {
            onMoveSelection(e);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {}
    @Override
    public void keyTyped(KeyEvent e) {}
    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == companyList) {
            onListClick(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {}
    @Override
    public void mouseExited(MouseEvent e) {}
    @Override
    public void mousePressed(MouseEvent e) {}
    @Override
    public void mouseReleased(MouseEvent e) {}
    @Override
    public void windowActivated(WindowEvent e) {}
    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowClosing(WindowEvent e) {
        if (e.getSource() == this) {
            closeDialog(e);
        }
    }

    @Override
    public void windowDeactivated(WindowEvent e) {}
    @Override
    public void windowDeiconified(WindowEvent e) {}
    @Override
    public void windowIconified(WindowEvent e) {}
    @Override
    public void windowOpened(WindowEvent e) {}
    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() == companyList) {
            onSelectionChanged(e);
        }
    }

    /**
     * Down arrow in the search field moves into the list. With no selection it picks row 0 if
     * there is one; otherwise it moves to the next row, stopping at the last. For example, with 3
     * rows and row 2 selected, nothing changes. Focus moves to the list either way.
     */
    private void onMoveSelection(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_DOWN) {
            return;
        }
        int i;
        i = companyList.getSelectedIndex();
        if (i == -1) {
            if (companyList.getModel().getSize() > 0) {
                companyList.setSelectedIndex(0);
            }
        } else {
            if (i < companyList.getModel().getSize()-1) {
                companyList.setSelectedIndex(i+1);
            }
        }
        companyList.requestFocus();
    }

    /**
     * Enter in the list picks the selected row; with nothing selected it does nothing.
     */
    private void onEnterKey(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_ENTER) {
            return;
        }
        if (companyList.getSelectedValue() == null) {
            return;
        }
        selected = companyList.getSelectedValue();
        setVisible(true);
        dispose();
    }

    private void onSearch(ActionEvent e) {
        // After normalizing, text of one character or fewer is ignored.
        searchField.setText(Util.normalizeText(searchField.getText()));
        if (searchField.getText().length() <= 1) {
            return;
        }
        // text starting with a digit is taken as a RUT, otherwise as a keyword or part of the name
        if (CodeValidator.isNumeric(searchField.getText().substring(0,1), 0)) {
            // RUT path: the text is reformatted and looked up directly. A missing company gives a
            // message and leaves the dialog open.
            searchField.setText(Util.formatRut(searchField.getText()));
            DocumentRecord empresa;
            empresa = null;
            try {
                empresa = ServerConfig.findCompany(searchField.getText());
            } catch (Exception ex) {
                UtilI.showException(this, ex);
                return;
            }
            if (empresa == null) {
                UtilI.showMessage(this, "No hay empresa con ese RUT");
                return;
            }
            selected = empresa;
            setVisible(false);
            dispose();
            return;
        }
        String textoUpper;
        Vector coincidencias;
        DocumentRecord doc;
        int i;
        // The keyword path scans the loaded list once. An exact RUT match wins at once; otherwise
        // every name containing the uppercased text is collected. For example, "sur" matches
        // "Comercial Sur" and "Sur Ltda", so a second dialog lists both to choose from. A single
        // match is taken directly, and no match leaves the dialog open.
        textoUpper = searchField.getText().toUpperCase();
        coincidencias = new Vector();
        for (i=0;i<companyList.getModel().getSize();i++) {
            doc = (DocumentRecord)companyList.getModel().getElementAt(i);
            if (doc.rut.equalsIgnoreCase(textoUpper)) {
                selected = doc;
                setVisible(false);
                dispose();
                return;
            }
            if (doc.name.toUpperCase().indexOf(textoUpper) != -1) {
                coincidencias.add(doc);
            }
        }
        if (coincidencias.size() == 0) {
            return;
        }
        if (coincidencias.size() == 1) {
            selected = coincidencias.get(0);
        } else {
            SelectionDialog listDialog;
            listDialog = new SelectionDialog(this, true, "Seleccione Empresa", coincidencias);
            if (listDialog.getSelectedValue() == null) {
                return;
            }
            selected = listDialog.getSelectedValue();
        }
        setVisible(false);
        dispose();
    }

    /**
     * Keeps Aceptar in step with the selection and scrolls the selected row into view, as after a
     * Down-arrow move.
     */
    private void onSelectionChanged(ListSelectionEvent e) {
        acceptButton.setEnabled(companyList.getSelectedIndex() != -1);
        companyList.ensureIndexIsVisible(companyList.getSelectedIndex());
    }

    /**
     * Takes the selected row as the choice; with nothing selected it does nothing.
     */
    private void onAccept(ActionEvent e) {
        if (companyList.getSelectedIndex() == -1) {
            return;
        }
        selected = companyList.getSelectedValue();
        setVisible(true);
        dispose();
    }

    /**
     * A click on a row enables Aceptar; a click count of exactly two also takes that row as the
     * choice.
     */
    private void onListClick(MouseEvent e) {
        if (companyList.getSelectedIndex() == -1) {
            return;
        }
        acceptButton.setEnabled(true);
        if (e.getClickCount() == 2) {
            selected = companyList.getSelectedValue();
            setVisible(true);
            dispose();
        }
    }

    private void onCancel(ActionEvent e) {
        setVisible(false);
        dispose();
    }

    /**
     * Returns null when the dialog was cancelled or closed without a choice.
     */
    public DocumentRecord getResult() {
        return (DocumentRecord)selected;
    }

    private void closeDialog(WindowEvent e) {
        setVisible(false);
        dispose();
    }

    /**
     * Chosen record, set by the choosing handlers just before dispose.
     */
    private Object selected;
    private JButton acceptButton;
    private JButton cancelButton;
    private JLabel searchLabel;
    private JLabel listLabel;
    private JPanel mainPanel;
    private JScrollPane listScroll;
    private JList companyList;
    private JTextField searchField;

    /**
     * Same value as getResult.
     */
    public DocumentRecord getSeleccion() {
        return getResult();
    }

    /**
     * Same value as getResult.
     */
    public DocumentRecord getSelectedCompany() {
        return getResult();
    }

}
