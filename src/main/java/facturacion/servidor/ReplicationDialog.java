/*
 * Dialog for the first-key settings: a master key stored in Config and, for each company, a first
 * key and a required flag stored in Empresa. The companies vector passed in is both the table's
 * data source and the in-memory state, and a table row index is used directly as the index into
 * that vector. Each action writes to the database through ServerConfig.db and then updates the
 * matching DocumentRecord. It then rebuilds the table from the vector and refreshes the buttons,
 * so the display changes only after the writes succeed.
 */
package facturacion.servidor;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Util;
import reutil.UtilI;

/**
 * Handles every button through one actionPerformed, which dispatches on the event source.
 */
public class ReplicationDialog extends JDialog implements ActionListener {
    /**
     * Rebuilt from companies on each fillTable call, with rows in vector order.
     */
    private DataTable tableModel;
    /**
     * Holds DocumentRecord elements, which are cast on every access.
     */
    private Vector companies;

    private JButton obligatoryButton;
    private JButton firstKeyButton;
    private JButton browseButton;
    private JButton removeFirstKeyButton;
    private JButton clearButton;
    private JLabel masterKeyLabel;
    private JLabel companiesLabel;
    private JLabel modifyLabel;
    private JLabel infoLabelOne;
    private JLabel infoLabelTwo;
    private JLabel infoLabelThree;
    private JLabel infoLabelFour;
    private JPanel buttonPanel;
    private JPanel mainPanel;
    private JScrollPane tableScroll;
    private JTable companiesTable;
    private JTextField masterKeyField;

    /**
     * buildUi must run first so that the table and buttons exist, and companies must be set before
     * loadState because fillTable reads it. If loading fails, the error is shown, the dialog is
     * disposed and initWindow is never reached.
     */
    public ReplicationDialog(JFrame parent, boolean modal, Vector companies) {
        super(parent, modal);
        buildUi();
        companiesTable.getSelectionModel().addListSelectionListener(new CompanyTableSelectionListener(this));
        this.companies = companies;
        try {
            loadState();
        } catch (Exception ex) {
            UtilI.showError(this, ex);
            dispose();
            return;
        }
        updateButtons();
        UtilI.initWindow(this);
    }

    private void loadState() throws Exception {
        DbSession db = ServerConfig.db;
        // The master key is read only here; after this, editMasterKey and clearMasterKey keep the
        // field in step without reloading it.
        masterKeyField.setText(String.valueOf(DbHelper.queryValue(db, "SELECT primeraClaveMaestra FROM Config")));
        fillTable();
        updateButtons();
    }

    /**
     * Builds a fresh model each time rather than editing cells, so its rows mirror companies
     * exactly. Column widths pair with the four columns by position.
     */
    private void fillTable() {
        tableModel = new DataTable();
        for (int i = 0; i < companies.size(); i++) {
            DocumentRecord c = (DocumentRecord) companies.get(i);
            tableModel.addRow(new Object[]{c.rut, c.name, c.primeraClave, Boolean.valueOf(c.exigirPrimeraClave)});
        }
        String[] columns = {"RUT", "Nombre", "Primera Clave", "Obligatoria?"};
        int[] widths = {17, 53, 20, 17};
        tableModel.setColumnNames(columns);
        UtilI.setTableModel(companiesTable, widths, tableModel);
    }

    /**
     * Row actions need at least one selected row, since getSelectedRow is -1 when none is
     * selected. The clear button needs a non-empty master key. Called by the selection listener
     * and after every action, so button states match the current table and field.
     */
    final void updateButtons() {
        int row = companiesTable.getSelectedRow();
        firstKeyButton.setEnabled(row != (-1));
        obligatoryButton.setEnabled(row != (-1));
        removeFirstKeyButton.setEnabled(row != (-1));
        clearButton.setEnabled(masterKeyField.getText().length() != 0);
    }

    private void buildUi() {
        mainPanel = new JPanel();
        companiesLabel = new JLabel();
        tableScroll = new JScrollPane();
        companiesTable = new JTable();
        masterKeyLabel = new JLabel();
        masterKeyField = new JTextField();
        buttonPanel = new JPanel();
        removeFirstKeyButton = new JButton();
        modifyLabel = new JLabel();
        firstKeyButton = new JButton();
        obligatoryButton = new JButton();
        browseButton = new JButton();
        infoLabelOne = new JLabel();
        infoLabelTwo = new JLabel();
        infoLabelThree = new JLabel();
        infoLabelFour = new JLabel();
        clearButton = new JButton();

        // This setting alone does not let the window's close control dispose the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Replicación");
        getContentPane().setLayout(new AbsoluteLayout());
        mainPanel.setLayout(new AbsoluteLayout());

        companiesLabel.setText("Empresas");
        mainPanel.add(companiesLabel, new AbsoluteConstraints(18, 63, -1, -1));
        // Placeholder model of four empty rows and no columns, replaced by fillTable once
        // companies are known.
        companiesTable.setModel(new DefaultTableModel(new Object[][]{new Object[0], new Object[0], new Object[0], new Object[0]}, new String[0]));
        tableScroll.setViewportView(companiesTable);
        mainPanel.add(tableScroll, new AbsoluteConstraints(18, 81, 477, 108));
        masterKeyLabel.setText("Primera Clave Maestra:");
        mainPanel.add(masterKeyLabel, new AbsoluteConstraints(18, 18, -1, -1));
        // The master key cannot be typed here; it changes only through the "..." and "x" buttons.
        masterKeyField.setEditable(false);
        mainPanel.add(masterKeyField, new AbsoluteConstraints(18, 36, 108, -1));
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        removeFirstKeyButton.setText("Quitar Primera Clave");
        removeFirstKeyButton.addActionListener(this);
        buttonPanel.add(removeFirstKeyButton);
        modifyLabel.setText("Modificar:");
        buttonPanel.add(modifyLabel);
        firstKeyButton.setText("Primera Clave");
        firstKeyButton.addActionListener(this);
        buttonPanel.add(firstKeyButton);
        obligatoryButton.setText("Obligatoriedad");
        obligatoryButton.addActionListener(this);
        buttonPanel.add(obligatoryButton);
        mainPanel.add(buttonPanel, new AbsoluteConstraints(18, 189, 477, 36));
        browseButton.setText("...");
        browseButton.addActionListener(this);
        mainPanel.add(browseButton, new AbsoluteConstraints(126, 36, -1, -1));
        infoLabelOne.setText("Layla-cliente al iniciar pide una primera clave,");
        mainPanel.add(infoLabelOne, new AbsoluteConstraints(18, 243, -1, -1));
        infoLabelTwo.setText("que es obligatoria para ingresar a una empresa si así se desea.");
        mainPanel.add(infoLabelTwo, new AbsoluteConstraints(18, 261, -1, -1));
        infoLabelThree.setText("La que usted indique como primera clave maestra, servirá para todas las empresas,");
        mainPanel.add(infoLabelThree, new AbsoluteConstraints(18, 279, -1, -1));
        infoLabelFour.setText("aunque en la ficha de cada empresa usted indique otra(s).");
        mainPanel.add(infoLabelFour, new AbsoluteConstraints(18, 297, -1, -1));
        clearButton.setText("x");
        clearButton.addActionListener(this);
        mainPanel.add(clearButton, new AbsoluteConstraints(180, 36, -1, -1));
        getContentPane().add(mainPanel, new AbsoluteConstraints(0, 0, 513, 324));
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches by comparing the event source with each button's identity.
        if (e.getSource() == firstKeyButton) setFirstKeyForSelected(e); else if (e.getSource() == browseButton) editMasterKey(e); else if (e.getSource() == obligatoryButton) toggleObligatory(e); else if (e.getSource() == clearButton) clearMasterKey(e); else if (e.getSource() == removeFirstKeyButton) removeFirstKeyForSelected(e);
    }

    /**
     * A null prompt result means cancel, and nothing is written. The same key is written to every
     * selected company, one statement per row. If one write fails, the earlier rows are already
     * written and their records updated, but the method returns before refreshing the table.
     */
    private void setFirstKeyForSelected(ActionEvent e) {
        String key = UtilI.promptText(this, "Primera clave?");
        if (key == null) return;
        int[] rows = companiesTable.getSelectedRows();
        try {
            for (int i = 0; i < rows.length; i++) {
                DocumentRecord c = (DocumentRecord) companies.get(rows[i]);
                // quotes are doubled so the typed key cannot break the statement
                DbHelper.execute(ServerConfig.db, "UPDATE Empresa SET primeraClave='" + key.replace("'", "''") + "' WHERE rut='" + c.rut + "'");
                c.primeraClave = key;
            }
        } catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        fillTable();
        updateButtons();
    }

    /**
     * The prompt starts with the current field text. The field is updated only after the database
     * write succeeds, and updateButtons then enables the clear button for a non-empty key.
     */
    private void editMasterKey(ActionEvent e) {
        String key = UtilI.promptTextWithDefault(this, "Primera clave maestra?", masterKeyField.getText());
        if (key == null) return;
        try {
            // quotes are doubled so the typed key cannot break the statement
            DbHelper.execute(ServerConfig.db, "UPDATE Config SET primeraClaveMaestra='" + key.replace("'", "''") + "'");
        } catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        masterKeyField.setText(key);
        updateButtons();
    }

    /**
     * Each selected company's flag is flipped on its own, so a mixed selection stays mixed: two
     * rows holding true and false become false and true. Cancelling the prompt aborts with no
     * change.
     */
    private void toggleObligatory(ActionEvent e) {
        String key = UtilI.promptText(this, "Primera clave?");
        if (key == null) return;
        int[] rows = companiesTable.getSelectedRows();
        try {
            for (int i = 0; i < rows.length; i++) {
                DocumentRecord c = (DocumentRecord) companies.get(rows[i]);
                // The new database value is derived from the record's current flag, and the record
                // is flipped only after that write succeeds.
                DbHelper.execute(ServerConfig.db, "UPDATE Empresa SET exigirPrimeraClave=" + Util.toSqlBoolean(!c.exigirPrimeraClave) + " WHERE rut='" + c.rut + "'");
                c.exigirPrimeraClave = !c.exigirPrimeraClave;
            }
        } catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        fillTable();
        updateButtons();
    }

    /**
     * Stores an empty master key. The field is emptied only after the write succeeds, and
     * updateButtons then disables the clear button.
     */
    private void clearMasterKey(ActionEvent e) {
        try {
            DbHelper.execute(ServerConfig.db, "UPDATE Config SET primeraClaveMaestra=''");
        } catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        masterKeyField.setText("");
        updateButtons();
    }

    /**
     * Shows no prompt: each selected company gets an empty first key and its required flag turned
     * off, in both the database and its record.
     */
    private void removeFirstKeyForSelected(ActionEvent e) {
        int[] rows = companiesTable.getSelectedRows();
        try {
            for (int i = 0; i < rows.length; i++) {
                DocumentRecord c = (DocumentRecord) companies.get(rows[i]);
                DbHelper.execute(ServerConfig.db, "UPDATE Empresa SET primeraClave='', exigirPrimeraClave=0 WHERE rut='" + c.rut + "'");
                c.primeraClave = "";
                c.exigirPrimeraClave = false;
            }
        } catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        fillTable();
        updateButtons();
    }
}
