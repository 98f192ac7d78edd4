package facturacion.servidor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import reutil.Company;
import reutil.CompanyLoad;
import reutil.ServerConfig;
import reutil.TableData;
import reutil.Util;
import reutil.UtilI;

/**
 * Main server window. The frame is its own listener for every menu item, for mouse clicks on the
 * companies table and the clock label, and for its own window events. As a Runnable it drives the
 * clock loop in run().
 */
public class Servidor
extends JFrame
implements ActionListener,
MouseListener,
WindowListener,
Runnable {

    /**
     * These statics are set by the constructor, so only one Servidor is expected per process.
     * Building a second one overwrites all three.
     */
    private static ActualizadorBaseDatos session = null;
    static ServerConfig helper = null;
    static Servidor instance;
    /**
     * Volatile so that a write from another thread is seen by the loop in run() without extra
     * locking.
     */
    private volatile boolean running = false;
    /**
     * When true, the constructor sleeps for 2 seconds before calling updater.launch(this). It must
     * be set before the window is built.
     */
    public static boolean startupDelay = false;
    public JProgressBar progressBar;
    private JLabel hourLabelPrefix;
    private JLabel hintLabel;
    private JLabel clockLabel;
    private JMenu menu;
    private JMenuBar menuBar;
    private JMenuItem copyFeDataItem;
    private JMenuItem copyInvoicesItem;
    private JMenuItem elimExtraItem;
    private JMenuItem addMipymeSalesItem;
    private JMenuItem recalcPeriodsItem;
    private JMenuItem splitCsvItem;
    private JMenuItem transferItem;
    private JMenuItem clearAecSendsItem;
    private JPanel contentPanel;
    private JPanel bottomPanel;
    private JSeparator menuSeparator;
    private JPopupMenu.Separator extraMenuSeparator;
    private JPopupMenu.Separator menuSeparator2;
    private JPopupMenu.Separator companiesSeparator;
    JLabel footerLabel;
    private JMenuItem miscItem;
    private JMenuItem mipymeSalesXmlItem;
    private JMenuItem addCompanyItem;
    private JMenuItem adjustTimeItem;
    private JMenuItem adjustBranchesItem;
    private JMenuItem extraItem8;
    private JMenuItem calcStockPricesItem;
    private JMenuItem memoryUsageItem;
    private JMenuItem calcVoucherCrossesItem;
    private JMenuItem deleteEmailsItem;
    private JMenuItem deleteMovementsItem;
    private JMenuItem deleteBooksItem;
    private JMenuItem deleteCreditNotesItem;
    private JMenuItem clearPasswordsItem;
    private JMenuItem extraItem1;
    private JMenuItem mipymeBackupFolderItem;
    private JMenuItem loadPurchasesItem;
    private JMenuItem loadPurchasesAltItem;
    private JMenuItem loadMipymePurchasesItem;
    private JMenuItem updateIssuedDocItem;
    private JMenuItem loadMipymeBooksItem;
    private JMenuItem loadExternalDataItem;
    private JMenuItem extraItem3;
    private JMenuItem loadSalesItem;
    private JMenuItem loadSalesAltItem;
    private JMenuItem checkDataItem;
    private JMenuItem connectionConfigItem;
    private JMenuItem backupConfigItem;
    private JMenuItem supportFixItem;
    private JMenuItem supportFix2Item;
    private JMenuItem supportFix2BItem;
    private JMenuItem supportFix3BItem;
    private JMenuItem supportFix3Item;
    private JMenuItem definePrimaryKeyItem;
    private JMenuItem disableEmailItem;
    private JMenuItem elimExtra2Item;
    private JMenuItem defineCompaniesItem;
    private JMenuItem createBookDetailsItem;
    private JMenuItem fixJvShipmentsItem;
    private JMenuItem fixAccountingItem;
    private JMenuItem processCesionSendsItem;
    private JMenuItem sendCesionsItem;
    private JMenuItem generateScriptItem;
    private JMenuItem importExtraItem;
    private JMenuItem initFeItem;
    private JMenuItem fixCharsItem;
    private JMenuItem clearTraceItem;
    private JMenuItem addMipymePurchasesItem;
    private JMenuItem migrateClientsItem;
    private JMenuItem migrateProductsItem;
    private JMenuItem modifyCompanyNameItem;
    private JMenuItem showDebugInfoItem;
    private JMenuItem optimizeDatabaseItem;
    private JMenuItem testCesionItem;
    private JMenuItem testWebServiceItem;
    private JMenuItem testSiiItem;
    private JMenuItem publishWebServiceItem;
    private JMenuItem recalcAssigCatsItem;
    private JMenuItem recalcCafFoliosItem;
    private JMenuItem rebuildDataItem;
    private JMenuItem recreateTaxesItem;
    private JMenuItem restoreBackupItem;
    private JMenuItem saveBackupItem;
    private JMenuItem closeAppMenuItem;
    private JMenu companiesMenu;
    private JMenu migrationsMenu;
    private JMenu supportMenu;
    private JMenu mipymeMenu;
    private JMenu optionsMenu;
    public JPanel mainPanel;
    private JPanel companiesPanel;
    private JPanel cardPanel;
    public JScrollPane scrollPane;
    private JScrollPane logScroll;
    private JTable companiesTable;
    private JTextArea logArea;

    /**
     * Sets which menu entries are usable for a given state code. State 1 only disables the whole
     * options menu and leaves each item's enabled flag as it was. States 2, 3 and 4 set each
     * listed item explicitly. Any other code, including 0 and negatives, takes the last branch.
     */
    public void updateMenuState(int n) {
        if (n == 1) {
            this.optionsMenu.setEnabled(false);
        } else if (n == 2) {
            this.optionsMenu.setEnabled(true);
            this.connectionConfigItem.setEnabled(true);
            this.backupConfigItem.setEnabled(true);
            this.companiesMenu.setEnabled(false);
            this.saveBackupItem.setEnabled(false);
            this.restoreBackupItem.setEnabled(false);
            this.definePrimaryKeyItem.setEnabled(true);
            this.rebuildDataItem.setEnabled(false);
            this.generateScriptItem.setEnabled(false);
            this.optimizeDatabaseItem.setEnabled(false);
        } else if (n == 3) {
            this.optionsMenu.setEnabled(true);
            this.connectionConfigItem.setEnabled(true);
            this.backupConfigItem.setEnabled(true);
            this.companiesMenu.setEnabled(true);
            this.saveBackupItem.setEnabled(true);
            this.restoreBackupItem.setEnabled(true);
            this.definePrimaryKeyItem.setEnabled(true);
            this.optimizeDatabaseItem.setEnabled(true);
            this.rebuildDataItem.setEnabled(true);
            this.generateScriptItem.setEnabled(true);
        } else if (n == 4) {
            this.optionsMenu.setEnabled(true);
            this.connectionConfigItem.setEnabled(false);
            this.backupConfigItem.setEnabled(false);
            this.companiesMenu.setEnabled(false);
            this.saveBackupItem.setEnabled(false);
            this.restoreBackupItem.setEnabled(true);
            this.definePrimaryKeyItem.setEnabled(false);
            this.optimizeDatabaseItem.setEnabled(false);
            this.rebuildDataItem.setEnabled(true);
            this.generateScriptItem.setEnabled(true);
        } else {
            this.optionsMenu.setEnabled(true);
            this.connectionConfigItem.setEnabled(true);
            this.backupConfigItem.setEnabled(true);
            this.companiesMenu.setEnabled(false);
            this.saveBackupItem.setEnabled(false);
            this.restoreBackupItem.setEnabled(true);
            this.definePrimaryKeyItem.setEnabled(true);
            this.optimizeDatabaseItem.setEnabled(false);
            this.rebuildDataItem.setEnabled(true);
            this.generateScriptItem.setEnabled(true);

        }
        // CardLayout hides every card except the one shown, so a visible progress bar means the
        // progress card is showing. In that case it is left in place instead of being replaced by
        // the clock card.
        if (!this.progressBar.isVisible()) {
            ((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel, "cardHora");
        }
    }

    /**
     * Builds the window, hides the entries not offered in this build, publishes the static
     * references and then hands control to the updater. The statics and the menu state must be set
     * before launch(this), because launched code may reach back through Servidor.instance.
     */
    public Servidor(ActualizadorBaseDatos updater, ServerConfig config, String version, String userName, String logPath) {
        // Must run first: every component field is null until initComponents creates it, and the
        // lines below dereference them.
        this.initComponents();
        this.mipymeMenu.setVisible(false);
        this.mipymeBackupFolderItem.setVisible(false);
        this.loadMipymePurchasesItem.setVisible(false);
        this.fixAccountingItem.setVisible(false);
        this.transferItem.setVisible(false);
        this.initFeItem.setVisible(false);
        this.clearPasswordsItem.setVisible(false);
        this.fixCharsItem.setVisible(false);
        this.recalcAssigCatsItem.setVisible(false);
        this.extraItem3.setVisible(false);
        // These Util flags are static and process-wide, so clearing them here affects every later
        // user of Util, not just this window.
        Util.showTrace = false;
        this.testWebServiceItem.setVisible(false);
        this.publishWebServiceItem.setVisible(false);
        this.disableEmailItem.setVisible(false);
        Util.debugMode = false;
        Util.clientMode = false;
        // Paths are relative to the working directory. mkdirs also creates "archivos" if needed.
        // An existing folder is left as is, and the boolean result is not checked.
        new File("archivos" + File.separator + "cont1").mkdirs();
        new File("archivos" + File.separator + "cont2").mkdirs();
        // Assigned before launch(this) so the updater and any code it starts can find the session,
        // the config and this window through the statics.
        session = updater;
        helper = config;
        instance = this;
        this.importExtraItem.setVisible(false);
        this.adjustBranchesItem.setVisible(false);
        this.loadPurchasesItem.setVisible(false);
        this.loadSalesItem.setVisible(false);
        this.supportMenu.setVisible(false);
        this.supportFix2BItem.setVisible(false);
        this.supportFix3BItem.setVisible(false);
        this.clearTraceItem.setVisible(false);
        if (!UtilI.advancedMode) {
        }
        this.definePrimaryKeyItem.setVisible(false);
        this.migrationsMenu.setVisible(false);
        this.calcStockPricesItem.setVisible(false);
        this.memoryUsageItem.setVisible(false);
        this.calcVoucherCrossesItem.setVisible(false);
        // Progress runs from the default minimum of 0 to 70. Callers that set the value are
        // expected to stay within that range.
        this.progressBar.setMaximum(70);
        // The companies table stays hidden until later code shows it again.
        this.scrollPane.setVisible(false);
        // Starts in state 1: the options menu is disabled until a later call enables it.
        this.updateMenuState(1);
        // Read from the working directory. Toolkit.getImage does not fail on a missing file; the
        // frame just shows no custom icon.
        this.setIconImage(Toolkit.getDefaultToolkit().getImage("" + "icono.gif"));
        UtilI.configureWindow(this);
        // The sleep blocks whichever thread is constructing the window for 2 seconds, before the
        // updater is launched.
        if (Servidor.startupDelay) {
            Util.sleep(2000);
        }
        // Called last, once the menus, statics and icon are ready.
        updater.launch(this);
    }

    /**
     * Clock loop. It switches the bottom area to the clock card, then posts the same ClockUpdater
     * to the Swing event thread every 200 ms until running becomes true.
     */
    @Override
    public void run() {
        ((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel, "cardHora");
        // One instance is reused for every tick. It is only ever run on the event thread through
        // invokeLater, never from this thread.
        ClockUpdater clock = new ClockUpdater(this);
        // the flag stops the loop when set from elsewhere
        while (!this.running) {
            // Each outer pass is 7 ticks of 200 ms, about 1.4 s. The outer loop then starts again,
            // so ticks keep coming at the same rate.
            for (int cycle = 0; cycle < 7; ++cycle) {
                Util.sleep(200);
                // Checked after the sleep, so once the flag is seen no further tick is posted. The
                // exit can lag by up to one 200 ms sleep.
                if (this.running) {
                    break;
                }
                // invokeLater returns at once. If the event thread is busy, ticks queue up rather
                // than being dropped.
                SwingUtilities.invokeLater(clock);
            }
        }
    }

    /**
     * Adds one line to the log area. Every message gets its own trailing newline, so callers pass
     * text without one.
     */
    public void appendLog(String message) {
        this.logArea.append(message + "\n");
    }

    /**
     * Queues a new ServerRunner on the Swing event thread and returns without waiting for it to
     * run.
     */
    public void invokeServerRunner() {
        SwingUtilities.invokeLater(new ServerRunner(this));
    }

    /**
     * Rebuilds the companies table from ActualizadorBaseDatos.companies. Each row holds RUT, name,
     * load description and ON/OFF. With an empty list, the table shows only the four headers.
     */
    public void loadCompaniesTable() {
        String[] columnTitles = new String[]{"RUT", "Nombre", "Carga", "ON/OFF"};
        TableData table = new TableData(columnTitles);
        // companies and companyOpen are read as parallel lists by the same index. companyOpen must
        // have at least as many entries as companies, or get(i) fails.
        for (int i = 0; i < ActualizadorBaseDatos.companies.size(); ++i) {
            Company company = (Company) ActualizadorBaseDatos.companies.get(i);
            // Unboxing to boolean throws if the stored entry is null, so every position must hold
            // a Boolean.
            boolean active = (Boolean) ActualizadorBaseDatos.companyOpen.get(i);
            Vector rowData = new Vector();
            rowData.add(company.rut);
            rowData.add(company.name);
            // The "Carga" column comes from CompanyLoad for the same RUT, so each refresh reflects
            // its current state.
            rowData.add(CompanyLoad.describe(company.rut));
            if (active) {
                rowData.add("ON");
            } else {
                rowData.add("OFF");
            }
            table.addRow(rowData);
        }
        // Index 2 is the "Carga" column, counting from 0.
        table.setAlignedColumns(new int[]{2});
        // One width per column in title order; 17 + 58 + 12 + 13 = 100. The array length must
        // match the four titles.
        int[] columnWidths = new int[]{17, 58, 12, 13};
        UtilI.fillTable(this.companiesTable, columnWidths, table);
    }

    /**
     * Creates and wires every component. The menu order here is the order shown to the user. The
     * constructor and updateMenuState rely on every field being non-null after this returns.
     */
    private void initComponents() {
        this.mainPanel = new JPanel();
        this.companiesPanel = new JPanel();
        this.scrollPane = new JScrollPane();
        this.companiesTable = new JTable();
        this.contentPanel = new JPanel();
        this.logScroll = new JScrollPane();
        this.logArea = new JTextArea();
        this.cardPanel = new JPanel();
        this.progressBar = new JProgressBar();
        this.bottomPanel = new JPanel();
        this.hintLabel = new JLabel();
        this.clockLabel = new JLabel();
        this.hourLabelPrefix = new JLabel();
        this.footerLabel = new JLabel();
        this.menuBar = new JMenuBar();
        this.optionsMenu = new JMenu();
        this.companiesMenu = new JMenu();
        this.defineCompaniesItem = new JMenuItem();
        this.companiesSeparator = new JPopupMenu.Separator();
        this.addCompanyItem = new JMenuItem();
        this.modifyCompanyNameItem = new JMenuItem();
        this.saveBackupItem = new JMenuItem();
        this.restoreBackupItem = new JMenuItem();
        this.connectionConfigItem = new JMenuItem();
        this.backupConfigItem = new JMenuItem();
        this.definePrimaryKeyItem = new JMenuItem();
        this.migrationsMenu = new JMenu();
        this.migrateProductsItem = new JMenuItem();
        this.migrateClientsItem = new JMenuItem();
        this.menu = new JMenu();
        this.optimizeDatabaseItem = new JMenuItem();
        this.adjustTimeItem = new JMenuItem();
        this.extraMenuSeparator = new JPopupMenu.Separator();
        this.checkDataItem = new JMenuItem();
        this.rebuildDataItem = new JMenuItem();
        this.generateScriptItem = new JMenuItem();
        this.supportFix2BItem = new JMenuItem();
        this.supportFix3BItem = new JMenuItem();
        this.clearTraceItem = new JMenuItem();
        this.adjustBranchesItem = new JMenuItem();
        this.importExtraItem = new JMenuItem();
        this.publishWebServiceItem = new JMenuItem();
        this.disableEmailItem = new JMenuItem();
        this.supportFixItem = new JMenuItem();
        this.extraItem3 = new JMenuItem();
        this.supportFix2Item = new JMenuItem();
        this.supportFix3Item = new JMenuItem();
        this.initFeItem = new JMenuItem();
        this.clearPasswordsItem = new JMenuItem();
        this.menuSeparator = new JSeparator();
        this.closeAppMenuItem = new JMenuItem();
        this.supportMenu = new JMenu();
        this.copyFeDataItem = new JMenuItem();
        this.testWebServiceItem = new JMenuItem();
        this.copyInvoicesItem = new JMenuItem();
        this.loadExternalDataItem = new JMenuItem();
        this.loadPurchasesItem = new JMenuItem();
        this.loadPurchasesAltItem = new JMenuItem();
        this.loadSalesItem = new JMenuItem();
        this.calcVoucherCrossesItem = new JMenuItem();
        this.memoryUsageItem = new JMenuItem();
        this.calcStockPricesItem = new JMenuItem();
        this.loadSalesAltItem = new JMenuItem();
        this.extraItem1 = new JMenuItem();
        this.recalcPeriodsItem = new JMenuItem();
        this.mipymeMenu = new JMenu();
        this.processCesionSendsItem = new JMenuItem();
        this.sendCesionsItem = new JMenuItem();
        this.recreateTaxesItem = new JMenuItem();
        this.loadMipymePurchasesItem = new JMenuItem();
        this.addMipymeSalesItem = new JMenuItem();
        this.mipymeSalesXmlItem = new JMenuItem();
        this.loadMipymeBooksItem = new JMenuItem();
        this.fixCharsItem = new JMenuItem();
        this.recalcAssigCatsItem = new JMenuItem();
        this.testSiiItem = new JMenuItem();
        this.menuSeparator2 = new JPopupMenu.Separator();
        this.mipymeBackupFolderItem = new JMenuItem();
        this.deleteMovementsItem = new JMenuItem();
        this.deleteCreditNotesItem = new JMenuItem();
        this.updateIssuedDocItem = new JMenuItem();
        this.deleteEmailsItem = new JMenuItem();
        this.deleteBooksItem = new JMenuItem();
        this.addMipymePurchasesItem = new JMenuItem();
        this.createBookDetailsItem = new JMenuItem();
        this.testCesionItem = new JMenuItem();
        this.fixJvShipmentsItem = new JMenuItem();
        this.fixAccountingItem = new JMenuItem();
        this.transferItem = new JMenuItem();
        this.showDebugInfoItem = new JMenuItem();
        this.extraItem8 = new JMenuItem();
        this.recalcCafFoliosItem = new JMenuItem();
        this.miscItem = new JMenuItem();
        this.elimExtraItem = new JMenuItem();
        this.splitCsvItem = new JMenuItem();
        this.clearAecSendsItem = new JMenuItem();
        this.elimExtra2Item = new JMenuItem();
        this.setTitle("Norvia-facturaci\u00f3n SERVIDOR");
        // This frame receives its own window events, so the WindowListener methods of this class
        // handle opening and closing.
        this.addWindowListener(this);
        this.mainPanel.setMinimumSize(new Dimension(490, 318));
        this.mainPanel.setPreferredSize(new Dimension(510, 360));
        this.mainPanel.setLayout(new BorderLayout());
        // Justification and position 0 select the border's defaults. Font style 0 is plain, and
        // the title is drawn in pure blue.
        this.companiesPanel.setBorder(BorderFactory.createTitledBorder(null, "Empresas", 0, 0, new Font("Tahoma", 0, 11), new Color(0, 0, 255)));
        this.companiesPanel.setAlignmentX(0.0f);
        this.companiesPanel.setAlignmentY(0.0f);
        this.companiesPanel.setPreferredSize(new Dimension(468, 150));
        this.companiesPanel.setLayout(new BorderLayout());
        // Starts with an empty model with no rows and no columns. loadCompaniesTable replaces it
        // with real data.
        this.companiesTable.setModel(new DefaultTableModel(new Object[0][], new String[0]));
        // The tooltip promises that a double click toggles service. The mouse handler on this
        // table is where that toggle has to happen.
        this.companiesTable.setToolTipText("para activar o desactivar servicio, presione doble click.");
        // Both this table and clockLabel share the same MouseListener, so the handler has to tell
        // them apart by the event source.
        this.companiesTable.addMouseListener(this);
        this.scrollPane.setViewportView(this.companiesTable);
        this.companiesPanel.add(this.scrollPane, "Center");
        this.mainPanel.add(this.companiesPanel, "Center");
        this.contentPanel.setMinimumSize(new Dimension(23, 200));
        this.contentPanel.setPreferredSize(new Dimension(100, 150));
        this.contentPanel.setLayout(new BorderLayout());
        this.logScroll.setAlignmentX(0.0f);
        this.logScroll.setAlignmentY(0.0f);
        this.logScroll.setPreferredSize(new Dimension(102, 140));
        this.logArea.setEditable(false);
        this.logArea.setFont(new Font("SansSerif", 0, 10));
        this.logArea.setLineWrap(true);
        this.logScroll.setViewportView(this.logArea);
        this.contentPanel.add(this.logScroll, "Center");
        // Two cards share this panel: "cardProgreso" with the progress bar and "cardHora" with the
        // clock line. The names must match the strings passed to show() elsewhere.
        this.cardPanel.setLayout(new CardLayout());
        this.progressBar.setAlignmentX(0.0f);
        this.progressBar.setAlignmentY(0.0f);
        // Added first, so CardLayout shows the progress bar until run() or updateMenuState
        // switches to "cardHora".
        this.cardPanel.add(this.progressBar, "cardProgreso");
        // Alignment 0 is FlowLayout.LEFT, with 5 px horizontal and 3 px vertical gaps.
        this.bottomPanel.setLayout(new FlowLayout(0, 5, 3));
        this.hintLabel.setText("Si la sgte hora es err\u00f3nea favor presione");
        this.bottomPanel.add(this.hintLabel);
        // Style 1 is bold. The label reads "aquí" and is clickable through the mouse listener,
        // completing the hint text before it.
        this.clockLabel.setFont(new Font("Tahoma", 1, 11));
        this.clockLabel.setText("aqu\u00ed");
        this.clockLabel.addMouseListener(this);
        this.bottomPanel.add(this.clockLabel);
        this.hourLabelPrefix.setText("       Hora: ");
        this.bottomPanel.add(this.hourLabelPrefix);
        // Placeholder text until the first ClockUpdater tick replaces it.
        this.footerLabel.setText("00:00 hrs");
        this.bottomPanel.add(this.footerLabel);
        this.cardPanel.add(this.bottomPanel, "cardHora");
        this.contentPanel.add(this.cardPanel, "South");
        this.mainPanel.add(this.contentPanel, "South");
        this.getContentPane().add(this.mainPanel, "Center");
        this.optionsMenu.setText("Opciones");
        this.companiesMenu.setText("Empresas...");
        this.defineCompaniesItem.setText("Definir Empresas");
        // Every menu item registers this frame as its ActionListener. actionPerformed must
        // therefore tell items apart by source, and a new item needs both a listener registration
        // and a branch there.
        this.defineCompaniesItem.addActionListener(this);
        this.companiesMenu.add(this.defineCompaniesItem);
        this.companiesMenu.add(this.companiesSeparator);
        this.addCompanyItem.setText("Agregar Empresa");
        this.addCompanyItem.addActionListener(this);
        this.companiesMenu.add(this.addCompanyItem);
        this.modifyCompanyNameItem.setText("Modificar Nombre de Empresa");
        this.modifyCompanyNameItem.addActionListener(this);
        this.companiesMenu.add(this.modifyCompanyNameItem);
        this.optionsMenu.add(this.companiesMenu);
        this.saveBackupItem.setText("Guardar respaldo de datos");
        this.saveBackupItem.addActionListener(this);
        this.optionsMenu.add(this.saveBackupItem);
        this.restoreBackupItem.setText("Reponer respaldo de datos");
        this.restoreBackupItem.addActionListener(this);
        this.optionsMenu.add(this.restoreBackupItem);
        this.connectionConfigItem.setText("Configuraci\u00f3n de conexiones");
        this.connectionConfigItem.addActionListener(this);
        this.optionsMenu.add(this.connectionConfigItem);
        this.backupConfigItem.setText("Configuraci\u00f3n de respaldos");
        this.backupConfigItem.addActionListener(this);
        this.optionsMenu.add(this.backupConfigItem);
        this.definePrimaryKeyItem.setText("Definir Primera Clave");
        this.definePrimaryKeyItem.addActionListener(this);
        this.optionsMenu.add(this.definePrimaryKeyItem);
        this.migrationsMenu.setText("Migraciones...");
        this.migrateProductsItem.setText("de Productos");
        this.migrateProductsItem.addActionListener(this);
        this.migrationsMenu.add(this.migrateProductsItem);
        this.migrateClientsItem.setText("de Clientes");
        this.migrateClientsItem.addActionListener(this);
        this.migrationsMenu.add(this.migrateClientsItem);
        this.optionsMenu.add(this.migrationsMenu);
        this.menu.setText("M\u00e1s opciones...");
        this.optimizeDatabaseItem.setText("Optimizar Base de Datos...");
        this.optimizeDatabaseItem.addActionListener(this);
        this.menu.add(this.optimizeDatabaseItem);
        this.adjustTimeItem.setText("Ajustar Hora...");
        this.adjustTimeItem.addActionListener(this);
        this.menu.add(this.adjustTimeItem);
        this.menu.add(this.extraMenuSeparator);
        this.checkDataItem.setText("Chequear datos...");
        this.checkDataItem.addActionListener(this);
        this.menu.add(this.checkDataItem);
        this.rebuildDataItem.setText("Reconstruir datos...");
        this.rebuildDataItem.addActionListener(this);
        this.menu.add(this.rebuildDataItem);
        this.generateScriptItem.setText("Generar script...");
        this.generateScriptItem.addActionListener(this);
        this.menu.add(this.generateScriptItem);
        this.supportFix2BItem.setText("Ejecutar correcci\u00f3n de soporte 2...");
        this.supportFix2BItem.addActionListener(this);
        this.menu.add(this.supportFix2BItem);
        this.supportFix3BItem.setText("Ejecutar correcci\u00f3n de soporte 3...");
        this.supportFix3BItem.addActionListener(this);
        this.menu.add(this.supportFix3BItem);
        this.clearTraceItem.setText("limpiar Trace");
        this.clearTraceItem.addActionListener(this);
        this.menu.add(this.clearTraceItem);
        this.adjustBranchesItem.setText("ajustar sucursales...");
        this.adjustBranchesItem.addActionListener(this);
        this.menu.add(this.adjustBranchesItem);
        this.importExtraItem.setText("importar datos extra");
        this.importExtraItem.addActionListener(this);
        this.menu.add(this.importExtraItem);
        this.publishWebServiceItem.setText("publicar web service ciclonorte");
        this.publishWebServiceItem.addActionListener(this);
        this.menu.add(this.publishWebServiceItem);
        this.disableEmailItem.setText("Desactivar E-mail externo");
        this.disableEmailItem.addActionListener(this);
        this.menu.add(this.disableEmailItem);
        this.supportFixItem.setText("ejecutar correcci\u00f3n de soporte...");
        this.supportFixItem.addActionListener(this);
        this.menu.add(this.supportFixItem);
        // Items left with default editor text are still registered for actions. The constructor
        // hides this one, extraItem3.
        this.extraItem3.setText("jMenuItem3");
        this.extraItem3.addActionListener(this);
        this.menu.add(this.extraItem3);
        this.supportFix2Item.setText("ejecutar correcci\u00f3n de soporte 2...");
        this.supportFix2Item.addActionListener(this);
        this.menu.add(this.supportFix2Item);
        this.supportFix3Item.setText("ejecutar correcci\u00f3n de soporte 3...");
        this.supportFix3Item.addActionListener(this);
        this.menu.add(this.supportFix3Item);
        this.optionsMenu.add(this.menu);
        this.initFeItem.setText("Inicializar FE (no da\u00f1a si rut no est\u00e1)");
        this.initFeItem.addActionListener(this);
        this.optionsMenu.add(this.initFeItem);
        this.clearPasswordsItem.setText("borrar passwords empresa");
        this.clearPasswordsItem.addActionListener(this);
        this.optionsMenu.add(this.clearPasswordsItem);
        this.optionsMenu.add(this.menuSeparator);
        this.closeAppMenuItem.setText("Salir");
        this.closeAppMenuItem.addActionListener(this);
        this.optionsMenu.add(this.closeAppMenuItem);
        // The constructor hides this submenu and the "...2" submenu below. Their items stay in the
        // menu tree and keep their listeners.
        this.supportMenu.setText("...");
        this.copyFeDataItem.setText("copia datos FE");
        this.copyFeDataItem.addActionListener(this);
        this.supportMenu.add(this.copyFeDataItem);
        this.testWebServiceItem.setText("prueba web service");
        this.testWebServiceItem.addActionListener(this);
        this.supportMenu.add(this.testWebServiceItem);
        this.copyInvoicesItem.setText("copia facturas y otros doc");
        this.copyInvoicesItem.addActionListener(this);
        this.supportMenu.add(this.copyInvoicesItem);
        this.loadExternalDataItem.setText("cargar comercialdelta");
        this.loadExternalDataItem.addActionListener(this);
        this.supportMenu.add(this.loadExternalDataItem);
        this.loadPurchasesItem.setText("cargar compras");
        this.loadPurchasesItem.addActionListener(this);
        this.supportMenu.add(this.loadPurchasesItem);
        this.loadPurchasesAltItem.setText("cargar compras pedrosoto");
        this.loadPurchasesAltItem.addActionListener(this);
        this.supportMenu.add(this.loadPurchasesAltItem);
        this.loadSalesItem.setText("cargar ventas");
        this.loadSalesItem.addActionListener(this);
        this.supportMenu.add(this.loadSalesItem);
        this.calcVoucherCrossesItem.setText("calcular cruces Vales es");
        this.calcVoucherCrossesItem.addActionListener(this);
        this.supportMenu.add(this.calcVoucherCrossesItem);
        this.memoryUsageItem.setText("ver uso de memoria");
        this.memoryUsageItem.addActionListener(this);
        this.supportMenu.add(this.memoryUsageItem);
        this.calcStockPricesItem.setText("calc. stockprecios");
        this.calcStockPricesItem.addActionListener(this);
        this.supportMenu.add(this.calcStockPricesItem);
        this.loadSalesAltItem.setText("cargar ventas p.s.");
        this.loadSalesAltItem.addActionListener(this);
        this.supportMenu.add(this.loadSalesAltItem);
        this.extraItem1.setText("jMenuItem1");
        this.extraItem1.addActionListener(this);
        this.supportMenu.add(this.extraItem1);
        this.recalcPeriodsItem.setText("recalcular PC seg\u00fan libros");
        this.recalcPeriodsItem.addActionListener(this);
        this.supportMenu.add(this.recalcPeriodsItem);
        this.optionsMenu.add(this.supportMenu);
        this.mipymeMenu.setText("...2");
        this.processCesionSendsItem.setText("procesar env\u00edos cesi\u00f3n");
        this.processCesionSendsItem.addActionListener(this);
        this.mipymeMenu.add(this.processCesionSendsItem);
        this.sendCesionsItem.setText("enviar cesiones");
        this.sendCesionsItem.addActionListener(this);
        this.mipymeMenu.add(this.sendCesionsItem);
        this.recreateTaxesItem.setText("recrear impuestos adic");
        this.recreateTaxesItem.addActionListener(this);
        this.mipymeMenu.add(this.recreateTaxesItem);
        this.loadMipymePurchasesItem.setText("cargar compras de mipyme");
        this.loadMipymePurchasesItem.addActionListener(this);
        this.mipymeMenu.add(this.loadMipymePurchasesItem);
        this.addMipymeSalesItem.setText("cargar mipyme. Agregar ventas si no existen");
        this.addMipymeSalesItem.addActionListener(this);
        this.mipymeMenu.add(this.addMipymeSalesItem);
        this.mipymeSalesXmlItem.setText("cargar de mipyme, s\u00f3lo act XML ventas");
        this.mipymeSalesXmlItem.addActionListener(this);
        this.mipymeMenu.add(this.mipymeSalesXmlItem);
        this.loadMipymeBooksItem.setText("cargar libros de mipyme (y asignar libro seg\u00fan pc si es PRIMERA carga)");
        this.loadMipymeBooksItem.addActionListener(this);
        this.mipymeMenu.add(this.loadMipymeBooksItem);
        this.fixCharsItem.setText("corregir caracteres extra\u00f1os");
        this.fixCharsItem.addActionListener(this);
        this.mipymeMenu.add(this.fixCharsItem);
        this.recalcAssigCatsItem.setText("recalcular Asig Cats");
        this.recalcAssigCatsItem.addActionListener(this);
        this.mipymeMenu.add(this.recalcAssigCatsItem);
        this.testSiiItem.setText("prueba SII");
        this.testSiiItem.addActionListener(this);
        this.mipymeMenu.add(this.testSiiItem);
        this.mipymeMenu.add(this.menuSeparator2);
        this.mipymeBackupFolderItem.setText("carpeta con respaldos mipyme");
        this.mipymeBackupFolderItem.addActionListener(this);
        this.mipymeMenu.add(this.mipymeBackupFolderItem);
        this.deleteMovementsItem.setText("borrar movimientos...");
        this.deleteMovementsItem.addActionListener(this);
        this.mipymeMenu.add(this.deleteMovementsItem);
        this.deleteCreditNotesItem.setText("borrar nc normales");
        this.deleteCreditNotesItem.addActionListener(this);
        this.mipymeMenu.add(this.deleteCreditNotesItem);
        this.updateIssuedDocItem.setText("act.doc emitido con XML EnvioDTE real");
        this.updateIssuedDocItem.addActionListener(this);
        this.mipymeMenu.add(this.updateIssuedDocItem);
        this.deleteEmailsItem.setText("borrar emails recibidos");
        this.deleteEmailsItem.addActionListener(this);
        this.mipymeMenu.add(this.deleteEmailsItem);
        this.deleteBooksItem.setText("borrar libros");
        this.deleteBooksItem.addActionListener(this);
        this.mipymeMenu.add(this.deleteBooksItem);
        this.addMipymePurchasesItem.setText("cargar mipyme. Agregar compras si no existen");
        this.addMipymePurchasesItem.addActionListener(this);
        this.mipymeMenu.add(this.addMipymePurchasesItem);
        this.createBookDetailsItem.setText("crear detalle libros no creados");
        this.createBookDetailsItem.addActionListener(this);
        this.mipymeMenu.add(this.createBookDetailsItem);
        this.testCesionItem.setText("probar generar cesi\u00f3n");
        this.testCesionItem.addActionListener(this);
        this.mipymeMenu.add(this.testCesionItem);
        this.fixJvShipmentsItem.setText("fix envios JV");
        this.fixJvShipmentsItem.addActionListener(this);
        this.mipymeMenu.add(this.fixJvShipmentsItem);
        this.fixAccountingItem.setText("fix asig per.contable seg\u00fan libro asig real");
        this.fixAccountingItem.addActionListener(this);
        this.mipymeMenu.add(this.fixAccountingItem);
        this.transferItem.setText("traspasar");
        this.transferItem.addActionListener(this);
        this.mipymeMenu.add(this.transferItem);
        this.showDebugInfoItem.setText("mostrar Info debug");
        this.showDebugInfoItem.addActionListener(this);
        this.mipymeMenu.add(this.showDebugInfoItem);
        this.extraItem8.setText("jMenuItem8");
        this.extraItem8.addActionListener(this);
        this.mipymeMenu.add(this.extraItem8);
        this.recalcCafFoliosItem.setText("recalcular folios disp.CAF");
        this.recalcCafFoliosItem.addActionListener(this);
        this.mipymeMenu.add(this.recalcCafFoliosItem);
        this.miscItem.setText("no se");
        this.miscItem.addActionListener(this);
        this.mipymeMenu.add(this.miscItem);
        this.elimExtraItem.setText("elim extra");
        this.elimExtraItem.addActionListener(this);
        this.mipymeMenu.add(this.elimExtraItem);
        // The label text is shown to the user exactly as written here, including the trailing
        // brace.
        this.splitCsvItem.setText("partir CSV factur.elec.}");
        this.splitCsvItem.addActionListener(this);
        this.mipymeMenu.add(this.splitCsvItem);
        this.clearAecSendsItem.setText("dejar sin EnviosAEC !!");
        this.clearAecSendsItem.addActionListener(this);
        this.mipymeMenu.add(this.clearAecSendsItem);
        // Shares its label with elimExtraItem, so only its position tells the user the two entries
        // apart.
        this.elimExtra2Item.setText("elim extra");
        this.elimExtra2Item.addActionListener(this);
        this.mipymeMenu.add(this.elimExtra2Item);
        this.optionsMenu.add(this.mipymeMenu);
        this.menuBar.add(this.optionsMenu);
        // The menu bar must be set before pack() so its height is included in the frame size.
        this.setJMenuBar(this.menuBar);
        // Sizes the frame from the preferred sizes set above: 510 x 360 for mainPanel plus the
        // menu bar and window decorations.
        this.pack();
    }

}
