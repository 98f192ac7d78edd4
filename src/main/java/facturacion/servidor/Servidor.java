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
import reutil.CompanyLoad;

import reutil.Util;
import reutil.UtilI;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import reutil.AppException;
import reutil.Database;
import reutil.DocumentRecord;
import reutil.FileCipher;
import reutil.IconifyHandler;
import reutil.PleaseWait;
import reutil.Timestamp;
import reutil.ZIP;
import java.math.BigDecimal;
import facturacion.ent.AccountingPeriod;
import facturacion.ent.Brand;
import facturacion.ent.Client;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.DocumentType;
import facturacion.ent.PriceList;
import facturacion.ent.Product;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.CodeValidator;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DataTable;
import reutil.LectorArchTab;
import reutil.YearMonth;
import facturacion.ent.ClienteImportado;
import facturacion.ent.Model;
import facturacion.ent.OrdenTrabajo;
import facturacion.ent.Vehicle;
import reutil.Bitacora;
import reutil.PeriodoAnoMes;
import facturacion.ent.Empleado;
import reutil.DateFormatter;
import reutil.SqlTime;
import java.io.PrintWriter;
import java.net.URL;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import java.awt.Window;
import java.util.List;
import org.jdom.Element;
import org.jdom.Document;
import facturacion.ent.CreditNoteRetention;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.Impuesto;
import facturacion.ent.Retencion;
import java.rmi.Naming;
import facturacion.ent.DetalleVD;
import facturacion.ent.EntradaNote;
import facturacion.ent.LotStockDocument;
import reutil.Base64Util;
import reutil.ConfigFile;
import reutil.RemoteService;
import javax.swing.UIManager;
import facturacion.config.Configuracion;
import reutil.TextFile;
import reutil.XmlReader;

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
    private static ServerConfig session = null;
    static Servidor instance;
    /**
     * The monitor ServerConfig.run starts with the server when one is installed (null-guarded there);
     * nothing in this program installs one.
     */
    static Monitor monitor;

    interface Monitor {
        void iniciar();
    }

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
    public void setMenuMode(int n) {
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
    public Servidor(ServerConfig updater, ServerConfig config, String version, String userName, String logPath) {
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
        this.setMenuMode(1);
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
    public void scheduleRefresh() {
        SwingUtilities.invokeLater(new ServerRunner(this));
    }

    /**
     * Rebuilds the companies table from ServerConfig.companies. Each row holds RUT, name,
     * load description and ON/OFF. With an empty list, the table shows only the four headers.
     */
    public void loadCompaniesTable() {
        String[] columnTitles = new String[]{"RUT", "Nombre", "Carga", "ON/OFF"};
        DataTable table = new DataTable(columnTitles);
        // companies and empresas are read as parallel lists by the same index. empresas must
        // have at least as many entries as companies, or get(i) fails.
        for (int i = 0; i < ServerConfig.companies.size(); ++i) {
            DocumentRecord company = (DocumentRecord) ServerConfig.companies.get(i);
            // Unboxing to boolean throws if the stored entry is null, so every position must hold
            // a Boolean.
            boolean active = (Boolean) ServerConfig.empresas.get(i);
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
     * constructor and setMenuMode rely on every field being non-null after this returns.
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
        // Added first, so CardLayout shows the progress bar until run() or setMenuMode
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

    static IconifyHandler helper=null;

    /**
     * The menu item is matched by reference to the event source. An item not listed here does
     * nothing when chosen.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == defineCompaniesItem) {
            restartService(event);
        } else if (source == addCompanyItem) {
            addCompany(event);
        } else if (source == modifyCompanyNameItem) {
            renameCompany(event);
        } else if (source == saveBackupItem) {
            saveBackup(event);
        } else if (source == restoreBackupItem) {
            handleRestoreAction(event);
        } else if (source == connectionConfigItem) {
            openUsers(event);
        } else if (source == backupConfigItem) {
            openStatus(event);
        } else if (source == definePrimaryKeyItem) {
            openModelessDialog(event);
        } else if (source == migrateProductsItem) {
            copyProductsBetweenCompanies(event);
        } else if (source == migrateClientsItem) {
            copyClientsBetweenCompanies(event);
        } else if (source == optimizeDatabaseItem) {
            openSettings(event);
        } else if (source == adjustTimeItem) {
            ajustaFechas(event);
        } else if (source == checkDataItem) {
            checkDatabase(event);
        } else if (source == rebuildDataItem) {
            rebuildDatabaseFromScript(event);
        } else if (source == generateScriptItem) {
            exportData(event);
        } else if (source == supportFixItem) {
            corregirTiposDocumentos(event);
        } else if (source == supportFix2Item) {
            fixDocumentData(event);
        } else if (source == supportFix3Item) {
            reprocessDocuments(event);
        } else if (source == supportFix2BItem) {
            renumberValeStock(event);
        } else if (source == supportFix3BItem) {
            reprocessReceivedDte(event);
        } else if (source == adjustBranchesItem) {
            desasociaCliente(event);
        } else if (source == importExtraItem) {
            importCargaRvd(event);
        } else if (source == publishWebServiceItem) {
            publicarServidor(event);
        } else if (source == disableEmailItem) {
            desactivarServidor(event);
        } else if (source == initFeItem) {
            resetCompanyData(event);
        } else if (source == clearPasswordsItem) {
            resetPassword(event);
        } else if (source == closeAppMenuItem) {
            closeApplication(event);
        } else if (source == copyFeDataItem) {
            openCopyConfig(event);
        } else if (source == testWebServiceItem) {
            syncClasificacion(event);
        } else if (source == copyInvoicesItem) {
            openCopyDocuments(event);
        } else if (source == loadExternalDataItem) {
            importarExpedientes(event);
        } else if (source == loadPurchasesItem) {
            importPurchasesFile(event);
        } else if (source == loadPurchasesAltItem) {
            importComprasMenuItem_actionPerformed(event);
        } else if (source == loadSalesItem) {
            importarVentas(event);
        } else if (source == calcVoucherCrossesItem) {
            rebuildCuadres(event);
        } else if (source == memoryUsageItem) {
            showMemoryUsage(event);
        } else if (source == calcStockPricesItem) {
            resetStockDatos(event);
        } else if (source == loadSalesAltItem) {
            importVentasMenuItem_actionPerformed(event);
        } else if (source == extraItem1) {
            importData(event);
        } else if (source == recalcPeriodsItem) {
            rebuildData(event);
        } else if (source == processCesionSendsItem) {
            runAfProcess(event);
        } else if (source == sendCesionsItem) {
            enviarCesiones(event);
        } else if (source == recreateTaxesItem) {
            runGProcess(event);
        } else if (source == loadMipymePurchasesItem) {
            importXmlCompras(event);
        } else if (source == addMipymePurchasesItem) {
            importXmlCompras(event);
        } else if (source == addMipymeSalesItem) {
            importXmlNuevos(event);
        } else if (source == mipymeSalesXmlItem) {
            importXmls(event);
        } else if (source == loadMipymeBooksItem) {
            cargarPeriodosXml(event);
        } else if (source == fixCharsItem) {
            cleanRecords(event);
        } else if (source == recalcAssigCatsItem) {
            fixProductCategories(event);
        } else if (source == testSiiItem) {
            verificarFacturasElectronicas(event);
        } else if (source == deleteMovementsItem) {
            borrarDatosTransaccionales(event);
        } else if (source == deleteCreditNotesItem) {
            regenerarNotasCV(event);
        } else if (source == updateIssuedDocItem) {
            importEnvioDte(event);
        } else if (source == deleteEmailsItem) {
            clearResponses(event);
        } else if (source == createBookDetailsItem) {
            rebuildDetails(event);
        } else if (source == fixJvShipmentsItem) {
            updateShipCodes(event);
        } else if (source == fixAccountingItem) {
            fixPeriods(event);
        } else if (source == transferItem) {
            reprocessDocuments(event);
        } else if (source == showDebugInfoItem) {
            connectRmi(event);
        } else if (source == recalcCafFoliosItem) {
            actualizarCaf(event);
        } else if (source == elimExtraItem) {
            corregirMandantesYEnvios(event);
        } else if (source == elimExtra2Item) {
            corregirMandantesYEnvios(event);
        } else if (source == splitCsvItem) {
            dividirEmailsCsv(event);
        } else if (source == clearAecSendsItem) {
            borrarEnviosAec(event);
        } else if (source == clearTraceItem) {
            exportTraza(event);
        } else if (source == extraItem3) {
            noOpAction(event);
        } else if (source == mipymeBackupFolderItem) {
            noOpAction(event);
        } else if (source == deleteBooksItem) {
            noOpAction(event);
        } else if (source == testCesionItem) {
            noOpAction(event);
        } else if (source == extraItem8) {
            doNothing(event);
        } else if (source == miscItem) {
            doNothing(event);
        }
    }

    @Override
	public void mouseClicked(final MouseEvent e) {
        if( e.getSource() == companiesTable ){
            toggleSelectedRow(e);
        }else if( e.getSource() == clockLabel ){
            ajustaFechasClick(e);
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
        if( e.getSource() == this ){
            closeWindow(e);
        }
    }

    @Override
    public void windowDeactivated(WindowEvent e) {}

    @Override
    public void windowDeiconified(WindowEvent e) {}

    /**
     * Minimizing is forwarded to helper, which stays null unless it has been set elsewhere.
     */
    @Override
    public void windowIconified(WindowEvent e) {
        if( e.getSource() == this ){
            onWindowIconified(e);
        }
    }

    @Override
    public void windowOpened(WindowEvent e) {}

    private void handleRestoreAction(ActionEvent ev){
        if( !UtilI.confirm(this,
            "A continuación debe seleccionar el respaldo que desea reponer.\n\n"
            + "ADVERTENCIA!! :\n\n"
            + "-de tratarse de un respaldo general, toda la información actual se eliminará!!\n"
            + "ya que sólo quedará la del respaldo.\n\n"
            + "-de tratarse de un respaldo de una sola empresa, se reemplazará la información de esa empresa(rut).\n\n"
            + "(respaldo general es el sacado en layla-servidor, respaldo de una sola empresa es el sacado en layla-cliente)\n\n"
            + "Está seguro de continuar?"
            )){
            return;
        }

        File selectedFile = UtilI.selectFileOrFolder(this,
            "Seleccione el respaldo (archivo zip que contiene carpeta datos respaldada, o bien archivo generado con función de guardar respaldo)"
        );

        if( selectedFile == null ){
            return;
        }

        restoreFromFile(selectedFile);
    }

    /**
     * Stages the chosen backup under "temp" and then puts it in place. A full backup ends up as
     * temp/datos, and a single-company backup as a temp/emp_* folder. A folder is copied as it is.
     * A plain zip is extracted directly, and any other file is first decrypted into datos.tmp.
     */
    private void restoreFromFile(File sourceFile){
        // datos.tmp is where decryption writes its output. For a plain zip, backupFile is switched
        // to the source itself, so nothing is decrypted.
        File backupFile = new File("datos.tmp");

        if( sourceFile.isDirectory() ){
            if( !sourceFile.getName().equalsIgnoreCase("datos") ){
                UtilI.showWarning(this,"Las carpetas de respaldo siempre se llaman 'datos'.\n"
                        + "Y ha seleccionado una carpeta con otro nombre...\n"
                        + "Asegúrese de estar seguro de lo que hace antes de reponer un respaldo."
                );
                return;
            }

            try{
                Util.deleteDirectory("temp"+File.separator+"datos");
                Util.copyDirectory(sourceFile.getAbsolutePath(),"temp"+File.separator+"datos");
            }catch(Exception ex){
                UtilI.showError(this,ex);
                return;
            }
        }else{//es archivo
            if( ZIP.isZip(sourceFile) ){
                System.out.println("es un ZIP normal");
                backupFile = sourceFile;
                Vector entries = new Vector<>();
                entries.add("datos");
                entries.add("emp_");
                // The zip is checked for the datos and emp_ names before any staging folder is
                // cleared. This way an unrelated zip never wipes earlier staging.
                if( !ZIP.containsEntries(sourceFile, entries, true) ){
                    UtilI.showWarning(this,"El archivo seleccionado NO es un respaldo de layla-facturación.\n"
                            + "Asegúrese de estar seguro de lo que hace antes de reponer un respaldo."
                    );
                    return;
                }
            }else{
                System.out.println("NO es un ZIP normal");
                boolean extraido = false;
                try{
                    // The default built-in password is tried first, so backups saved with it
                    // restore without a prompt. The attempt only counts if the output turns out to
                    // be a zip, because a wrong key can still produce a file.
                    FileCipher.decrypt("LAYLAFACTU".toCharArray(), sourceFile, backupFile);
                    extraido = ZIP.isZip(backupFile);
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                if( !extraido ){
                    //reintentar con clave del usuario
                    String auxStr = UtilI.promptPassword(this,"No se pudo abrir el archivo.\nSi ésta se encuentra encriptada, ingrese la contraseña");
                    if( auxStr == null ){
                        UtilI.showWarning(this,"Si no indica la contraseña no puede usar el respaldo.");
                        try{
                            Util.deleteFile(backupFile.getAbsolutePath());
                        }catch(Exception ex){
                        }
                        return;
                    }else{//aqui vamos con la clave indicada
                        try{
                            FileCipher.decrypt(auxStr.toCharArray(), sourceFile, backupFile);
                            extraido = ZIP.isZip(backupFile);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        if( !extraido ){
                            UtilI.showWarning(this,"No se pudo reponer el respaldo.\nPosiblemente la contraseña es errónea.");
                            try{
                                Util.deleteFile(backupFile.getAbsolutePath());
                            }catch(Exception ex){
                            }
                            return;
                        }
                    }
                }
            }
            String tempPath = new File("temp").getAbsolutePath();

            try{
                // Old staging from a previous restore is cleared first, both the full folder and
                // every emp_ folder. Otherwise leftovers could be taken for this backup, because
                // only the first emp_ entry is used later.
                Util.deleteDirectory("temp"+File.separator+"datos");
                Util.deleteByPrefix("temp",new String[]{ "emp_" });
                ZIP.extract(backupFile.getAbsolutePath(), tempPath);
                Util.deleteFile("datos.tmp");
            }catch(Exception ex){
                UtilI.showError(this,ex);
                return;
            }
        }//fin else es archivo

        //aqui tenemos respaldo general o de emp en temp
        //proceder a reponer
        //pero primero cerrar algun posible empresa abierta mediante conexion
        try{
            // From here on, every exit releases bloqueoBD, including each early return and the
            // error path. Any new return added below must release it too. Failures while acquiring
            // or closing are ignored so the restore still proceeds.
            session.bloqueoBD.acquire();
        }catch(Exception ex){
        }
        try{
            session.closeAllLocked();
        }catch(Exception ex){
        }

        try{
            // Whether temp/datos exists decides the kind of restore: full when present, single
            // company otherwise.
            if( new File("temp"+File.separator+"datos").exists() ){//respaldo general
                try{
                    // The database is shut down and its connection closed before the folders are
                    // renamed, so its files are no longer held open when "datos" is moved.
                    Database.execute(session.db, "SHUTDOWN");
                }catch(Exception ex){
                    System.out.println(ex.getMessage());
                }

                Database.close("LAYLA_SERVIDOR");
                BackupManager.restoreScriptsFrom("temp"+File.separator+"datos","LAYLAFACTU");

                // The current data is renamed aside before the staged copy is moved in. If the
                // rename fails, the process stops with "datos" still intact. datos_viejo is
                // deleted only after the new folder is in place.
                if( !Util.move("datos","datos_viejo") ){
                    throw new AppException("No se pudo efectuar la operación.\nEs posible que algún archivo se encuentre en uso!");
                }
                Util.move("temp"+File.separator+"datos","datos");
                Util.deleteDirectory("datos_viejo");
            }else{//respaldo de una empresa
                File empActualFile;//puede no existir
                Vector emps = Util.listByPrefix(new File("temp"), "emp_");
                if( emps == null || emps.size() == 0 ){
                    throw new AppException("No se pudo efectuar la operación.\nEs posible que algún archivo se encuentre en uso!");
                }

                File empRespaldadaFile = (File)emps.get(0);
                empActualFile = new File("datos" + File.separator + empRespaldadaFile.getName());

                // The rut is the text after the first underscore of the folder name. For example,
                // "emp_76123456-7" gives "76123456-7".
                String rutEmpRestaurada = empRespaldadaFile.getName().substring(empRespaldadaFile.getName().indexOf("_")+1);

                BackupManager.restoreScriptsFrom(empRespaldadaFile.getAbsolutePath(),"LAYLAFACTU");//restore scripts
                DocumentRecord newComp=null;

                // An existing folder for the same company is renamed to *_viejo first. When no
                // such folder exists, the move is skipped and the restored one simply becomes new.
                if( empActualFile.exists() && !Util.move("datos" + File.separator + empRespaldadaFile.getName(),"datos" + File.separator + empRespaldadaFile.getName() + "_viejo") ){
                    throw new AppException("No se pudo efectuar la operación.\nEs posible que algún archivo se encuentre en uso!");
                }

                // A rut not yet among session.companies needs company details from the dialog.
                // When the server connection is closed, connectConfigDb is run before the dialog
                // is shown.
                if( !DocumentRecord.containsRut(session.companies, rutEmpRestaurada) ){//el rut no está
                    if( !Database.isOpen("LAYLA_SERVIDOR") ){
                        ensureStopped();
                    }
                    //pedir detalles de la empresa
                    newComp = (new CompanyDialog(this, true, rutEmpRestaurada, true)).getResult();

                    // Cancelling here leaves the staged copy in temp and releases the lock.
                    if( newComp==null ){//cancelado, liberar y salir
                        session.bloqueoBD.release();
                        return;
                    }

                    //si aqui, se agregará una nueva empresa luego de reponer el respaldo aunque ya exista en carpeta datos...
                }

                Util.move("temp" + File.separator + empRespaldadaFile.getName(), "datos"+File.separator+empRespaldadaFile.getName());//REPONER

                if( newComp != null ){
                    // session.companies and session.empresas are parallel lists indexed the
                    // same way, so both must grow together. The new company therefore sits at
                    // size()-1 in each.
                    session.companies.add(newComp);
                    session.empresas.add(false);
                    //Ahora se debe abrir la empresa
                    try{
                        session.openCompanyIfNotClosing(session.companies.size()-1, true);
                    }catch(Exception ex){
                        UtilI.showError(this,ex);
                        session.bloqueoBD.release();
                        return;
                    }
                    //recien se refresca data si ya la abrió al querer abrir
                    loadCompaniesTable();
                }

                Util.deleteDirectory("datos" + File.separator + empRespaldadaFile.getName() + "_viejo");
            }
        }catch(Exception ex){
            UtilI.showError(this,ex);
            // On any failure, the connection is reopened if it was closed, the table is refreshed
            // and the lock is released. The *_viejo or datos_viejo folder is left where it is.
            try{
                if( !Database.isOpen("LAYLA_SERVIDOR") ){
                    ensureStopped();
                }
            }catch(Exception ex2){
                UtilI.showError(this,ex2);
                session.bloqueoBD.release();
                return;
            }
            //refrescar tabla al volver a abrir
            loadCompaniesTable();
            session.bloqueoBD.release();
            return;
        }

        //aqui ya se repuso su respectivo respaldo
        UtilI.showMessage(this,"Listo.\nA continuación el servidor se cerrará. Usted debe volver a abrirlo.");
        session.bloqueoBD.release();
        // When the server is started, stopping is requested through BackupManager.stopRequested.
        // Otherwise the application is closed right away.
        if( session.started ){
            BackupManager.stopRequested=true;
        }else{
            cerrarAplicacion();
        }
    }

    private void onWindowIconified(WindowEvent e) {
        if( helper != null ){
            helper.onIconified();
        }
    }

    private void openSettings(final ActionEvent e) {
        new ServerOptimizationDialog( this, true, session);
    }

    /**
     * Writes a backup of all companies to a user-chosen zip protected by a password. Skipping
     * images makes the file smaller.
     */
    private void saveBackup(final ActionEvent e) {
		UtilI.showMessage(this, "A continuación deberá escoger una ubicación en su computador.\n"
                + "En dicha ubicación se grabará un archivo que constituye el respaldo de toda la información ingresada en el programa.\n\n"
                + "Se recomienda escoger un dispositivo externo.\n"
                + "Puede escoger grabar en un pen-drive o disco duro externo, por ejemplo.");

		final boolean completo = UtilI.confirm(this,
				"Desea un respaldo completo de la empresa?\n\n"
						+ "Lo normal es que SÍ.\n\n"
						+ "Si responde NO, lo único que NO se grabarán serán las imágenes de productos, de empleados, y los logos.\n"
						+ "Así el respaldo puede pesar menos pero ser igual de útil para diagnosticar algún problema por parte de soporte.");

		final Timestamp ts = new Timestamp();
        String suggestedFilename = "respaldo_layla_" + ts.formatForFileName() + ".zip";
		if( !completo ){
			suggestedFilename = "respaldo_layla__SIN_IMAGENES__" + ts.formatForFileName() + ".zip";
		}

        File destFile = UtilI.selectSaveFile(this, "Seleccione donde guardar el respaldo", suggestedFilename);
        if( destFile == null ){
            return;
        }

        // The .zip suffix is compared case-insensitively. "copia" becomes "copia.zip", while
        // "copia.ZIP" is left as it is.
        String path = destFile.getAbsolutePath();
        if( !path.toUpperCase().endsWith(".ZIP") ){
            destFile = new File(path + ".zip");
        }

        // The prompt offers the default built-in password. Cancelling aborts before the lock is
        // taken.
        String password = UtilI.promptNewPassword(this, "Antes de guardar, ingrese una CONTRASEÑA para el respaldo.\n"
            + "CUIDADO!! necesitará dicha contraseña para usar después el respaldo.\n\n"
            + "Si elige una contraseña y la olvida, el respaldo será inútil, no se podrá usar.\n\n"
            + "La contraseña sirve para proteger la privacidad de su información en caso de\n"
                + "robo o extravío de su respaldo, ya que su base de datos queda encriptada.\n\n"
            + "La contraseña 'LAYLAFACTU' es la por defecto y no necesita recordarla,\n"
                + "pero no es muy buena y tampoco protege contra quien la conozca o averigüe.",
            "LAYLAFACTU", 6
        );
        if( password == null ){
            return;
        }

        // The lock is held for the whole BackupTask run inside PleaseWait and released on both the
        // success and error paths. A failed task surfaces as the exception returned by getError.
        try{
            session.bloqueoBD.acquire();
            BackupTask bt = new BackupTask(this,this,destFile,password,session.companies,completo);
            PleaseWait pw = new PleaseWait(this,true,bt);
            if( !pw.succeeded() ){
                throw pw.getError();
            }
        }catch(Exception ex){
            session.bloqueoBD.release();
            UtilI.showError(this,ex);
            return;
        }
        session.bloqueoBD.release();
        UtilI.showMessage(this,"Listo. El respaldo se encuentra en:\n" + destFile.getAbsolutePath()
                + "\n\nEs el archivo llamado '" + destFile.getName() + "'. Es posible que la parte '.zip' no se vea.\n\n" + "Como se encuentra encriptado a nivel de archivo completo,\nno es visualizable con herramientas de compresión.");
    }

    private void ensureStopped() throws Exception {
        session.connectConfigDb();
    }

    private void openUsers(final ActionEvent e) {
        new ConnectionConfigDialog(this,false);
    }

    /**
     * While session.activo is set, closing is refused so an update in progress is not cut off. The
     * same rule is applied in closeWindow.
     */
    private void closeApplication(final ActionEvent e) {
        System.out.println("cerrarBloqueado?");
        if( session.activo ){
            UtilI.showMessage(this,"El programa se encuentra actualizando unos datos. Por favor espere unos instantes...");
            return;
        }
        if( session.started ){
            BackupManager.stopRequested=true;
        }else{
            cerrarAplicacion();
        }
    }

    /**
     * Only a double click acts, and -1 means no row is selected. The row index is used directly as
     * an index into session.empresas, so the table must list companies in the same order as
     * session.companies.
     */
    private void toggleSelectedRow(final MouseEvent e){
        if( e.getClickCount() != 2 ){
            return;
        }
        final int i = companiesTable.getSelectedRow();
        if( i == -1 ){
            return;
        }

        boolean activa = (Boolean) session.empresas.get(i);

        try{
            // When empresas holds true for the row, the company is closed through
            // closeCompanyLocked. Otherwise it is opened through openCompany, whose result is not
            // used.
            if( activa ){
                setRowActive(i);
            }else{
                isRowActive(i);
            }
        }catch(Exception ex){
            UtilI.showError(this,ex);
            return;
        }

        // Reached only when the open or close call did not throw, so the table reflects the new
        // state.
        loadCompaniesTable();
    }

    private boolean isRowActive(int i) throws Exception {
        return session.openCompany(i);
    }

    private void setRowActive(int i) throws Exception {
        session.closeCompanyLocked(i);
    }

    /**
     * This is the same as closeApplication, triggered from the window's close button.
     */
    private void closeWindow(final WindowEvent e) {
        System.out.println("cerrarBloqueado?");
        if( session.activo ){
            UtilI.showMessage(this,"El programa se encuentra actualizando unos datos. Por favor espere unos instantes...");
            return;
        }
        if( session.started ){
            BackupManager.stopRequested=true;
        }else{
            cerrarAplicacion();
        }
    }

    private void openCopyConfig(ActionEvent e) {
        new CopyConfigDialog(this, false);
    }

    private void openCopyDocuments(ActionEvent e) {
        new CopyDocumentsDialog(this, false);
    }

    /**
     * The lock itself is passed to exportFullBackup while it is held here. This thread releases it
     * afterwards on both paths.
     */
    private void exportData(final ActionEvent e) {
		if( !UtilI.confirm(this,"Esta opción existe sólo porque podría tener que ser usada en un futuro\nSólo se usa si se le ha indicado hacerlo. Desea continuar?") ){
			return;
		}

        File destFile = UtilI.selectSaveFile(this, "Seleccione archivo a guardar", "datos.zip");
        if( destFile == null ){
            return;
        }

		try{
			session.bloqueoBD.acquire();
			BackupManager.exportFullBackup(session.bloqueoBD,session.companies,destFile.getAbsolutePath(),"LAYLAFACTU");
		}catch(Exception ex){
			session.bloqueoBD.release();
			UtilI.showError(this,ex);
			return;
		}
		session.bloqueoBD.release();
		UtilI.showMessage(this,"Listo. El respaldo es el archivo:\n" + destFile.getAbsolutePath());
	}

    private void openStatus(final ActionEvent e) {
        new BackupPathDialog(this,false);
    }



    private void rebuildDatabaseFromScript(ActionEvent aEvent) {
        if (!UtilI.confirm(this,
                "Esta opción existe por si se sabe o sospecha que la base de datos\n"
                + "tiene algún archivo corrupto.\n"
                + "Se creará un script equivalente para la base de datos,\n"
                + "y luego se reconstruirá la base de datos a partir de dicho script.\n\n"
                + "Esto puede tomar varios minutos, y el servicio se interrumpirá durante la operación.\n"
                + "Desea continuar?")) {
            return;
        }
        // Hacer backup
        new File("temp" + File.separator + "reco").mkdir();
        File aFile = new File("temp" + File.separator + "reco"
                + File.separator + "datos.zip").getAbsoluteFile();
        try {
            // The lock is held for the export and released on both paths before the restore
            // starts.
            session.bloqueoBD.acquire();
            BackupManager.exportFullBackup(session.bloqueoBD, session.companies,
                    aFile.getAbsolutePath(), "BACKUP_PASSWORD");
        } catch (Exception ex) {
            session.bloqueoBD.release();
            UtilI.showError(this, ex);
            return;
        }
        session.bloqueoBD.release();
        restoreFromFile(new File("temp" + File.separator + "reco"
                + File.separator + "datos.zip").getAbsoluteFile());
    }

    private void checkDatabase(ActionEvent aEvent) {
        if (!UtilI.confirm(this,
                "Se efectuará un chequeo de los archivos de base de datos.\n"
                + "Es un chequeo muy básico y no significa que no haya problemas.\n"
                + "Esto puede llegar a tardar un minuto o más, y el acceso de los usuarios a la aplicación será bloqueada\n"
                + "en el intertanto. Desea continuar?")) {
            return;
        }
        verificarArchivos();
    }

    private void openModelessDialog(ActionEvent aEvent) {
        // The dialog is modeless, so the main window stays usable while it is open.
        new ReplicationDialog(this, false, session.companies);
    }

    private void noOpAction(ActionEvent aEvent) {
    }

    private void copyProductsBetweenCompanies(ActionEvent aEvent) {
        CompanyPickerDialog dlg = new CompanyPickerDialog(this, true,
                "Empresa origen?");
        if (dlg.getResult() == null) {
            return;
        }
        CompanyPickerDialog dlg2 = new CompanyPickerDialog(this, true,
                "Empresa destino?");
        if (dlg2.getResult() == null) {
            return;
        }
        DocumentRecord def1 = dlg.getResult();
        DocumentRecord def2 = dlg2.getResult();
        DbSession dbOri = new DbSession();
        dbOri.companyRut = def1.rut;
        DbSession dbDest = new DbSession();
        dbDest.companyRut = def2.rut;
        try {
            DbHelper.beginTransaction(dbOri);
            // Only rows with tipo=0 and id>0 are copied.
            DataTable prods = DbHelper.query(dbOri,
                    "SELECT id FROM Producto WHERE tipo=0 AND id>0 ORDER BY descripcion");
            for (int i = 0; i < prods.getRowCount(); i++) {
                Product prod = ProductoDao.readProducto(dbOri, prods.getInt(i, 0));
                // The brand is reset to an empty Brand, so no brand reference from the source
                // company is carried into the destination.
                prod.idMarca = 0;
                prod.brand = new Brand();
                // Products with a code match the destination by code; those without one match by
                // description. A match takes the existing id and is updated; otherwise a new
                // product is inserted and its id kept.
                if (prod.codigo.length() > 0) {
                    Product prod2 = ProductoDao.findProductoByCodigo(dbDest, prod.codigo);
                    if (prod2 != null) {
                        prod.id = prod2.id;
                        ProductoDao.updateProduct(dbDest, prod);
                    } else {
                        prod.id = ProductoDao.insertProduct(dbDest, prod, -1, -1);
                    }
                } else { // No tiene código
                    Product prod2 = ProductoDao.findProductoByDescripcion(dbDest, prod.descripcion);
                    if (prod2 != null) {
                        prod.id = prod2.id;
                        ProductoDao.updateProduct(dbDest, prod);
                    } else {
                        prod.id = ProductoDao.insertProduct(dbDest, prod, -1, -1);
                    }
                }
            }
            DbHelper.end(dbOri);
        } catch (Exception ex) {
            DbHelper.rollback(dbOri);
            UtilI.showError(this, ex);
        }
    }

    private void copyClientsBetweenCompanies(ActionEvent aEvent) {
        CompanyPickerDialog dlg = new CompanyPickerDialog(this, true,
                "Empresa origen?");
        if (dlg.getResult() == null) {
            return;
        }
        CompanyPickerDialog dlg2 = new CompanyPickerDialog(this, true,
                "Empresa destino?");
        if (dlg2.getResult() == null) {
            return;
        }
        DocumentRecord def1 = dlg.getResult();
        DocumentRecord def2 = dlg2.getResult();
        DbSession dbOri = new DbSession();
        dbOri.companyRut = def1.rut;
        DbSession dbDest = new DbSession();
        dbDest.companyRut = def2.rut;
        try {
            DbHelper.beginTransaction(dbOri);
            DataTable clientes = DbHelper.query(dbOri,
                    "SELECT id FROM Cliente ORDER BY nombre");
            for (int i = 0; i < clientes.getRowCount(); i++) {
                Client prod = ClienteServicio.cargarCliente(dbOri,
                        clientes.getInt(i, 0));
                // The commune is looked up by value in the source and then in the destination. A
                // result of -1 (no match) is stored as 0.
                prod.idComuna = ComunaService.queryIdComunaPorNombre(dbDest,
                        ComunaService.queryNombreComuna(dbOri, prod.idComuna));
                if (prod.idComuna == -1) {
                    prod.idComuna = 0;
                }
                // The payment condition and price list come from the destination company's own
                // defaults, not from the source client.
                prod.idCondicionPago = PaymentConditionService.queryDefaultSale(dbDest).id;
                prod.idListaPreciosBP = PriceListService.getDefaultListId(dbDest);
                prod.idListaPreciosEsp = 0;
                prod.idVendedor = 1;
                prod.idTipo = 0;

                // Clients with a RUT match the destination on RUT; the others match on name. A
                // positive id updates that client, otherwise a new one is inserted.
                if (prod.rut.length() > 0) {
                    prod.id = ClienteServicio.buscarIdPorRut(dbDest,
                            prod.rut);
                    if (prod.id > 0) {
                        ClienteServicio.actualizarCliente(dbDest, prod);
                    } else {
                        prod.id = ClienteServicio.insertarCliente(dbDest,
                                prod);
                    }
                } else {
                    prod.id = ClienteServicio.buscarIdPorNombre(dbDest,
                            prod.nombre);

                    if (prod.id > 0) {
                        ClienteServicio.actualizarCliente(dbDest, prod);
                    } else {
                        prod.id = ClienteServicio.insertarCliente(dbDest,
                                prod);
                    }
                }
            }
            DbHelper.end(dbOri);
        } catch (Exception ex) {
            DbHelper.rollback(dbOri);
            UtilI.showError(this, ex);
        }
    }

    private void showMemoryUsage(ActionEvent aEvent) {
        System.gc();
        Runtime rt = Runtime.getRuntime();
        // Figures are in KB. System.gc() first only asks for a collection, so the used amount is
        // approximate.
        UtilI.showMessage(this,
                "RAM USADA =  " + ((rt.totalMemory() - rt.freeMemory()) / 1024)
                + ",  RAM TOTAL RESERVADA = " + (rt.totalMemory() / 1024));
    }

    private void rebuildCuadres(ActionEvent aEvent) {
        try {
            for (int ii = 0; ii < session.companies.size(); ii++) {
                DbSession db = new DbSession();
                db.user = "ADMIN";
                db.companyRut = ((DocumentRecord) session.companies.get(ii)).rut;
                try {
                    DbHelper.beginTransaction(db);
                    // Allocated quantities are zeroed and every CuadreNVV row is deleted first, so
                    // the rebuild starts from nothing and totals are not counted twice.
                    DbHelper.execute(db,
                            "UPDATE DetalleNV SET cantidadFBG=0");
                    DbHelper.execute(db, "DELETE FROM CuadreNVV");
                    // Obtener facturas que tienen NV en el DocRel
                    DataTable facturas = DbHelper.query(
                            db,
                            "SELECT numero, tipo, idDoc "
                            + "FROM FacturaV "
                            + "WHERE idDoc IN (SELECT idDoc FROM DocRelV)");
                    for (int i = 0; i < facturas.getRowCount(); i++) { // Para facturas
                        long nFactura = facturas.getLong(i, 0);
                        int tipoFactura = facturas.getInt(i, 1);
                        int idFactura = facturas.getInt(i, 2);
                        // Obtener items de facturas (sin considerar servicios)
                        DataTable itemsFactura = DbHelper.query(db,
                                "SELECT nItem, cantidad, idProducto, descripcion "
                                + "FROM DetalleFV "
                                + "WHERE nDoc="
                                + nFactura
                                + " "
                                + "AND tipoDoc="
                                + tipoFactura
                                + " "
                                + "AND (tipo=0 OR tipo=4) "
                                + "ORDER BY nItem");

                        for (int j = 0; j < itemsFactura.getRowCount(); j++) { // Para items de la factura
                            int nItemFactura = itemsFactura.getInt(j, 0);
                            BigDecimal cantidad = itemsFactura.getDecimal(j, 1);
                            int idProducto = itemsFactura.getInt(j, 2);
                            String descripcion = itemsFactura.getValue(j, 3) + "";
                            // Obtener items de las NV de la factura que coinciden con esta
                            DataTable itemsNV = DbHelper.query(
                                    db,
                                    "SELECT b.numero, b.tipo, c.nItem, c.cantidad, c.cantidadFBG "
                                    + "FROM DocRelV a, NotaVenta b, DetalleNV c "
                                    + "WHERE a.idDocRel=b.idDoc "
                                    + "AND b.numero=c.nDoc "
                                    + "AND b.tipo=c.tipoDoc "
                                    + "AND (c.tipo=0 OR c.tipo=4) "
                                    + "AND c.cantidad>c.cantidadFBG "
                                    + "AND ("
                                    + "(c.idProducto>0 AND c.idProducto="
                                    + idProducto
                                    + ") "
                                    + "OR (c.idProducto=0 AND c.descripcion='"
                                    + descripcion.replace("'", "''")
                                    + "')) "
                                    + "AND a.idDoc="
                                    + idFactura
                                    + " "
                                    + "AND b.numero||'*'||b.tipo||'*'||c.nItem NOT IN "
                                    + "(SELECT nDoc||'*'||tipoDoc||'*'||nItem FROM CuadreNVV WHERE nDocF="
                                    + nFactura
                                    + " AND tipoDocF="
                                    + tipoFactura
                                    + " AND nItemF="
                                    + nItemFactura
                                    + ") "
                                    + "ORDER BY b.numero, b.tipo, c.nItem");
                            // Greedy split of the invoice quantity over pending sale-note lines,
                            // in numero, tipo, nItem order. With 10 invoiced and lines pending 4
                            // and 8, the first gets 4 (6 left) and the second gets 6; the loop
                            // then stops.
                            for (int k = 0; k < itemsNV.getRowCount(); k++) { // Para items de NV
                                long nNotaVenta = itemsNV.getLong(k, 0);
                                int tipoNotaVenta = itemsNV.getInt(k, 1);
                                int nItemNotaVenta = itemsNV.getInt(k, 2);
                                BigDecimal cantidadPBFestaNV = itemsNV.getDecimal(k,
                                        3).subtract(itemsNV.getDecimal(k, 4));
                                if (cantidadPBFestaNV.compareTo(cantidad) >= 0) { // Se cubre toda la cantidad de la NV
                                    SalesNoteService.linkFromSaleDocument(
                                            db,
                                            new DetalleRef(nFactura, tipoFactura,
                                            nItemFactura),
                                            new DetalleRef(nNotaVenta, tipoNotaVenta,
                                            nItemNotaVenta), cantidad,
                                            idProducto, idFactura);
                                    cantidad = BigDecimal.ZERO;
                                    break;
                                } else {  // Se cubre parte de la NV
                                    SalesNoteService.linkFromSaleDocument(
                                            db,
                                            new DetalleRef(nFactura, tipoFactura,
                                            nItemFactura),
                                            new DetalleRef(nNotaVenta, tipoNotaVenta,
                                            nItemNotaVenta),
                                            cantidadPBFestaNV, idProducto, idFactura);
                                    cantidad = cantidad.subtract(cantidadPBFestaNV);
                                }
                            }
                        }
                    }
                    DbHelper.end(db);
                } catch (Exception ex) {
                    // A failure in one company is rethrown and ends the loop, so the companies
                    // after it are not processed.
                    throw DbHelper.toAppException(db, ex);
                }
            }
        } catch (Exception ex) {
            UtilI.showError(this, ex);
        }

    }

    private void importPurchasesFile(ActionEvent ae) {
        DbSession dbWork = new DbSession();
        dbWork.user = "ADMIN";
        // Purchases are always imported into the first company in the list.
        dbWork.companyRut = ((DocumentRecord) session.companies.get(0)).rut;

        LectorArchTab reader = new LectorArchTab(new File("compras2.txt"), 14);
        DataTable dataTabRaw, dataTab;
        try {
            dataTabRaw = reader.read();
            dataTabRaw.normalize();
        } catch (Exception e) {
            UtilI.showError(this, e);
            return;
        }
        for (int i = 0; i < dataTabRaw.getRowCount(); i++) {
            // Only rows 13 to 2996 of compras2.txt hold data; rows before and after are skipped in
            // both passes.
            if (i > 12) { // A partir de qué línea se encuentran los datos
                if (i < 2997) { // En qué línea terminan
                    // Normalises the date to dd-mm-yyyy: "05/06/10" becomes "05-06-10" and then
                    // "05-06-2010". The check at position 2 needs at least three characters.
                    String stringFecha = (dataTabRaw.getValue(i, 2) + "").replace("/",
                            "-");
                    System.out.println("fecha " + stringFecha + ", cod "
                            + dataTabRaw.getValue(i, 3));

                    if (stringFecha.substring(2, 3).compareTo("-") != 0) { // Pone los - si no existen
                        stringFecha = stringFecha.substring(0, 2) + "-"
                                + stringFecha.substring(2);
                    }

                    if (stringFecha.length() == 8) { // Agrega 20 al año si tiene solo 2 dígitos
                        stringFecha = stringFecha.substring(0, 6) + "20"
                                + stringFecha.substring(6);
                    }

                    // 31-06-2010 does not exist in the calendar, so it is replaced by the 30th
                    // before DateValue parses it.
                    if (stringFecha.compareTo("31-06-2010") == 0) { // Corrige fecha errónea
                        stringFecha = "30-06-2010";
                    }

                    dataTabRaw.setValue(i, 2, (Object) stringFecha);
                }
            }
        }
        try {
            DbHelper.beginTransaction(dbWork);
            for (int i = 0; i < dataTabRaw.getRowCount(); i++) {
                if (i > 12) { // A partir de qué línea se encuentran los datos
                    if (i < 2997) { // En qué línea terminan
                        // dataTab and dataTabRaw are the same table, so the dates rewritten in the
                        // first pass are the ones read here.
                        dataTab = dataTabRaw;
                        dataTab.seek(i);
                        DateValue fechaLinea = new DateValue(dataTab.getValue(i, 2) + "");
                        String codProveedor = dataTab.getValue(i, 13) + "";
                        int ultimoDetalle = dataTab.getRowCount() - 1;
                        // Consecutive rows with the same date and supplier code form one purchase
                        // invoice. The look-ahead stops at row 2996, the last data row.
                        for (int j = i + 1; j < dataTab.getRowCount(); j++) {
                            if (j <= 2996) {
                                System.out.println(dataTab.getValue(j, 2) + "");
                                DateValue nextFecha = new DateValue(dataTab.getValue(j, 2) + "");
                                String nextRut = dataTab.getValue(j, 13) + "";
                                if (nextFecha.compareTo(fechaLinea) != 0
                                        || nextRut.compareTo(codProveedor) != 0) {
                                    ultimoDetalle = j - 1; // Última fila que tiene datos de esta FC
                                    break;
                                }
                            }
                        }
                        // Crear documento
                        TaxDocument doc = new TaxDocument();
                        doc.tipo = DocumentType.FACTURA;
                        doc.formaPago = 1;
                        doc.fechaVencimiento = fechaLinea;
                        doc.fechaEmision = fechaLinea;
                        doc.moneda = 1;
                        Supplier prov = ProveedorDao.findProveedorByRut(dbWork, codProveedor);
                        // A missing supplier is created with only its code, so the import can go
                        // on.
                        if (prov == null) { // Crear proveedor si no existe
                            prov = new Supplier();
                            prov.nombre = "";
                            prov.rut = codProveedor;
                            ProveedorDao.insertProveedor(dbWork, prov);
                        }
                        doc.emisor.rut = prov.rut;
                        doc.idProveedor = prov.id;
                        AccountingPeriod per = PeriodoContableDao.consultarPeriodoPorAnoMes(
                                dbWork, new PeriodoAnoMes(doc.fechaEmision.year,
                                doc.fechaEmision.mes));
                        // A missing accounting period for the document's year and month is created
                        // on the fly.
                        if (per == null) { // Crear período contable si no existe
                            per = new AccountingPeriod();
                            per.ano = doc.fechaEmision.year;
                            per.mes = doc.fechaEmision.mes;
                            per.id = PeriodoContableDao.insertarPeriodo(dbWork, per);
                        }
                        doc.idPeriodoContable = per.id;
                        doc.totales.porcIva = new BigDecimal("19");
                        // Cargar detalles
                        for (int j = i; j <= ultimoDetalle; j++) {
                            // Crear producto si no existe
                            String codigoProd = (dataTab.getValue(j, 3) + "").replace(".",
                                    "");
                            String descripcion = dataTab.getValue(j, 4) + "";
                            Product prod = ProductoDao.findProductoByCodigo(dbWork, codigoProd);
                            if (prod == null) {
                                prod = new Product();
                                prod.codigo = codigoProd;
                                prod.descripcion = descripcion;
                                prod.tipo = 1;
                                prod.precioNEX = prod.costoNEXReferencia = BigDecimal.ONE;
                                if (CodeValidator.isValid(dataTab.getValue(j, 6) + "",
                                        0L, true, 6)) {
                                    prod.precioBruto = new BigDecimal(
                                            (dataTab.getValue(j, 6) + "").replace(".",
                                            ""));
                                    // Net price from a 19% gross price: 1190 / 1.19 = 1000.000000
                                    // at scale 6, before Util.round is applied. The 1.19 divisor
                                    // matches the 19 set on the document.
                                    prod.precioNEX = prod.precioBruto.divide(new BigDecimal(
                                            "1.19"), 6, BigDecimal.ROUND_HALF_UP);
                                    prod.precioNEX = Util.round(prod.precioNEX, 0);
                                    prod.costoNEXReferencia = prod.precioNEX;
                                }
                                ProductoDao.insertProduct(dbWork, prod, -1, -1);
                                if (CodeValidator.isValid((dataTab.getValue(
                                        j, 9) + "").replace(".", ""), 0L, true, 6)) {
                                    BigDecimal conIva = new BigDecimal(
                                            (dataTab.getValue(
                                            j, 9) + "").replace(".", ""));
                                    BigDecimal sinIva = Util.round(conIva.divide(
                                            new BigDecimal(
                                            "1.19"), 6, BigDecimal.ROUND_HALF_UP));
                                    PriceListService.applyPricesForDetails(dbWork,
                                            Util.toVector(
                                            prod.id),
                                            1, sinIva, conIva,
                                            PriceList.TYPE_DEFAULT);
                                }
                            }
                            // Crear nuevo detalle
                            DetalleDocumento det = new DetalleDocumento();
                            det.idProducto = prod.id;
                            // A row is loaded only when both the quantity and the unit price
                            // columns pass CodeValidator. Other rows add no detail.
                            if (CodeValidator.isValid((dataTab.getValue(j,
                                    5) + ""), 0L, false, 6)
                                    && CodeValidator.isValid((dataTab.getValue(j, 6) + ""),
                                    0L, true, 6)) {
                                det.cantidad = new BigDecimal(
                                        (dataTab.getValue(j, 5) + "").replace(".", ""));
                                det.precio = det.precioNEX = new BigDecimal(
                                        (dataTab.getValue(j, 6) + "").replace(".", ""));
                                det.codigo = codigoProd;
                                det.descripcion = descripcion;
                                doc.addDetalle(det);
                            }
                        }
                        // Nothing is saved for a group where no row produced a detail.
                        if (doc.detalles.size() == 0) {
                            continue;
                        }
                        // Grabar documento
                        doc.numero = DbHelper.nextNumber(dbWork, "FacturaC",
                                "numero", "WHERE tipo=" + doc.tipo + " AND "
                                + "idProveedor=" + doc.idProveedor);
                        Vector dets = DetalleDocumento.withBodega(doc.detalles,
                                BodegaService.cargarBodegaSucursal(dbWork, 1).id);
                        PurchaseInvoiceService.insertInvoice(dbWork, doc, new Vector(),
                                dets);

                        // Moves i to the last row of this invoice; the loop's i++ then starts the
                        // next group on the following row.
                        i += ultimoDetalle - i;
                    }
                }

            }
            DbHelper.end(dbWork);
        } catch (Exception e) {
            DbHelper.toAppException(dbWork, e);
        }

    }

	
	private void importarVentas(ActionEvent evt){
		DbSession sesion = new DbSession();
		sesion.user = "ADMIN";
		sesion.companyRut = ((DocumentRecord)ServerConfig.companies.get(0)).rut;
		
		LectorArchTab arch = new LectorArchTab(new File("ventas2.txt"), 10);
		DataTable tab = null; 
		try{
			tab = arch.read();
			tab.normalize();
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
			return;
		}
		int secuencial = 0;
		// elimina filas que no sean fecha
		for(int i=0; i<tab.rowCount(); i++){
			// Rows 0-2 are skipped as headers. The 9372 limit counts rows after any removals
			// above.
			if(i <= 2)
				continue;
			else if(i >= 9372)
				break;
				
			String fecha = ("" + tab.get(i, 1)).replace("/", "-");
			// Two-digit years get a century: "05-03-10" becomes "05-03-2010".
			if(fecha.length() == 8)
				fecha = fecha.substring(0, 6) + "20" + fecha.substring(6);
			// June has 30 days, so this date is moved to the last day of that month.
			if(fecha.compareTo("31-06-2010") == 0)
				fecha = "30-06-2010";
				
			// Values still shorter than 10 characters are not dates, so the row is dropped. The
			// i-- rechecks the row that shifts into this slot.
			if(fecha.length() < 10){
				tab.removeRow(i);
				i--;
			}
			else
				tab.set(i, 1, (Object) fecha);
		}
		try{
			DbHelper.begin(sesion);
			for(int i=0; i<tab.rowCount(); i++){
				if(i <= 2)
					continue;
				else if(i >= 9372)
					break;
					
				// The batch check runs only on the first row of each document, since i jumps to
				// the end of the group, so a batch can cover more than 140 rows. Committing here
				// keeps earlier batches if a later row fails.
				if(i % 140 == 0){
					DbHelper.commit(sesion);
					DbHelper.execute(sesion, "ANALYZE");
					DbHelper.begin(sesion);
				}
				DateValue ultFecVenta = new DateValue("" + tab.get(i, 1));
				TaxDocument documento = new TaxDocument();
				documento.tipo = DocumentType.TIPO_VENTA;
				documento.formaPago = 1;
				documento.idSucursal = 1;
				documento.fechaVencimiento = ultFecVenta;
				documento.fechaEmision = ultFecVenta;
				documento.moneda = 1;
				documento.idVendedor = 1;
				
				documento.receptor.nombre = "sin cliente";
				documento.receptor.rut = "66.666.666-6";
				documento.idCliente = 1;
				
				AccountingPeriod periodoAbierto = PeriodoContableDao.consultarPeriodoPorAnoMes(sesion, new PeriodoAnoMes(documento.fechaEmision.year, documento.fechaEmision.mes));
				if(periodoAbierto == null){
					periodoAbierto = new AccountingPeriod();
					periodoAbierto.ano = documento.fechaEmision.year;
					periodoAbierto.mes = documento.fechaEmision.mes;
					periodoAbierto.id = PeriodoContableDao.insertarPeriodo(sesion, periodoAbierto);
				}
				documento.idPeriodoContable = periodoAbierto.id;
				documento.totales.porcIva = new BigDecimal("19");
				if(CodeValidator.isValidInt("" + tab.get(i, 9), 1))
					documento.numero = Integer.parseInt("" + tab.get(i, 9));
					
				// A document spans the following rows that share its folio. If there is no folio,
				// or the next row has none, it spans the rows that share its date. If no row ends
				// the group, the range runs to the last row of the table.
				int limInferior = i, limSuperior = tab.rowCount()-1;
				for(int j=i+1; j<tab.rowCount() && j<=9371; j++){
					if(documento.numero == 0 || !CodeValidator.isValidInt("" + tab.get(j, 9), 1)){
						DateValue tmp = new DateValue("" + tab.get(j, 1));
						if(tmp.compareTo(ultFecVenta) != 0){
							limSuperior = j-1;
							break;
						}
					}
					else if(Integer.parseInt("" + tab.get(j, 9)) != documento.numero){
						limSuperior = j-1;
						break;
					}
				}
				for(int j=limInferior; j<=limSuperior; j++){
					DetalleDocumento det = new DetalleDocumento();
					String codigo = ("" + tab.get(j, 2)).replace(".", "");
					String nombreProd = "" + tab.get(j, 3);
					
					int idProducto = ProductoDao.queryProductoIdByCodigo(sesion, codigo);
					if(idProducto == -1){
						Product prod = new Product();
						prod.codigo = codigo;
						prod.descripcion = nombreProd;
						prod.tipo = 1;
						
						idProducto = ProductoDao.insertProduct(sesion, prod, -1, -1);
					}
					det.idProducto = idProducto;
					// omite filas con cantidad o precio inválidos
					if(!CodeValidator.isValidDecimal("" + tab.get(j, 5), 0, false, 6) || !CodeValidator.isValidDecimal("" + tab.get(j, 4), 0, true, 6)){
						continue;
					}
					// Dots are thousands separators: "1.500" becomes 1500.
					det.cantidad = new BigDecimal(("" + tab.get(j, 5)).replace(".", ""));
					det.precio = new BigDecimal(("" + tab.get(j, 4)).replace(".", ""));
					det.codigo = codigo;
					det.descripcion = nombreProd;
					String optCol7 = ("" + tab.get(j, 7)).trim();
					if(optCol7.length() == 0)
						optCol7 = ("" + tab.get(j, 8)).trim();
					if(optCol7.length() > 0){
						int pos;
						if((pos = optCol7.indexOf(" ")) != -1){
							String precio = optCol7.substring(pos).trim();
							precio = precio.replace(".", "");
							if(CodeValidator.isValidInt(precio, 1)){
								det.agregarImpuesto(Util.IVA, 1, new BigDecimal("19"));
								// The amount after the first space becomes a percentage of
								// cantidadBase. For example, "x 2.000" gives 2000, and with
								// cantidadBase 10000 the discount is 2000*100/10000 = 20.
								det.porcDescuento = Util.redondear(new BigDecimal(precio).multiply(new BigDecimal(100)).divide(det.baseQuantity, 6, java.math.BigDecimal.ROUND_HALF_UP));
							}
						}
					}
					
					documento.addDetalle(det);
				}
				// This continue skips the jump to limSuperior, so the next pass starts at the row
				// right after i, inside the same group.
				if(documento.detalles.size() == 0)
					continue;
				
				// Documents without a folio are numbered 1, 2, 3... in insertion order.
				if(documento.numero == 0)
					documento.numero = ++secuencial;
					
				Vector detallesConEstado = DetalleDocumento.withBodega(documento.detalles, BodegaService.cargarBodegaSucursal(sesion, 1).id);
				documento.calcularTotales();
				BoletaService.insertBoleta(sesion, documento, new Vector(), detallesConEstado);
				// crear vale a fecha de doc y sobre-moverlo
				DataTable valeConsulta = reutil.DbHelper.query(sesion, "SELECT idDoc, numero FROM ValeSalida WHERE idDocV="+documento.idDoc);
				int idValeSrc = valeConsulta.getInt(0, 0);
				int numValeSrc = valeConsulta.getInt(0, 1);
				
				// The target id is one past the newest ValeEntrada dated on or before the emission
				// date. For example, source 500 and max 120 give target 121 and an offset of 379.
				valeConsulta = reutil.DbHelper.query(sesion, "SELECT max(idDoc) FROM ValeEntrada WHERE fechaEmision<='" + documento.fechaEmision.toSqlDate() + "'");
				if(valeConsulta.rowCount() > 0){
					int idValeDest = valeConsulta.getInt(0, 0)+1;
					ValeStockManager.moveStockPosition(sesion, idValeSrc, numValeSrc, DocumentType.TIPO_VALE, idValeSrc-idValeDest);
				}
				// Resumes after the last row this document used.
				i = limSuperior;
			}
			reutil.DbHelper.commit(sesion);
		}
		catch(Exception ioe){
			reutil.DbHelper.logError(sesion, ioe);
		}
	}
	
	private void importarExpedientes(ActionEvent evt){
		DbSession sesion = new DbSession();
		sesion.user = "ADMIN";
		sesion.companyRut = ((DocumentRecord)ServerConfig.companies.get(0)).rut;
		
		try{
			// Alias failures are shown but do not stop the import.
			AliasComunaDao.insertAlias(sesion, new Bitacora(ComunaService.queryIdComunaPorNombre(sesion, "cerrillos"), "cerrillo"));
			AliasComunaDao.insertAlias(sesion, new Bitacora(ComunaService.queryIdComunaPorNombre(sesion, "curacaví"), "curacautin"));
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
		}
		
		LectorArchTab arch = new LectorArchTab(new File("exp_clientes.txt"), 5);
		DataTable tab = null; 
		try{
			tab = arch.read();
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
			return;
		}
		
		DataTable expedientes = tab;
		expedientes.normalize();
		expedientes.insertRow(0, "");
		expedientes.insertRow(0, "RAZON SOCIAL");
		
		Vector<OrdenTrabajo> ordenesTrabajo = new Vector(); 
		arch = new LectorArchTab(new File("exp_ot2.txt"), 9);
		tab = null; 
		try{
			tab = arch.read();
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
			return;
		}
		DataTable ots = tab;
		ots.normalize();
		ots.insertRow(1, "FECHA");
		ots.insertRow(2, "");
		
		arch = new LectorArchTab(new File("exp_ots.txt"), 5);
		tab = null; 
		try{
			tab = arch.read();
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
			return;
		}
		
		DataTable otDetalles = tab; 
		otDetalles.normalize();
		otDetalles.insertRow(4, "CANTIDAD");
		try{
			DbHelper.begin(sesion);
			
			for(int i=0; i<ots.rowCount(); i++){
				OrdenTrabajo orden = new OrdenTrabajo();
				ots.setCurrentRow(i);
				
				orden.tipo = DocumentType.TIPO_ORDEN;
				orden.totales.porcIva = new BigDecimal("19");
				orden.estado = 1;
				orden.idLugar = 0;
				orden.idVendedor = 1;
				orden.idRuta = 1;
				orden.numero = Integer.parseInt("" + ots.get(i, 0));
				orden.fechaEmision = new DateValue("" + ots.get(i, 1));
				
				String rutListado = "" + ots.get(i, 2);
				String nomCliente = null;
				int j;
				// j is kept after the loop because the giro, city and contact columns below are
				// read from that same row.
				for(j=0; j<expedientes.rowCount(); j++){
					if(("" + expedientes.get(j, 0)).equalsIgnoreCase(rutListado)){
						nomCliente = "" + expedientes.get(j, 1);
						break;
					}
				}
				// A RUT missing from the client file ends the whole first pass. Orders committed
				// before it stay saved.
				if(nomCliente == null)
					throw new AppException("Nombres que no coinciden en ambos archivos!? " + rutListado);
				Client cliente = ClienteServicio.buscarClientePorRut(sesion, nomCliente);
				if(cliente == null){
					Vector<ClienteImportado> lista = new Vector();
					ClienteImportado clienteImportado = new ClienteImportado();
					clienteImportado.nombre = rutListado;
					clienteImportado.rut = nomCliente;
					clienteImportado.giro = "" + expedientes.get(j, 2);
					clienteImportado.ciudad = "" + expedientes.get(j, 3);
					clienteImportado.contacto = "" + expedientes.get(j, 4);
				
					if(!CodeValidator.isValidRut(clienteImportado.rut))
						throw new AppException("RUT inválido: " + clienteImportado.rut);
					lista.add(clienteImportado);
					ClienteServicio.procesarImportacion(sesion, lista, false, false, false);
					cliente = ClienteServicio.buscarClientePorRut(sesion, nomCliente); 
				}
				orden.idCliente = cliente.id;
				
				String patente = "" + ots.get(i, 3);
				Vehicle vehiculo = VehicleDao.loadVehicleRecordByPlate(sesion, patente);
				
				if(vehiculo == null){
					vehiculo = new Vehicle();
					vehiculo.patente = patente;
					String nomMarca = "" + ots.get(i, 5);
					facturacion.ent.Marca marca = BrandService.queryByName(sesion, nomMarca);
					if(marca == null){
						marca = new facturacion.ent.Marca();
						marca.nombre = nomMarca;
						BrandService.insert(sesion, marca);
					}
					vehiculo.idMarca = marca.id;
					
					String nomModelo = "" + ots.get(i, 6);
					Model modelo = ModelService.findModelByName(sesion, nomModelo, marca.id);
					if(modelo == null){
						modelo = new Model();
						modelo.name = nomModelo;
						modelo.brandId = marca.id;
						ModelService.insertModel(sesion, modelo);
					}
					vehiculo.idModelo = modelo.id;				
					vehiculo.idCliente = orden.idCliente;			
					vehiculo.anio = 1950;
									
					VehicleDao.insertVehicleRecord(sesion, vehiculo);
				}
				
				String montoStr = "" + ots.get(i, 8);
				montoStr = montoStr.replace(".", "");
				orden.totales.monto = new BigDecimal(Util.normalizarDecimal(montoStr));			
									
				orden.idVehiculo = vehiculo.id;
				// Orders are only kept in memory here. They are inserted in the second pass, so an
				// order with no "Folio" block in the detail file is never stored.
				ordenesTrabajo.add(orden);
				reutil.DbHelper.commit(sesion);
			}
		}
		catch(Exception ioe){
			reutil.DbHelper.logError(sesion, ioe);
			UtilI.showError(this, ioe);
		}
		
		try{
			reutil.DbHelper.begin(sesion);
			
			for(int i=0; i<otDetalles.rowCount(); i++){
				String linea = "" + otDetalles.get(i, 0);
				// The detail file is laid out in blocks. Each block starts with a row whose column
				// 0 reads like "Folio: 123".
				if(!linea.startsWith("Folio"))
					continue;
					
				linea = "" + otDetalles.get(i, 0);
				int folio = Integer.parseInt(linea.substring(linea.indexOf(":")+1).trim());
				OrdenTrabajo orden = null;
				for(int j=0; j<ordenesTrabajo.size(); j++){
					if(ordenesTrabajo.get(j).numero == folio){
						orden = ordenesTrabajo.get(j);
						break;
					}
				}
				if(orden == null){
					System.out.println("NO HAY FOLIO en listado general pero sí en detalle: " + folio);
					continue;
				}
				String stdStr = "" + otDetalles.get(i, 2);
				String fecEmision = stdStr.substring(stdStr.indexOf(":")+1).trim();
				fecEmision = fecEmision.replace("/", "-");
				// The detail date replaces the date taken from the listing.
				orden.fechaEmision = new DateValue(fecEmision);
				
				String km = "" + otDetalles.get(i, 3);
				// "Km: 12.500" gives 12500.
				orden.kilometraje = Integer.parseInt(km.substring(km.indexOf(":")+1).trim().replace(".", ""));
				
				orden.facturada = 1;
				// The vehicle mileage is written before its order is inserted.
				reutil.DbHelper.update(sesion, "UPDATE Vehiculo SET kilometraje=" + orden.kilometraje + " WHERE id=" + orden.idVehiculo);
				
				for(int j=i+1; j<otDetalles.rowCount(); j++){
					String nombre = "" + otDetalles.get(j, 1);
					if(nombre.length() > 0){
						DetalleDocumento detalle = new DetalleDocumento();
						detalle.descripcion = nombre;
						Product prod = ProductoDao.findProductoByDescripcion(sesion, nombre);
						if(prod != null)
							detalle.idProducto = prod.id;
						String strCantidad = "" + otDetalles.get(j, 4);
						// Turns "1.234,5" into "1234.5". A blank quantity means 1.
						strCantidad = strCantidad.replace(".", "").replace(",", ".").trim();
						if(strCantidad.length() != 0)
							detalle.cantidad = new BigDecimal(strCantidad);
						else
							detalle.cantidad = BigDecimal.ONE;
						
						// Only the first line gets a unit price, which is the order total divided
						// by its quantity. For example, 30000 / 2 = 15000.
						if(orden.detalles.size() == 0){
							detalle.precio = orden.totales.monto.divide(detalle.cantidad, 6, java.math.BigDecimal.ROUND_HALF_UP);
							detalle.precio = Util.redondear(detalle.precio);
						}
						orden.agregarDetalle(detalle);
					}
					else if(("" + otDetalles.get(j, 0)).length() > 0){
						// A row with a blank column 1 but a filled column 0 starts the next block.
						// i = j-1 lets the outer i++ land on it.
						i = j-1;
						break;
					}
				}				
				orden.actualizarTotales();
				OrdenTrabajoService.insertarOrden(sesion, orden);
			}
			reutil.DbHelper.commit(sesion);
		}
		catch(Exception ioe){
			reutil.DbHelper.logError(sesion, ioe);
			UtilI.showError(this, ioe);
		}
	}

/**
 * Swing frame that is also its own action, mouse and window listener and can run as a Runnable.
 * resetCompanyData opens its dialogs with this frame as parent.
 */
	/**
	 * Maintenance action for one company. It cleans the text fields of employees, clients,
	 * suppliers and products, plus the description of every document detail line. Then, if the
	 * company's RUT matches one of the fixed values below, it rewrites the company data, the
	 * activity codes, the branch with id 1, a mail account and the electronic invoice print
	 * layout. A RUT that matches no block gets only the cleanup. All database work runs in the
	 * calling thread before the method returns.
	 */
	private void resetCompanyData(ActionEvent ev) {
		// Declining here returns before any database access, so nothing is changed.
		if (!UtilI.confirm (this, 
			"Se hará lo sgte, para la empresa que ud indique:\n\n"+
			"- Borrar CAFs de pruebas que hayan sido cargados.\n"+ 
			"- Limpiar algunos registros de caracteres extraños.\n"+
			"- Establecer config.de impresión de factura electrónica\n\n"+
			"Puede tardar varios minutos. Desea continuar?")) {
			return;
		}
		// The second argument is true and the selection is read right after construction. The code
		// therefore relies on the dialog having closed by the next line.
		CompanyPickerDialog companyPicker = new CompanyPickerDialog(this,true);
		// A null selection means no company was chosen, and the method ends without touching data.
		if( companyPicker.getSelectedCompany() == null ) {
			return;
			}
		DocumentRecord companyRecord = companyPicker.getSelectedCompany();
		// The session is built here rather than taken from a login, with user ADMIN, level 1 and
		// the chosen company's RUT. Every query and update below goes through it, so all changes
		// land on that company's data.
		DbSession dbSession = new DbSession();
		dbSession.user = "ADMIN";
		dbSession.companyRut = companyRecord.rut;
		dbSession.mode = 1;
		try {
			DataTable dataTable;
			// Employees with id 0 or 1 are kept out by id>1 and never cleaned. Each remaining one
			// is loaded, cleaned and saved whole, so there is one load and one save per row
			// whether or not anything changed. An empty result skips the loop.
			dataTable = DbHelper.query(dbSession, "SELECT id FROM Empleado WHERE id>1");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final Empleado empleado = EmpleadoDao.loadEmpleado(dbSession, dataTable.getInt(row,0));
				empleado.cleanFields();
				EmpleadoDao.writeUpdate(dbSession, empleado);
				}
			// Same rule as for employees: clients with id 0 or 1 are not touched.
			dataTable = DbHelper.query(dbSession, "SELECT id FROM Cliente WHERE id>1");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final Client cliente = ClienteServicio.cargarCliente(dbSession, dataTable.getInt(row,0));
				cliente.cleanFields();
				ClienteServicio.actualizarCliente(dbSession, cliente);
				}
			// Every supplier is included; this query has no id filter.
			dataTable = DbHelper.query(dbSession, "SELECT id FROM Proveedor");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final Supplier proveedor = ProveedorDao.queryProveedorById(dbSession, dataTable.getInt(row,0));
				proveedor.cleanFields();
				ProveedorDao.updateProveedorRecord(dbSession, proveedor);
				}
			// id>0 keeps only product 0 out, unlike the id>1 filter used for employees and
			// clients.
			dataTable = DbHelper.query(dbSession, "SELECT id FROM Producto WHERE id>0");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final Product producto = ProductoDao.readProducto(dbSession, dataTable.getInt(row,0));
				producto.cleanFields();
				ProductoDao.updateProductRow(dbSession, producto);
				}
			// Detail lines are not loaded as objects. Only the description is read, and a row is
			// updated by its key columns when cleaning changes it.
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleFV");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int tipoDoc = dataTable.getInt(row,1);
				final int nItem = dataTable.getInt(row,2);
				// Prefixing an empty string turns any column value into text. A NULL description
				// arrives at cleanText as the four letters null and is compared like any other
				// string.
				final String descripcion = ""+dataTable.getValue(row,3);
				final String descripcionNorm = Util.cleanText(descripcion);
				// compareTo is 0 only for identical strings, so a row is written only when
				// cleanText changed it. Rows that are already clean cost one read and no write.
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					// descripcion and descripcionNorm are written together so the normalized
					// column always follows the cleaned text. Every single quote is doubled so it
					// stays inside the SQL literal: it's becomes it''s. String.valueOf accepts
					// whatever normalize returns; a null result would be written as the text null.
					// The key parts are ints read from the same row. For example, nDoc=15,
					// tipoDoc=2 and nItem=3 give WHERE nDoc=15 AND tipoDoc=2 AND nItem=3, which
					// matches only that line.
					DbHelper.execute(dbSession, 
						"UPDATE DetalleFV SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem
						);
					}
				}
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNCV");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int tipoDoc = dataTable.getInt(row,1);
				final int nItem = dataTable.getInt(row,2);
				final String descripcion = ""+dataTable.getValue(row,3);
				final String descripcionNorm = Util.cleanText(descripcion);
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					DbHelper.execute(dbSession, 
						"UPDATE DetalleNCV SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem
						);
					}
				}
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNDV");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int tipoDoc = dataTable.getInt(row,1);
				final int nItem = dataTable.getInt(row,2);
				final String descripcion = ""+dataTable.getValue(row,3);
				final String descripcionNorm = Util.cleanText(descripcion);
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					DbHelper.execute(dbSession, 
						"UPDATE DetalleNDV SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem
						);
					}
				}
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNV");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int tipoDoc = dataTable.getInt(row,1);
				final int nItem = dataTable.getInt(row,2);
				final String descripcion = ""+dataTable.getValue(row,3);
				final String descripcionNorm = Util.cleanText(descripcion);
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					DbHelper.execute(dbSession, 
						"UPDATE DetalleNV SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem
						);
					}
				}
			// DetalleCot lines are keyed by four columns. nSeccion and nSubSeccion must both
			// appear in the WHERE, otherwise the update would reach every item with the same nDoc
			// and nItem in other sections.
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, nSeccion, nSubSeccion, nItem, descripcion FROM DetalleCot");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int nSeccion = dataTable.getInt(row,1);
				final int nSubSeccion = dataTable.getInt(row,2);
				final int nItem = dataTable.getInt(row,3);
				final String descripcion = ""+dataTable.getValue(row,4);
				final String descripcionNorm = Util.cleanText(descripcion);
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					DbHelper.execute(dbSession, 
						"UPDATE DetalleCot SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND nSeccion="+nSeccion+" AND nSubSeccion="+nSubSeccion+" AND nItem="+nItem
						);
					}
				}
			// Company-specific data and electronic invoice print layout, chosen by the company's RUT
			if( dbSession.companyRut.equals("76.597.144-6") ) {
				// Each RUT block is its own if with an exact, case-sensitive equals. The stored
				// RUT must therefore match the literal with its dots, hyphen and check digit. The
				// literals are all different, so at most one block runs. Valores is updated
				// without a WHERE, so these four default types reach every Valores row.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				// This update has no WHERE clause, so every Empresa row reachable through this
				// session is overwritten. idEmailFE is cleared here and set again once the new
				// CuentaEmail row exists.
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.597.144-6',"
					+" Nombre='EMPRESA UNO LTDA',"
					+" Direccion='calle ficticia 100',"
					+" IdComuna=247,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='Produccion,fabricacion y venta de productos alimenticios',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80, fechaResolBE=20140822, nResolBE=0,"
					+" rutRepLegal='10.000.001-1',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='56900000001',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Luis Ficticio',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='luis@empresa-uno.example',"
					+" idEmailFE=NULL"
				);
				// The activity-code list is replaced, not merged: all rows are removed, then only
				// this company's codes are inserted. Running the block twice gives the same list.
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (151130,'PRODUCCIÓN, PROCESAMIENTO Y CONSERVACIÓN DE CARNES DE AVE Y OTRAS CARNES DISTINTAS A LAS ROJAS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (151222,'ELABORACION DE CONGELADOS DE PESCADOS Y MARISCOS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (151300,'ELABORACION Y CONSERVACION DE FRUTAS, LEGUMBRES Y HORTALIZAS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (512290,'VENTA AL POR MAYOR DE HUEVOS, LECHE, ABARROTES, Y OTROS ALIMENTOS N.C.P.')");
				// Only the branch with id 1 is updated; other Sucursal rows keep their data.
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='calle ficticia 100', "
					+"IdComuna=247, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// nextId is read before the INSERT so that the same number can be written into
				// Empresa.idEmailFE two statements later. Between the Empresa update above and
				// that statement, idEmailFE is NULL, so a failure in between leaves the company
				// with no linked account. Each run adds one more CuentaEmail row; earlier rows are
				// neither removed nor relinked.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				// The account row stores an empty password and inactiva 0. Its id is the one read
				// just above.
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.uno@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				// This update has no WHERE, so every Empresa row is linked to the account just
				// inserted.
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// PosisImpFE is updated without a WHERE, so every layout row gets these settings.
				// The text rows inserted below all hang from idPosis 1.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='PUERTO MONTT', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				// All four text tables are emptied first, so nItem can restart at 1 without
				// meeting old rows. TextoAdicFE and LineaFijaFE get no new rows in this block and
				// are left empty.
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				// Each TextoArribaFE row holds one printed text with its porte, color, x, y,
				// negrita and align. The vertical position comes from y alone: the name sits at 18
				// and the line at 23 is five units lower. The lines at 28, 32 and 36 are four
				// units apart. A new line needs its own y; nItem only numbers the rows.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA UNO LTDA',13, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'Producción, fabricación y venta de productos alimenticios',7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'Calle ficticia 100, Ciudad Uno',9, 0, 12, 28, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Fono: +56900000003',9, 0, 12, 32, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, 'Web: www.empresa-uno.example  -  E-mail: ventas@empresa-uno.example',9, 0, 12, 36, 0, 0)"
				);
				// TextoCabeFE rows place header fields. etiqueta is empty, so only the content
				// prints. The left column has its label at x 15 and its content at x 31.
				// codContenido picks the field and nFila the row, so print order follows nFila,
				// not nItem. In the left column, row 3 holds code 4 and row 5 holds code 3. Each
				// column fills rows 1 to 6 exactly once.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				// From here on the right column, with its label at x 129 and its content at x 154.
				// Row 1 holds code 15, row 2 code 9, row 3 code 13, row 4 code 12, row 5 code 11
				// and row 6 code 14.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.590.071-9") ) {
				// Same sequence as the first block: default types, company data, activity codes,
				// branch 1, mail account, layout and header texts.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.590.071-9',"
					+" Nombre='EMPRESA DOS LTDA',"
					+" Direccion='CALLE DOS 200',"
					+" IdComuna=300,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='IMPORTAC.DISTRIB.C/VTA MATERIAL Y EQUIPAM.DEL AREA DE SALUD.',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80, fechaResolBE=20140822, nResolBE=80,"
					+" rutRepLegal='10.000.002-2',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Carla',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (521900,'VENTA AL POR MENOR DE OTROS PRODUCTOS EN PEQUENOS ALMACENES NO ESPECIALIZADOS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523922,'COMERCIO AL POR MENOR DE LIBROS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523999,'VENTAS AL POR MENOR DE OTROS PRODUCTOS EN ALMACENES ESPECIALIZADOS N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE DOS 200', "
					+"IdComuna=300, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// As in the first block, the id is read first so it can be linked to Empresa after
				// the insert. Each run adds a new account row.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.dos@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// soloMayusculas is 0 and porteLetraRef is 6 here, against 1 and 7 in the first
				// block.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='ÑUÑOA', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=0, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=6,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA DOS LTDA',13, 0, 12, 18, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'IMPORTACIÓN, DISTRIBUCIÓN, COMPRA, VENTA',7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'MATERIAL Y EQUIPAMIENTO DEL AREA DE SALUD',7, 0, 12, 26, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'CALLE DOS 200, CIUDAD DOS',9, 0, 12, 31, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.211.518-2") ) {
				// Same sequence as the first block, with one activity code.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.211.518-2',"
					+" Nombre='EMPRESA TRES LTDA',"
					+" Direccion='CALLE TRES 300',"
					+" IdComuna=324,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='IMPORT,EXPORT,COMERCIALIZACION Y SOPORTE DE MAQUINAS INDUSTRIALES',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80, fechaResolBE=20140822, nResolBE=80,"
					+" rutRepLegal='10.000.003-3',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Mario',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523999,'VENTAS AL POR MENOR DE OTROS PRODUCTOS EN ALMACENES ESPECIALIZADOS N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE TRES 300', "
					+"IdComuna=324, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);				
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.tres@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO NORTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=0, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA TRES LTDA', 12, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'IMPORTACIÓN, EXPORTACIÓN, COMERCIALIZACIÓN',7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'Y SOPORTE DE MAQUINAS INDUSTRIALES',7, 0, 12, 26, 0, 0)"
				);
				// The labels at x 12 and the values starting with a colon at x 32 share y 31 and y
				// 35, which makes two label/value pairs.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Casa Matriz',9, 0, 12, 31, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, ': CALLE TRES 300, CIUDAD TRES',9, 0, 32, 31, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 6, 'Sucursal',9, 0, 12, 35, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 7, ': CALLE TRES 310, CIUDAD TRES',9, 0, 32, 35, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.683.991-6") ) {
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				// Unlike the first three blocks, this update leaves fechaResolBE and nResolBE as
				// stored.
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.683.991-6',"
					+" Nombre='EMPRESA CUATRO LTDA',"
					+" Direccion='CALLE CUATRO 400',"
					+" IdComuna=319,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='COMERCIALIZADORA DE PRODUCTOS DEL MAR E INSUMOS PARA COMIDA ORIENTAL',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.004-4',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Paula',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (522040,'VENTA AL POR MENOR DE PESCADOS, MARISCOS Y PRODUCTOS CONEXOS')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE CUATRO 400', "
					+"IdComuna=319, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.cuatro@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// Header and detail line spacing are 10 here, against 11 in most other blocks.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO PONIENTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=10, "+
					"interlineadoDetalles=10, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA CUATRO LTDA',13, 0, 12, 18, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'COMERCIALIZADORA DE PRODUCTOS DEL MAR E INSUMOS PARA COMIDA ORIENTAL',7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE CUATRO 400',9, 0, 12, 28, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'CIUDAD CUATRO',9, 0, 12, 32, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.449.617-5") ) {
				// Same sequence as the first block, with two activity codes.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.449.617-5',"
					+" Nombre='EMPRESA CINCO LTDA',"
					+" Direccion='CALLE CINCO 500',"
					+" IdComuna=291,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='VENTA AL POR MENOR DE PESCADOS, MARISCOS Y PRODUCTOS CONEXOS',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.005-5',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='56900000002',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Hugo Ficticio',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (522040,'VENTA AL POR MENOR DE PESCADOS, MARISCOS Y PRODUCTOS CONEXOS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523999,'VENTAS AL POR MENOR DE OTROS PRODUCTOS EN ALMACENES ESPECIALIZADOS N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE CINCO 500', "
					+"IdComuna=291, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);				
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.cinco@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO CENTRO', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA CINCO LTDA', 13, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'VENTA AL POR MENOR DE PESCADOS, MARISCOS Y PRODUCTOS CONEXOS', 7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE CINCO 500, CIUDAD CINCO', 9, 0, 12, 28, 0, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				// This block adds a thirteenth header field, code 16, in the right column at row
				// 6. Item 11 also sits in that row.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 13, '', 129, 154, 16, 6, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.423.779-K") ) {
				// Same sequence as the first block, with one activity code.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.423.779-K',"
					+" Nombre='EMPRESA SEIS LTDA',"
					+" Direccion='CALLE SEIS 600',"
					+" IdComuna=301,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='REPARACION DE VEHICULOS PINTURA Y DESABOLLADURA',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.006-6',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='56900000001',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Elena Ficticia',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (502080,'MANTENIMIENTO Y REPARACION DE VEHICULOS AUTOMOTORES')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE SEIS 600', "
					+"IdComuna=301, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.seis@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// conLogo is 1 from this block on, while the earlier blocks set 0.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='ÑUÑOA', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA SEIS LTDA', 12, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'REPARACION DE VEHICULOS PINTURA Y DESABOLLADURA', 7, 0, 12, 23, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE SEIS 600, CIUDAD SEIS', 9, 0, 12, 28, 0, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("10.000.007-7") ) {
				// Same sequence as the first block. Here the company RUT and rutRepLegal hold the
				// same value.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='10.000.007-7',"
					+" Nombre='ROSA FICTICIA MODELO',"
					+" Direccion='CALLE SIETE 700',"
					+" IdComuna=295,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='COMERCIALIZAR PRODUCTOS TEXTILES PARA EL HOGAR Y OTROS PROD',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.007-7',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='R.Ficticia',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523290,'COMERCIO AL POR MENOR DE TEXTILES PARA EL HOGAR Y OTROS PRODUCTOS TEXTILES N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "+
					"SET Direccion='CALLE SIETE 700', "+
					"IdComuna=295, "+
					"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail "+
					"(id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.siete@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO NORTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'ROSA FICTICIA MODELO', 12, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'COMERCIO AL POR MENOR DE TEXTILES PARA EL HOGAR Y OTROS PRODUCTOS TEXTILES N.C.P.', 7, 0, 12, 23, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE SIETE 700, CIUDAD SIETE', 10, 0, 12, 28, 0, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'FONO: 22 000 0004', 10, 0, 12, 32, 0, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.457.436-2") ) {
				// Same sequence as the first block, with three activity codes.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.457.436-2',"
					+" Nombre='EMPRESA OCHO LTDA',"
					+" Direccion='CALLE OCHO 800',"
					+" IdComuna=316,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='Servicios de asesoria y alojamiento informatico',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.008-8',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Raul Modelo',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523930,'COMERCIO AL POR MENOR DE COMPUTADORAS, SOFTWARES Y SUMINISTROS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (724000,'PROCESAMIENTO DE DATOS Y ACTIVIDADES RELACIONADAS CON BASES DE DATOS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (726000,'EMPRESAS DE SERVICIOS INTEGRALES DE INFORMATICA')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE OCHO 800', "
					+"IdComuna=316, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.ocho@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO PONIENTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA OCHO LTDA', 13, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'Servicios de asesoria y alojamiento informatico', 7, 0, 12, 23, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE OCHO 800, CIUDAD OCHO', 9, 0, 12, 28, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'www.empresa-ocho.example  -  ventas@empresa-ocho.example', 10, 0, 12, 32, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.308.122-2") ) {
				// Same sequence as the first block. This is the only block that sets Fono1 on both
				// Empresa and branch 1.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.308.122-2',"
					+" Nombre='EMPRESA NUEVE SERVICIOS GENERALES LTDA',"
					+" Direccion='CALLE NUEVE 900',"
					+" IdComuna=307,"
					+" Fono1='20000005', Fono2='', Fax='', Celular='',"
					+" Giro='CONTRAT.OO MM.,MONTAJE IND.-GAS INDUSTR. VTA HERRAM.Y SEGUR. TRANS.CAA',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.009-9',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Ivan Ficticio',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (454000,'OBRAS MENORES EN CONSTRUCCION (CONTRATISTAS, ALBANILES, CARPINTEROS)')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (502080,'MANTENIMIENTO Y REPARACION DE VEHICULOS AUTOMOTORES')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (503000,'VENTA DE PARTES, PIEZAS Y ACCESORIOS DE VEHICULOS AUTOMOTORES')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523390,'VENTA AL POR MENOR DE APARATOS, ARTÍCULOS, EQUIPO DE USO DOMÉSTICO N.C.P.')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523410,'VENTA AL POR MENOR DE ARTÍCULOS DE FERRETERÍA Y MATERIALES DE CONSTRUCCIÓN')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (602300,'TRANSPORTE DE CARGA POR CARRETERA')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (749990,'OTRAS ACTIVIDADES EMPRESARIALES N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE NUEVE 900', "
					+"IdComuna=307, "
					+"Fono1='20000005', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.nueve@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// anchoColCodigo is 26 and estiloCabecDet is 0 here, against 22 and 1 in the other
				// full layout updates.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO SUR', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=26, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=0,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA NUEVE SERVICIOS', 12, 0, 12, 18, 1, 0)"
				);
				// The activity lines are three units apart, from y 27 to 45, one for each
				// CodigoActEco row inserted above. The Casa Matriz and Sucursal lines follow at 50
				// and 54.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'OBRAS MENORES EN CONSTRUCCION (CONTRATISTAS, ALBANILES, CARPINTEROS)', 7, 0, 12, 27, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'MANTENIMIENTO Y REPARACION DE VEHICULOS AUTOMOTORES', 7, 0, 12, 30, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'VENTA DE PARTES, PIEZAS Y ACCESORIOS DE VEHICULOS AUTOMOTORES', 7, 0, 12, 33, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, 'VENTA AL POR MENOR DE APARATOS, ARTÍCULOS, EQUIPO DE USO DOMÉSTICO N.C.P.', 7, 0, 12, 36, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 6, 'VENTA AL POR MENOR DE ARTÍCULOS DE FERRETERÍA Y MATERIALES DE CONSTRUCCIÓN', 7, 0, 12, 39, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 7, 'TRANSPORTE DE CARGA POR CARRETERA', 7, 0, 12, 42, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 8, 'OTRAS ACTIVIDADES EMPRESARIALES N.C.P.', 7, 0, 12, 45, 1, 0)"
				);
				// The labels at x 12 and their addresses at x 34 share y 50 and y 54, which forms
				// a label column and a value column.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 9, 'Casa Matriz', 10, 0, 12, 50, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 10, 'Sucursal', 10, 0, 12, 54, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 11, ': CALLE NUEVE 900, CIUDAD NUEVE', 10, 0, 34, 50, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 12, ': CALLE NUEVE 910, CIUDAD NUEVE', 10, 0, 34, 54, 0, 0)"
				);
				// Item 13 is the second line of the company name. Its y of 22 places it between
				// item 1 at 18 and the activity lines starting at 27, so the printed order comes
				// from y, not from nItem.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 13, 'GENERALES LTDA', 12, 0, 12, 22, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
			}
			if( dbSession.companyRut.equals("10.000.010-K") ) {
				// Same sequence as the first block. Here nombreRepLegal is filled instead of left
				// empty.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='10.000.010-K',"
					+" Nombre='Tomas Ficticio Modelo Prueba',"
					+" Direccion='CALLE DIEZ 1000',"
					+" IdComuna=304,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='MARTILLERO PUBLICO, CORRETAJE DE PROPIEDADES',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.010-K',"
					+" nombreRepLegal='Tomas Ficticio',"
					+" nombreContactoXML='M.Prueba',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Tomas Ficticio',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (671290,'OTROS SERVICIOS DE CORRETAJE')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (749950,'ACTIVIDADES DE SUBASTA (MARTILLEROS)')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE DIEZ 1000', "
					+"IdComuna=304, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.diez@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='LA FLORIDA', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'Tomas Ficticio Modelo Prueba', 12, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'MARTILLERO PUBLICO, CORRETAJE DE PROPIEDADES', 7, 0, 12, 23, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE DIEZ 1000, CIUDAD DIEZ', 9, 0, 12, 28, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Cel: 569 000 00 006', 9, 0, 12, 32, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			// This RUT gets the default types, the layout, the header texts and a mail account,
			// but no Empresa, CodigoActEco or Sucursal update, so those keep their stored values.
			// idEmailFE is not set to NULL first; it is simply replaced at the end of the block.
			if( dbSession.companyRut.equals("76.430.607-4") ) {
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				// anchoLogoMax is 28 here, and altoLogoAbajoMax is not listed, so it keeps its
				// stored value. colorRecuadroSup takes a different value from the 1 used in most
				// other blocks.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=28, altoLogoMax=32, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO PONIENTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=255000000, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=0, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=6,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				// These header texts start at x 42, where the other blocks use 12.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA ONCE LTDA', 13, 0, 42, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'IMPORTACION Y DISTRIBUCION DE NEUMATICOS', 7, 0, 42, 22, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'Casa Matriz', 8, 0, 42, 26, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Sucursal', 8, 0, 42, 30, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, ': Calle Once 1100, Ciudad Once', 8, 0, 42, 26, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 6, ': Calle Once 1110, Ciudad Once', 8, 0, 42, 30, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 7, 'Fonos: 2-0000 0007, 2-0000 0008', 8, 0, 42, 34, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 8, 'contacto@empresa-once.example - www.empresa-once.example', 8, 0, 42, 38, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				// In this block the account is added after the layout. Since these two steps only
				// touch CuentaEmail and Empresa, the order relative to the layout does not matter.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.once@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);
				}
			// This block uses equalsIgnoreCase where the others use equals. The literal has no
			// letter, so both accept the same text. The content differs too. The PosisImpFE update
			// sets fewer columns and leaves the rest as stored. LineaFijaFE is not emptied. No
			// CuentaEmail row is added, and idEmailFE keeps its current value.
			if( dbSession.companyRut.equalsIgnoreCase("76.022.682-3") ) {
				// The interlineadoCabecera and interlineadoDetalles values are 4 here, against 10
				// or 11 elsewhere. Columns not listed, such as colNItem and estiloCabecDet, keep
				// their stored values.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=93, logoY=36, anchoLogoMax=40, altoLogoMax=32, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO CENTRO', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=4, "+
					"interlineadoDetalles=4, "+
					"colorRecuadroSup=255000000, "+
					"colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=23, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				// LineaFijaFE is not emptied in this block, so any fixed lines already stored stay
				// and print with the new texts.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'Empresa Doce Ltda.',13, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'IMPORTACION, VENTA, SERVICIO TECNICO BICICLETAS,',8, 0, 12, 22, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'REPUESTOS Y ACCESORIOS',8, 0, 12, 26, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Casa Matriz:',8, 0, 12, 30, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, 'CALLE DOCE 1200, Ciudad Doce',8, 0, 36, 30, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 6, 'FONO: (56-2) 2000 00 10 - 2000 00 09',8, 0, 36, 34, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 7, 'Sucursal:',8, 0, 12, 38, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 8, 'CALLE DOCE 1210, Ciudad Doce',8, 0, 36, 38, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 9, 'FONO: (56-2) 2000 00 11',8, 0, 36, 42, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 10, 'E-mail:',8, 0, 12, 46, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 11, 'ventas@empresa-doce.example',8, 0, 36, 46, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 12, 'www.empresa-doce.example',8, 0, 36, 50, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				// The right-column positions are 128 and 153 here, one less than the 129 and 154
				// used in the other blocks.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 128, 153, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 128, 153, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 128, 153, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 128, 153, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 128, 153, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 128, 153, 15, 1, 0)"
				);
				// This inner try covers only the company, activity-code and branch updates of this
				// RUT. A failure here is shown to the user and handled inside the block. The
				// layout and header rows written above stay in place, and the outer catch is never
				// reached from here.
				try {
					// Unlike the other Empresa updates, this one leaves nombreRepLegal, the BE
					// resolution fields and idEmailFE untouched.
					DbHelper.execute(dbSession, 
						"UPDATE Empresa SET"
						+" Rut='76.022.682-3',"
						+" Nombre='Empresa Doce Ltda.',"
						+" Direccion='CALLE DOCE 1200',"
						+" IdComuna=291,"
						+" Fono1='220000009', Fono2='220000010', Fax='', Celular='',"
						+" Giro='IMPORTACION VENTA SERVICIO TECNICO BICICLETAS, REPUESTOS Y ACCESORIOS',"
						+" Email='info@empresa-doce.example',"
						+" fechaResolFE=20140822, nResolFE=80,"
						+" rutRepLegal='10.000.011-1',"
						+" nombreContactoXML='PEDRO FICTICIO MODELO',"
						+" fonoContactoXML='220000011',"
						+" emailContactoXML='CONTACTO@EMPRESA-DOCE.EXAMPLE',"
						+" nombreContactoAcepCom='PEDRO FICTICIO MODELO',"
						+" fonoContactoAcepCom='220000011',"
						+" emailContactoAcepCom='CONTACTO@EMPRESA-DOCE.EXAMPLE'"
					);
					DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
					DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523942,'COMERCIO AL POR MENOR DE BICICLETAS Y SUS REPUESTOS')");
					DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (525130,'VENTA AL POR MENOR EN EMPRESAS DE VENTA A DISTANCIA VÍA INTERNET; COMERCIO ELECTRÓNICO')");
					DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (526090,'OTRAS REPARACIONES DE EFECTOS PERSONALES Y ENSERES DOMESTICOS N.C.P.')");
					// Branch 1 gets the same phones and email as the Empresa row above.
					DbHelper.execute(dbSession, 
						"UPDATE Sucursal "
						+"SET Direccion='CALLE DOCE 1200', "
						+"IdComuna=291, "
						+"Fono1='220000009', Fono2='220000010', Fax='', Celular='', Email='info@empresa-doce.example' WHERE id=1"
					);
				} catch( Exception ex ) {
					UtilI.showError(this, ex);
					}
				}
		} catch( Exception ex ) {
			// Any exception from the cleanup loops or from a RUT block ends the method here, and
			// every step after the failing one is skipped. The trace goes only to standard error;
			// the user sees no dialog. The method itself never commits or rolls back, so what
			// stays written after a failure depends on DbHelper.
			ex.printStackTrace();
			}
		}








	private void importComprasMenuItem_actionPerformed(ActionEvent e) {

		// Imports run as user ADMIN against the first configured company.
		DbSession session = new DbSession();
		session.user = "ADMIN";
		session.companyRut = ((DocumentRecord) Servidor.session.companies.get(0)).rut;
		// The file is read from the working directory with a fixed column count. A read failure is
		// shown and nothing is written.
		LectorArchTab lector = new LectorArchTab(new File("det_compras.csv"), 14);
		DataTable tabla;
		try {
			tabla = lector.read();
			tabla.prepare();
		} catch (Exception ex) {
			UtilI.showError(this, ex);
			return;
		}

		// Only numbered rows are document rows. Their date slashes become dashes before DateValue
		// parses them below.
		for (int i = 0; i < tabla.rowCount(); i++) {
			if (CodeValidator.isNumber("" + tabla.getCell(i, 0), 1)) {
				String fecha = ("" + tabla.getCell(i, 1)).replace("/", "-");
				System.out.println("i=" + i + "  fecha " + fecha + "  det " + tabla.getCell(i, 4));
				tabla.setCell(i, 1, (Object) fecha);
			}
		}

		try {
			// The whole file is imported in one transaction. Any exception rolls back all
			// documents, suppliers and periods created so far.
			DbHelper.beginTransaction(session);
			int i = 0;
			while (i < tabla.rowCount()) {
				tabla.loadRow(i);
				if (CodeValidator.isNumber("" + tabla.getCell(i, 0), 1)) {
					// nuevo documento
					long alarg = Util.toLong("" + tabla.getCell(i, 0));
					DateValue fecha = new DateValue("" + tabla.getCell(i, 1));
					String rut = "" + tabla.getCell(i, 3);
					// determinar las demás como ítems
					Vector indices = new Vector();
					indices.add(i);
					// leer los ítems hasta el siguiente alarg; las filas no numéricas se saltan
					int j = i + 1;
					// A purchase document is the run of numbered rows that share its number. Rows
					// that share the number but differ in date or RUT are skipped here without
					// ending the run. The outer loop reaches them later as rows of their own. The
					// first different number ends the run.
					while (j < tabla.rowCount()) {
						if (!CodeValidator.isNumber("" + tabla.getCell(j, 0), 1)) {
							j++;
							continue;
						}
						System.out.println(" alarg a   " + tabla.getCell(j, 0));
						long nuevo_alarg = Util.toLong("" + tabla.getCell(j, 0));
						DateValue fecha2 = new DateValue("" + tabla.getCell(j, 1));
						String nuevo_rut = "" + tabla.getCell(j, 3);
						if (alarg == nuevo_alarg) {
							if (fecha2.compare(fecha) == 0
									&& nuevo_rut.compareTo(rut) == 0)
								// si ese registro corresponde
								indices.add(j);
							j++;
						} else
							break;
					}
					// crear instancia del documento, copiar datos propios del
					// documento
					TaxDocument documento = new TaxDocument();
					documento.tipo = DocumentType.FACTURA;
					documento.numero = alarg;
					documento.numeroReal = "" + alarg;
					documento.state = 1;
					documento.fechaEmision = fecha;
					documento.fechaVencimiento = fecha;
					documento.montosBrutos = 0;
					String nombreCD = "" + tabla.getCell(i, 2);
					// Only "Factura" and "N.Crédito" are accepted here, ignoring case. Any other
					// type rolls back the whole transaction and returns without committing, so
					// every document read so far is dropped.
					if (nombreCD.equalsIgnoreCase("Factura"))
						;
					else if (nombreCD.equalsIgnoreCase("N.Crédito")) {
						documento.tipo = DocumentType.NOTA_CREDITO;
						documento.reference = TaxDocument.CREDIT_NOTE_REFERENCE;
					} else {
						System.out.println("**no está tipo doc:" + nombreCD);
						DbHelper.rollback(session);
						return;
					}
					// buscar proveedor
					Supplier proveedor;
					proveedor = ProveedorDao.findProveedorByRut(session, rut);
					// An unknown RUT gets a supplier named "sin nombre", and the document carries
					// that name.
					if (proveedor == null) {
						System.out.println("**RUT NO ESTÁ: " + rut);
						proveedor = new Supplier();
						proveedor.rut = rut;
						proveedor.nombre = "sin nombre";
						ProveedorDao.insertProveedor(session, proveedor);
					}
					documento.emisor.nombre = proveedor.nombre;
					documento.idProveedor = proveedor.id;
					// buscar período
					AccountingPeriod periodo = PeriodoContableDao.consultarPeriodoPorAnoMes(session, new PeriodoAnoMes(
							documento.fechaEmision.year, documento.fechaEmision.mes));
					// A missing period is created on demand. Later documents in the same month
					// find it within the same transaction.
					if (periodo == null) {
						periodo = new AccountingPeriod();
						periodo.ano = (documento.fechaEmision.year);
						periodo.mes = (documento.fechaEmision.mes);
						periodo.id = PeriodoContableDao.insertarPeriodo(session, periodo);
					}
					documento.idPeriodoContable = periodo.id;
					documento.totales.porcIva = new BigDecimal("19");
					// procesar detalles y agregarlos al documento
					for (int indice = 0; indice < indices.size(); indice++) {
						int k = (Integer) indices.get(indice);
						tabla.loadRow(k);
						// buscar producto
						String codigo = "" + tabla.getCell(k, 4);
						Product producto = ProductoDao.findProductoByDescripcion(session, codigo);
						boolean esNC = false;
						// Dots are taken as thousands separators, so "1.234" becomes 1234. A
						// leading "-" marks a credit line and is stripped, so quantities and
						// totals are stored unsigned.
						String sPrecio = ("" + tabla.getCell(k, 5)).replace(".", "");
						if (sPrecio.startsWith("-")) {
							esNC = true;
							sPrecio = sPrecio.substring(1);
						}
						String sHechizo = ("" + tabla.getCell(k, 6)).replace(".", "");
						if (sHechizo.startsWith("-")) {
							sHechizo = sHechizo.substring(1);
						}
						System.out.println(sPrecio);
						BigDecimal precio = new BigDecimal(sPrecio);
						BigDecimal hechizo = new BigDecimal(sHechizo);
						BigDecimal descuento = BigDecimal.ZERO;
						// The discount is the gap between the two amounts relative to precio, at
						// scale 2. For example, precio 1000 and hechizo 900 give
						// Util.percentShare(100, 1000, 2), a discount of 10.00 percent.
						if (precio.compareTo(hechizo) != 0) {
							BigDecimal bd = precio.subtract(hechizo);
							descuento = Util.percentShare(bd, precio, 2);
						}
						// Only for invoices, a negative amount with no product found by name falls
						// back to the product looked up by kind 2.
						if (DocumentType.isInvoice(documento.tipo)) {
							if (esNC && producto == null)
								producto = ProductoDao
										.queryProductoPorDefectoSinPorcentaje(session, 2);
						}

						if (producto == null) {
							System.out.println("**producto no está: "
									+ codigo);
						}

						DetalleDocumento dd = new DetalleDocumento();
						if (producto != null)
							dd.idProducto = producto.id;
						// determinar tipo valor
						String sTotal = ("" + tabla.getCell(k, 8)).replace(".", "");
						if (sTotal.startsWith("-"))
							sTotal = sTotal.substring(1);
						// Kind 2 lines use the amount as both quantity and base quantity, take the
						// product's unit, and get no discount.
						if (producto != null
								&& producto.tipo == 2) {
							dd.tipo = 2;
							dd.baseQuantity = precio;
							dd.cantidad = precio;
							dd.unidad = producto.unidad.nombre;
							dd.precioTotal = new BigDecimal(sTotal);
						} else {
							dd.cantidad = precio;
							dd.porcDescuento = descuento;
							dd.precioTotal = new BigDecimal(sTotal);
						}
						if (producto != null)
							dd.codigo = producto.codigo;
						dd.descripcion = codigo;
						documento.addDetail(dd);
						// Column 0 of every row used as an item is overwritten with 0, so the row
						// no longer carries its document number.
						tabla.setCell(k, 0, 0);
					}

					// guardar solo si hay detalles, según el tipo de documento
					if (documento.detalles.size() != 0) {
						if (DocumentType.isInvoice(documento.tipo)) {
							PurchaseInvoiceService.insertInvoice(session, documento, new Vector(), new Vector());
						} else {
							CreditNoteService.insertCreditNoteRows(session, documento, new Vector());
						}
					}
				}
				i++;
			}
			DbHelper.commit(session);
		} catch (Exception ex) {
			DbHelper.rollbackWithError(session, ex);
		}

	}

	private void importVentasMenuItem_actionPerformed(ActionEvent e) {
		DbSession session = new DbSession();
		session.user = "ADMIN";
		session.companyRut = ((DocumentRecord) Servidor.session.companies.get(0)).rut;
		LectorArchTab lector = new LectorArchTab(new File("det_ventas1.csv"), 12);
		DataTable tabla;
		try {
			tabla = lector.read();
			tabla.prepare();
		} catch (Exception ex) {
			UtilI.showError(this, ex);
			return;
		}

		for (int i = 0; i < tabla.rowCount(); i++) {
			if (CodeValidator.isNumber("" + tabla.getCell(i, 0), 1)) {
				String fecha = ("" + tabla.getCell(i, 1)).replace("/", "-");
				System.out.println("i=" + i + "  fecha " + fecha + "  det " + tabla.getCell(i, 4));
				tabla.setCell(i, 1, (Object) fecha);
			}
		}

		try {
			DbHelper.beginTransaction(session);
			int i = 0;
			while (i < tabla.rowCount()) {
				tabla.loadRow(i);
				if (CodeValidator.isNumber("" + tabla.getCell(i, 0), 1)) {
					// nuevo documento
					long alarg = Util.toLong("" + tabla.getCell(i, 0));
					DateValue fecha = new DateValue("" + tabla.getCell(i, 1));
					String rut = "" + tabla.getCell(i, 3);
					// determinar las demás como ítems
					Vector indices = new Vector();
					indices.add(i);
					// leer los ítems hasta el siguiente alarg; las filas no numéricas se saltan
					int j = i + 1;
					// Unlike purchases, a sales row joins the document on number alone.
					while (j < tabla.rowCount()) {
						if (!CodeValidator.isNumber("" + tabla.getCell(j, 0), 1)) {
							j++;
							continue;
						}
						System.out.println(" alarg a   " + tabla.getCell(j, 0));
						long nuevo_alarg = Util.toLong("" + tabla.getCell(j, 0));
						DateValue fecha2 = new DateValue("" + tabla.getCell(i, 1));
						String nuevo_rut = "" + tabla.getCell(j, 3);
						if (alarg == nuevo_alarg)
							// si ese registro corresponde
							indices.add(j);
						else
							break;
						j++;
					}
					// crear instancia del documento, copiar datos propios del
					// documento
					TaxDocument documento = new TaxDocument();
					documento.tipo = DocumentType.FACTURA;
					documento.numero = alarg;
					documento.numeroReal = "" + alarg;
					documento.state = 1;
					documento.fechaEmision = fecha;
					documento.fechaVencimiento = fecha;
					documento.priority = 1;
					String nombreCD = "" + tabla.getCell(i, 2);
					if (nombreCD.equalsIgnoreCase("Factura"))
						;
					else if (nombreCD.equalsIgnoreCase("N.Crédito")) {
						documento.tipo = DocumentType.NOTA_CREDITO;
						documento.reference = TaxDocument.CREDIT_NOTE_REFERENCE;
					} else if (nombreCD.equalsIgnoreCase("Boleta"))
						documento.tipo = DocumentType.BOLETA;
					else {
						System.out.println("**no está tipo doc:" + nombreCD);
						DbHelper.rollback(session);
						return;
					}
					// The tax flag follows the document type, so it is set only after the type is
					// resolved.
					documento.montosBrutos = DocumentType.includesTax(documento.tipo) ? 1 : 0;
					// buscar cliente
					Client cliente;
					cliente = ClienteServicio.buscarClientePorRut(session, rut);
					// A new client gets the default payment condition and price list, and status
					// 1, before insertion.
					if (cliente == null) {
						System.out.println("**RUT NO ESTÁ: " + rut);
						cliente = new Client();
						cliente.rut = rut;
						cliente.nombre = "sin nombre";
						cliente.idCondicionPago = PaymentConditionService.queryDefaultSale(session).id;
						cliente.idListaPreciosBP = PriceListService.getDefaultListId(session);
						cliente.status = 1;
						ClienteServicio.insertarCliente(session, cliente);
					}
					documento.receptor.nombre = cliente.nombre;
					documento.idCliente = cliente.id;
					// buscar período
					AccountingPeriod periodo = PeriodoContableDao.consultarPeriodoPorAnoMes(session, new PeriodoAnoMes(
							documento.fechaEmision.year, documento.fechaEmision.mes));
					if (periodo == null) {
						periodo = new AccountingPeriod();
						periodo.ano = (documento.fechaEmision.year);
						periodo.mes = (documento.fechaEmision.mes);
						periodo.id = PeriodoContableDao.insertarPeriodo(session, periodo);
					}
					documento.idPeriodoContable = periodo.id;
					documento.totales.porcIva = new BigDecimal("19");
					// procesar detalles y agregarlos al documento
					for (int indice = 0; indice < indices.size(); indice++) {
						int k = (Integer) indices.get(indice);
						tabla.loadRow(k);
						// buscar producto
						String codigo = "" + tabla.getCell(k, 4);
						Product producto = ProductoDao.findProductoByDescripcion(session, codigo);
						boolean esNC = false;
						String sPrecio = ("" + tabla.getCell(k, 5)).replace(".", "");
						if (sPrecio.startsWith("-")) {
							esNC = true;
							sPrecio = sPrecio.substring(1);
						}
						String sHechizo = ("" + tabla.getCell(k, 6)).replace(".", "");
						if (sHechizo.startsWith("-")) {
							sHechizo = sHechizo.substring(1);
						}
						System.out.println(sPrecio);
						BigDecimal precio = new BigDecimal(sPrecio);
						BigDecimal hechizo = new BigDecimal(sHechizo);
						BigDecimal descuento = BigDecimal.ZERO;
						if (precio.compareTo(hechizo) != 0) {
							BigDecimal bd = precio.subtract(hechizo);
							descuento = Util.percentShare(bd, precio, 2);
						}
						if (DocumentType.isInvoice(documento.tipo)) {
							if (esNC && producto == null)
								producto = ProductoDao
										.queryProductoPorDefectoSinPorcentaje(session, 2);
						}

						if (producto == null) {
							System.out.println("**producto no está: "
									+ codigo);
						}

						DetalleDocumento dd = new DetalleDocumento();
						if (producto != null)
							dd.idProducto = producto.id;
						// determinar tipo valor
						String sTotal = ("" + tabla.getCell(k, 8)).replace(".", "");
						if (sTotal.startsWith("-"))
							sTotal = sTotal.substring(1);
						if (producto != null
								&& producto.tipo == 2) {
							dd.tipo = 2;
							dd.baseQuantity = precio;
							dd.cantidad = precio;
							dd.unidad = producto.unidad.nombre;
							dd.precioTotal = new BigDecimal(sTotal);
						} else {
							dd.cantidad = precio;
							dd.porcDescuento = descuento;
							dd.precioTotal = new BigDecimal(sTotal);
						}
						if (producto != null)
							dd.codigo = producto.codigo;
						dd.descripcion = codigo;
						documento.addDetail(dd);
						tabla.setCell(k, 0, 0);
					}

					// guardar solo si hay detalles, según el tipo de documento
					if (documento.detalles.size() != 0) {
						if (DocumentType.isInvoice(documento.tipo)) {
							InvoiceService.persistInvoice(session, documento, new Vector(), new Vector());
						} else if (DocumentType.isCreditNote(documento.tipo)) {
							// Credit notes get their creation user, date and time stamped here,
							// before they are handed to CreditNoteManager.
							documento.createdBy = session.user;
							documento.createdAt = new DateValue();
							documento.createdTime = new SqlTime();
							CreditNoteManager.persistNote(session, documento,
									new Vector(), false);
						} else {
							BoletaService.insertBoleta(session, documento, new Vector(),
									new Vector());
						}
					}
				}
				i++;
			}
			DbHelper.commit(session);
		} catch (Exception ex) {
			DbHelper.rollbackWithError(session, ex);
		}
	}

	/**
	 * Imports boletas. A row whose first cell starts with "boleta " opens a document, and the
	 * dated rows up to the next such row are its items.
	 */
	private void importData(ActionEvent e) {

		DbSession session = new DbSession();
		session.user = "ADMIN";
		session.companyRut = ((DocumentRecord) Servidor.session.companies.get(0)).rut;
		LectorArchTab lector = new LectorArchTab(new File("det_boletas.csv"), 12);
		DataTable tabla;
		try {
			tabla = lector.read();
			tabla.prepare();
		} catch (Exception ex) {
			UtilI.showError(this, ex);
			return;
		}
		// In this file column 0 holds the item date, so every row is converted, including header
		// rows.
		for (int i = 0; i < tabla.rowCount(); i++) {
			String fecha = ("" + tabla.getCell(i, 0)).replace("/", "-");
			System.out.println("i=" + i + "  fecha " + fecha + "  det " + tabla.getCell(i, 4));
			tabla.setCell(i, 0, (Object) fecha);
		}

		try {
			DbHelper.beginTransaction(session);
			int i = 0;
			while (i < tabla.rowCount()) {
				tabla.loadRow(i);
				String texto = ("" + tabla.getCell(i, 0)).toLowerCase();
				if (texto.startsWith("boleta ")) {
					// nueva boleta
					long alarg = Util.toLong(texto.substring(texto.indexOf("n") + 2));
					// determinar las demás como ítems
					Vector indices = new Vector();
					// leer los ítems hasta la siguiente boleta
					int j = i + 1;
					while (j < tabla.rowCount()
							&& !("" + tabla.getCell(j, 0)).toLowerCase().startsWith(
									"boleta ")) {
						System.out.println("cod " + tabla.getCell(j, 1));
						if (DateFormatter.isDate("" + tabla.getCell(j, 0))) {
							indices.add(j);
							System.out.println("agregado");
						}
						j++;
					}
					if (indices.size() == 0)
						System.out.println("que onda");
					// crear instancia del documento, copiar datos
					// propios de la boleta
					TaxDocument documento = new TaxDocument();
					documento.tipo = DocumentType.BOLETA;
					documento.numero = alarg;
					documento.numeroReal = "" + alarg;
					documento.state = 1;
					// The document takes the date of its first item.
					if (indices.size() > 0)
						documento.fechaEmision = documento.fechaVencimiento = new DateValue(
								"" + tabla.getCell((Integer) indices.get(0), 0));
					documento.priority = 1;
					documento.montosBrutos = DocumentType.includesTax(documento.tipo) ? 1 : 0;
					// Boletas are booked to client id 1 with a fixed placeholder name and RUT.
					documento.receptor.nombre = "* no indicado *";
					documento.receptor.rut = "66.666.666-6";
					documento.idCliente = 1;
					AccountingPeriod periodo = PeriodoContableDao.consultarPeriodoPorAnoMes(session, new PeriodoAnoMes(
							documento.fechaEmision.year, documento.fechaEmision.mes));
					if (periodo == null) {
						periodo = new AccountingPeriod();
						periodo.ano = (documento.fechaEmision.year);
						periodo.mes = (documento.fechaEmision.mes);
						periodo.id = PeriodoContableDao.insertarPeriodo(session, periodo);
					}
					documento.idPeriodoContable = periodo.id;
					documento.totales.porcIva = new BigDecimal("19");
					// procesar detalles y agregarlos a la boleta
					for (int indice = 0; indice < indices.size(); indice++) {
						int k = (Integer) indices.get(indice);
						tabla.loadRow(k);
						// buscar producto
						String codigo = ("" + tabla.getCell(k, 1)).replace(".", "");
						String nombre = "" + tabla.getCell(k, 3);
						Product producto;
						// The product is looked up by code when one is present (dots removed), and
						// otherwise by name.
						if (codigo.length() > 0)
							producto = ProductoDao.findProductoByCodigo(session, codigo);
						else
							producto = ProductoDao.findProductoByDescripcion(session, nombre);
						boolean esNC = false;
						String sPrecio = ("" + tabla.getCell(k, 5)).replace(".", "");
						if (sPrecio.startsWith("-")) {
							esNC = true;
							sPrecio = sPrecio.substring(1);
						}
						String sHechizo = ("" + tabla.getCell(k, 6)).replace(".", "");
						if (sHechizo.startsWith("-")) {
							sHechizo = sHechizo.substring(1);
						}
						System.out.println(sPrecio);
						BigDecimal precio = new BigDecimal(sPrecio);
						BigDecimal hechizo = new BigDecimal(sHechizo);
						BigDecimal descuento = BigDecimal.ZERO;
						if (precio.compareTo(hechizo) != 0) {
							BigDecimal bd = precio.subtract(hechizo);
							descuento = Util.percentShare(bd, precio, 2);
						}
						if (DocumentType.includesTax(documento.tipo)) {
							if (esNC && producto == null)
								producto = ProductoDao
										.queryProductoPorDefectoSinPorcentaje(session, 2);
						}
						// An unknown product is created with cost and price 1 and tax rate 1.19.
						if (producto == null) {
							System.out.println("**producto no está: " + nombre);
							producto = new Product();
							producto.codigo = codigo;
							producto.descripcion = nombre;
							producto.tipo = 1;
							producto.cost = producto.price = BigDecimal.ONE;
							producto.taxRate = new BigDecimal(
									"1.19");
							ProductoDao.insertProduct(session, producto,
									-1,
									-1);
							// crear precio si el precio es un número válido
							if (CodeValidator.isDecimal(sPrecio, 0, true, 6)) {
								// When the document includes tax, the amount is gross: 1190 / 1.19
								// gives a net of 1000, rounded half up to 0 decimals. Otherwise it
								// is net, and 1000 × 1.19 gives a gross of 1190.
								if (DocumentType.includesTax(documento.tipo)) {
									// precio es bruto
									BigDecimal bruto = precio;
									BigDecimal neto = Util.round(bruto.divide(
											new BigDecimal("1.19"),
											0, BigDecimal.ROUND_HALF_UP));
									PriceListService.applyPricesForDetails(session, Util
											.toVector(producto.id), 1, neto,
											bruto, PriceList.TYPE_DEFAULT);
								} else {
									// precio es neto
									BigDecimal neto = precio;
									BigDecimal bruto = Util.round(neto
											.multiply(new BigDecimal(
													"1.19")));
									PriceListService.applyPricesForDetails(session, Util
											.toVector(producto.id), 1, neto,
											bruto, PriceList.TYPE_DEFAULT);
								}
							}
						}

						DetalleDocumento dd = new DetalleDocumento();
						if (producto != null)
							dd.idProducto = producto.id;
						if (producto != null
								&& producto.tipo == 2) {
							dd.tipo = 2;
							dd.baseQuantity = precio;
							dd.cantidad = precio;
							dd.unidad = producto.unidad.nombre;
							// Totals come from column 7 in this file, against column 8 in the
							// other imports.
							dd.precioTotal = new BigDecimal(("" + tabla.getCell(k, 7)).replace(".", ""));
						} else {
							dd.cantidad = precio;
							dd.porcDescuento = descuento;
							dd.precioTotal = new BigDecimal(("" + tabla.getCell(k, 7)).replace(".", ""));
						}
						if (producto != null)
							dd.codigo = producto.codigo;
						dd.descripcion = nombre;
						documento.addDetail(dd);
						tabla.setCell(k, 0, 0);
					}
					// guardar solo si hay detalles, según el tipo de documento
					if (documento.detalles.size() != 0) {
						if (DocumentType.isInvoice(documento.tipo)) {
							InvoiceService.persistInvoice(session, documento, new Vector(), new Vector());
						} else if (DocumentType.isCreditNote(documento.tipo)) {
							documento.createdBy = session.user;
							documento.createdAt = new DateValue();
							documento.createdTime = new SqlTime();
							CreditNoteManager.persistNote(session, documento,
									new Vector(), false);
						} else {
							BoletaService.insertBoleta(session, documento, new Vector(),
									new Vector());
						}
					}
				}
				i++;
			}
			DbHelper.commit(session);
		} catch (Exception ex) {
			DbHelper.rollbackWithError(session, ex);
		}
	}

	/**
	 * Renumbers ValeStock ids to run 1, 2, 3… in ascending order, for the company picked in the
	 * dialog. If the dialog returns no result, nothing is done.
	 */
	private void renumberValeStock(ActionEvent e) {
		CompanyPickerDialog ep = new CompanyPickerDialog(this, true);
		if (ep.getResult() == null)
			return;
		DocumentRecord empresa = ep.getResult();
		DbSession session = new DbSession();
		session.user = "ADMIN";
		session.companyRut = empresa.rut;
		try {
			// dejar los ids de ValeStock consecutivos desde 1
			DataTable tabla = DbHelper.query(session,
					"SELECT id FROM ValeStock ORDER BY id");
			// The ids are read in ascending order, so when row fila is reached, the rows before it
			// already hold 1..fila. With distinct ids, the target fila + 1 is therefore free. For
			// example, ids 1, 4, 7 become 1, 2, 3, and ids already in place are left alone.
			for (int fila = 0; fila < tabla.rowCount(); fila++) {
				int id_actual = tabla.getInt(fila, 0);
				if (id_actual > fila + 1) {
					DbHelper.execute(session,
							"UPDATE ValeStock SET id=" + (fila + 1)
									+ " WHERE id=" + id_actual);
				}
			}
		} catch (Exception ex) {
			UtilI.showError(this, ex);
		}
	}

/**
 * Administrative window whose actions each run one maintenance job against a company's data,
 * opening their own DbSession as user ADMIN; most jobs ask for the company first and stop with no
 * changes if none is chosen.
 */

    private void importClientes(java.awt.event.ActionEvent evt) {
        if (!UtilI.confirma(this, "Se setear\u00e1 algunos datos empresa y config.impresi\u00f3n factura p/salar. Continuar?"))
            return;
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            try {
                // All clients except id 1 are deactivated first. Only clients whose rut appears in
                // aaa.csv are switched back on below, so clients missing from the file stay
                // inactive.
                reutil.DbHelper.execute(s, "UPDATE Cliente SET inactivo=1 WHERE id>1");
                reutil.DataTable t = new LectorArchTab(new File("aaa.csv")).leer();
                t.normalize();
                for (int i = 0; i < t.rowCount(); i++) {
                    // Column 1 holds the rut. Rows with an empty rut, unknown clients and client 1
                    // are skipped.
                    String rut = Util.limpia("" + t.getString(i, 1)).toUpperCase();
                    if (rut.length() == 0) continue;
                    facturacion.ent.Client cli = ClienteServicio.buscarClientePorRut(s, Util.parseRut(rut));
                    if (cli == null || cli.id == 1) continue;
                    // Column 5 is the credit limit, with thousands dots removed: "1.500.000"
                    // becomes 1500000. If it is not numeric, the client's current credit is
                    // written back unchanged.
                    if (reutil.Numeros.esNumero("" + t.getString(i, 5), 0L))
                        cli.credito = Util.parseNumero(("" + t.getString(i, 5)).replace(".", ""));
                    // Column 6 names the payment condition. If no condition matches, the client's
                    // current one is kept.
                    facturacion.ent.PaymentCondition cond = PaymentConditionService.queryByDescription(s, "" + t.getString(i, 6));
                    if (cond != null)
                        cli.idCondicionPago = cond.id;
                    reutil.DbHelper.execute(s, "UPDATE Cliente SET inactivo=0, asegurado=1, credito=" + cli.credito + ", idCondicionPago="
                            + reutil.SqlUtil.formatId((long) cli.idCondicionPago) + " WHERE id=" + cli.id);
                }
            }
            catch (Exception ex) {
                UtilI.muestraError(this, ex);
            }
    }

private void exportTraza(java.awt.event.ActionEvent evt) {
     File f=UtilI.eligeArchivo(this,"trace?");
     if (f==null) return;
    reutil.TraceFile traceFile=new reutil.TraceFile();
        try{
            traceFile.load(f);
            // The script is always written to script.txt in the working directory, replacing any
            // earlier one.
            PrintWriter out=new PrintWriter(new File("script.txt"));
            // Autocommit is turned off first so the statements in the script apply only as far as
            // the COMMIT lines copied from the trace.
            out.println("SET AUTOCOMMIT FALSE;");
            for (int i=0;i<traceFile.entries.size();i++){
                String cmd=traceFile.entries.get(i);
                if(!cmd.startsWith("/*")) continue;
                cmd=cmd.substring(cmd.indexOf("*/")+2);
                if(!cmd.startsWith("UPDATE ") && !cmd.startsWith("INSERT ") &&
                    !cmd.startsWith("DELETE") && !cmd.startsWith("COMMIT") &&
                    !cmd.startsWith("ROLLBACK")) 
                    continue;
                // decodifica los escapes unicode del comando
                int ind=-1;
                while(true){
                     ind=cmd.indexOf("\\u",ind+1);
                    if(ind==-1) break;
                    try{
                        int ch=Integer.parseInt(cmd.substring(ind+2,ind+6),16);
                        cmd=cmd.substring(0,ind)+(char)ch+cmd.substring(ind+6);
                    }
                    catch(Exception ex){   }
                }
                out.println(cmd);
            }
            out.close();
            
        } 
    
        catch(Exception ex) { UtilI.muestraError(this,ex);}
}            


    private void importDiccionario(java.awt.event.ActionEvent evt) {                                                             
    }                                                            

    private void ajustaFechas(java.awt.event.ActionEvent evt) {                                                
        new HourAdjustDialog(this,false);
    }             

    /**
     * This is the mouse-click path to the same hour adjustment dialog that the menu action opens.
     */
    private void ajustaFechasClick(java.awt.event.MouseEvent evt) 
    {                              
        new HourAdjustDialog(this,false);
    }                                      

    private void importPagosCsv(java.awt.event.ActionEvent evt) {                                                            
        reutil.DbSession s=new reutil.DbSession();
                s.user="ADMIN";
                // This import always uses this fixed company rut rather than asking for a company.
                s.companyRut="99.999.999-9";
                try{
                    reutil.DbHelper.begin(s);
                    reutil.DataTable t=new LectorArchTab(new File("pagos.csv") ,-1).leer();
                    // Row 0 is taken as the header and skipped.
                    for (int i=1;i<t.rowCount();i++){
                        if(!t.isPresent(i,8)) continue;
                        int  numDep=Integer.parseInt(""+t.getString(i,8));
                        // These deposit numbers are left out of the import.
                        if(numDep==415 || numDep==186 || numDep==222 || numDep==352) continue;
                        System.out.println("" + numDep);
                        facturacion.ent.Payment p= new facturacion.ent.Payment();
                        // Only the first 10 characters of column 10 are used, with slashes changed
                        // to dashes before parsing.
                        p.fecha = reutil.DateValue.parse(("" + t.getString(i, 10)).substring(0, 10).replace("/", "-"));
                        String cod=""+t.getString(i,12);
                        // Column 12 picks the payment form. CHQ is a check drawn on the bank found
                        // by name, VIR is a transfer into the default own account, and any other
                        // code is cash with no instrument.
                        if (cod.equals("CHQ")){
                            p.tipo ="CH";
                            p.instrumento=new facturacion.ent.PaymentInstrument();
                            p.instrumento.idBanco=BankRepository.queryBankIdByName(s, "BCI");
                        }
                        else if(cod.equals("VIR")){
                            p.tipo = "TR";
                            p.instrumento=new facturacion.ent.PaymentInstrument();
                            p.instrumento.idCuenta = OwnAccountDao.findDefaultTRC(s).id;
                        }
                        else p.tipo = "EF";
                        
                        int ini;
                        // Consecutive rows with the same deposit number in column 8 become one
                        // payment. The file must keep each deposit's rows together, because a
                        // deposit that shows up again further down becomes a separate payment.
                        for(ini=i;ini<t.rowCount();ini++){
                            if(!t.isPresent(ini, 8)) break;
                            if(Integer.parseInt(""+t.getString(ini,8))!=numDep) {
                                System.out.println("aki1");
                                break;
                            }
                            if (!t.isPresent(ini, 14)) {System.out.println("aki2"); break;}
                            int nDoc = Integer.parseInt("" + t.getString(ini, 14));
                             facturacion.ent.DetallePago dp=new facturacion.ent.DetallePago();
                             dp.monto=new BigDecimal(""+t.getString(ini,9));
                             int tipo = facturacion.ent.DocumentType.FACTURA_ELECTRONICA;
                             // Document numbers below 1000 are looked up as paper invoices and all
                             // others as electronic invoices. A missing invoice throws, so the
                             // commit further down is never reached.
                             if (nDoc < 1000) tipo = facturacion.ent.DocumentType.FACTURA;
                            facturacion.ent.DocumentRef ftv=DteImporter.queryInvoice(s,(long) nDoc,tipo);
                            if(ftv==null)
                                throw new reutil.AppException("No encuentra " + facturacion.ent.DocumentType.nombre(tipo) +" "+nDoc);
                            dp.idDoc=ftv.idDoc;
                            // The payment's client is taken from the last invoice read, so all
                            // invoices in one deposit are expected to belong to the same client.
                            p.idCliente=ftv.idCliente;
                            System.out.println(facturacion.ent.DocumentType.nombre(tipo) + " " + nDoc);
                             p.detalles.add(dp);
                             // en estos documentos se paga el total del documento y la diferencia va a un documento aparte
                             if(nDoc==2855 || nDoc==2911 || nDoc==2533 || nDoc==2854){
                                 // The invoice is credited only up to its total, and the rest of
                                 // the row's amount goes to the client's surplus document. For
                                 // example, a row of 120 on an invoice totalling 100 gives details
                                 // of 100 and 20.
                                 BigDecimal bd = dp.monto;
                                 dp.monto = ftv.monto;
                                 facturacion.ent.DetallePago dp2 = new facturacion.ent.DetallePago();
                                 dp2.monto = bd.subtract(dp.monto);
                                 dp2.idDoc = Payments.querySurplusDocId(s, ftv.idCliente);
                                 p.detalles.add(dp2);
                             }
                            // The outer loop resumes at the row after the last one added. A row
                            // that ends the group is left in place, so the next outer pass starts
                            // a new payment with it.
                            i=ini;
                        } // documentos de cada depósito
                        // A deposit whose first row has no document number in column 14 adds no
                        // details and is skipped.
                        if(p.detalles.size()==0) continue;
                        // The payment total is the sum of its details, including any surplus
                        // detail.
                        for (int j=0;j<p.detalles.size();j++)
                            p.monto = p.monto.add(((facturacion.ent.DetallePago) p.detalles.get(j)).monto);
                        // A check instrument takes the payment date.
                        if(p.tipo.equals("CH")) p.instrumento.fechaCheque = p.fecha;
                        Payments.savePayment(s,p);
                    }// por cada pago
                    reutil.DbHelper.commit(s);
                }
                catch(Exception ex)   {      UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));}
        
    }                                                           

    private void syncClasificacion(java.awt.event.ActionEvent evt) {                                                            
        try {
            String endPoint = UtilI.pideTexto(this, "con que dirección?", "www.servidor.example:33995");
            if (endPoint == null)
                return;
            
            Service.create(new URL("http://" + endPoint + "/ws/ComExt?wsdl"),
                    new QName("http://reutil3/", "ComExtService"));
            System.out.println("leyendo clasificación");
            String re = null;
            System.out.println(re);
            reutil.XmlReader.save(reutil.XmlReader.decode(re, "ISO-8859-1"), "copia_de_prods.xml");
        }
        catch (Exception ex) {
            UtilI.muestraError(this, ex);
        }
}                                                           

    private void publicarServidor(java.awt.event.ActionEvent evt) {                                                             
    String endPoint=UtilI.pideTexto(this,"se publicará como:? (por ejemplo: www.jaimito.com:1234, o 127.0.0.1:2345)", ServerConfig.hostName + ":33995");
        if(endPoint==null || endPoint.length()==0) return;
        ExtEnvioEmail.publicar(endPoint);
    }                                                            

    private void desactivarServidor(java.awt.event.ActionEvent evt) {                                                                
        // Util.activo is set to 0 here, and no code in this class sets it back to active.
        Util.activo=0;
        UtilI.informa(this,"Desactivado. Para volver a activarlo favor prender nuevamente layla-servidor.");
    }                                                               

    private void desasociaCliente(java.awt.event.ActionEvent evt) {                                                            
       new CustomerBranchDeleteDialog(this,false);
    }                                                           

    private void abrirMantencion(java.awt.event.ActionEvent evt) {
        new MaintenanceDialog(this, false);
    }

    private void importXmlVentas(java.awt.event.ActionEvent evt) {                                                           
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();

            
        reutil.DbSession s=new reutil.DbSession();
            s.user="ADMIN";
            
            s.companyRut=emp.rut;
            File dir = UtilI.eligeDirectorio(this, "Directorio con xmls?");
            if (dir == null)
                return;
            File[] fs = dir.listFiles();
           
            try{ 
                reutil.DbHelper.begin(s);
                // Only regular files ending in .xml, in any letter case, are imported. All files
                // are loaded in one transaction, so a failing file stops the commit for the rest.
                for (int i=0;i<fs.length;i++){
                File f=fs[i];
                if (f.isDirectory()) continue;
                    if(!f.getName().toLowerCase().endsWith(".xml")) continue;
                    DteXmlImporter.importDteFile(s, new reutil.TraceFile(f, reutil.TraceFile.FILE_MODE), false, false);
                }
                reutil.DbHelper.commit(s);
            }
            catch(Exception ex)   {                         ex.printStackTrace();
                                      UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));}
        
    }                                                          

    private void resetStockDatos(java.awt.event.ActionEvent evt) {                                                            
    CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            try {
                // The whole reset runs in one transaction and is committed only after every
                // delete, counter reset and invoice removal has succeeded.
                reutil.DbHelper.begin(s);
                // The stock cost, cross-reference, detail and revision rows are emptied first.
                // After that, the voucher and inventory counters and all stock figures are set
                // back to zero to match.
                reutil.DbHelper.execute(s, "DELETE FROM StockPrecioVale");
                reutil.DbHelper.execute(s, "DELETE FROM StockPrecio");
                reutil.DbHelper.execute(s, "DELETE FROM CruceESVS");
                reutil.DbHelper.execute(s, "DELETE FROM CruceESVA");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleTI");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleVA");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleVE");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleVS");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleVT");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRVS");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRVE");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRVA");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRVT");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRTI");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionVS");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionVE");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionVT");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionVA");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionTI");
                reutil.DbHelper.execute(s, "UPDATE ValeEntrada SET nItems=0, nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE ValeAjuste SET nItems=0, nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE ValeSalida SET nItems=0, nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE ValeTraspaso SET nItems=0, nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE TomaInventario SET nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE ProdBod SET stock=0");
                reutil.DbHelper.execute(s,"UPDATE Producto SET stock=0");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleCC");
                reutil.DbHelper.execute(s, "DELETE FROM CorreccionCosto");


                
                
                // Invoices are processed from the highest idDoc down.
                reutil.DataTable t = reutil.DbHelper.query(s, "SELECT numero, tipo, idDoc, anulada FROM FacturaV ORDER BY idDoc DESC");
                for (int i = 0; i < t.rowCount(); i++) {
                    int numero = t.getInt(i, 0);
                    int tipo = t.getInt(i, 1);
                    int idDoc = t.getInt(i, 2);
                    boolean anuladaf = t.getInt(i, 3) == 1;
                    if (anuladaf)
                        InvoiceService.deleteInvoiceInternal(s, numero, tipo);
                    
                    // aqui borro pagos
                    Vector pagos = Payments.getPaymentsForDocument(s, idDoc);
                    for (int j = 0; j < pagos.size(); j++) {
                        facturacion.ent.Payment p = (facturacion.ent.Payment) pagos.get(j);
                        // A deposit that holds the payment is removed before the payment itself.
                        facturacion.ent.Deposito dep = DepositoService.cargarDepositoPorPago(s, p.id);
                        if (dep != null)
                            DepositoService.eliminarDepositoInterno(s, dep.id);
                        Payments.deletePaymentRecord(s, p.id);
                    }
                    InvoiceService.deleteInvoiceInternal(s, numero, tipo);

                }
                reutil.DbHelper.commit(s);
                
            }
            catch(Exception ex){
                ex.printStackTrace();
                 UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));
            }
    }                                                           

    private void regenerarNotasCV(java.awt.event.ActionEvent evt) {                                                           
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            try {
                reutil.DbHelper.begin(s);
                // Only electronic credit notes are handled, in ascending number order. Their
                // linked payments and deposits are removed before each note is regenerated.
                reutil.DataTable t = reutil.DbHelper.query(s, "SELECT numero, tipo, idDoc FROM NotaCV WHERE tipo="+facturacion.ent.DocumentType.NOTA_CREDITO_ELECTRONICA+" ORDER BY numero");
                for (int i = 0; i < t.rowCount(); i++) {
                    int numero = t.getInt(i, 0);
                    int tipo = t.getInt(i, 1);
                    int idDoc = t.getInt(i, 2);
                        Vector pagos = Payments.queryCreditNoteIds(s, idDoc);
                        for (int j = 0; j < pagos.size(); j++) {
                            int idp = (Integer) pagos.get(j);
                            facturacion.ent.Deposito dep = DepositoService.cargarDepositoPorPago(s, idp);
                            if (dep != null)
                                DepositoService.eliminarDepositoInterno(s, dep.id);
                            Payments.deletePaymentRecord(s, idp);
                        }
                    CreditNoteManager.deleteNoteRecords(s, new facturacion.ent.DocumentRef(idDoc, numero, tipo));

                }

                
                reutil.DbHelper.commit(s);
                
            }
            catch(Exception ex){
                ex.printStackTrace();
                 UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));
            }
    }                                                          

    private void importXmlCompras(java.awt.event.ActionEvent evt) {                                                           
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            
            s.companyRut=emp.rut;
            File dir = UtilI.eligeDirectorio(this, "Directorio con xmls c/compras?");
            if (dir == null)
                return;
            File[] fs = dir.listFiles();
           
            try{ 
                reutil.DbHelper.begin(s);
                for (int i=0;i<fs.length;i++){
                File f=fs[i];
                if (f.isDirectory()) continue;
                    if(!f.getName().toLowerCase().endsWith(".xml")) continue;
                    // Purchase XMLs go through importDte, all under one commit.
                    DteXmlImporter.importDte(s, new reutil.TraceFile(f, reutil.TraceFile.FILE_MODE));
                }
                reutil.DbHelper.commit(s);
            }
            catch(Exception ex)   {                         ex.printStackTrace();
                                      UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));}
        
    }                                                          

    private void cargarPeriodosXml(java.awt.event.ActionEvent evt) {                                                              
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
	reutil.DbSession s=new reutil.DbSession();
                s.user="ADMIN";
                s.companyRut=emp.rut;
		// The question is asked before the directory is chosen. The answer controls whether
		// existing documents are reassigned to books before the XML import.
		boolean primeraVez = UtilI.confirma(this, "ES LA PRIMERA CARGA?");
		File dir=UtilI.eligeDirectorio(this,"Directorio con xmls?");
		if (dir==null) return;
		File[] fs = dir.listFiles();
            try{
                reutil.DbHelper.begin(s);
                if (primeraVez) {
                    // Only periods with id above 1 are reassigned.
                    reutil.DataTable t = reutil.DbHelper.query(s, "SELECT id, mes, ano FROM PeriodoContable WHERE id>1");
                    for (int i = 0; i < t.rowCount(); i++) {
                        int idp = t.getInt(i, 0);
                        int mes = t.getInt(i, 1);
                        int ano = t.getInt(i, 2);
                        // The book key is ano*100+mes, so month 7 gives a key ending in 07. Sales
                        // documents are assigned to the sales book and purchase documents to the
                        // purchase book of the same month.
                        int idLibro = BookQueries.ensureLibro(s, ano * 100 + mes);
                        int idLibroC = LibroCompraDb.ensureBookForMonth(s, ano * 100 + mes);
                        reutil.DbHelper.execute(s, "UPDATE FacturaV SET idLibro=" + idLibro + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE FacturaCV SET idLibro=" + idLibro + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE NotaCV SET idLibro=" + idLibro + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE NotaDV SET idLibro=" + idLibro + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE FacturaC SET idLibro=" + idLibroC + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE FacturaCC SET idLibro=" + idLibroC + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE NotaCC SET idLibro=" + idLibroC + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE NotaDC SET idLibro=" + idLibroC + " WHERE idPeriodoContable=" + idp);
                    }
                }
                for (int i = 0; i < fs.length; i++) {
                    File f = fs[i];
                    if (f.isDirectory()) continue;
                    if (!f.getName().toLowerCase().endsWith(".xml")) continue;
                    DteXmlImporter.importDteContable(s, new reutil.TraceFile(f, reutil.TraceFile.FILE_MODE));
                }
                // Accounting periods are synchronized after all files are imported and before the
                // single commit. Any failure rolls back both the reassignment and the import.
                ServerConfig.syncAccountingPeriods(s);
                reutil.DbHelper.commit(s);
            }
            catch(Exception ex){
                reutil.DbHelper.rollback(s);
                 UtilI.muestraError(this,ex);
            }
    }                                                             

    private void actualizarCaf(java.awt.event.ActionEvent evt) {                                                     

        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            try {
                reutil.DbHelper.begin(s);
                reutil.DataTable cafs = reutil.DbHelper.query(s, "SELECT id, tipoDoc, desde, hasta FROM CAF");
                for (int i = 0; i < cafs.rowCount(); i++) {
                    int idcaf = cafs.getInt(i, 0);
                    int tp = cafs.getInt(i, 1);
                    int desde = cafs.getInt(i, 2);
                    int hasta = cafs.getInt(i, 3);
                    // Every DTV row of the same type whose number lies inside the CAF range, with
                    // both ends included, counts as used.
                    reutil.DataTable t = reutil.DbHelper.query(s, "SELECT id FROM DTV WHERE tipoDoc=" + tp + " AND nDoc>=" + desde + " AND nDoc<=" + hasta);
                    // Available count is the size of the range minus the numbers already used. For
                    // example, desde 101 and hasta 200 with 30 documents gives 100 - 30 = 70.
                    reutil.DbHelper.execute(s, "UPDATE CAF SET cantDisp=" + (hasta-desde+1-t.rowCount()) + " WHERE id=" + idcaf);
                }
                reutil.DbHelper.commit(s);
            }
            catch (Exception ex) {
                reutil.DbHelper.rollback(s);
                UtilI.muestraError(this, ex);
            }

    }                                                    

    private void importXmlDocsNuevos(java.awt.event.ActionEvent evt) {                                                                     
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            File dir = UtilI.eligeDirectorio(this, "Directorio con xmls? (docs nuevos se agregarán)");
            if (dir == null)
                return;
            File[] fs = dir.listFiles();
            try {
                reutil.DbHelper.begin(s);
                for (int i = 0; i < fs.length; i++) {
                    File f = fs[i];
                    if (f.isDirectory()) continue;
                    if (!f.getName().toLowerCase().endsWith(".xml")) continue;
                    // This is the same loop as the sales XML import, except that the third
                    // argument to importDteFile is true here.
                    DteXmlImporter.importDteFile(s, new reutil.TraceFile(f, reutil.TraceFile.FILE_MODE), true, false);
                }
                reutil.DbHelper.commit(s);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                UtilI.muestraError(this, reutil.DbHelper.buildErrorMessage(s, ex));
            }

    }                                                                    

/**
 * Maintenance frame. Each action picks a company, opens a session as ADMIN for that RUT, and shows
 * any failure after rollback.
 */



    private void loadDeposits(ActionEvent evt)  {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =dlg.getResult().rut;
        LectorArchTab lector=new LectorArchTab(new File("depositos.csv"),-1);

        DataTable dt=null;
        try { dt=lector.read(); }
        catch (Exception ex) { UtilI.showError(this,ex); return; }
        LectorArchTab lector2=new LectorArchTab(new File("inf2.csv"),-1);
        DataTable dt2=null;
        try { dt2=lector2.read(); }
        catch (Exception ex) { UtilI.showError(this,ex); return; }

        try {
            reutil.DbHelper.openConnection(bsesion);
            DataTable dt3=reutil.DbHelper.query(bsesion,"SELECT id FROM Deposito ORDER BY id DESC");

            // Every deposit row is deleted, highest id first, before any row is read back in, so
            // the table ends up holding only what depositos.csv lists.
            for (int i=0;i<dt3.rowCount();i++)
                DepositoService.eliminarDepositoInterno(bsesion,dt3.getInt(i,0));

            for (int i=0;i<dt.rowCount();i++) {
                facturacion.ent.Deposito deposito=new facturacion.ent.Deposito();
                // An empty column 0 leaves deposito.id at whatever DepositType starts it with.
                String aux=""+dt.getValue(i,0);
                if (aux.length()>0)
                    deposito.id =Util.parseNumber(aux);
                String nombBanco=""+dt.getValue(i,3);
                String nroCuenta=""+dt.getValue(i,4);
                // Column 3 (bank name) and column 4 (account number) must name an existing own
                // account, because the found account's id is read directly.
                deposito.idCuenta=OwnAccountDao.findByBankAndNumber(bsesion, BankRepository.queryBankIdByName(bsesion,nombBanco), nroCuenta).id;
                // Every "/" becomes "-" before parsing, so both separators are accepted.
                deposito.fecha =reutil.DateValue.parse((""+dt.getValue(i,1)).replace("/","-"));
                // Dots are stripped as thousands separators, so "1.250.000" becomes 1250000. A dot
                // can't act as a decimal point in this column.
                deposito.monto =new BigDecimal(Util.parseNumber((""+dt.getValue(i,5)).replace(".","")));
                deposito.obs =""+dt.getValue(i,7);
                // Only the exact text "D.DOC." in column 2 gives kind 2 with linked payments. Any
                // other value gives kind 1 with one document item taken from inf2.csv.
                if ((""+dt.getValue(i,2)).equals("D.DOC.")) {
                    deposito.tipo =2;
                    // The parts are cast to Integer, so column 6 must hold only comma-separated
                    // payment ids. Each linked payment is recorded at the payment's full amount,
                    // not a share of the deposit.
                    Vector v=Util.split(""+dt.getValue(i,6),",",1);
                    for (int j=0;j<v.size();j++) {
                        int idPago=(Integer)v.get(j);
                        facturacion.ent.Payment pago= Payments.queryPaymentHeader(bsesion,idPago);
                        facturacion.ent.DepositPayment detalle=new facturacion.ent.DepositPayment();
                        detalle.paymentId =idPago;
                        detalle.amount =pago.monto;
                        deposito.addPayment(detalle);
                    }
                    DepositoService.crearDepositoInterno(bsesion,deposito);
                }
                else {
                    deposito.tipo =1;
                    // Runs at most once. Each deposit that is not "D.DOC." is paired with the
                    // first remaining row of inf2.csv, so the row order of that file must match
                    // the order of those deposits in depositos.csv.
                    for (int j=0;j<=0;j++) {
                        if (j>=dt2.rowCount())
                            break;
                        // inf2.csv layout: column 2 is the origin account id and column 3 the amount,
                        // with no separator stripping.
                        BigDecimal monto=new BigDecimal(""+dt2.getValue(j,3));
                        facturacion.ent.DepositoItem d=new facturacion.ent.DepositoItem();
                        d.idCuenta =Integer.parseInt(""+dt2.getValue(j,2));
                        d.monto =monto;
                        deposito.cuentasOrigen.add(d);
                        /// verficación
                        if (deposito.monto.compareTo(d.monto)!=0)
                            UtilI.showMessage((Window)this,"distinto!?? linea i="+i+", monto dep="+deposito.monto +", monto orig="+d.monto);
                    }
                    // Removing the row here is what advances the pairing. Without it, every
                    // deposit would take the same first row.
                    dt2.removeRow(0); // se consume la primera fila
                    DepositoService.crearDepositoInterno(bsesion,deposito);
                }
            }

            // The connection is closed only on success. On failure the session goes to rollback
            // instead.
            reutil.DbHelper.closeConnection(bsesion);
        }
        catch (Exception ex) {
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void importXmls(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        File dir=UtilI.chooseDirectory(this,"Directorio con xmls?");
        if (dir==null) return;

        File []carchs=dir.listFiles();

        try {
            // All files share one transaction, so a single failing file rolls back every import
            // from the directory.
            reutil.DbHelper.beginTransaction(bsesion);

            for (int i=0;i<carchs.length;i++) {
                File a=carchs[i];
                // Only names ending in ".xml", case-insensitive, are read. Subdirectories are not
                // entered.
                if (a.isDirectory() || !a.getName().toLowerCase().endsWith(".xml"))
                    continue;
                DteXmlImporter.importXml(bsesion, new reutil.XmlInput(a, reutil.XmlInput.FILE),false,true);
            }

            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void clearResponses(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        try {
            reutil.DbHelper.beginTransaction(bsesion);

            // Detail tables are emptied before their header tables, for example SubDetalle, then
            // Detalle, then Respuesta. Keep that order when adding tables. The statements have no
            // WHERE, so each table is emptied completely.
            reutil.DbHelper.execute(bsesion,"DELETE FROM SubDetalleRespEnvios");
            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleRespEnvios");
            reutil.DbHelper.execute(bsesion,"DELETE FROM RespuestaEnvios");
            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleRespDTE");
            reutil.DbHelper.execute(bsesion,"DELETE FROM RespuestaDTEs");

            reutil.DbHelper.execute(bsesion,"DELETE FROM SubDetalleRespEnviosRec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleRespEnviosRec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM RespuestaEnviosRec");

            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleEnvioRecibido");
            reutil.DbHelper.execute(bsesion,"DELETE FROM EnvioRecibido");
            reutil.DbHelper.execute(bsesion,"DELETE FROM Archivodterecibido");

            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleResp19983env");
            reutil.DbHelper.execute(bsesion,"DELETE FROM Respuesta19983Env");

            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleResp19983rec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM Respuesta19983rec");

            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleAcepDTERec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM AcepDTERec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM EmailRecibido");
            reutil.DbHelper.execute(bsesion,"DELETE FROM Casidte");


            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void importXmlNuevos(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        File dir=UtilI.chooseDirectory(this,"Directorio con xmls? (docs nuevos se agregarán)");
        if (dir==null) return;

        File []carchs=dir.listFiles();

        try {
            reutil.DbHelper.beginTransaction(bsesion);

            for (int i=0;i<carchs.length;i++) {
                File a=carchs[i];
                if (a.isDirectory() || !a.getName().toLowerCase().endsWith(".xml"))
                    continue;
                DteXmlImporter.importNewXml(bsesion, new reutil.XmlInput(a, reutil.XmlInput.FILE),true,false);
            }

            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void rebuildDetails(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        try {
            reutil.DbHelper.beginTransaction(bsesion);
            insertLibroDetails(bsesion);
            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    public void insertLibroDetails(reutil.DbSession bsesion) throws Exception {
    
      // Only books that have no detail rows yet are processed, so running this again skips books
      // already filled in.
      DataTable dt=reutil.DbHelper.query(bsesion,"SELECT id FROM LibroC WHERE id NOT IN (SELECT idLibro FROM DetalleLibroC)");
	  for (int i=0;i<dt.rowCount();i++) {
		int idLibroC=dt.getInt(i,0);
		
		byte []xml=ArchiveStore.loadLibroCompra(bsesion,idLibroC);
		// A book with no stored XML is skipped and stays without details.
		if (xml==null) continue;
	    org.jdom.Element raiz=reutil.XmlReader.parse(xml).getRootElement();
	    org.jdom.Namespace ns=raiz.getNamespace();
	    // Detalle elements are read under EnvioLibro in the root's namespace. nItem is the 1-based
	    // position, so the third Detalle gets nItem 3.
	    List detalles=reutil.XmlReader.getChildren(raiz.getChild("EnvioLibro",ns),"Detalle",ns);
	    for (int j=0;j<detalles.size();j++) {
		  Element actual=(Element)detalles.get(j);
		  long ndoc=reutil.XmlReader.getLong(actual.getChild("NroDoc", ns));
		  int tipoDoc=reutil.XmlReader.getInt(actual.getChild("TpoDoc", ns));
		  // The RUT is normalised by formatRut, and single quotes are doubled to keep the SQL
		  // literal intact.
		  String rutProv=Util.formatRut(reutil.XmlReader.getText(actual.getChild("RUTDoc", ns)));
		  reutil.DbHelper.execute(bsesion,"INSERT INTO DetalleLibroC (idLibro, nItem, nDoc, tipoDoc, rutProveedor) VALUES ("+idLibroC+","+(j+1)+","+ndoc+","+tipoDoc+",'"+rutProv.replace("'","''")+"')");
		}
		
	  }
      
      // Same pass for sales books, writing rutCliente instead of rutProveedor.
      dt=reutil.DbHelper.query(bsesion,"SELECT id FROM LibroV WHERE id NOT IN (SELECT idLibro FROM DetalleLibroV)");
	  for (int i=0;i<dt.rowCount();i++) {
		int idLibroV=dt.getInt(i,0);
		byte []xml=ArchiveStore.loadLibroVenta(bsesion,idLibroV);
		if (xml==null) continue;
	    org.jdom.Element raiz=reutil.XmlReader.parse(xml).getRootElement();
	    org.jdom.Namespace ns=raiz.getNamespace();
	    List detalles=reutil.XmlReader.getChildren(raiz.getChild("EnvioLibro",ns),"Detalle",ns);
	    for (int j=0;j<detalles.size();j++) {
		  Element actual=(Element)detalles.get(j);
		  long ndoc=reutil.XmlReader.getLong(actual.getChild("NroDoc", ns));
		  int tipoDoc=reutil.XmlReader.getInt(actual.getChild("TpoDoc", ns));
		  String rutCli=Util.formatRut(reutil.XmlReader.getText(actual.getChild("RUTDoc", ns)));
		  reutil.DbHelper.execute(bsesion,"INSERT INTO DetalleLibroV (idLibro, nItem, nDoc, tipoDoc, rutCliente) VALUES ("+idLibroV+","+(j+1)+","+ndoc+","+tipoDoc+",'"+rutCli.replace("'","''")+"')");
		}
		
	  }
    
    }

    private void doNothing(ActionEvent evt) {
    }

    private void updateShipCodes(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        try {
            reutil.DbHelper.beginTransaction(bsesion);
            LectorArchTab lect=new LectorArchTab(new File("jv.txt"),1);
            DataTable t=lect.read();
            for (int i=0;i<t.rowCount();i++) {
                String m=""+t.getValue(i,0);
                // Each line's first token is the document and its last token is the send code. For
                // "g123 x 456789", doc is "g123" (a guide, number 123) and codEnv is "456789". A
                // line without a space makes substring throw.
                String doc=m.substring(0,m.indexOf(" "));
                String codEnv=m.substring(m.lastIndexOf(" ")+1);
                int tipoDoc=0;

                // Anything not starting with "g" is treated as an invoice.
                if (doc.startsWith("g"))
                    tipoDoc= facturacion.ent.DocumentType.ELECTRONIC_GUIDE;
                else
                    tipoDoc= facturacion.ent.DocumentType.ELECTRONIC_INVOICE;
                int nro=Integer.parseInt(doc.substring(1));
                int idDteGen=DteImporter.queryDocumentId(bsesion,nro,tipoDoc);
                // Every send that contains the document gets the code, not just one.
                reutil.DbHelper.execute(bsesion,"UPDATE EnvioAlSII SET codEnvio='"+codEnv.replace("'","''")+"' WHERE id IN " +
                    "(SELECT nDoc FROM DetalleEnvioAlSII WHERE idDocV="+idDteGen+")");
            }

            // Send 64 is reset to state 0 only if it is currently SENT. The loop below then
            // processes that same send.
            reutil.DbHelper.execute(bsesion,"UPDATE EnvioAlSII SET estado=0 WHERE id=64 AND estado="+ facturacion.ent.EnvioSii2.SENT);

            for (int i=64;i<=64;i++) {
                SiiSender.emptySend(bsesion, SiiSender.loadEnvioSii(bsesion,i));
            }

            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void fixPeriods(java.awt.event.ActionEvent evt) {
        
        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;
        
        try {
            reutil.DbHelper.beginTransaction(bsesion);
            
            // Each purchase document whose period differs from its book's period is moved to the
            // book's period. Book id 1 is left out.
            DataTable dt=reutil.DbHelper.query(bsesion,"SELECT idDoc, b.idPC FROM FacturaC a, LibroC b, PeriodoContable c "
              +"WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id AND b.id<>1");
            for (int i=0;i<dt.rowCount();i++) {
                int idDoc=dt.getInt(i,0);
                int idpc=dt.getInt(i,1);
                reutil.DbHelper.execute(bsesion,"UPDATE FacturaC SET idPeriodoContable="+idpc+" WHERE idDoc="+idDoc);
            }
            
            dt=reutil.DbHelper.query(bsesion,"SELECT idDoc, b.idPC FROM NotaCC a, LibroC b, PeriodoContable c "
              +"WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id AND b.id<>1");
            for (int i=0;i<dt.rowCount();i++) {
                int idDoc=dt.getInt(i,0);
                int idpc=dt.getInt(i,1);
                reutil.DbHelper.execute(bsesion,"UPDATE NotaCC SET idPeriodoContable="+idpc+" WHERE idDoc="+idDoc);
            }
            
            dt=reutil.DbHelper.query(bsesion,"SELECT idDoc, b.idPC FROM NotaDC a, LibroC b, PeriodoContable c "
              +"WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id AND b.id<>1");
            for (int i=0;i<dt.rowCount();i++) {
                int idDoc=dt.getInt(i,0);
                int idpc=dt.getInt(i,1);
                reutil.DbHelper.execute(bsesion,"UPDATE NotaDC SET idPeriodoContable="+idpc+" WHERE idDoc="+idDoc);
            }
            
            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }        
        
    }

    private void reprocessDocuments(ActionEvent evt) {

        Vector docs=new Vector();
        
        for (int i=42005;i<=42019;i++)
            docs.add(new facturacion.ent.DocumentRef(i, facturacion.ent.DocumentType.INVOICE));
        docs.add(new facturacion.ent.DocumentRef(77L, facturacion.ent.DocumentType.ELECTRONIC_GUIDE));
        docs.add(new facturacion.ent.DocumentRef(78L, facturacion.ent.DocumentType.ELECTRONIC_GUIDE));

        for (int i=51716;i<=51760;i++)
            docs.add(new facturacion.ent.DocumentRef(i, facturacion.ent.DocumentType.ELECTRONIC_INVOICE));
        
        reutil.DbSession fuente=new reutil.DbSession();
        fuente.user ="ADMIN";
        fuente.companyRut ="11.111.111-1";

        reutil.DbSession destino=new reutil.DbSession();
        destino.user ="ADMIN";
        destino.companyRut ="22.222.222-2";
        
        try {
            for (int i=0;i<docs.size();i++) {
                long idDoc=((facturacion.ent.DocumentRef)docs.get(i)).numero;
                int tipoDoc=((facturacion.ent.DocumentRef)docs.get(i)).tipo;
                
                // These type checks are separate ifs, not else-if, so a type matching more than
                // one of them is copied once per match.
                if (facturacion.ent.DocumentType.isSalesNote(tipoDoc)) {
                    facturacion.ent.SalesNote nc=SalesNoteService.load(fuente, idDoc, tipoDoc);
                    int idDocFuen=nc.docId;
                    nc.relatedDocs.clear();
                    SalesNoteService.insert(destino,nc);
                    // The insert gives the note a new id in the destination. This statement sets
                    // it back to the source id, so both sides share document ids.
                    reutil.DbHelper.execute(destino,"UPDATE DTV SET id="+idDocFuen+" WHERE id="+nc.docId);                    
                }
                
                if (facturacion.ent.DocumentType.isGuide(tipoDoc)) {
                    facturacion.ent.GuiaDespacho gdv=GuiaDespachoDao2.cargarGuia(fuente, idDoc, tipoDoc);
                    byte []dte=ArchiveStore.loadDteGeneradoVenta(fuente,gdv.idDoc);
                    
                    reutil.DataTable dtenv=reutil.DbHelper.query(fuente,"SELECT a.codEnvio, a.fhEnvio FROM EnvioAlSII a, DetalleEnvioAlSII b "
                          +"WHERE a.id=b.nDoc AND b.idDocV="+gdv.idDoc);
                    reutil.DataTable dtHecho=reutil.DbHelper.query(fuente,"SELECT a.fhEnvio, a.digest, a.emailDestino FROM EnvioHecho a, DetalleEnvioHecho b "
                          +"WHERE a.id=b.idEnvio AND b.idDocV="+gdv.idDoc);                    
                    
                    // obtener los datos de los abonos asociados
                    Vector abonos=null;
                    // Linked credits come from the exit voucher if one exists. Otherwise they come
                    // from the transfer voucher linked to the guide.
                    facturacion.ent.LotStockDocument vs=ValeSalidaDao.loadByDocV(fuente, gdv.idDoc);
                    if (vs!=null)
                        abonos=facturacion.ent.AbonoAsociado.fromLines(vs.detalles);
                    else
                        abonos=facturacion.ent.AbonoAsociado.fromLines(TransferVoucherDao.findByDocumentId(fuente, gdv.idDoc).detalles);
                                        
                    int idDoc2=gdv.idDoc;
                    long nroDoc2=gdv.numero;
                    gdv.referencias=facturacion.ent.Referencia.filtrarPorTipo(gdv.referencias, facturacion.ent.DocumentType.INVOICE);
                    // The number is set to 0 before insertion. The source number is not written to
                    // the destination.
                    gdv.numero=0;
                    GuiaDespachoDao2.insertarGuia(destino,gdv,abonos);
                    reutil.DbHelper.execute(destino,"UPDATE DTV SET id="+idDoc2+" WHERE id="+gdv.idDoc);                    
                    // The in-memory id is set back to the source id after the DTV update, so the
                    // send and archive steps below address the renumbered row.
                    gdv.idDoc=idDoc2;
                    // The send steps run only when the type is electronic for the destination
                    // company and SII sending is enabled there.
                    if (facturacion.ent.DocumentType.isElectronic(destino,gdv.tipo) && facturacion.config.Configuracion.isSiiEnabled(destino)) {
                        gdv.envioId= SiiSender.createSiiEnvio(destino,gdv.asDocument());
                        
                        // Two pauses, 4 s in total, between creating the send and overwriting its
                        // timestamp and code.
                        Util.sleep(2000);
                        Util.sleep(2000);

                        // Only the first send row from the source is copied, and at least one is
                        // assumed. The invoice branch checks for this; this branch doesn't.
                        reutil.Timestamp fhEnvio=dtenv.getTimestamp(0,1);
                        String codEnvio=""+dtenv.getValue(0,0);   
                        reutil.DbHelper.execute(destino,"UPDATE EnvioAlSII SET fhEnvio="+fhEnvio.toSql()+", codEnvio='"
                            +codEnvio.replace("'","''")+"' WHERE id="+gdv.envioId);
                        
                        if (dtHecho.rowCount()>0) {
                            fhEnvio=dtHecho.getTimestamp(0,0);
                            String digest=""+dtHecho.getValue(0,1);
                            String emailDestino=""+dtHecho.getValue(0,2);
                                                                                                          
                            reutil.DbHelper.execute(destino,"UPDATE EnvioHecho SET fhEnvio="+fhEnvio.toSql()+", digest='"
                                +digest.replace("'","''")+"', emailDestino='"+emailDestino.replace("'","''")+"' WHERE id IN (SELECT idEnvio FROM DetalleEnvioHecho WHERE idDocV="+gdv.idDoc+")");
                        }
                        
                    }
                    // The archived DTE bytes are copied from the source under the source id, not
                    // regenerated.
                    ArchiveStore.updateDteGeneradoVenta(destino,idDoc2,dte);
                    
                }
                
                if (facturacion.ent.DocumentType.isInvoice(tipoDoc)) {
                    facturacion.ent.TaxDocument fv=InvoiceService.loadInvoice(fuente, idDoc, tipoDoc);
                    byte []dte=ArchiveStore.loadDteGeneradoVenta(fuente,fv.idDoc);
                    
                    reutil.DataTable dtenv=reutil.DbHelper.query(fuente,"SELECT a.codEnvio, a.fhEnvio FROM EnvioAlSII a, DetalleEnvioAlSII b "
                      +"WHERE a.id=b.nDoc AND b.idDocV="+fv.idDoc);
                    reutil.DataTable dtHecho=reutil.DbHelper.query(fuente,"SELECT a.fhEnvio, a.digest, a.emailDestino FROM EnvioHecho a, DetalleEnvioHecho b "
                          +"WHERE a.id=b.idEnvio AND b.idDocV="+fv.idDoc);              
                    
                    facturacion.ent.LotStockDocument lote=ValeSalidaDao.loadByDocV(fuente, fv.idDoc);
                    Vector abonos=facturacion.ent.AbonoAsociado.fromLines(lote.detalles);

                    int idDocFact=fv.idDoc;
                    long nroDoc=fv.numero;
                    fv.numero=0;

                    InvoiceService.persistInvoice(destino,fv,new Vector(),abonos);
                    reutil.DbHelper.execute(destino,"UPDATE DTV SET id="+idDocFact+" WHERE id="+fv.idDoc);
                    fv.idDoc=idDocFact;
                    if (facturacion.ent.DocumentType.isElectronic(destino,fv.tipo) && facturacion.config.Configuracion.isSiiEnabled(destino)) {

                        fv.envioId= SiiSender.createSiiEnvio(destino,fv);
                        if (dtenv.rowCount()==0) {
                            System.out.println("N°="+fv.numero+", idDoc="+fv.idDoc);
                            // An invoice with no send in the source skips the rest of its branch,
                            // including the archive copy below.
                            continue;
                        }
                        
                        Util.sleep(2000);
                        Util.sleep(2000);

                        reutil.Timestamp fhEnvio=dtenv.getTimestamp(0,1);
                        String codEnvio=""+dtenv.getValue(0,0);
                        reutil.DbHelper.execute(destino,"UPDATE EnvioAlSII SET fhEnvio="+fhEnvio.toSql()+", codEnvio='"
                            +codEnvio.replace("'","''")+"' WHERE id="+fv.envioId);
                            
                        if (dtHecho.rowCount()>0) {
                            fhEnvio=dtHecho.getTimestamp(0,0);
                            String digest=""+dtHecho.getValue(0,1);
                            String emailDestino=""+dtHecho.getValue(0,2);
                                                                                                          
                            reutil.DbHelper.execute(destino,"UPDATE EnvioHecho SET fhEnvio="+fhEnvio.toSql()+", digest='"
                                +digest.replace("'","''")+"', emailDestino='"+emailDestino.replace("'","''")+"' WHERE id IN (SELECT idEnvio FROM DetalleEnvioHecho WHERE idDocV="+fv.idDoc+")");                            
                        }
                            
                                                    
                    }
                    ArchiveStore.updateDteGeneradoVenta(destino,idDocFact,dte);
                }
                
            }
        }
        catch (Exception ex) {
            // Only the destination session is rolled back. Nothing is shown to the user.
            reutil.DbHelper.rollback(destino,ex);
        }

    }

/**
 * Swing frame whose menu actions run one-off maintenance tasks on company data. Each action builds
 * its own DbSession as ADMIN for the company it works on.
 */

  static reutil.NativeBridge dll = null;




  private void closeConnection(ActionEvent e) {
    reutil.DbHelper.closeConnection();
  }

  /**
   * Doubles single quotes so the value can sit inside a SQL string literal, e.g. a'b becomes a''b.
   * Null returns null.
   */
  private static String sqlText(String s) {
    return s == null ? null : s.replace("'", "''");
  }

  /**
   * Rebuilds the tax and retention rows of received purchases from their stored DTE XML, for one
   * picked company. Closing the picker without a choice does nothing.
   */
  private void reprocessReceivedDte(ActionEvent e) {
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.user = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);

        // documentos recibidos ya enlazados a una compra, más los casi-DTE que coinciden con una compra
        reutil.DataTable dt = reutil.DbHelper.query(
                dbSession,
                "SELECT NULL, a.idDocC "
                + "FROM ArchivoDTERecibido a "
                + "WHERE a.idDocC IS NOT NULL "
                + "UNION ALL "
                + "SELECT b.id, c.idDoc "
                + "FROM ArchivoDTERecibido a, CasiDTE b, FacturaC c, Proveedor d "
                + "WHERE a.idCasiDTE=b.id "
                + "AND b.nDoc=c.numero "
                + "AND b.tipoDoc=c.tipo "
                + "AND c.idProveedor=d.id "
                + "AND b.rutProveedor=d.rut "
                + "AND a.idDocC IS NULL"
                );
        
        for (int i = 0; i < dt.rowCount(); i++) {
          int idC = dt.getInt(i, 1);
          int idCasi;
          
          byte dteBytes[] ;
          // The first SELECT of the union puts NULL in column 0. Rows with 0 there are treated as
          // already linked and are read by purchase id. Any other value is a CasiDTE id.
          if (dt.getInt(i, 0) == 0) {
            dteBytes = ArchiveStore.loadDteRecibidoCompra(dbSession,idC);
          } else {
            idCasi = dt.getInt(i, 0);
            dteBytes = ArchiveStore.loadDteRecibidoCasi(dbSession,idCasi);
          }
          
          Element dteE = reutil.XmlReader.parseElement(dteBytes);
          Element docE = dteE.getChild("Documento",dteE.getNamespace());
          TaxDocument doc = new TaxDocument();
          doc.loadFromXml(docE); 
          
            DocumentRef purcRef0 = DteImporter.queryPurchaseDocument(
                    dbSession,
                    idC
                    );
            
            // The supplier comes from the matched purchase and is set before recalculate runs.
            doc.idProveedor = purcRef0.idProveedor;
            doc.recalculate();
            
          // Types that are neither invoices nor credit notes are parsed but write nothing.
          if (DocumentType.isInvoice(doc.tipo)) {
            
            // Existing tax and retention rows for the purchase are deleted before the inserts.
            // This lets reprocessing the same document replace its rows instead of duplicating
            // them.
            reutil.DbHelper.execute(
                    dbSession,
                    "DELETE FROM ImpDocFC "
                        + "WHERE nDoc=" + purcRef0.numero 
                        + " AND tipoDoc=" + purcRef0.tipo
                        + " AND idProveedor=" + purcRef0.idProveedor
                    );
            reutil.DbHelper.execute(
                    dbSession,
                    "DELETE FROM RetDocFC "
                        + "WHERE nDoc=" + purcRef0.numero 
                        + " AND tipoDoc=" + purcRef0.tipo
                        + " AND idProveedor=" + purcRef0.idProveedor
                    );

            for (int j=0;j<doc.totales.impuestos.size();j++) {
              DocTax impDoc = doc.totales.impuestos.get(j);
              
              Impuesto envTax = TaxDataAccess.loadTaxByCode(dbSession,impDoc.codigoSII);
              
              // When no tax matches the code, taxId keeps whatever value the document already
              // held.
              if (envTax != null) impDoc.taxId = envTax.id;
              
          reutil.DbHelper.execute(
                dbSession, 
          "INSERT INTO ImpDocFC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, "
                  + "monto, porcentaje) VALUES ("
                      + impDoc.nDoc + ", "
                      + impDoc.tipoDoc + ", "
                      + impDoc.idProveedor + ", "
                      + reutil.SqlFormat.formatId(impDoc.taxId) + ", "
                      + "'" + sqlText(impDoc.codigoSII) + "', "
                      + impDoc.monto + ", "
                      + impDoc.porcentaje
                      + ")");                            
            }
            
            for (int j=0;j<doc.totales.retenciones.size();j++) {
              CreditNoteRetention ret = doc.totales.retenciones.get(j);
              
              Retencion b = RetencionDao.findRetencionByCodigo(dbSession, ret.siiCode);
              if (b != null) ret.retentionId = b.id;
              
          reutil.DbHelper.execute(
                dbSession, 
          "INSERT INTO RetDocFC (nDoc, tipoDoc, idProveedor, idRetencion, codigoSII, "
                  + "monto, porcentaje) VALUES ("
                      + ret.docNumber + ", "
                      + ret.docType + ", "
                      + ret.supplierId + ", "
                      + reutil.SqlFormat.formatId(ret.retentionId) + ", "
                      + "'" + sqlText(ret.siiCode) + "', "
                      + ret.amount + ", "
                      + ret.rate
                      + ")");                            
                      
            }
        } else if (DocumentType.isCreditNote(doc.tipo)) {
            reutil.DbHelper.execute(
                    dbSession,
                    "DELETE FROM ImpDocNCC "
                        + "WHERE nDoc=" + purcRef0.numero 
                        + " AND tipoDoc=" + purcRef0.tipo
                        + " AND idProveedor=" + purcRef0.idProveedor
                    );
            reutil.DbHelper.execute(
                    dbSession,
                    "DELETE FROM RetDocNCC "
                        + "WHERE nDoc=" + purcRef0.numero 
                        + " AND tipoDoc=" + purcRef0.tipo
                        + " AND idProveedor=" + purcRef0.idProveedor
                    );
            
            for (int j=0;j<doc.totales.impuestos.size();j++) {
              DocTax impDoc = doc.totales.impuestos.get(j);
              
              Impuesto envTax = TaxDataAccess.loadTaxByCode(dbSession,impDoc.codigoSII);
              
              if (envTax != null) impDoc.taxId = envTax.id;
              
          reutil.DbHelper.execute(
                dbSession, 
          "INSERT INTO ImpDocNCC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, "
                  + "monto, porcentaje) VALUES ("
                      + impDoc.nDoc + ", "
                      + impDoc.tipoDoc + ", "
                      + impDoc.idProveedor + ", "
                      + reutil.SqlFormat.formatId(impDoc.taxId) + ", "
                      + "'" + sqlText(impDoc.codigoSII) + "', "
                      + impDoc.monto + ", "
                      + impDoc.porcentaje
                      + ")");                            
            }
            
            for (int j=0;j<doc.totales.retenciones.size();j++) {
              CreditNoteRetention ret = doc.totales.retenciones.get(j);
              
              Retencion b = RetencionDao.findRetencionByCodigo(dbSession, ret.siiCode);
              if (b != null) ret.retentionId = b.id;
              
          reutil.DbHelper.execute(
                dbSession, 
          "INSERT INTO RetDocNCC (nDoc, tipoDoc, idProveedor, idRetencion, codigoSII, "
                  + "monto, porcentaje) VALUES ("
                      + ret.docNumber + ", "
                      + ret.docType + ", "
                      + ret.supplierId + ", "
                      + reutil.SqlFormat.formatId(ret.retentionId) + ", "
                      + "'" + sqlText(ret.siiCode) + "', "
                      + ret.amount + ", "
                      + ret.rate
                      + ")");                            
                      
            }

        }
        
        }
      
      // All rows share one transaction. A failure on any document rolls back every earlier
      // document too.
      reutil.DbHelper.commit(dbSession);
      
    } catch (Exception er) {
      reutil.UtilI.showError(Servidor.this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }

  /**
   * Runs the accounting-period sync outside a transaction. "Listo." appears only when it finishes
   * without an exception.
   */
  private void rebuildData(ActionEvent e) {
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.user = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      ServerConfig.syncAccountingPeriods(dbSession);
    } catch (Exception er) {
      reutil.UtilI.showError(this, er);
      return;
    }
    
    reutil.UtilI.showMessage(this, "Listo.");
  }

  
  /**
   * Stores the DTE element found in the chosen EnvioDTE file, as ISO-8859-1 bytes, as the
   * generated XML of the sale loaded here. Cancelling the file chooser does nothing.
   */
  private void importEnvioDte(ActionEvent e) {
    File f = reutil.UtilI.chooseFile(this, "XML de EnvioDTE?");
    if (f == null) {
      return;
    }
    DbSession dbSession = new DbSession();
    dbSession.user = "ADMIN";
    dbSession.companyRut = "76.000.001-1";
    try {
      
      int idDoc = 111;
      
      TaxDocument doc = InvoiceService.loadInvoice(dbSession, idDoc, DocumentType.ELECTRONIC_INVOICE);
      
      Document d = reutil.XmlReader.readDocument(f);
      Element envE1 = d.getRootElement();
      envE1 = reutil.XmlReader.findChild(envE1, "DTE");
      
      byte[] contA = reutil.XmlReader.toBytes(envE1,"ISO-8859-1");

      ArchiveStore.updateDteGeneradoVenta(dbSession, doc.idDoc, contA);
      
    } catch (Exception er) {
      reutil.UtilI.showError(this, er);
    }
  }

  
  /**
   * Processes cesiones for the picked company inside a single transaction.
   */
  private void runAfProcess(ActionEvent e) {
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.user = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);
      
      CesionGenerator.processCesiones(dbSession);
      
      reutil.DbHelper.commit(dbSession);
    } catch (Exception er) {
      reutil.UtilI.showError(this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }

  private void clearResponseTables(ActionEvent e) {
    
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.user = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);
      
      
      // Each detail table is emptied before its header table, so rows pointing to a header are
      // gone before the header. Keep that order when adding tables. None of the DELETEs has a
      // filter, so their reach depends only on the session built from the picked company.
      reutil.DbHelper.execute(dbSession,"DELETE FROM SubDetalleRespEnvios");
      reutil.DbHelper.execute(dbSession,"DELETE FROM DetalleRespEnvios");
      reutil.DbHelper.execute(dbSession,"DELETE FROM RespuestaEnvios");
      
      reutil.DbHelper.execute(dbSession,"DELETE FROM DetalleRespDTE");
      reutil.DbHelper.execute(dbSession,"DELETE FROM RespuestaDTEs");
      
        reutil.DbHelper.execute(dbSession,"DELETE FROM SubDetalleRespEnviosRec");
        reutil.DbHelper.execute(dbSession,"DELETE FROM DetalleRespEnviosRec");
        reutil.DbHelper.execute(dbSession,"DELETE FROM RespuestaEnviosRec");

        reutil.DbHelper.execute(dbSession, "DELETE FROM DetalleEnvioRecibido");
        reutil.DbHelper.execute(dbSession, "DELETE FROM EnvioRecibido");
        reutil.DbHelper.execute(dbSession, "DELETE FROM Archivodterecibido");
        
        reutil.DbHelper.execute(dbSession, "DELETE FROM DetalleResp19983env");
        reutil.DbHelper.execute(dbSession, "DELETE FROM Respuesta19983Env");
        
        reutil.DbHelper.execute(dbSession, "DELETE FROM DetalleResp19983rec");
        reutil.DbHelper.execute(dbSession, "DELETE FROM Respuesta19983rec");
        
        reutil.DbHelper.execute(dbSession, "DELETE FROM DetalleAcepDTERec");
        reutil.DbHelper.execute(dbSession, "DELETE FROM AcepDTERec");
      
      reutil.DbHelper.execute(dbSession,"DELETE FROM EmailRecibido");
      reutil.DbHelper.execute(dbSession,"DELETE FROM Casidte");
      
      reutil.DbHelper.commit(dbSession);
    } catch (Exception er) {
        er.printStackTrace();
      reutil.UtilI.showError(this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }
  
  private void runGProcess(ActionEvent e) {
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.user = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);
      
      session.seedTaxCatalog(dbSession);
      
      reutil.DbHelper.commit(dbSession);
    } catch (Exception er) {
        er.printStackTrace();
      reutil.UtilI.showError(this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }

  
  private void resetPassword(ActionEvent o) {
    
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.user = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);

      dbSession.setPassword("123456");
      
      // The UPDATE has no WHERE, so every row in Usuario gets the same hash, computed by
      // setPassword on the session.
      reutil.DbHelper.execute(
              dbSession,
              "UPDATE Usuario SET password='"+dbSession.password+"'"
              );
      
      reutil.DbHelper.commit(dbSession);
      
    } catch (Exception er) {
        er.printStackTrace();
      reutil.UtilI.showError(this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }


  /**
   * Two tasks. If the first company has the matching RUT and the user confirms, paper purchase
   * documents in closed books are restored from electronic types and the method ends. Otherwise
   * every company gets CAF counts and missing book dates recomputed.
   */
  private void fixDocumentData(ActionEvent o) {
    
    if (((DocumentRecord) session.companies.get(0)).rut.equals("76.000.002-2")) {
      // Answering no here does not end the method. It falls through to the per-company pass below,
      // just as when the first company does not match.
      if (reutil.UtilI.confirm(this, "Fix tipos doc?")) {
      
        DbSession dbSession = new DbSession();
        dbSession.user = "ADMIN";
        dbSession.companyRut = ((DocumentRecord) session.companies.get(0)).rut;
        
        // This branch runs without beginTransaction, unlike the other actions. Its return skips
        // the per-company pass entirely.
        try {
          reutil.DataTable dt = reutil.DbHelper.query(
                  dbSession,
                  "SELECT id, idPC FROM LibroC WHERE estado=2 AND anomes<=201606"
                  );
          
          for (int i=0;i<dt.rowCount();i++) {
            
            int idLibroC = dt.getInt(i,0);
            int idPC = dt.getInt(i,1);
            
            reutil.DataTable dd = PurchaseBookReport.buildPurchaseBook(dbSession, 0, -1, null, idLibroC, -1, false);
            
            
            for (int j=0;j<dd.rowCount();j++) {
              
              long nDoc = dd.getLong(j,2);
              int tipoDoc = dd.getIntegerByName(j,"tipo");
              int idProveedor = ProveedorDao.findIdByRut(dbSession, ""+dd.getInteger(j,4));
              
              // Electronic types, suppliers not found (-1) and types outside the four mapped pairs
              // are all left as they are.
              if (DocumentType.isElectronic(tipoDoc)) continue;
              if (idProveedor == -1) continue;
              
              String docName = DteImporter.getPurchaseDocName(tipoDoc);
              
              // tipo electrónico equivalente al tipo registrado en el libro
              int otraF = -1;
              
              if (tipoDoc == DocumentType.INVOICE) otraF = DocumentType.ELECTRONIC_INVOICE;
              else if (tipoDoc == DocumentType.EXEMPT_INVOICE) otraF = DocumentType.ELECTRONIC_EXEMPT_INVOICE;
              else if (tipoDoc == DocumentType.CREDIT_NOTE) otraF = DocumentType.ELECTRONIC_CREDIT_NOTE;
              else if (tipoDoc == DocumentType.DEBIT_NOTE) otraF = DocumentType.ELECTRONIC_DEBIT_NOTE;
              else continue;
              
              // A book entry is retyped only when no row with the book's own type exists and a
              // matching row with the electronic type does. This means a second run changes
              // nothing already moved.
              if (!reutil.DbHelper.exists(
                      dbSession,
                      "SELECT numero FROM "+docName+" WHERE numero="+nDoc+" "
                              + "AND tipo="+tipoDoc+" AND idProveedor="+idProveedor
                      ) &&
                      reutil.DbHelper.exists(dbSession,"SELECT numero FROM "+docName+" WHERE numero="+nDoc+" "
                              + "AND tipo="+otraF+" AND idProveedor="+idProveedor
                              + " AND idLibro=1 AND fechaEmision<="+new reutil.MonthPeriod(6,2016).dateRange().end.toSql()
                              )
                ) {
                
                reutil.DbHelper.execute(
                      dbSession,
                      "UPDATE "+docName+" SET tipo="+tipoDoc+", idLibro="+idLibroC+", "
                              + "idPeriodoContable="+idPC+" "
                              + "WHERE numero="+nDoc+" AND tipo="+otraF+" AND idProveedor="+idProveedor
                    );
                
                // nextValue is taken over the DTC rows still keyed by the electronic type, because
                // only the main table's type changed above. DTC keeps that type.
                int nOrden = reutil.DbHelper.nextValue(
                                    dbSession,"DTC","nOrdenLibro","WHERE nDoc="+nDoc+" AND "
                                            + "tipoDoc="+otraF+" AND idProveedor="+idProveedor
                                    );
                
                reutil.DbHelper.execute(
                      dbSession,
                      "UPDATE DTC SET idPeriodoContable="+idPC+", nOrdenLibro="+nOrden+" "
                              + "WHERE nDoc="+nDoc+" AND tipoDoc="+otraF+" AND idProveedor="+idProveedor
                      );
                
              }
              
            }
            
          }
          return;
          
        } catch (Exception er) {
          er.printStackTrace();
          reutil.UtilI.showError(this, er);
          return;
        }
        
      }
    }
    
    for (int i=0;i<session.companies.size();i++) {
      
      DbSession dbSession = new DbSession();
      dbSession.user = "ADMIN";
      dbSession.companyRut = ((DocumentRecord) session.companies.get(i)).rut;
      // Each company gets its own transaction. A failure rolls back only that company, shows the
      // error and moves on to the next. "Listo." is shown afterwards either way.
      try {
        reutil.DbHelper.beginTransaction(dbSession);
        
      // recalcula los folios disponibles de cada CAF
      reutil.DataTable dt = reutil.DbHelper.query(
              dbSession,
              "SELECT tipodoc, desde, hasta FROM CAF"
              );
      
      for (int j=0;j<dt.rowCount();j++) {
        long desde = dt.getLong(j,1);
        long hasta = dt.getLong(j,2);
        int tipoDoc = dt.getInt(j,0);
        
        // For this company and the one below, desde is raised to a fixed floor per document kind,
        // so folios under the floor count as unavailable. Types matching no branch keep -1, which
        // never raises a non-negative desde.
        if (dbSession.companyRut.equals("11.111.111-1")) {
          
          int minDesde = -1;
          
          if (DocumentType.isInvoice(tipoDoc)) minDesde = 573;
          else if (DocumentType.isCreditNote(tipoDoc)) minDesde = 45;
          
          if (desde < minDesde) desde = minDesde;
          
        }
        
        if (dbSession.companyRut.equals("76.000.003-3")) {
          
          int minDesde = -1;
          
          if (DocumentType.isInvoice(tipoDoc)) minDesde = 91941;
          else if (DocumentType.isCreditNote(tipoDoc)) minDesde = 7001;
          else if (DocumentType.isReceipt(tipoDoc)) minDesde = 3677;
          else if (DocumentType.isDebitNote(tipoDoc)) minDesde = 53;
          
          if (desde < minDesde) desde = minDesde;
          
        }
        
        reutil.DataTable dd = reutil.DbHelper.query(
                dbSession,
                "SELECT COUNT(*) FROM "+DteImporter.getSaleDocName(tipoDoc)+" "
                        + "WHERE numero>="+desde+" AND numero<="+hasta+" AND "
                        + "tipo="+tipoDoc
                );
        
        int usados = 0;
        
        // An empty result leaves usados at 0, so the whole range counts as available.
        if (dd.rowCount() > 0) usados = dd.getInt(0,0);
     
        // The WHERE uses the CAF's stored desde rather than the local desde, because the local
        // value may have been raised to a floor above. Changing it would match no row. The count
        // is hasta-desde+1-usados: with desde 1, hasta 100 and 30 issued, cantDisp becomes 70.
        reutil.DbHelper.execute(
                dbSession,
                "UPDATE CAF SET cantDisp="+(hasta-desde+1-usados)+" "
                        + "WHERE tipoDoc="+tipoDoc+" AND desde="+dt.getLong(j,1))
              ;
          }
      
      
      // fija la fecha de emisión de los libros con estado 2 que no la tienen
      dt = reutil.DbHelper.query(
              dbSession,
              "SELECT id, anomes FROM LibroC WHERE estado=2 AND fechaEmision IS NULL"
              );
      
      
      for (int j=0;j<dt.rowCount();j++) {
        
        int idLibro = dt.getInt(j,0);
        int anoMes = dt.getInt(j,1);
        
        // anomes is split by digits, with the last two digits passed first and the rest second.
        // For example, 123405 gives 5 and 1234. The book is dated at the end of that period.
        reutil.DateValue fr = new reutil.MonthPeriod(anoMes%100,anoMes/100).dateRange().end;
        
        reutil.DbHelper.execute(
              dbSession,
        "UPDATE LibroC SET fechaEmision="+fr.toSql()+" WHERE id="+idLibro
        );
        
      }
      
      
      dt = reutil.DbHelper.query(
              dbSession,
              "SELECT id, anomes FROM LibroV WHERE estado=2 AND fechaEmision IS NULL"
              );

      
      for (int j=0;j<dt.rowCount();j++) {
        
        int idLibro = dt.getInt(j,0);
        int anoMes = dt.getInt(j,1);
        
        reutil.DateValue fr = new reutil.MonthPeriod(anoMes%100,anoMes/100).dateRange().end;
        
        reutil.DbHelper.execute(
              dbSession,
        "UPDATE LibroV SET fechaEmision="+fr.toSql()+" WHERE id="+idLibro
        );
        
        
      }
      
      reutil.DbHelper.commit(dbSession);

      } catch (Exception er) {
        reutil.DbHelper.rollback(dbSession, er);
        reutil.UtilI.showError(this, er);
      }
      
      
    }
    
    reutil.UtilI.showMessage(this, "Listo.");
    
  }

/**
 * Server window whose menu actions run maintenance jobs over one company's data, using the shared
 * static session for the list of companies.
 */
@SuppressWarnings("all")


	private void cleanRecords(ActionEvent evt)
	{
		// Runs with no transaction, one statement per row, so a failure partway leaves the rows
		// already processed changed.
		if (!UtilI.confirm(Servidor.this,"Se hará lo sgte, para la empresa que ud indique:\n\n"+
			"- Limpiar algunos registros de caracteres extraños en DTEs.\n\nPuede tardar varios minutos. Desea continuar?"))
			return;

		CompanyPickerDialog dialog=new CompanyPickerDialog(this,true);

		if (dialog.getResult()==null)
			return;

		DocumentRecord record=dialog.getResult();
		DbSession session=new DbSession();

		session.user="ADMIN";
		session.companyRut=record.rut;

		try
		{			
			DataTable rs;

			// Only ids above 1 are sanitized; lower ids stay as they are.
			rs=DbHelper.query(session,"SELECT id FROM Cliente WHERE id>1");

			for (int i=0;i<rs.rowCount();i++)
			{
				Client client=ClienteServicio.cargarCliente(session,rs.getInt(i,0));

				client.sanitize();

				ClienteServicio.actualizarCliente(session,client);
			}

			rs=DbHelper.query(session,"SELECT id FROM Proveedor");

			for (int i=0;i<rs.rowCount();i++)
			{
				Supplier supplier=ProveedorDao.queryProveedorById(session,rs.getInt(i,0));

				supplier.sanitize();

				ProveedorDao.updateProveedorRecord(session,supplier);
			}

			// Only ids above 0 are sanitized.
			rs=DbHelper.query(session,"SELECT id FROM Producto WHERE id>0");

			for (int i=0;i<rs.rowCount();i++)
			{
				Product product=ProductoDao.readProducto(session,rs.getInt(i,0));

				product.sanitize();

				ProductoDao.updateProductRow(session,product);
			}

			rs=DbHelper.query(session,"SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleFV");

			for (int i=0;i<rs.rowCount();i++)
			{
				int nDoc=rs.getInt(i,0);
				int tipoDoc=rs.getInt(i,1);
				int nItem=rs.getInt(i,2);
				// A null description reads as the text "null" here and is compared as such.
				String s="" + rs.getValue(i,3);
				String s2=Util.removeStrangeChars(s);

				// Only rows whose text actually changes are written. Quotes are doubled so the
				// text stays inside its SQL literal, and descripcionNorm is rebuilt from the same
				// cleaned text so both columns agree.
				if (s2.compareTo(s)!=0)
				{
					DbHelper.execute(session,"UPDATE DetalleFV SET "+
						"descripcion='"+s2.replace("'","''")+"', "+
						"descripcionNorm='"+Util.normalize(s2).replace("'","''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
				}
			}

			rs=DbHelper.query(session,"SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNCV");

			for (int i=0;i<rs.rowCount();i++)
			{
				int nDoc=rs.getInt(i,0);
				int tipoDoc=rs.getInt(i,1);
				int nItem=rs.getInt(i,2);
				String s="" + rs.getValue(i,3);
				String s2=Util.removeStrangeChars(s);

				if (s2.compareTo(s)!=0)
				{
					DbHelper.execute(session,"UPDATE DetalleNCV SET "+
						"descripcion='"+s2.replace("'","''")+"', "+
						"descripcionNorm='"+Util.normalize(s2).replace("'","''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
				}
			}

			rs=DbHelper.query(session,"SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNDV");

			for (int i=0;i<rs.rowCount();i++)
			{
				int nDoc=rs.getInt(i,0);
				int tipoDoc=rs.getInt(i,1);
				int nItem=rs.getInt(i,2);
				String s="" + rs.getValue(i,3);
				String s2=Util.removeStrangeChars(s);

				if (s2.compareTo(s)!=0)
				{
					DbHelper.execute(session,"UPDATE DetalleNDV SET "+
						"descripcion='"+s2.replace("'","''")+"', "+
						"descripcionNorm='"+Util.normalize(s2).replace("'","''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
				}
			}
		}
		catch (Exception e)
		{
			UtilI.showError(Servidor.this,e);
		}
	}

	private void fixProductCategories(ActionEvent evt)
	{
		if (!UtilI.confirm(Servidor.this,"Se arreglará asig. producto-categorías. Desea continuar?"))
			return;

		CompanyPickerDialog dialog=new CompanyPickerDialog(this,true);

		if (dialog.getResult()==null)
			return;

		DocumentRecord record=dialog.getResult();
		DbSession session=new DbSession();

		session.user="ADMIN";
		session.companyRut=record.rut;

		try
		{
			// The whole category fix commits or rolls back as one unit.
			DbHelper.beginTransaction(session);
			ProductoDao.clasificarProductos(session);
			DbHelper.commit(session);
		}
		catch (Exception e)
		{
			UtilI.showError(Servidor.this,DbHelper.rollbackWithError(session,e));
		}
	}

	private void connectRmi(ActionEvent evt)
	{
		try
		{
			ConfigFile props=new ConfigFile();

			props.load(new File("config_com.txt"));

			// A missing "puertoRMI" key makes parseInt throw, and the error is only printed.
			int port=Integer.parseInt(props.get("puertoRMI"));

			String host="127.0.0.1";
			// The registry name includes the port, so port 1099 looks up "SIICom1099" on the local
			// host only.
			String defaultName="SIICom"+port;
			String urlString=host+":"+port+"/"+defaultName;

			System.out.println(urlString);

			ServiceRegistry.setService((RemoteService)Naming.lookup("rmi://"+urlString));

			DbSession con=new DbSession();
			con.companyRut="11.111.111-1";

			String s1="22.222.222-2";
			String s2="33.333.333-3";
			String compID=con.companyRut;

			DateValue m=new DateValue(2,12,2015);

			String base64="mzmoQDT9uwL54zLE9jU2QmQ7RBQF3PELmEgN1wYIj2cpdpsvY4ZetOw+aOffP5+e0OmyMoAcqPHDOIoP16LX/9ptSAPPNfeucaJAboIqp5X3ii+hDjM4zM11S+zaNpSnwCFSwoQ8NkGHfnMUVD3rP6nOecjlO7qyQ7z6bvnOM2FpMHlfeGIgKo+L+MhvtweKFIEKPF/oVrZQCfD5OLheydJOY9jMfWu1z8yK4UUq5O+C1Srwh8LdShwT6AkG9z9hq/J1av/sRXHxLMVZDING9N9MaT+bLCxzb1aP4nmdilw6mQ3XFsrunkdC0tD/aqgUYfj6Rj20Qj9oW7ERJEReVw==";
			String result=Base64Util.encode(ZIP.compress(base64.getBytes()));

			System.out.println(base64);

			System.out.println(result);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Turns a number like "1.234,5" into "1234.5"
	private String toPlainNumber(String s)
	{
		return s.replace(".","").replace(",",".");
	}

	private void importCargaRvd(ActionEvent evt)
	{
		DbSession con=new DbSession();

		con.user="ADMIN";

		// With a single company loaded it is used without asking.
		if (session.companies.size()==1)
		{
			con.companyRut=((DocumentRecord)session.companies.get(0)).rut;
		}
		else
		{
			CompanyPickerDialog dialog=new CompanyPickerDialog(Servidor.this,true);

			if (dialog.getResult()==null)
				return;

			con.companyRut=dialog.getResult().rut;
		}

		LectorArchTab reader=new LectorArchTab(new File("carga_rvd.csv"));

		try
		{
			// The transaction spans the whole file, so any bad row rolls back every voucher
			// written before it.
			DbHelper.beginTransaction(con);

			DataTable rs=reader.readTable();

			rs.prepare();

			Vector columns=new Vector();
			Vector times=new Vector();

			for (int i=0;i<rs.rowCount();i++)
			{
				String product=""+rs.getValue(i,1);

				// Rows with an empty column 1 or the "PRODUCTO" header are never taken as product
				// rows.
				if (product.length()==0)
					continue;

				if (product.equalsIgnoreCase("PRODUCTO"))
					continue;

				Product prod=ProductoDao.findProductoByDescripcion(con,product);

				if (prod==null)
				{
					// An unknown product name is created on the spot with unit "?" and unit and
					// pack factors of 1.
					prod=new Product();

					prod.descripcion=product;
					prod.unidad.nombre="?";
					prod.active=1;
					prod.taxable=1;
					prod.llevaStock=1;
					prod.unitFactor=BigDecimal.ONE;
					prod.packFactor=BigDecimal.ONE;

					prod.id=ProductoDao.insertProduct(con,prod,-1,-1);
				}

				// The product's movements follow it until a row with an empty date
				for (int j=i+1;j<rs.rowCount() && (""+rs.getValue(j,3)).length()!=0;j++)
				{
					String section=(""+rs.getValue(j,2)).toUpperCase();
					String docType=(""+rs.getValue(j,4)).toUpperCase();
					DateValue fecha=DateValue.parse((""+rs.getValue(j,3)).replace("/","-"));
					String docName=""+rs.getValue(j,5);
					String name=Util.cleanName(""+rs.getValue(j,8));
					BigDecimal cant=new BigDecimal(toPlainNumber(""+rs.getValue(j,12)));
					BigDecimal uTotal=new BigDecimal(toPlainNumber(""+rs.getValue(j,13)));
					// Column 8+7 is column 15. Numbers use "." for thousands and "," for decimals,
					// so "1.234,50" becomes 1234.50.
					BigDecimal rTotal=new BigDecimal(toPlainNumber(""+rs.getValue(j,8+7)));

					System.out.println(docType+" "+docName);

					if (docType.equalsIgnoreCase("TRASPASOS"))
					{
						EntradaNote note=new EntradaNote();
						DetalleVD det;
						boolean yaEsta=false;

						note.description=note.titulo="TRASPASO "+docName;
						note.date=note.fechaEmision=fecha;

						det=new DetalleVD();

						det.idBodega=2;
						det.idProducto=prod.id;
						det.cantidad=cant;
						det.precioTotalNEX=rTotal;
						det.precioNEX=rTotal.divide(cant,6,BigDecimal.ROUND_HALF_UP);

						note.addDetail(det);

						// Movements whose description matches case-insensitively are merged into
						// one voucher as extra detail lines.
						for (int k=0;k<columns.size();k++)
						{
							Object obj=columns.get(k);

							if (!(obj instanceof EntradaNote))
								continue;

							EntradaNote note2=(EntradaNote)obj;

							if (!note2.description.equalsIgnoreCase(note.description))
								continue;

							note2.addDetail(det);

							yaEsta=true;

							break;
						}

						System.out.println("yaEsta="+yaEsta);

						// Sort key: date, then movement kind
						if (!yaEsta)
						{
							// If toNumber() gives D, a transfer gets the key D*10+3. Same-day
							// movements are therefore ranked declaration 0, purchase 1, return 2,
							// transfer 3 and sale 9, which places entries ahead of sales on the
							// same date.
							insertarOrdenado(columns,times,note,note.date.toNumber()*10+3);
						}
					}
					else if (section.startsWith("VENTAS"))
					{
						int docType2=DocumentType.OTHER;

						if (docType.equals("GUIA DE DESPACHO ELECTRONICA"))
						{
							docType2=DocumentType.ELECTRONIC_DISPATCH_GUIDE;
						}
						else if (docType.equals("FACTURA"))
						{
							docType2=DocumentType.INVOICE;
						}

						// A non-numeric document name throws and aborts the whole import.
						int docNro=Integer.parseInt(docName);
						LotStockDocument invNote=new LotStockDocument();

						DetalleVD det;
						boolean yaEsta=false;

						invNote.date=invNote.fechaEmision=fecha;
						invNote.description=invNote.titulo=docType2+" "+docName;

						// When the sale matches an existing document, the description becomes
						// "Documento". From then on only docId keeps different documents apart
						// during merging.
						DocumentRef invoiceRef=DteImporter.queryInvoice(con,(long)docNro,docType2);

						if (invoiceRef!=null)
						{
							invNote.idDoc=invNote.idDocV=invoiceRef.idDoc;
							invNote.description=invNote.titulo="Documento";
						}

						det=new DetalleVD();

						det.idBodega=2;
						det.idProducto=prod.id;
						// Sales take their quantity from column 13, while every other kind uses
						// column 12.
						det.cantidad=uTotal;

						invNote.addDetail(det);

						for (int k=0;k<columns.size();k++)
						{
							Object obj=columns.get(k);

							if (!(obj instanceof LotStockDocument))
								continue;

							LotStockDocument invNote2=(LotStockDocument)obj;

							if (!invNote2.description.equalsIgnoreCase(invNote.description))
								continue;

							// Notes with equal descriptions are still kept apart when they point
							// to different documents.
							if (invNote2.idDoc!=invNote.idDoc)
								continue;

							invNote2.addDetail(det);

							yaEsta=true;

							break;
						}

						System.out.println("yaEsta="+yaEsta);

						if (!yaEsta)
						{
							insertarOrdenado(columns,times,invNote,invNote.date.toNumber()*10 + 9);
						}
					}
					else if (section.startsWith("DEVOLUC"))
					{
						EntradaNote note=new EntradaNote();
						DetalleVD det;
						boolean yaEsta=false;

						note.description=note.titulo=docType+" "+docName+" "+name;
						note.date=note.fechaEmision=fecha;

						det=new DetalleVD();

						det.idBodega=2;
						det.idProducto=prod.id;
						det.cantidad=cant;
						det.precioTotalNEX=rTotal;
						det.precioNEX=rTotal.divide(cant,6,BigDecimal.ROUND_HALF_UP);

						note.addDetail(det);

						for (int k=0;k<columns.size();k++)
						{
							Object obj=columns.get(k);

							if (!(obj instanceof EntradaNote))
								continue;

							EntradaNote note2=(EntradaNote)obj;

							if (!note2.description.equalsIgnoreCase(note.description))
								continue;

							note2.addDetail(det);

							yaEsta=true;

							break;
						}

						System.out.println("yaEsta="+yaEsta);

						if (!yaEsta)
						{
							insertarOrdenado(columns,times,note,note.date.toNumber()*10 + 2);
						}
					}
					else if (section.startsWith("COMPRAS"))
					{
						if (docType.startsWith("DECLAR"))
						{
							EntradaNote note=new EntradaNote();
							DetalleVD det;
							boolean yaEsta=false;

							note.description=note.titulo=docType+" "+docName;
							note.date=note.fechaEmision=fecha;

							det=new DetalleVD();

							det.idBodega=2;
							det.idProducto=prod.id;
							det.cantidad=cant;
							det.precioTotalNEX=rTotal;
							det.precioNEX=rTotal.divide(cant,6,BigDecimal.ROUND_HALF_UP);

							note.addDetail(det);

							for (int k=0;k<columns.size();k++)
							{
								Object obj=columns.get(k);

								if (!(obj instanceof EntradaNote))
									continue;

								EntradaNote note2=(EntradaNote)obj;

								if (!note2.description.equalsIgnoreCase(note.description))
									continue;

								note2.addDetail(det);

								yaEsta=true;

								break;
							}

							System.out.println("yaEsta="+yaEsta);

							if (!yaEsta)
							{
								insertarOrdenado(columns,times,note,note.date.toNumber()*10);
							}
						}
						else
						{
							int docType2=DocumentType.OTHER;

							if (docType.equals("FACTURA"))
							{
								docType2=DocumentType.INVOICE;
							}
							else if (docType.equals("GUIA DE DESPACHO"))
							{
								docType2=DocumentType.DISPATCH_GUIDE;
							}
							else if (docType.equals("GUIA DE DESPACHO ELECTRONICA"))
							{
								docType2=DocumentType.ELECTRONIC_DISPATCH_GUIDE;
							}

							int docNro=Integer.parseInt(docName);
							EntradaNote note=new EntradaNote();
							DetalleVD det;
							Supplier supplier;
							boolean yaEsta=false;

							note.date=note.fechaEmision=fecha;
							note.description=note.titulo=docType+" "+docName;

							// The purchase document is only looked up when the supplier name,
							// after cleanName, matches an existing supplier.
							supplier=ProveedorDao.queryByNombre(con,name);

							if (supplier!=null)
							{
								DocumentRef invoiceRef=DteImporter.queryPurchaseDocumentByKey(con,docNro,docType2,supplier.id);

								if (invoiceRef!=null)
								{
									note.idDoc=note.idDocC=invoiceRef.idDoc;
									note.description=note.titulo="Documento";
								}
							}

							det=new DetalleVD();

							det.idBodega=2;
							det.idProducto=prod.id;
							det.cantidad=cant;
							det.precioTotalNEX=rTotal;
							det.precioNEX=rTotal.divide(cant,6,BigDecimal.ROUND_HALF_UP);

							note.addDetail(det);

							for (int k=0;k<columns.size();k++)
							{
								Object obj=columns.get(k);

								if (!(obj instanceof EntradaNote))
									continue;

								EntradaNote note2=(EntradaNote)obj;

								if (!note2.description.equalsIgnoreCase(note.description))
									continue;

								// Purchases tied to different documents never merge, even though
								// they all share the description "Documento".
								if (note2.idDoc!=note.idDoc)
									continue;

								note2.addDetail(det);

								yaEsta=true;

								break;
							}

							System.out.println("yaEsta="+yaEsta);

							if (!yaEsta)
							{
								insertarOrdenado(columns,times,note,note.date.toNumber()*10 + 1);
							}
						}
					}
				}
			}

			{
				// Replace the vouchers already tied to a document, then store each one
				for (int i=0;i<columns.size();i++)
				{
					Object obj=columns.get(i);

					if (obj instanceof EntradaNote)
					{
						EntradaNote note=(EntradaNote)obj;

						// A voucher tied to a document replaces the one already stored for it, so
						// rerunning the import does not duplicate it. Untied vouchers are inserted
						// again on every run.
						if (note.idDoc>0)
						{
							int nDoc=DbHelper.queryInt(con,"SELECT numero FROM ValeEntrada WHERE idDocC="+note.idDoc);

							// The cross-reference rows go first, then the details, then the
							// header, so that nothing still points at rows already deleted.
							DbHelper.execute(con,"DELETE FROM CruceESVS WHERE nDocVE="+nDoc);
							DbHelper.execute(con,"DELETE FROM DetalleVE WHERE nDoc="+nDoc);
							DbHelper.execute(con,"DELETE FROM ValeEntrada WHERE numero="+nDoc);

							EntryVoucherService.insertVoucher(con,note);
						}
						else
						{
							EntryVoucherService.insertVoucher(con,note);
						}
					}
					else if (obj instanceof LotStockDocument)
					{
						LotStockDocument note=(LotStockDocument)obj;

						if (note.idDoc>0)
						{
							int nDoc=DbHelper.queryInt(con,"SELECT numero FROM ValeSalida WHERE idDocV="+note.idDoc);

							DbHelper.execute(con,"DELETE FROM CruceESVS WHERE nDoc="+nDoc);
							DbHelper.execute(con,"DELETE FROM DetalleVS WHERE nDoc="+nDoc);
							DbHelper.execute(con,"DELETE FROM ValeSalida WHERE numero="+nDoc);

							ValeSalidaDao.insertVale(con,note);
						}
						else
						{
							ValeSalidaDao.insertVale(con,note);
						}
					}
				}
			}

			DbHelper.commit(con);
		}
		catch (Exception e)
		{
			// Errors are only printed, so the user gets no message on failure.
			DbHelper.rollback(con);

			e.printStackTrace();
		}
	}

	private void restartService(ActionEvent evt)
	{
		// Confirmation is asked only when some company is open; otherwise the restart goes ahead
		// directly.
		if (!session.hasOpenCompany() || UtilI.confirm(Servidor.this,"El servicio se suspenderá momentáneamente. Desea continuar?"))
		{
			try
			{
				// If closing fails, the method stops before the dialog and leaves the list
				// untouched.
				session.closeAllLocked();
			}
			catch (Exception e)
			{
				UtilI.showError(Servidor.this,e);
				return;
			}

			new CompanyDialog(this,true,null,false);

			try
			{
				// Companies are reloaded after the dialog so the table shows any change made in
				// it.
				session.loadCompanies();
			}
			catch (Exception e)
			{
				UtilI.showError(Servidor.this,e);
				return;
			}

			loadCompaniesTable();
		}
	}
	
	private void renameCompany(ActionEvent evt)
	{
		CompanyPickerDialog dialog=new CompanyPickerDialog(this,true);

		if (dialog.getResult()==null)
			return;

		DocumentRecord record=dialog.getResult();
		
		String s=UtilI.askInput(Servidor.this,"Nuevo nombre para la empresa?\n\n("+record.name+")",record.name);
		
		if (s==null)
			return;
		
		if (!UtilI.confirm(Servidor.this,"Está seguro de cambiar el nombre de la empresa\n\nde "+record.name+"\n\na "+s+"?"))
			return;

		try
		{
			// Quotes in the new name are doubled to keep the SQL literal intact.
			DbHelper.execute(session.db,"UPDATE Empresa SET nombre='"+s.replace("'","''")+"' WHERE rut='"+record.rut+"'");
		}
		catch (Exception e)
		{
			UtilI.showError(Servidor.this,e);
			return;
		}
		
		// The in-memory name changes only after the database update succeeds.
		for (Object c : session.companies) if (((DocumentRecord) c).rut.equals(record.rut)) ((DocumentRecord) c).name=s;
		
		loadCompaniesTable();
	}

	private void addCompany(ActionEvent evt)
	{
		CompanyDialog f=new CompanyDialog(this,true,null,true);
		DocumentRecord record=f.getResult(); if (record==null) return;
		// companies and empresas are parallel lists and must grow together so their indexes
		// stay aligned.
		session.companies.add(record);
		session.empresas.add(false);

		try
		{
			// The company just added is the last index in both lists.
			session.openCompanyIfNotClosing(session.companies.size()-1,true);
		}
		catch (Exception e)
		{
			UtilI.showError(Servidor.this,e);
			return;
		}
		
		loadCompaniesTable();
	}

/**
 * Admin window for the server. Every maintenance action picks a company (or loops over all of
 * them) and opens its own DbSession as user ADMIN, so nothing is shared between actions.
 */

	/** Se activa al detener la aplicación para cortar los ciclos en curso. */
	private volatile boolean stopRequested = false;
	
	private void enviarCesiones(ActionEvent e)
	{
		if (!UtilI.confirm(this,"Verificaste a que empresa de factoring?"))
			return;
		CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
		if(dlg.getResult()==null)
			return;
		DocumentRecord r = dlg.getResult();
		DbSession session=new reutil.DbSession();
		session.user="ADMIN";
		session.companyRut=r.rut;
		try
		{
			CompanyInfoRepository.refreshCompanyInfo(session, r);
			Configuracion.reload();
		}
		catch(Exception ex)
		{
			UtilI.showError(this, ex);
			return;
		}
		String token=null;
		System.out.println("pidiendo token...");
		int i;
		// Tries for a token up to 20 times. After a failure it waits 700+600*i ms, so 1300 ms
		// after the first and 12700 ms after the twentieth, about 140 s in all. A null return with
		// no exception retries at once without waiting.
		for(i=1;i<=20;i++)
		{
			try{ token=TokenCache.getCachedToken(session,r.rut,r.rutEnvia);}
			catch(Exception ex)
			{
				Util.sleep(700+(i*600));
			}
			// Checked on every attempt so that detener() can end the wait.
			if(stopRequested) return;
			if(token!=null)
				break;
		}
		if(token==null)
		{
			System.out.println("sin token");
			return;
		}
		// Here i is the attempt that succeeded, because break leaves the loop before i is
		// incremented.
		System.out.println("("+i+" intentos)");
		Vector files=Util.listFiles(new File("cesion133"),"cesi");
		for(i=0;i<files.size();i++) {
			
			File f=(File)files.get(i);
			Object docRef=null;
			System.out.println("enviando "+f.getName()+"...");
			// The first failed send shows the error and skips the remaining files. Files sent
			// before it stay sent.
			try{ SiiAnnotationClient.postAnnotationToSii(r.rutEnvia,r.rut,f,"cesiones@correo.example",token,true); }
			catch(Exception ex)
			{
				UtilI.showError(this, ex);
				return;
			}
			System.out.println("enviado "+f.getName());
			// Waits 1700 ms between sends.
			Util.sleep(1700);
		}
	}
	
	private void corregirTiposDocumentos(ActionEvent evt)
	{
		// Each company gets its own transaction. A failure rolls back only that company, the loop
		// goes on, and "Listo." is shown either way.
		for(int c=0;c<ServerConfig.companies.size();c++)
		{
			DbSession session=new reutil.DbSession();
			session.user="ADMIN";
			session.companyRut=((DocumentRecord) ServerConfig.companies.get(c)).rut;

			try
			{
				DbHelper.beginTransaction(session);
				// Finds DTC rows whose type or accounting period differ from the matching
				// FacturaC, NotaCC or NotaDC row. The loop then copies the values from that
				// document into DTC.
				DataTable dt=DbHelper.query(session, "SELECT a.id, a.tipoDoc, a.idPeriodoContable, b.tipo, b.idPeriodoContable FROM DTC a, FacturaC b WHERE a.id=b.idDoc AND (a.tipoDoc<>b.tipo OR a.idPeriodoContable<>b.idPeriodoContable) UNION ALL SELECT a.id, a.tipoDoc, a.idPeriodoContable, b.tipo, b.idPeriodoContable FROM DTC a, NotaCC b WHERE a.id=b.idDoc AND (a.tipoDoc<>b.tipo OR a.idPeriodoContable<>b.idPeriodoContable) UNION ALL SELECT a.id, a.tipoDoc, a.idPeriodoContable, b.tipo, b.idPeriodoContable FROM DTC a, NotaDC b WHERE a.id=b.idDoc AND (a.tipoDoc<>b.tipo OR a.idPeriodoContable<>b.idPeriodoContable)");
				for(int i=0;i<dt.getRowCount();i++)
				{
					int id=dt.getInt(i,0);
					int tipoDoc=dt.getInt(i,1);
					int idPeriodoContable=dt.getInt(i,2);
					int tipoFact=dt.getInt(i,3);
					int idPeriodoContableFact=dt.getInt(i,4);
					DbHelper.execute(session, "UPDATE DTC SET tipoDoc="+tipoFact+", idPeriodoContable="+idPeriodoContableFact+" WHERE id="+id);
				}
				DbHelper.commit(session);
			}
			catch(Exception ex)
			{
				DbHelper.rollback(session,ex);
				UtilI.showError(this,ex);
			}
		}
		UtilI.showMessage(this,"Listo.");
	}
	
	private void corregirMandantesYEnvios(ActionEvent evt)
	{
		for(int c=0;c<ServerConfig.companies.size();c++)
		{
			DbSession session=new reutil.DbSession();
			session.user="ADMIN";
			session.companyRut=((DocumentRecord) ServerConfig.companies.get(c)).rut;

			try
			{
				DbHelper.beginTransaction(session);
				// Copies idMandante from every non-voided LiqFacturaV into its DTV row.
				DataTable dt=DbHelper.query(session, "SELECT idDoc, idMandante FROM LiqFacturaV WHERE anulada=0");
				for(int i=0;i<dt.getRowCount();i++)
				{
					int idDoc=dt.getInt(i,0);
					int idMandante=dt.getInt(i,1);
					DbHelper.execute(session, "UPDATE DTV SET idMandante="+idMandante+" WHERE id="+idDoc);
				}
				// Creates a SII envío only for electronic liquidations that have no
				// DetalleEnvioAlSII row yet. It shares the transaction with the update above, so a
				// failure undoes both.
				dt=DbHelper.query(session, "SELECT a.numero, a.tipo, a.idDoc FROM LiqFacturaV a WHERE a.tipo="+DocumentType.LIQUIDACION_FACTURA_ELEC+" AND a.idDoc NOT IN (SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV IS NOT NULL) ");
				for(int i=0;i<dt.getRowCount();i++)
				{
					long numero=dt.getLong(i,0);
					int tipo=dt.getInt(i,1);
					int idEnvio=SiiSender.createSiiEnvio(session, LiqFacturaService.loadFactura(session,numero,tipo));
					System.out.println("id envío "+idEnvio);
				}
				DbHelper.commit(session);
			}
			catch(Exception ex)
			{
				DbHelper.rollback(session,ex);
				UtilI.showError(this,ex);
			}
		}
		UtilI.showMessage(this,"Listo.");
	}
	
	private void borrarDatosTransaccionales(ActionEvent evt)
	{
		CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
		if(dlg.getResult()==null)
			return;
		DocumentRecord company = dlg.getResult();
		DbSession session=new reutil.DbSession();
		session.user="ADMIN";
		session.companyRut=company.rut;
		try
		{
			// Everything up to close() runs outside the transaction started below. Detail tables
			// are cleared before their headers, for example SubDetalleTI before DetalleTI,
			// DetallePagoV before Pago, and DetalleDep and CuentaOrigenDep before Deposito.
			DbHelper.open(session);
			DbHelper.execute(session, "DELETE FROM StockPrecioVale");
			DbHelper.execute(session, "DELETE FROM StockPrecio");
			DbHelper.execute(session, "DELETE FROM CruceESVS");
			DbHelper.execute(session, "DELETE FROM CruceESVA");
			DbHelper.execute(session, "DELETE FROM SubDetalleTI");
			DbHelper.execute(session, "DELETE FROM DetalleTI");
			DbHelper.execute(session, "DELETE FROM DetalleVA");
			DbHelper.execute(session, "DELETE FROM DetalleVE");
			DbHelper.execute(session, "DELETE FROM DetalleVS");
			DbHelper.execute(session, "DELETE FROM DetalleVT");
			DbHelper.execute(session, "DELETE FROM DetalleRVS");
			DbHelper.execute(session, "DELETE FROM DetalleRVE");
			DbHelper.execute(session, "DELETE FROM DetalleRVA");
			DbHelper.execute(session, "DELETE FROM DetalleRVT");
			DbHelper.execute(session, "DELETE FROM DetalleRTI");
			DbHelper.execute(session, "DELETE FROM RevisionVS");
			DbHelper.execute(session, "DELETE FROM RevisionVE");
			DbHelper.execute(session, "DELETE FROM RevisionVT");
			DbHelper.execute(session, "DELETE FROM RevisionVA");
			DbHelper.execute(session, "DELETE FROM RevisionTI");
			DbHelper.execute(session, "DELETE FROM ValeEntrada");
			DbHelper.execute(session, "DELETE FROM ValeAjuste");
			DbHelper.execute(session, "DELETE FROM ValeSalida");
			DbHelper.execute(session, "DELETE FROM ValeTraspaso");
			DbHelper.execute(session, "DELETE FROM TomaInventario");
			DbHelper.execute(session, "UPDATE ProdBod SET stock=0");
			DbHelper.execute(session, "UPDATE Producto SET stock=0");
			DbHelper.execute(session, "DELETE FROM DetalleCC");
			DbHelper.execute(session, "DELETE FROM CorreccionCosto");
			DbHelper.execute(session, "DELETE FROM CierreOReaperturaVC");
			DbHelper.execute(session, "DELETE FROM ActCuenta");
			DbHelper.execute(session, "DELETE FROM CuentaOrigenPago");
			DbHelper.execute(session, "DELETE FROM CuentaDestinoPago");
			DbHelper.execute(session, "DELETE FROM DetalleDep");
			DbHelper.execute(session, "DELETE FROM CuentaOrigenDep");
			DbHelper.execute(session, "DELETE FROM Deposito");
			DbHelper.execute(session, "DELETE FROM Giro");
			DbHelper.execute(session, "DELETE FROM DetallePagoV");
			DbHelper.execute(session, "DELETE FROM Pago");
			DbHelper.execute(session, "DELETE FROM DetallePagoC");
			DbHelper.execute(session, "DELETE FROM PagoC");
			DbHelper.execute(session, "DELETE FROM Gasto");
			// Documents are removed through their delete routines rather than plain DELETEs, one
			// row at a time, in the order of the queries below.
			DataTable dt=DbHelper.query(session, "SELECT numero, tipo FROM FacturaV");
			for(int i=0;i<dt.getRowCount();i++)
				InvoiceService.deleteInvoiceInternal(session, dt.getInt(i, 0), dt.getInt(i, 1));
			dt=DbHelper.query(session, "SELECT numero, tipo, idProveedor FROM FacturaC");
			for(int i=0;i<dt.getRowCount();i++)
				PurchaseInvoiceService.deleteInvoiceRecords(session, dt.getInt(i, 0), dt.getInt(i, 1), dt.getInt(i, 2));
			dt=DbHelper.query(session, "SELECT numero, tipo, idProveedor FROM NotaCC");
			for(int i=0;i<dt.getRowCount();i++)
				CreditNoteService.deleteCreditNoteCascade(session, dt.getInt(i, 0), dt.getInt(i, 1), dt.getInt(i, 2));
			dt=DbHelper.query(session, "SELECT numero, tipo, idProveedor FROM BoletaHC");
			for(int i=0;i<dt.getRowCount();i++)
				BoletaHcService.deleteCascade(session, dt.getInt(i, 0), dt.getInt(i, 1), dt.getInt(i, 2));
			dt=DbHelper.query(session, "SELECT numero, tipo, idDoc FROM NotaCV");
			for(int i=0;i<dt.getRowCount();i++)
			{
				// numero is read as int and widened to long for DocumentRef.
				long numero=dt.getInt(i,0);
				int tipo=dt.getInt(i,1);
				int idDoc=dt.getInt(i,2);
				DocumentRef docRef=new DocumentRef();
				docRef.numero=numero;
				docRef.tipo=tipo;
				docRef.idDoc=idDoc;
				CreditNoteManager.deleteNoteRecords(session, docRef);
			}
			dt=DbHelper.query(session, "SELECT numero, tipo FROM NotaDV");
			for(int i=0;i<dt.getRowCount();i++)
				DebitNoteService.removeNoteRecords(session, dt.getInt(i, 0), dt.getInt(i, 1));
			dt=DbHelper.query(session, "SELECT numero, tipo FROM GuiaV");
			for(int i=0;i<dt.getRowCount();i++)
				GuiaDespachoDao2.borrarGuia(session, dt.getInt(i,0), dt.getInt(i,1));
			dt=DbHelper.query(session, "SELECT numero, tipo FROM BoletaV");
			for(int i=0;i<dt.getRowCount();i++)
				BoletaService.deleteCascade(session, dt.getInt(i, 0), dt.getInt(i, 1));
			dt=DbHelper.query(session, "SELECT numero FROM OrdenCompra");
			for(int i=0;i<dt.getRowCount();i++)
				PurchaseOrderService.deleteOrderRows(session, dt.getInt(i, 0), DocumentType.ORDEN_COMPRA);
			dt=DbHelper.query(session, "SELECT numero FROM Cotizacion");
			for(int i=0;i<dt.getRowCount();i++)
				CotizacionDao.deleteCotizacionData(session, dt.getInt(i, 0), DocumentType.COTIZACION);
			dt=DbHelper.query(session, "SELECT numero FROM NotaVenta");
			for(int i=0;i<dt.getRowCount();i++)
				SalesNoteService.deleteNote(session, dt.getInt(i, 0), DocumentType.NOTA_VENTA);
			DbHelper.execute(session, "DELETE FROM DetalleDE");
			DbHelper.execute(session, "DELETE FROM DocEliminado");
			DbHelper.execute(session, "DELETE FROM DetallePagoElimC");
			DbHelper.execute(session, "DELETE FROM DetallePagoElimV");
			DbHelper.execute(session, "DELETE FROM PagoEliminado");
			DbHelper.execute(session, "DELETE FROM PagoEliminadoC");
			DbHelper.close(session);
			// Clients, suppliers and products go last, after every document that refers to them.
			// Cliente rows with id 1 or below and Producto rows with id 2 or below are kept.
			DbHelper.beginTransaction(session);
			dt=DbHelper.query(session, "SELECT id FROM Cliente WHERE id>1");
			for(int i=0;i<dt.getRowCount();i++)
				ClienteServicio.borrarDatosCliente(session, dt.getInt(i,0));
			dt=DbHelper.query(session, "SELECT id FROM Proveedor");
			for(int i=0;i<dt.getRowCount();i++)
				ProveedorDao.deleteProveedorRecord(session, dt.getInt(i,0));
			dt=DbHelper.query(session, "SELECT id FROM Producto WHERE id>2");
			for(int i=0;i<dt.getRowCount();i++)
				ProductoDao.deleteProductData(session, dt.getInt(i,0));
			DbHelper.commit(session);
		}
		catch(Exception ex)
		{
			DbHelper.rollback(session,ex);
			UtilI.showError(this,ex);
		}
	}
	
	private void dividirEmailsCsv(ActionEvent evt)
	{
		File f=UtilI.chooseFile(this,".csv original?",".csv");
		if(f==null)
			return;
		LectorArchTab lat=new LectorArchTab(f);
		try
		{
			DataTable dt=lat.read(';');
			// Files with 200000 rows or fewer produce no output.
			if(dt.getRowCount()<=200000)
				return;
			// Sorting on the first column puts equal values next to each other, which the
			// duplicate check below relies on.
			dt.sort(0,true);
			int recordsPerFile=6;
			// Splits the rows into six files, and the last one also takes the remainder. For
			// example, 1200005 rows give records=200000: files 1 to 5 get 200000 rows each and
			// file 6 gets 200005.
			int records=dt.getRowCount()/recordsPerFile;
			int p, i;
			TextFile out;
			for(p=0;p<recordsPerFile;p++)
			{
				int j=p*records;
				int k=p<recordsPerFile-1? j+records: dt.getRowCount();
				out=new TextFile(TextFile.DEFAULT_FORMAT);
				for(i=j;i<k;i++)
				{
					String rut=""+dt.getValue(i,0);
					System.out.println("i="+i);
					// Compares with the previous row even across a file boundary, so a value that
					// ends one file is not repeated at the start of the next. Matching ignores
					// case.
					if(i>0 && rut.equalsIgnoreCase(""+dt.getValue(i-1,0)))
					{
						System.out.println("repetido el RUT "+rut);
						continue;
					}
					// Writes column 0 and column 4 separated by four semicolons.
					out.addLine(""+dt.getValue(i,0)+";;;;"+dt.getValue(i,4));
				}
				out.save(new File("emails_"+(p+1)+".csv"));
			}
		}
		catch(Exception ex)
		{
			UtilI.showError(this, ex);
		}
	}
	
	private void borrarEnviosAec(ActionEvent evt)
	{
		CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
		if(dlg.getResult()==null)
			return;
		DocumentRecord company = dlg.getResult();
		DbSession session=new reutil.DbSession();
		session.user="ADMIN";
		session.companyRut=company.rut;
		try
		{
			DbHelper.open(session);
			// Detail rows are deleted before their EnvioAEC headers.
			DbHelper.execute(session, "DELETE FROM DetalleEnvioAEC");
			DbHelper.execute(session, "DELETE FROM EnvioAEC");
			DbHelper.close(session);
		}
		catch(Exception ex)
		{
			DbHelper.close(session);
			UtilI.showError(this,ex);
		}
	}
	
	private void verificarFacturasElectronicas(ActionEvent evt)
	{
		CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
		if(dlg.getResult()==null)
			return;
		DocumentRecord r = dlg.getResult();
		DbSession session=new reutil.DbSession();
		session.user="ADMIN";
		session.companyRut=r.rut;
		try
		{
			CompanyInfoRepository.refreshCompanyInfo(session, r);
			Configuracion.reload();
		}
		catch(Exception ex)
		{
			UtilI.showError(this, ex);
			return;
		}
		String token=null;
		System.out.println("pidiendo token...");
		int i;
		for(i=1;i<=20;i++)
		{
			try{ token=TokenCache.getCachedToken(session,r.rut,r.rutEnvia);}
			catch(Exception ex)
			{
				Util.sleep(700+(i*600));
			}
			if(stopRequested) return;
			if(token!=null)
				break;
		}
		if(token==null)
		{
			System.out.println("sin token");
			return;
		}
		try
		{
			CompanyInfoRepository.refreshCompanyInfo(session, r);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		String result, status;
		try
		{
			DbHelper.open(session);
			TextFile nulas=new TextFile(TextFile.DEFAULT_FORMAT);
			int tipo, numero;
			// Covers numbers 2001 to 4103 inclusive, 2103 in all. Numbers already present in the
			// database are skipped.
			for(numero=2001;numero<=4103;numero++)
			{
				tipo=DocumentType.FACTURA_ELECTRONICA;
				if(InvoiceService.readInvoiceRow(session, numero, tipo)!=null)
					continue;
				System.out.println("verificando F.ELEC "+numero);
				result="";
				// Up to seven status queries, 1200 ms apart. If all of them fail, result stays ""
				// and the parse below throws, which ends the whole scan in the catch and nulas.txt
				// is not written.
				for(i=0;i<7;i++)
				{
					try{ result=Configuracion.siiClient.queryDocumentStatus(r.rutEnvia,r.rut,r.rut,tipo,numero,new reutil.DateValue(),0,token); }
					catch(Exception ex)
					{
						Util.sleep(1200);
						continue;
					}
					break;
				}
				System.out.println("llegó esto:\n"+result);
				// The status is upper-cased before the comparisons.
				status=XmlReader.getChild(XmlReader.getChild(XmlReader.parse(result,"UTF-8").getRootElement(),"RESP_HDR"),"ESTADO").getText().toUpperCase();
				System.out.println("estado aprobación para "+DocumentType.getPrefix(tipo)+numero+"= "+status);
				if(status.equals("DOK") ||
					status.equals("TMC")||
					status.equals("TMD")||
					status.equals("MMD")||
					status.equals("MMC")||
					status.equals("AND")||
					status.equals("ANC"));
				else if(status.equals("FAU")||
					status.equals("FNA")||
					status.equals("FAN")||
					status.equals("EMP")) // anómalo
				if (status.equals("FAU" ) )
				{
					// Only FAU numbers are written to nulas.txt.
					nulas.addLine(""+numero);
				}
			}
			nulas.save(new File("nulas.txt"));
			DbHelper.close(session);
		}
		catch(Exception ex)
		{
			DbHelper.closeQuietly(session);
			UtilI.showError(this, ex);
		}
	}

	/**
	 * A toda lista de cosas de un universo donde no viene ordenado, alguien le ingresa un número,
	 * y lo añade en una segunda lista, en el mismo índice en que se encuentra el primer mayor o igual, o si
	 * todos son menores o no hay, al final. Una lista tengo la secuencia de cosas y otra de números.
	*/
	
	private void insertarOrdenado(Vector cosas, Vector numeros, Object cosa, int numero)
	{
		// Inserts before the first number that is greater than or equal, so a new value goes ahead
		// of existing equal ones. For example, adding 5 to [3,5,5,8] places it at index 1. numeros
		// must hold only Integer, and both vectors stay the same length.
		boolean colocado=false;
		int k;
		for(k=0;k<numeros.size();k++)
		{
			if( ((Integer)numeros.get(k)).intValue() < numero )
				continue;
			numeros.insertElementAt(numero,k);
			cosas.insertElementAt(cosa,k);
			colocado=true;
			break;
		}
		if(!colocado)
		{
			cosas.add(cosa);
			numeros.add(numero);
		}	
	}
	
	private void verificarArchivos()
	{
		boolean noFailures=false;
		try
		{
			// false shows a warning. An exception shows the error and neither message.
			noFailures = session.backupCompanies();
		}
		catch(Exception ex)
		{
			UtilI.showError(this,ex);
			return;
		}
		if(noFailures)
			UtilI.showMessage(this,"Listo. Los archivos parecen estar ok.");
		else
			UtilI.showWarning((Window) this,"Parece haber un problema con los archivos.");
	}

	private void cerrarAplicacion()
	{
		// Unlike detener(), this stops the session before exiting.
		session.stop();
		setVisible(false);
		dispose();
		System.exit(0);
	}
	
	public void detener()
	{
		// Set before exit so that the token loops in other actions return.
		stopRequested=true;
		setVisible(false);
		dispose();
		System.exit(0);		
	}
	
	public static void main(String args[])
	{
		// Any argument at all switches to headless mode.
		if(args.length>0)
		{
			System.setProperty("java.awt.headless", "true");
			UtilI.headless=true;
		}
		else
		{
			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch(Exception ex)
			{
				// A failure here is not fatal: the default look and feel stays.
				System.out.println("No se logró usar Look and Feel del Sistema.");
			}
		}
		LauncherTask main = new LauncherTask(args);
		main.run();
	}
}
