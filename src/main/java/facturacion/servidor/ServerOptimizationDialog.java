/*
 * Shows a server-tuning dialog that refreshes database statistics for every company and can change
 * a company's cache size. The constructor builds the form, fills the company table from
 * ServerConfig.companies and wires a selection handler that keeps the modify button in step with
 * the table selection. The index button suspends the server, runs ANALYZE on each company's H2
 * database through a temporary connector, then restarts it. A double click or the modify button
 * offers memory estimates and saves the matching megabyte value to the Empresa table and to the
 * live company database. After a cache change the table is rebuilt.
 */
package facturacion.servidor;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import reutil.ConectorBD;
import reutil.ConnectionParams;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.SelectionDialog;
import reutil.Util;
import reutil.UtilI;

public class ServerOptimizationDialog extends JDialog implements ActionListener, MouseListener {
    
    private Servidor server;
    /**
     * Server controller used to check for open companies, close them before maintenance and start
     * them again afterwards.
     */
    private ServerConfig manager;
    private DataTable tableData;
    
    /**
     * Megabyte values stored in Empresa.cache; position i here matches position i in
     * cacheSizesBytes and memoryEstimates, so one selected index picks all three.
     */
    public static int[] cacheSizesMb = new int[]{11, 22, 44, 88, 176, 352};
    public static int[] cacheSizesBytes = new int[]{0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000};
    
    /**
     * Filled in the constructor as 30 + bytes*3/2048, giving 42, 54, 78, 126, 222 and 414 for the
     * six sizes; these are the numbers the user sees and picks from.
     */
    private int[] memoryEstimates = new int[ServerOptimizationDialog.cacheSizesBytes.length];

    private JButton updateIndexesButton;
    private JButton modifyButton;
    private JLabel speedHintLabel;
    private JLabel indexIntroLabel;
    private JLabel indexAdviceLabel;
    private JLabel indexDetailLabel;
    private JPanel buttonPanel;
    private JPanel indexPanel;
    private JPanel companyPanel;
    private JPanel mainPanel;
    private JScrollPane noteScrollPane;
    private JTextArea noteArea;
    private JPanel cachePanel;
    private JScrollPane tableScrollPane;
    private JTabbedPane tabbedPane;
    private JTable companyTable;
    
    
    public ServerOptimizationDialog(Servidor server, boolean modal, ServerConfig manager) {
        super(server, modal);
        // Must come first: every component field is null until initComponents creates it, and the
        // later steps use the tabbed pane and table.
        this.initComponents();
        this.manager = manager;
        this.server = server;
        // The cache tab is detached right after being built, so only the index tab is shown,
        // although its table is still filled and kept current below.
        this.tabbedPane.remove(cachePanel);
        for (int i = 0; i < ServerOptimizationDialog.cacheSizesBytes.length; i++) {
            // Example: 0x8000 is 32768, and 32768*3/2048 is 48, so the third estimate is 78.
            this.memoryEstimates[i] = 30 + ((ServerOptimizationDialog.cacheSizesBytes[i] * 3) / 2048);
        }
        this.companyTable.getSelectionModel().addListSelectionListener(new TableSelectionHandler(this));
        this.loadTableData();
        this.updateButtonState();
        UtilI.setupWindow((Window) this);
    }

    /**
     * Package-private so TableSelectionHandler can call it; with no row selected getSelectedRow
     * returns -1 and the button is disabled.
     */
    final void updateButtonState() {
        int selectedRow = this.companyTable.getSelectedRow();
        this.modifyButton.setEnabled(selectedRow != -1);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        tabbedPane = new javax.swing.JTabbedPane();
        indexPanel = new javax.swing.JPanel();
        indexIntroLabel = new javax.swing.JLabel();
        indexAdviceLabel = new javax.swing.JLabel();
        indexDetailLabel = new javax.swing.JLabel();
        updateIndexesButton = new javax.swing.JButton();
        speedHintLabel = new javax.swing.JLabel();
        cachePanel = new javax.swing.JPanel();
        companyPanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        companyTable = new javax.swing.JTable();
        buttonPanel = new javax.swing.JPanel();
        modifyButton = new javax.swing.JButton();
        noteScrollPane = new javax.swing.JScrollPane();
        noteArea = new javax.swing.JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Optimización del Servidor");
        getContentPane().setLayout(new AbsoluteLayout());

        mainPanel.setLayout(new AbsoluteLayout());

        indexPanel.setPreferredSize(new java.awt.Dimension(484, 130));
        indexPanel.setLayout(new AbsoluteLayout());

        indexIntroLabel.setText("La siguiente operación actualiza los índices en la base de datos.");
        indexPanel.add(indexIntroLabel, new AbsoluteConstraints(18, 81, -1, -1));

        indexAdviceLabel.setText("Es bueno ejecutar esta acción de vez en cuando,");
        indexPanel.add(indexAdviceLabel, new AbsoluteConstraints(18, 99, -1, -1));

        indexDetailLabel.setText("en especial si hay mucha información nueva.");
        indexPanel.add(indexDetailLabel, new AbsoluteConstraints(18, 117, -1, -1));

        updateIndexesButton.setText("Actualizar Índices");
        updateIndexesButton.addActionListener(this);
        indexPanel.add(updateIndexesButton, new AbsoluteConstraints(162, 189, -1, -1));

        speedHintLabel.setText("Podría acelerar un poco el programa.");
        indexPanel.add(speedHintLabel, new AbsoluteConstraints(18, 135, -1, -1));

        tabbedPane.addTab("Índices", indexPanel);

        cachePanel.setLayout(new AbsoluteLayout());

        companyPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Empresa / RAM asignada", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(0, 0, 255))); // NOI18N
        companyPanel.setLayout(new java.awt.BorderLayout());

        companyTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        companyTable.addMouseListener(this);
        tableScrollPane.setViewportView(companyTable);

        companyPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 1));

        modifyButton.setText("Modificar...");
        modifyButton.addActionListener(this);
        buttonPanel.add(modifyButton);

        companyPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

        cachePanel.add(companyPanel, new AbsoluteConstraints(18, 144, 423, 216));

        noteArea.setColumns(20);
        noteArea.setEditable(false);
        noteArea.setFont(new java.awt.Font("Courier New", 0, 11)); // NOI18N
        noteArea.setLineWrap(true);
        noteArea.setRows(5);
        noteArea.setText("Estas son OPCIONES AVANZADAS. Sólo soporte o usted bajo la guía de soporte debe modificar estos valores, pues puede verse afectada la estabilidad del programa.\nRequiere prender el layla-servidor con un launcher especial.\nSuma de todas las cantidades no puede ser más de 1000.\nDe todas formas tiene que haber RAM de sobra en el computador.");
        noteScrollPane.setViewportView(noteArea);

        cachePanel.add(noteScrollPane, new AbsoluteConstraints(20, 18, 414, 117));

        tabbedPane.addTab("Memoria Caché", cachePanel);

        mainPanel.add(tabbedPane, new AbsoluteConstraints(0, 0, 459, 396));

        getContentPane().add(mainPanel, new AbsoluteConstraints(0, 0, 459, 405));

        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // One listener serves both buttons, so the event source decides which action runs.
        if (e.getSource() == this.updateIndexesButton) {
            this.updateIndexes(e);
        }
        else if (e.getSource() == this.modifyButton) {
            this.onModifyClicked(e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == this.companyTable) {
            this.handleTableClick(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }
    
    /**
     * Only an exact double click acts; single clicks and higher click counts are ignored.
     */
    private void handleTableClick(MouseEvent e) {
        int clickCount = e.getClickCount();
        if (clickCount != 2) {
            return;
        }
        this.changeCacheSize();
    }

    /**
     * Runs ANALYZE on every company database while the service is suspended.
     */
    private void updateIndexes(ActionEvent e) {
        // The confirmation is asked only when a company is open; with none open the update starts
        // without a prompt.
        if (this.manager.hasOpenCompany() && !UtilI.confirm(this, "Esta operación puede tardar algunos minutos, dependiendo" + "\nde la cantidad de información registrada." + "\nEl servicio se suspenderá durante la operación. Desea continuar?")) {
            return;
        }
        try {
            // Holds the shared database lock for the whole run; if acquiring it fails nothing has
            // been closed yet, so the method just reports and returns.
            ServerConfig.bloqueoBD.acquire();
        }
        catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        int i = 0;
        try {
            // Company databases are closed before their files are opened again through separate
            // connectors below.
            this.manager.closeAllLocked();
            for (i = 0; i < ServerConfig.companies.size(); i++) {
                DocumentRecord company = (DocumentRecord) ServerConfig.companies.get(i);
                // The "_opti" suffix gives the temporary connector a name apart from the bare rut,
                // and the same name is used for the session and for closing it.
                ConectorBD connector = new ConectorBD(company.rut + "_opti");
                String url = "jdbc:h2:file:datos/emp_" + company.rut + "/bd/bd";
                ConnectionParams params = new ConnectionParams("org.h2.Driver", url, "sa", "");
                connector.setParams(params);
                DbHelper.registerConnector(connector, false);
                DbSession dbSession = new DbSession();
                dbSession.companyRut = company.rut + "_opti";
                dbSession.mode = 1;
                // H2's ANALYZE refreshes the statistics the query planner uses, reading up to
                // 20000 rows per table.
                DbHelper.executeUpdate(dbSession, "ANALYZE SAMPLE_SIZE 20000");
                DbHelper.closeConnector(company.rut + "_opti");
            }
        }
        catch (Exception ex) {
            UtilI.showError(this, ex);
            // On failure every connector is closed and the lock released before the restart, so a
            // half-finished run does not leave the server stopped or the lock held.
            DbHelper.closeConnectors();
            ServerConfig.bloqueoBD.release();
            try {
                this.manager.startEnabled();
            }
            catch (Exception ex2) {
                UtilI.showError(this, ex2);
            }
            return;
        }
        // On success the lock is also released before startEnabled, the same order as the error
        // path.
        ServerConfig.bloqueoBD.release();
        try {
            this.manager.startEnabled();
        }
        catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        UtilI.showMessage(this, "Listo.");
        this.updateButtonState();
    }

    private void onModifyClicked(ActionEvent e) {
        this.changeCacheSize();
    }

    private void changeCacheSize() {
        int rowIndex = this.companyTable.getSelectedRow();
        if (rowIndex == -1) {
            return;
        }
        // The options are the memory estimates, not the stored megabyte values; a null selection
        // means the dialog was cancelled.
        SelectionDialog dialog = new SelectionDialog(this, true, "Seleccione Megabytes(MB) de RAM", Util.toOptions(this.memoryEstimates));
        if (dialog.getSelection() == null) {
            return;
        }
        // Example: picking the third option, shown as 78, gives index 2, so 44 is stored.
        int chosenMb = ServerOptimizationDialog.cacheSizesMb[dialog.getSelectedIndex()];
        // Table row i was built from ServerConfig.companies element i in loadTableData, so the
        // selected row maps straight to its company.
        DocumentRecord company = (DocumentRecord) ServerConfig.companies.get(rowIndex);
        try {
            // The server database row is updated first; the live SET CACHE_SIZE and the in-memory
            // company.cache follow only if this succeeds.
            DbHelper.executeUpdate(ServerConfig.db, "UPDATE Empresa SET cache=" + chosenMb + " WHERE rut='" + company.rut + "'");
        }
        catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        DbSession session = new DbSession();
        session.companyRut = company.rut;
        session.mode = 1;
        // ServerConfig turns the chosen megabytes into the value H2's SET CACHE_SIZE takes, sent
        // to the company's own database session.
        int cacheSize = ServerConfig.bufferSizeFor(chosenMb);
        try {
            DbHelper.executeUpdate(session, "SET CACHE_SIZE " + cacheSize);
        }
        catch (Exception ex) {
            UtilI.showError(this, ex);
            return;
        }
        // Updated only after both statements succeed, then the table is rebuilt so the new
        // estimate shows.
        company.cache = chosenMb;
        this.loadTableData();
        this.updateButtonState();
    }

    private void loadTableData() {
        int i;
        // A new DataTable is built on each call, so repeated reloads replace the rows rather than
        // adding to them.
        this.tableData = new DataTable();
        for (i = 0; i < ServerConfig.companies.size(); i++) {
            DocumentRecord company = (DocumentRecord) ServerConfig.companies.get(i);
            // company.cache is looked up in cacheSizesMb and the estimate at the same position is
            // shown; a stored 44 shows as 78.
            Object[] row = { company.name, this.memoryEstimates[Util.indexOf(company.cache, ServerOptimizationDialog.cacheSizesMb)] };
            this.tableData.addRow(row);
        }
        this.tableData.setColumnNames(new String[]{"Empresa","Caché (MB)"});
        // Relative column widths: the name column gets four times the room of the cache column.
        int[] widths = new int[]{80, 20};
        UtilI.fillTable(this.companyTable, widths, this.tableData);
    }
}
