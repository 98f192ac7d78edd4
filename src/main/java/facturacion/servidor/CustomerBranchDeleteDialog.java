/*
 * The constructor asks for a company first and builds the window only if one is chosen. Searching
 * resolves the RUT to one idCliente and lists that customer's branches. Deleting sends the
 * selected row's branch id to ClienteServicio and reloads the list. Each read opens and ends its
 * own read on the shared session, and the table rows and branchIds are always refilled together,
 * so a row index maps to its branch id.
 */
package facturacion.servidor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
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
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Util;
import reutil.UtilI;

/**
 * Server dialog ("ajustar sucursales..."): after a company is picked, lists the branches of the
 * customer with the RUT typed in, and deletes the chosen one through ClienteServicio, which keeps
 * the head office and every branch named in a document.
 */
public class CustomerBranchDeleteDialog extends JDialog implements ActionListener {

    /**
     * Created only after a company is picked, with the user fixed to ADMIN and that company's RUT;
     * it stays null if the picker returns nothing.
     */
    private DbSession session;
    /**
     * Stays -1 while no customer matches the last search.
     */
    private int idCliente = -1;
    /**
     * Holds one branch id per table row, in the same order; no row sorter is installed, so the
     * selected view row indexes this Vector directly.
     */
    private Vector<Integer> branchIds = new Vector<Integer>();

    private JTextField rutField;
    private JButton searchButton;
    private JButton deleteButton;
    private JButton closeButton;
    private JLabel customerLabel;
    private JTable branchTable;
    private DefaultTableModel branchModel;

    public CustomerBranchDeleteDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        CompanyPickerDialog picker = new CompanyPickerDialog(parent, true);
        DocumentRecord company = picker.getResult();
        if (company == null) {
            // Without a company the dialog is disposed before any UI is built.
            dispose();
            return;
        }
        session = new DbSession();
        session.user = "ADMIN";
        session.companyRut = company.rut;
        buildUi(company);
        UtilI.center((Window) this);
    }

    private void buildUi(DocumentRecord company) {
        setTitle("Sucursales de cliente - " + company.name);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("RUT cliente"));
        rutField = new JTextField(12);
        // Pressing Enter in the RUT field fires an action event, which is handled like the Buscar
        // button.
        rutField.addActionListener(this);
        top.add(rutField);
        searchButton = new JButton("Buscar");
        searchButton.addActionListener(this);
        top.add(searchButton);
        customerLabel = new JLabel(" ");
        top.add(customerLabel);

        // The override makes every cell read-only, while row selection still works.
        branchModel = new DefaultTableModel(new String[] {"Tipo", "Nombre", "Dirección", "Comuna", "Comentario"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        branchTable = new JTable(branchModel);
        branchTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        deleteButton = new JButton("Eliminar sucursal");
        deleteButton.addActionListener(this);
        bottom.add(deleteButton);
        closeButton = new JButton("Cerrar");
        closeButton.addActionListener(this);
        bottom.add(closeButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(branchTable), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setSize(640, 400);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == searchButton || e.getSource() == rutField) {
            onSearch();
        } else if (e.getSource() == deleteButton) {
            onDelete();
        } else if (e.getSource() == closeButton) {
            setVisible(false);
            dispose();
        }
    }

    private void onSearch() {
        // The field shows the RUT as Util.formatRut returns it, and that formatted text is what
        // the query below matches.
        rutField.setText(Util.formatRut(rutField.getText().trim()));
        try {
            DbHelper.beginRead(session);
            try {
                // matched on rutNorm, so the RUT is found however its dots were typed and stored
                Vector<Integer> ids = DbHelper.select(session, "SELECT id FROM Cliente WHERE rutNorm=?", rs -> rs.getInt(1), rutField.getText());
                // When several customers match, the first id returned is taken.
                idCliente = ids.isEmpty() ? -1 : ids.get(0);
                customerLabel.setText(idCliente == -1 ? "No hay cliente con ese RUT"
                    : ClienteServicio.consultarNombre(session, idCliente));
            } finally {
                // The read is ended before loadBranches, which opens its own.
                DbHelper.end(session);
            }
            // Runs even when no customer matched, so the previous customer's branches are cleared.
            loadBranches();
        } catch (Exception ex) {
            UtilI.showError(this, ex);
        }
    }

    /** The customer's branches of every state, head office left out: it cannot be deleted. */
    private void loadBranches() throws Exception {
        // Both are cleared before the query, so a failed read leaves an empty list rather than
        // stale rows.
        branchModel.setRowCount(0);
        branchIds.clear();
        if (idCliente == -1) {
            return;
        }
        DataTable t;
        DbHelper.beginRead(session);
        try {
            t = ClienteServicio.consultarSucursales(session, idCliente, false, DocumentType.TODOS);
        } finally {
            DbHelper.end(session);
        }
        for (int i = 0; i < t.rowCount(); i++) {
            // The id is read from the Id column by name, and the five shown values from columns 0
            // to 4.
            branchIds.add(t.getInt(i, "Id"));
            branchModel.addRow(new Object[] {t.getValue(i, 0), t.getValue(i, 1), t.getValue(i, 2), t.getValue(i, 3), t.getValue(i, 4)});
        }
    }

    private void onDelete() {
        int row = branchTable.getSelectedRow();
        // A value of -1 means no row is selected.
        if (row == -1) {
            UtilI.showMessage(this, "Seleccione la sucursal a eliminar");
            return;
        }
        if (!UtilI.confirm(this, "Eliminar la sucursal " + branchModel.getValueAt(row, 1) + "?")) {
            return;
        }
        try {
            // If eliminarSucursal throws, the error is shown and the list is not reloaded; after a
            // deletion, the reload keeps the rows and branchIds aligned.
            new ClienteServicio().eliminarSucursal(session, branchIds.get(row));
            loadBranches();
        } catch (Exception ex) {
            UtilI.showError(this, ex);
        }
    }
}
