/*
 * Provides a Swing dialog to browse, add, edit and delete company records and to keep each
 * company's data directory under datos in step with them. A state value held in mode decides which
 * buttons and fields are live. Every handler sets mode and then calls updateButtons, which in
 * standalone use also closes the dialog as soon as the mode leaves adding. Records are read
 * through ServerConfig and written through CompanyService against Configuracion.database, while
 * directory work goes through Util. A successful save stores the record in result, which callers
 * read with getResult.
 */
package facturacion.servidor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import facturacion.config.Configuracion;
import reutil.CodeValidator;
import reutil.ConectorBD;
import reutil.ConnectionParams;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.SelectionDialog;
import reutil.Util;
import reutil.UtilI;

public class CompanyDialog extends javax.swing.JDialog implements ActionListener, WindowListener {
    
    /**
     * The code argument is the RUT to preload, or null. Standalone use puts the dialog straight
     * into adding mode and makes it close itself after one successful save or a cancel.
     */
    public CompanyDialog(JFrame parent, boolean modal, String code, boolean standalone) {
        super(parent, modal);
        this.standalone = standalone;
        setup(code);
    }
    
    /**
     * In standalone use, a supplied code fixes the RUT field. A code that passes the RUT check
     * sets country 1 and shows Chile; any other code sets country 0 and leaves the country blank.
     * Outside standalone use, the code is looked up and shown, giving mode 2, or a null code
     * clears the form, giving mode 1.
     */
    private void setup(String code) {
        buildUi();
        if (standalone) {
            company = new DocumentRecord();
            if (code == null) {
                company.country = 1;
                countryField.setText("Chile");
            } else {
                if (CodeValidator.isValidRut(code)) {
                    company.country = 1;
                    countryField.setText("Chile");
                } else {
                    company.country = 0;
                    countryField.setText("");
                }
                rutLocked = true;
                rutField.setText(code);
            }
            // Mode 3 must be set before updateButtons, or the standalone check there would close
            // the dialog at once.
            mode = 3;
            updateButtons();
            // Focus goes to the first field the user can type in, which is the name when the RUT
            // is fixed.
            if (rutLocked) {
                nameField.requestFocus();
            } else {
                rutField.requestFocus();
            }
        } else {
            loadCompany(code);
            if (code != null) {
                mode = 2;
            } else {
                mode = 1;
            }
            updateButtons();
        }
        UtilI.center((Window)this);
    }
    
    /**
     * Enables controls from mode. Buscar and Agregar are live in modes 1 and 2; Modificar,
     * Eliminar and the password reset only in 2; Guardar, Cancelar and the country button in 3 and
     * 4. The RUT field is editable only while adding or editing, and never once rutLocked is set.
     * In standalone use, any mode other than 3 hides and disposes the dialog instead.
     */
    private void updateButtons() {
        if (standalone && (mode != 3)) {
            setVisible(false);
            dispose();
            return;
        }
        searchButton.setEnabled((mode == 2) || (mode == 1));
        addButton.setEnabled((mode == 2) || (mode == 1));
        cancelButton.setEnabled((mode == 3) || (mode == 4));
        editButton.setEnabled((mode == 2));
        saveButton.setEnabled((mode == 3) || (mode == 4));
        deleteButton.setEnabled((mode == 2));
        forgotPasswordButton.setEnabled((mode == 2));
        countryButton.setEnabled((mode == 3) || (mode == 4));
        rutField.setEditable((rutLocked == false) && ((mode == 3) || (mode == 4)));
        nameField.setEditable((mode == 3) || (mode == 4));
    }
    
    /**
     * A null code starts a fresh empty record and clears the fields. Otherwise the record is
     * fetched; if that throws, the error is shown and the previous record and fields stay as they
     * were. Country code 1 shows Chile, 2 shows Perú, and any other value shows México.
     */
    private void loadCompany(String code) {
        if (code == null) {
            company = new DocumentRecord();
            rutField.setText("");
            nameField.setText("");
            countryField.setText("");
            return;
        }
        try {
            company = ServerConfig.findCompany(code);
        } catch (Exception e) {
            UtilI.showException(this, e);
            return;
        }
        if (company.country == 1) {
            countryField.setText("Chile");
        } else if (company.country == 2) {
            countryField.setText("Perú");
        } else {
            countryField.setText("México");
        }
        rutField.setText(code);
        nameField.setText(company.name);
    }

    /**
     * Creates every control and places it at fixed pixel positions with AbsoluteLayout. All
     * buttons and the name field send their actions to this dialog's actionPerformed.
     */
    private void buildUi() {
        buttonGroup = new ButtonGroup();
        mainPanel = new JPanel();
        nameLabel = new JLabel();
        nameField = new JTextField();
        rutLabel = new JLabel();
        searchButton = new JButton();
        rutField = new JTextField();
        buttonPanel = new JPanel();
        deleteButton = new JButton();
        addButton = new JButton();
        editButton = new JButton();
        saveButton = new JButton();
        cancelButton = new JButton();
        forgotPasswordButton = new JButton();
        countryLabel = new JLabel();
        countryField = new JTextField();
        countryButton = new JButton();
        noteLabel = new JLabel();
        subNoteLabel = new JLabel();

        // Closing the window also passes through windowClosing, which hides and disposes the
        // dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Empresas");
        addWindowListener(this);

        getContentPane().setLayout(new AbsoluteLayout());

        mainPanel.setLayout(new AbsoluteLayout());

        nameLabel.setText("Nombre");
        mainPanel.add(nameLabel, new AbsoluteConstraints(18, 81, -1, -1));

        // Pressing Enter in the name field runs the same save as Guardar.
        nameField.addActionListener(this);
        mainPanel.add(nameField, new AbsoluteConstraints(99, 81, 306, -1));

        rutLabel.setText("RUT/RUC");
        mainPanel.add(rutLabel, new AbsoluteConstraints(18, 54, -1, -1));

        searchButton.setText("Buscar");
        searchButton.addActionListener(this);
        mainPanel.add(searchButton, new AbsoluteConstraints(342, 18, -1, -1));

        rutField.setToolTipText("Ingrese el RUT completo.");
        mainPanel.add(rutField, new AbsoluteConstraints(99, 54, 90, -1));

        deleteButton.setText("Eliminar");
        deleteButton.addActionListener(this);
        buttonPanel.add(deleteButton);

        addButton.setText("Agregar");
        addButton.addActionListener(this);
        buttonPanel.add(addButton);

        editButton.setText("Modificar");
        editButton.addActionListener(this);
        buttonPanel.add(editButton);

        saveButton.setText("Guardar");
        saveButton.addActionListener(this);
        buttonPanel.add(saveButton);

        cancelButton.setText("Cancelar");
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);

        mainPanel.add(buttonPanel, new AbsoluteConstraints(0, 135, 432, 36));

        forgotPasswordButton.setText("Olvido de Password...");
        forgotPasswordButton.addActionListener(this);
        mainPanel.add(forgotPasswordButton, new AbsoluteConstraints(270, 189, -1, -1));

        countryLabel.setText("País");
        mainPanel.add(countryLabel, new AbsoluteConstraints(18, 27, -1, -1));

        // The country is read-only here and changes only through the "..." button, which also sets
        // company.country.
        countryField.setEditable(false);
        countryField.setText("Chile");
        mainPanel.add(countryField, new AbsoluteConstraints(99, 27, 90, -1));

        countryButton.setText("...");
        countryButton.addActionListener(this);
        mainPanel.add(countryButton, new AbsoluteConstraints(189, 27, -1, -1));

        noteLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        noteLabel.setText("Si tiene 3 o más empresas, recuerde seguir instrucciones");
        mainPanel.add(noteLabel, new AbsoluteConstraints(18, 225, -1, -1));

        subNoteLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        subNoteLabel.setText("que están en subdirectorio doc/multiempresa.");
        mainPanel.add(subNoteLabel, new AbsoluteConstraints(18, 243, -1, -1));

        getContentPane().add(mainPanel, new AbsoluteConstraints(0, 0, 432, 261));

        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == nameField) {
            onSubmit(e);
        } else if (e.getSource() == searchButton) {
            onSearch(e);
        } else if (e.getSource() == deleteButton) {
            onDelete(e);
        } else if (e.getSource() == addButton) {
            onAdd(e);
        } else if (e.getSource() == editButton) {
            onEdit(e);
        } else if (e.getSource() == saveButton) {
            onSave(e);
        } else if (e.getSource() == cancelButton) {
            onCancel(e);
        } else if (e.getSource() == forgotPasswordButton) {
            onForgotPassword(e);
        } else if (e.getSource() == countryButton) {
            onChooseCountry(e);
        }
    }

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

    private void onSubmit(ActionEvent e) {
        save();
    }

    /**
     * After confirmation, this opens the company's own embedded H2 database under a connection
     * name built from its RUT. It replaces the stored password of user ADMIN with the hash of a
     * fixed default, then shuts the database down and unregisters the connection. Any exception is
     * shown and DbHelper.reset is called. The success message appears only when every step
     * finished.
     */
    private void onForgotPassword(ActionEvent e) {
        if (!UtilI.confirm(
                this,
                "Si ha olvidado los passwords para administrar usuarios de la empresa,\n" +
                "es posible reponer el password original para el usuario ADMIN.\n" +
                "Se recomienda después, que mientras establece una nueva password para ADMIN,\n" +
                "mantenga el software definido sólo para uso en este equipo, no en red.\n" +
                "Está SEGURO de hacer esto?")) {
            return;
        }
        ConectorBD conector;
        try {
            // The same name string is given to the connector, the session's companyRut and the
            // unregister call, so the three must stay equal.
            conector = new ConectorBD(company.rut + "_olvido_pass");
            String url = "jdbc:h2:file:datos/emp_" + company.rut + "/bd/bd";
            conector.setParameters(new ConnectionParams("org.h2.Driver", url, "sa", ""));
            DbHelper.register(conector, false);
            DbSession sesion = new DbSession();
            sesion.companyRut = company.rut + "_olvido_pass";
            sesion.mode = 1;
            String passwordHasheado = DbSession.hashPassword("123456");
            String sql = "UPDATE Usuario SET Password='" + passwordHasheado + "' WHERE Nick='ADMIN'";
            DbHelper.executeUpdate(sesion, sql);
            // SHUTDOWN closes the embedded H2 database so its files are released before the
            // connection is unregistered.
            DbHelper.execute(sesion, "SHUTDOWN");
            DbHelper.unregister(company.rut + "_olvido_pass");
        } catch (Exception ex) {
            UtilI.showException(this, ex);
            DbHelper.reset();
            return;
        }
        UtilI.showMessage(this, "El password para el usuario ADMIN ha sido reiniciado.");
    }

    /**
     * Reads the picker's result once its constructor returns. A record is reloaded by its RUT so
     * the fields show stored data, and the dialog moves to mode 2; a null result leaves everything
     * as it was.
     */
    private void onSearch(ActionEvent e) {
        CompanyPickerDialog pickerDialog = new CompanyPickerDialog(this, true);
        if (pickerDialog.getResult() == null) {
            return;
        }
        company = pickerDialog.getResult();
        loadCompany(company.rut);
        mode = 2;
        updateButtons();
    }

    /**
     * Clears the form and defaults the country to Chile before the user types the RUT.
     */
    private void onAdd(ActionEvent e) {
        loadCompany((String)null);
        company.country = 1;
        countryField.setText("Chile");
        mode = 3;
        updateButtons();
        rutField.requestFocus();
    }

    /**
     * Remembers the RUT shown before editing. Save passes it to updateCompany to find the stored
     * row and to rename the data directory; cancel reloads the record stored under it.
     */
    private void onEdit(ActionEvent e) {
        originalRut = rutField.getText();
        mode = 4;
        updateButtons();
    }

    /**
     * The database record is removed first, and if that throws nothing else happens. Only then is
     * datos/emp_<rut> deleted. A false result or an exception there shows the absolute path to
     * remove by hand, and the form is still cleared to mode 1.
     */
    private void onDelete(ActionEvent e) {
        if (!UtilI.confirm(this,
                "Está completamente SEGURO de eliminarla?\n" +
                "ESTO TAMBIÉN ELIMINARÁ TODA LA INFORMACIÓN REGISTRADA DE LA EMPRESA\n")) {
            return;
        }
        boolean success;
        try {
            CompanyService.deleteCompany(Configuracion.database, company.rut);
            success = true;
        } catch (Exception ex) {
            UtilI.showException(this, ex);
            return;
        }
        try {
            success = Util.deleteDirectory("datos" + File.separator + "emp_" + company.rut);
        } catch (Exception e2) {
            success = false;
        }
        if (!success) {
            UtilI.showError(this,
                    "Se eliminó el registro de la empresa, pero no se logró\n" +
                    "eliminar sus archivos, debido a que posiblemente alguno se encuentre en uso.\n" +
                    "Deberá usted efectuar la eliminación manualmente.\n" +
                    "El directorio que debe eliminar es:\n" +
                    new File("datos" + File.separator + "emp_" + company.rut).getAbsolutePath());
        }
        loadCompany((String)null);
        mode = 1;
        updateButtons();
    }

    /**
     * Cancelling an edit (mode 4) reloads the record stored under originalRut, discarding typed
     * changes; cancelling an add falls back to an empty form. In standalone use, the resulting
     * mode makes updateButtons close the dialog.
     */
    private void onCancel(ActionEvent e) {
        if (mode == 4) {
            loadCompany(originalRut);
            mode = 2;
        } else {
            loadCompany((String)null);
            mode = 1;
        }
        updateButtons();
    }

    private void onSave(ActionEvent e) {
        save();
    }

    /**
     * For country 1, the RUT text is first reformatted (unless locked) and must then pass the RUT
     * check; for other countries it must pass the numeric check. A blank name also stops the save.
     * Mode 3 inserts; any other mode updates the row found under originalRut. A failure is shown
     * and the form stays in its current mode.
     */
    private void save() {
        UtilI.commitEdits(this);
        if (company.country == 1) {
            if (rutLocked == false) {
                rutField.setText(Util.formatRut(rutField.getText()));
            }
            if (!CodeValidator.isValidRut(rutField.getText())) {
                UtilI.showMessage(this, "El RUT no es correcto");
                rutField.requestFocus();
                return;
            }
        } else {
            if (!CodeValidator.isNumeric(rutField.getText(), 1L)) {
                UtilI.showMessage(this, "El RUT no es correcto, debe ser numérico");
                rutField.requestFocus();
                return;
            }
        }
        if (nameField.getText().length() == 0) {
            UtilI.showMessage(this, "Debe indicar el nombre de su empresa");
            nameField.requestFocus();
            return;
        }
        // The record is filled only after validation, so a rejected save leaves company unchanged.
        company.rut = rutField.getText();
        company.name = nameField.getText();
        try {
            if (mode == 3) {
                CompanyService.insertCompany(Configuracion.database, company);
            } else {
                CompanyService.updateCompany(Configuracion.database, company, originalRut);
            }
        } catch (Exception e2) {
            UtilI.showException(this, e2);
            return;
        }
        // When the caller fixed the RUT, no data directory is created or renamed. The record is
        // returned, and in standalone use the move to mode 2 closes the dialog.
        if (rutLocked) {
            result = company;
            mode = 2;
            updateButtons();
            return;
        }
        boolean success;
        if (mode == 3) {
            // true while a blank database still has to be copied for the new company
            success = true;
            try {
                // If a directory for this RUT already exists, accepting reuses it and skips the
                // copy. Declining deletes it, so a fresh copy of emp_inicio takes its place.
                if (Util.exists("datos" + File.separator + "emp_" + company.rut)) {
                    if (UtilI.confirm(this,
                            "Se ha detectado alguna información asignada al RUT indicado.¿Desea reutilizarla?\n" +
                            "Si no acepta, aquella se eliminará y se creará una base de datos en blanco para la empresa.\n" +
                            "Sólo acepte si sabe lo que está haciendo.")) {
                        success = false;
                    } else {
                        Util.deleteDirectory("datos" + File.separator + "emp_" + company.rut);
                    }
                }
                if (success) {
                    Util.copyDirectory(
                        "emp_inicio",
                        ("datos" + File.separator + "emp_" + company.rut)
                   );
                }
            } catch (Exception ex) {
                // A failure in the existence check, the delete or the copy keeps the saved record
                // but explains how to create the directory by hand. The dialog still moves to mode
                // 2 below.
                UtilI.showError(
                        this,
                        "Se agregaron los datos de la empresa, pero no se logró\n" +
                        "crear la carpeta 'datos/emp_"+company.rut+"' con una base de datos en blanco.\n" +
                        "Deberá usted crearla manualmente.\n" +
                        "Debe efectuar una COPIA del directorio 'emp_inicio',\n" +
                        "ponerla DENTRO de la carpeta 'datos',\n" +
                        "y renombrar dicha copia con el nombre de 'emp_"+company.rut+"'.\n" +
                        "Se recomienda hacerlo ahora, antes de proseguir, y con cuidado."
                );
            }
        } else {
            // On edit, the directory is renamed only when the RUT changed. For example, editing
            // RUT A to B renames datos/emp_A to datos/emp_B.
            if (!company.rut.equals(originalRut)) {
                success = true;
                try {
                    success = Util.renameFile(
                            "datos" + File.separator + "emp_" + originalRut,
                            "datos" + File.separator + "emp_" + company.rut
                    );
                } catch (Exception ex) {
                    success = false;
                }
                if (!success) {
                    UtilI.showError(
                            this,
                            "Se realizó la modificación de los datos de la empresa, pero no se logró\n" +
                            "renombrar el directorio 'datos/emp_"+originalRut+" a 'datos/emp_"+company.rut+"'.\n" +
                            "Deberá usted efectuar la modificación manualmente.\n" +
                            "Se recomienda hacerlo ahora, antes de proseguir, y con cuidado"
                    );
                }
            }
        }
        // Result is set even when directory work failed, because the record itself was already
        // stored.
        result = company;
        mode = 2;
        updateButtons();
    }

    private void closeDialog(WindowEvent e) {
        setVisible(false);
        dispose();
    }

    /**
     * Offers Chile and Perú, and cancelling leaves the country unchanged. Any selected index other
     * than 1 counts as Chile, so index 0 gives country 1 and index 1 gives country 2. Focus
     * returns to the RUT field, whose check in save depends on the country.
     */
    private void onChooseCountry(ActionEvent e) {
        String[] options;
        SelectionDialog listDialog;
        options = new String[]{"Chile", "Perú"};
        listDialog = new SelectionDialog(this, true, "Seleccione País", options);
        if (listDialog.getSelectedValue() == null) {
            return;
        }
        boolean chile;
        chile = listDialog.getSelectedIndex() != 1;
        if (chile) {
            company.country = 1;
            countryField.setText("Chile");
        } else {
            company.country = 2;
            countryField.setText("Perú");
        }
        rutField.requestFocus();
    }

    /**
     * Returns null until a save succeeds, and after that the last saved record.
     */
    public DocumentRecord getResult() {
        return (DocumentRecord)result;
    }

    // 1 = empty, 2 = showing a company, 3 = adding, 4 = editing
    private int mode;
    /**
     * RUT shown when editing began; set by onEdit and read by save and onCancel.
     */
    private String originalRut;
    /**
     * Record bound to the form; replaced by each load and filled from the fields on save.
     */
    private DocumentRecord company;
    private Object result;
    /**
     * When true, the dialog opens in adding mode and closes itself on leaving it.
     */
    private boolean standalone = false;
    /**
     * Set when a standalone caller supplies the RUT. It keeps the RUT field read-only and makes
     * save skip data directory handling.
     */
    private boolean rutLocked = false;
    private JButton addButton;
    private JButton searchButton;
    private JButton cancelButton;
    private JButton deleteButton;
    private JButton saveButton;
    private JButton editButton;
    private JButton forgotPasswordButton;
    private JButton countryButton;
    private ButtonGroup buttonGroup;
    private JLabel nameLabel;
    private JLabel countryLabel;
    private JLabel rutLabel;
    private JLabel noteLabel;
    private JLabel subNoteLabel;
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JTextField nameField;
    private JTextField countryField;
    private JTextField rutField;

}
