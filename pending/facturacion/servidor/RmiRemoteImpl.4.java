package facturacion.servidor;

import facturacion.api.InvoicingService;
import facturacion.ent.BillingSummary;
import facturacion.ent.BranchList;
import facturacion.ent.ContractItem;
import facturacion.ent.ContractSchedule;
import facturacion.ent.CotizacionRef;
import facturacion.ent.CustomerInfo;
import facturacion.ent.CustomerTerms;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.ImportRecord;
import facturacion.ent.LicenseInfo;
import facturacion.ent.OrderLineList;
import facturacion.ent.PriceList;
import facturacion.ent.SalesOptions;
import facturacion.ent.ShipmentInfo;
import facturacion.ent.StockLevel;
import facturacion.ent.SupplierAddress;
import facturacion.ent.SupplierBank;
import facturacion.ent.SupplierContact;
import facturacion.ent.SupplierInfo;
import facturacion.ent.SupplierTerms;
import facturacion.ent.TaxDocument;
import facturacion.ent.UserProfile;
import facturacion.ent.UserRoles;
import facturacion.ent.UserSettings;
import facturacion.ent.VoucherType;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import reutil.AppException;
import reutil.CashBoxRecord;
import reutil.CodeTable;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;

// Remote entry point of the server: each method forwards the call to one of the service
// objects held below. Tables are prepared for transfer before being returned; a failure
// while preparing them is ignored.
public class RmiRemoteImpl extends UnicastRemoteObject implements InvoicingService {
    /**
     * One instance of each service is built with this object and reused for every remote call. RMI
     * can run calls from different clients on different threads at the same time, so any state
     * these services keep is shared by those calls.
     */
    private AliasComunaDao aliasComunaDao = new AliasComunaDao();
    private AliasFamiliaDao aliasFamiliaDao = new AliasFamiliaDao();
    private AliasMarcaDao aliasMarcaDao = new AliasMarcaDao();
    private AplicEmpDao aplicEmpDao = new AplicEmpDao();
    private ApMatDao apMatDao = new ApMatDao();
    private ApMatDetDao apMatDetDao = new ApMatDetDao();
    private ApMatProvDao apMatProvDao = new ApMatProvDao();
    private BancoService bancoService = new BancoService();
    private BlockDao blockDao = new BlockDao();
    private BodegaService bodegaService = new BodegaService();
    private BodegaMovInfoImpl bodegaMovInfo = new BodegaMovInfoImpl();
    private BoletaHelperService boletaHelperService = new BoletaHelperService();
    private BoletaService boletaService = new BoletaService();
    private CajaImpl caja = new CajaImpl();
    private CalendarioDao calendarioDao = new CalendarioDao();
    private CanalVentaService canalVentaService = new CanalVentaService();
    private CaracteristicaProductoService caracteristicaProductoService = new CaracteristicaProductoService();
    private ChecklistDao checklistDao = new ChecklistDao();
    private ClaPublicacionDao claPublicacionDao = new ClaPublicacionDao();
    private ClientBranchDao clientBranchDao = new ClientBranchDao();
    private ColumnaListaDao columnaListaDao = new ColumnaListaDao();
    private CompaigngDao compaigngDao = new CompaigngDao();
    private CompraService compraService = new CompraService();
    private CostCenterService costCenterService = new CostCenterService();
    private CotizacionService cotizacionService = new CotizacionService();
    private CuentaAbonoService cuentaAbonoService = new CuentaAbonoService();
    private CuentaFacturaService cuentaFacturaService = new CuentaFacturaService();
    private DetalleExtraImpl detalleExtra = new DetalleExtraImpl();
    private DiscordBotService discordBotService = new DiscordBotService();
    private DocManagerImpl docManager = new DocManagerImpl();
    private DocumentoImpl documento = new DocumentoImpl();
    private DocumentoService documentoService = new DocumentoService();
    private DsoListDao dsoListDao = new DsoListDao();
    private EmpComDao empComDao = new EmpComDao();
    private ExportProductListDao exportProductListDao = new ExportProductListDao();
    private ExportacionDao exportacionDao = new ExportacionDao();
    private ExtractoBancarioDao extractoBancarioDao = new ExtractoBancarioDao();
    private FacturaCompraImpl invoiceLineService = new FacturaCompraImpl();
    private PaymentDocService paymentDocService = new PaymentDocService();
    private FacturaVentaImpl customerDataService = new FacturaVentaImpl();
    private FetchPHPDataService reportDataService = new FetchPHPDataService();

    /**
     * Every remote method declares RemoteException, as RMI requires for a remote interface. The
     * DbSession comes from the caller and is only passed along: this class never opens, commits or
     * closes it. An AppException from a service reaches the client unchanged. This is the batch
     * form of the single-line method below, and the one tipoDcto and total apply to every folio in
     * the vector.
     */
    public void addInvoiceLines(DbSession tr, Vector folios, int tipoDcto, BigDecimal totalFactura) throws RemoteException, AppException {
        invoiceLineService.updateTaxesForDocuments(tr, folios, tipoDcto, totalFactura);
    }

    public void addInvoiceLine(DbSession tr, long idTabla, int tipoDcto, int numDcto, int detalle, BigDecimal neto) throws RemoteException, AppException {
        invoiceLineService.updateTaxesForDocument(tr, idTabla, tipoDcto, numDcto, detalle, neto);
    }

    /**
     * Batch form of updateInvoiceStatus: one tipoDcto and one estado apply to every folio in the
     * vector.
     */
    public void updateInvoiceStatuses(DbSession tr, Vector folios, int tipoDcto, int estado) throws RemoteException, AppException {
        invoiceLineService.updateStatusForDocuments(tr, folios, tipoDcto, estado);
    }

    public void updateInvoiceStatus(DbSession tr, long folio, int tipoDcto, int correlativo, int estado) throws RemoteException, AppException {
        invoiceLineService.updateStatusForDocument(tr, folio, tipoDcto, correlativo, estado);
    }

    /**
     * Both vectors are passed exactly as received. Any checks for null or empty content happen in
     * the service.
     */
    public void updateInvoiceLines(DbSession tr, long folio, int tipoDcto, int correlativo, Vector details, Vector factRef) throws RemoteException, AppException {
        invoiceLineService.replaceInvoiceDetails(tr, folio, tipoDcto, correlativo, details, factRef);
    }

    public int countInvoiceLines(DbSession tr, int numero, int folio) throws RemoteException, AppException {
        return invoiceLineService.countInvoices(tr, numero, folio);
    }

    /**
     * pagado and de100porCiento are both boolean and positional, so their order must match the
     * service's parameters exactly. Each value applies to every folio in the vector.
     */
    public void applyInvoiceFlags(DbSession tr, Vector folios, int tipoDcto, boolean pagado, boolean de100porCiento) throws RemoteException, AppException {
        invoiceLineService.importInvoices(tr, folios, tipoDcto, pagado, de100porCiento);
    }

    /**
     * The answer comes from the purchase-invoice existence check. codCtte, numCtte and fecha are
     * passed in that order, so callers supply them in the service's terms.
     */
    public boolean existsCurrencyRate(DbSession tr, long codCtte, int numCtte, int fecha) throws RemoteException, AppException {
        return invoiceLineService.existsInvoice(tr, codCtte, numCtte, fecha);
    }

    public boolean checkCode(DbSession tr, String concepto, int rutCliente, int dv) throws RemoteException, AppException {
        return invoiceLineService.existsInvoiceByNumber(tr, concepto, rutCliente, dv);
    }

    public TaxDocument findInvoiceHeader(DbSession tr, long rutProv, int dv, int correlativo) throws RemoteException, AppException {
        return invoiceLineService.getInvoice(tr, rutProv, dv, correlativo);
    }

    public Vector listInvoicesByNumber(DbSession tr, String numero, int tipoDcto) throws RemoteException, AppException {
        return invoiceLineService.findInvoicesByNumber(tr, numero, tipoDcto);
    }

    public void updatePurchaseInvoice(DbSession tr, TaxDocument invoice) throws RemoteException, AppException {
        invoiceLineService.updateInvoice(tr, invoice);
    }

    public void deleteInvoiceLines(DbSession tr, long idDetalle, int idConcepto, int correlativo) throws RemoteException, AppException {
        invoiceLineService.deleteInvoice(tr, idDetalle, idConcepto, correlativo);
    }

    /**
     * Returns the service's long result unchanged. The header, details, references and taxes all
     * travel in the one call, so they reach the service together in the caller's session.
     */
    public long savePurchaseInvoice(DbSession tr, TaxDocument invoice, Vector detalles, Vector referencias, Vector impuestos) throws RemoteException, AppException {
        return invoiceLineService.saveInvoice(tr, invoice, detalles, referencias, impuestos);
    }

    public void setInvoiceReference(DbSession tr, long folio, int tipoDcto, int correlativo, long referencia) throws RemoteException, AppException {
        invoiceLineService.setReference(tr, folio, tipoDcto, correlativo, referencia);
    }

    public long copyInvoice(DbSession tr, long folio, int tipoDcto, int correlativo, String numero) throws RemoteException, AppException {
        return invoiceLineService.copyInvoice(tr, folio, tipoDcto, correlativo, numero);
    }

    public void setInvoiceValue(DbSession tr, long folio, int tipoDcto, int correlativo, int valor) throws RemoteException, AppException {
        invoiceLineService.setValue(tr, folio, tipoDcto, correlativo, valor);
    }

    public DataTable listPurchaseInvoices(DbSession tr, int numero, int folio, int tipo) throws RemoteException, AppException {
        // A table that fails preparation is still returned as it is. If the service returns null,
        // the call on it throws NullPointerException, the catch absorbs it, and the client gets
        // null instead of an error. The same holds for every method here that returns a DataTable.
        DataTable table = invoiceLineService.listInvoices(tr, numero, folio, tipo);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void applyPayment(DbSession tr, DetalleDocumento detail, int idEmpresa, boolean tagAsignado) throws RemoteException, AppException {
        invoiceLineService.updateInvoiceDetail(tr, detail, idEmpresa, tagAsignado);
    }

    public void updateTaxLines(DbSession tr, long folio, int numero, int tipo, int codConcepto, int correlativo, int idCuenta, boolean source) throws RemoteException, AppException {
        invoiceLineService.updateInvoiceDetailProduct(tr, folio, numero, tipo, codConcepto, correlativo, idCuenta, source);
    }

    public DataTable listTicketDetails(DbSession tr, long folio, int tipo) throws RemoteException, AppException {
        DataTable table = paymentDocService.listDetails(tr, folio, tipo);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    /**
     * This and clearDispatchedFlags both reach the payment service's dispatched flags with the
     * same keys-and-value shape. This one sets the flags and the other clears them.
     */
    public void removeClients(DbSession tr, Vector keys, int valor) throws RemoteException, AppException {
        paymentDocService.setDispatchedFlags(tr, keys, valor);
    }

    public void setTicketFlag(DbSession tr, long folio, int numero, int tipo, boolean valor) throws RemoteException, AppException {
        paymentDocService.setFlag(tr, folio, numero, tipo, valor);
    }

    public TaxDocument findTicketByNumber(DbSession tr, String numero, long rut, int dv) throws RemoteException, AppException {
        return paymentDocService.findByNumber(tr, numero, rut, dv);
    }

    public void setCatalogFlags(DbSession tr, Vector catalog, boolean source) throws RemoteException, AppException {
        paymentDocService.createInvoices(tr, catalog, source);
    }

    public BigDecimal getCatalogPrice(DbSession tr, long id, int precio) throws RemoteException, AppException {
        return paymentDocService.getAmountPaid(tr, id, precio);
    }

    public Vector listCatalogItems(DbSession tr, long codigo) throws RemoteException, AppException {
        return paymentDocService.getInvoicesFromQuote(tr, codigo);
    }

    public Vector listOrderItems(DbSession tr, long codigo) throws RemoteException, AppException {
        return paymentDocService.getInvoicesFromOrder(tr, codigo);
    }

    public String getDocumentName(DbSession tr, int numero, int tipo) throws RemoteException, AppException {
        return paymentDocService.getDocumentName(tr, numero, tipo);
    }

    public Vector listCatalogByName(DbSession tr, String formaDePago) throws RemoteException, AppException {
        return paymentDocService.getInvoicesByPurchaseOrder(tr, formaDePago);
    }

    /**
     * The three booleans are positional and share a type: esOnline, esContado, esMayoreo in that
     * order. A swapped argument at the call site compiles and is passed on unnoticed.
     */
    public BillingSummary createTicket(DbSession tr, DateValue desde, Vector productos, int listaPrecio, BigDecimal nroTicket, boolean esOnline, boolean esContado, boolean esMayoreo) throws RemoteException, AppException {
        return paymentDocService.buildGroupedSummary(tr, desde, productos, listaPrecio, nroTicket, esOnline, esContado, esMayoreo);
    }

    public TaxDocument findByName(DbSession tr, String descripcion) throws RemoteException, AppException {
        return paymentDocService.findByName(tr, descripcion);
    }

    public TaxDocument findTicket(DbSession tr, long rutProv, int dv) throws RemoteException, AppException {
        return paymentDocService.getInvoice(tr, rutProv, dv);
    }

    public TaxDocument findTicketWithDetails(DbSession tr, long folio, int tipo) throws RemoteException, AppException {
        return paymentDocService.getInvoiceWithDetails(tr, folio, tipo);
    }

    public void updateTicket(DbSession tr, TaxDocument invoice) throws RemoteException, AppException {
        paymentDocService.updateInvoice(tr, invoice);
    }

    public void replaceTicketDetails(DbSession tr, long folio, int numero, int tipo, Vector detalles) throws RemoteException, AppException {
        paymentDocService.replaceDetails(tr, folio, numero, tipo, detalles);
    }

    public void removeTicket(DbSession tr, long folio, int numero) throws RemoteException, AppException {
        paymentDocService.deleteInvoice(tr, folio, numero);
    }

    /**
     * esOnline and esContado go to the service in this order. The CotizacionRef it returns is
     * handed to the client as received.
     */
    public CotizacionRef buildTicketTotals(DbSession tr, TaxDocument invoice, Vector detalles, Vector productos, boolean esOnline, boolean esContado) throws RemoteException, AppException {
        return paymentDocService.saveInvoice(tr, invoice, detalles, productos, esOnline, esContado);
    }

    public void resetBilling(DbSession tr, long folio, int numero, int tipo) throws RemoteException, AppException {
        paymentDocService.annulInvoice(tr, folio, numero, tipo);
    }

    public void closeBilling(DbSession tr, long folio, int numero, int tipo) throws RemoteException, AppException {
        paymentDocService.relateDocuments(tr, folio, numero, tipo);
    }

    public DataTable listPendingTickets(DbSession tr, int tipo) throws RemoteException, AppException {
        DataTable table = paymentDocService.listPending(tr, tipo);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void addBillingEntry(DbSession tr, long folio, int idEmpresa, DateValue fechaDcto, int idFactura, int tipo) throws RemoteException, AppException {
        paymentDocService.createInvoice(tr, folio, idEmpresa, fechaDcto, idFactura, tipo);
    }

    public void reopenBilling(DbSession tr, long folio, int idFactura, int tipo) throws RemoteException, AppException {
        paymentDocService.unrelateDocuments(tr, folio, idFactura, tipo);
    }

    public DataTable printDocument(DbSession tr, DateRange range, int idEmpresa, int idCamaCpra, int tipoCosteo, String critType, boolean carroAsignado) throws RemoteException, AppException {
        DataTable table = paymentDocService.getLastPrices(tr, range, idEmpresa, idCamaCpra, tipoCosteo, critType, carroAsignado);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public DataTable buildDocument(DbSession tr, int numero, int folio, int tipo) throws RemoteException, AppException {
        DataTable table = paymentDocService.getLastPricesSimple(tr, numero, folio, tipo);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    /**
     * This renumbers, and unlockAccount changes the document type. The two run different service
     * operations, so neither is undone by calling the other.
     */
    public void lockAccount(DbSession tr, long folio, int numFactura, int tipo) throws RemoteException, AppException {
        paymentDocService.renumberInvoice(tr, folio, numFactura, tipo);
    }

    public void updateAccountFlags(DbSession tr, long folio, int numFactura, int tipo, boolean anulada, int esCtaOrigSaldo) throws RemoteException, AppException {
        paymentDocService.renumberInvoiceFull(tr, folio, numFactura, tipo, anulada, esCtaOrigSaldo);
    }

    /**
     * Clearing counterpart of removeClients. Both take the keys vector and valor as they arrive.
     */
    public void clearDispatchedFlags(DbSession tr, Vector keys, int valor) throws RemoteException, AppException {
        paymentDocService.clearDispatchedFlags(tr, keys, valor);
    }

    public void unlockAccount(DbSession tr, long folio, int numFactura, int tipo) throws RemoteException, AppException {
        paymentDocService.changeInvoiceType(tr, folio, numFactura, tipo);
    }

    /**
     * The number is read in the caller's session and returned. Whether it is reserved depends on
     * how that session is committed.
     */
    public long getNextTicketNumber(DbSession tr, int numero, int tipo) throws RemoteException, AppException {
        return paymentDocService.getNextNumber(tr, numero, tipo);
    }

    public void deleteVoucher(DbSession tr, int numRemfel) throws RemoteException, AppException {
        customerDataService.setConfImpFESinEnv(tr, numRemfel);
    }

    public void saveDocuments(DbSession tr, Vector documents) throws RemoteException, AppException {
        customerDataService.guardarDocumentos(tr, documents);
    }

    public void sendDocuments(DbSession tr, Vector documents, String destino) throws RemoteException, AppException {
        customerDataService.enviarDocumentos(tr, documents, destino);
    }

    public void forwardDocuments(DbSession tr, Vector documents, String destino) throws RemoteException, AppException {
        customerDataService.reenviarDocumentos(tr, documents, destino);
    }

    public Vector listDocumentsByType(DbSession tr, int tipo, String filtro) throws RemoteException, AppException {
        return customerDataService.obtenerDocumentosPorTipo(tr, tipo, filtro);
    }

    public long sumVoucherAmounts(DbSession tr, Vector vouchers) throws RemoteException, AppException {
        return customerDataService.crearVerificacion(tr, vouchers);
    }

    public CashBoxRecord getCashBoxRecord(DbSession tr, long id) throws RemoteException, AppException {
        return customerDataService.obtenerRegistroCaja(tr, id);
    }

    public void deleteCashBoxRecord(DbSession tr, long id) throws RemoteException, AppException {
        customerDataService.eliminarRegistroCaja(tr, id);
    }

    public Vector listPendingDocuments(DbSession tr, Vector documents) throws RemoteException, AppException {
        return customerDataService.obtenerDocumentosPendientes(tr, documents);
    }

    /**
     * getBankAccount and getBankBranch read the sales and purchase books. The three DateRange
     * methods that follow back up issued, received and other documents. The code or range is
     * passed unchanged, so whether range bounds are inclusive is decided by the service.
     */
    public CodeTable getBankAccount(DbSession tr, int bankCode) throws RemoteException, AppException {
        return customerDataService.respaldarLibroVenta(tr, bankCode);
    }

    public CodeTable getBankBranch(DbSession tr, int currencyCode) throws RemoteException, AppException {
        return customerDataService.respaldarLibroCompra(tr, currencyCode);
    }

    public CodeTable getDocumentSeries(DbSession tr, DateRange range) throws RemoteException, AppException {
        return customerDataService.respaldarDtesEmitidos(tr, range);
    }

    public CodeTable getDocumentCounter(DbSession tr, DateRange range) throws RemoteException, AppException {
        return customerDataService.respaldarDtesRecibidos(tr, range);
    }

    public CodeTable getDocumentBackup(DbSession tr, DateRange range) throws RemoteException, AppException {
        return customerDataService.respaldarOtrosDocumentos(tr, range);
    }

    public void registerDataset(DbSession tr, DataTable dataTable) throws RemoteException, AppException {
        customerDataService.cargarEmailsFE(tr, dataTable);
    }

    public String getSignedStamp(DbSession tr, long rut, int dv, int folio) throws RemoteException, AppException {
        return customerDataService.obtenerTed(tr, rut, dv, folio);
    }

    public String getDocumentText(DbSession tr, int tipo) throws RemoteException, AppException {
        return customerDataService.obtenerTexto(tr, tipo);
    }

    public Vector listSessions(DbSession tr, Vector dteList) throws RemoteException, AppException {
        return customerDataService.obtenerTedsDeDocumentos(tr, dteList);
    }

    public Vector listDocuments(DbSession tr, Vector documents) throws RemoteException, AppException {
        return customerDataService.obtenerDocumentos(tr, documents);
    }

    public String getUserName(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return customerDataService.obtenerTedFirmado(tr, rut, dv);
    }

    public boolean isDocumentTypeEnabled(DbSession tr, int tipo) throws RemoteException, AppException {
        return customerDataService.estaHabilitado(tr, tipo);
    }

    public TaxDocument getClients(DbSession tr, DocumentRef documentRef) throws RemoteException, AppException {
        return customerDataService.obtenerDocumento(tr, documentRef);
    }

    public Vector listArchives(DbSession tr, Vector fechas) throws RemoteException, AppException {
        return customerDataService.obtenerDocumentosCargados(tr, fechas);
    }

    public Vector listAuditEntries(DbSession tr, Vector skipTed) throws RemoteException, AppException {
        return customerDataService.obtenerTeds(tr, skipTed);
    }

    /**
     * The whole file comes back as one byte array in a single remote call, so it is held in memory
     * on both sides while it is sent.
     */
    public byte[] getDocumentFile(DbSession tr, long folio, int tipo) throws RemoteException, AppException {
        return reportDataService.getDocumentFile(tr, folio, tipo);
    }

    /**
     * One emission date is applied to every folio in the vector. updateReceptionDates and
     * updateAcceptanceDates below follow the same one-date-for-all rule.
     */
    public void sendBatch(DbSession tr, Vector dcmtsFolios, DateValue svcEmissionDate) throws RemoteException, AppException {
        reportDataService.updateDocumentDates(tr, dcmtsFolios, svcEmissionDate);
    }

    public void registerImport(DbSession tr, DocumentRef documentRef, ImportRecord docRed) throws RemoteException, AppException {
        reportDataService.updateNonRecoverableTax(tr, documentRef, docRed);
    }

    public DataTable createNotification(DbSession tr, boolean firstTime, boolean includePrices) throws RemoteException, AppException {
        DataTable table = reportDataService.listPendingRequests(tr, firstTime, includePrices);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void sendNotifications(DbSession tr, Vector keys) throws RemoteException, AppException {
        reportDataService.discardItems(tr, keys);
    }

    public void clearPrintQueue(DbSession tr) throws RemoteException, AppException {
        reportDataService.exportPdfs(tr);
    }

    /**
     * One tipoDcto applies to every folio in the batch.
     */
    public void printBatch(DbSession tr, Vector dcmtsFolios, int tipoDcto) throws RemoteException, AppException {
        reportDataService.registerDocuments(tr, dcmtsFolios, tipoDcto);
    }

    public void updateReceptionDates(DbSession tr, Vector dcmtsFolios, DateValue fecha) throws RemoteException, AppException {
        reportDataService.updateReceptionDates(tr, dcmtsFolios, fecha);
    }

    public void updateAcceptanceDates(DbSession tr, Vector dcmtsFolios, DateValue fecha) throws RemoteException, AppException {
        reportDataService.updateAcceptanceDates(tr, dcmtsFolios, fecha);
    }

    /**
     * markAlerts acts on the first alert list. clearSessions marks and closeSessions unmarks
     * entries on the second list. Pick the method by list and direction.
     */
    public void markAlerts(DbSession tr, Vector keys) throws RemoteException, AppException {
        reportDataService.markAlertsFirstList(tr, keys);
    }

    public void restoreItems(DbSession tr, Vector dcmtsFolios, int pauselduration) throws RemoteException, AppException {
        reportDataService.updateClientBranch(tr, dcmtsFolios, pauselduration);
    }

    public DataTable listDocumentsByStatus(DbSession tr, int estado) throws RemoteException, AppException {
        DataTable table = reportDataService.listByStatus(tr, estado);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void updateDocumentStatus(DbSession tr, Vector dcmtsFolios, int estado) throws RemoteException, AppException {
        reportDataService.updateDocumentStatus(tr, dcmtsFolios, estado);
    }

    public void updateDocumentBranch(DbSession tr, Vector dcmtsFolios, int idSucursal) throws RemoteException, AppException {
        reportDataService.updateDocumentBranch(tr, dcmtsFolios, idSucursal);
    }

    /**
     * This, checkLicense and listStockAlerts make up the stock-alert calls. This one clears the
     * alerts.
     */
    public void resetSession(DbSession tr) throws RemoteException, AppException {
        reportDataService.clearStockAlerts(tr);
    }

    /**
     * Reports whether stock alerts exist. Pass the same utilizadaWeb value as to listStockAlerts
     * so the check and the listing describe the same set.
     */
    public boolean checkLicense(DbSession tr, boolean utilizadaWeb) throws RemoteException, AppException {
        return reportDataService.hasStockAlerts(tr, utilizadaWeb);
    }

    public DataTable listStockAlerts(DbSession tr, boolean utilizadaWeb) throws RemoteException, AppException {
        DataTable table = reportDataService.listStockAlerts(tr, utilizadaWeb);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void clearSessions(DbSession tr, Vector keys) throws RemoteException, AppException {
        reportDataService.markAlertsSecondList(tr, keys);
    }

    public void closeSessions(DbSession tr, Vector keys) throws RemoteException, AppException {
        reportDataService.unmarkAlertsSecondList(tr, keys);
    }

    /**
     * The date is read through the server-side session, so it reflects the server and not the
     * clock of the calling machine.
     */
    public DateValue getServerInfo(DbSession tr) throws RemoteException, AppException {
        return reportDataService.getCurrentDate(tr);
    }

    public boolean isBackupEnabled(DbSession tr, int tipoDcto) throws RemoteException, AppException {
        return reportDataService.isSiiAccepted(tr, tipoDcto);
    }

    public DocumentRef getTaxRate(DbSession tr, int folio) throws RemoteException, AppException {
        return reportDataService.findPurchaseDocument(tr, folio);
    }

    public DocumentRef getCurrencyRateByDate(DbSession tr, long idDetexs, int fecha) throws RemoteException, AppException {
        return reportDataService.findInvoice(tr, idDetexs, fecha);
    }

    public Vector filterDocuments(DbSession tr, Vector documents) throws RemoteException, AppException {
        return reportDataService.filterExistingDocuments(tr, documents);
    }

    public int getExchangeValue(DbSession tr, long rut, int digVer) throws RemoteException, AppException {
        return reportDataService.findDocumentId(tr, rut, digVer);
    }

    public int countDocuments(DbSession tr, long rut, int dv, int tipo) throws RemoteException, AppException {
        return reportDataService.countDocuments(tr, rut, dv, tipo);
    }

    public DocumentRef getSalesDocumentRef(DbSession tr, int folio) throws RemoteException, AppException {
        return reportDataService.findSalesDocument(tr, folio);
    }

    public DocumentRef getDiscountRate(DbSession tr, long rutCliente, int dvCliente, int idDocCpra) throws RemoteException, AppException {
        return reportDataService.findPurchaseDocumentByNumber(tr, rutCliente, dvCliente, idDocCpra);
    }

    public PriceList getPriceList(DbSession tr, int listaPrecio) throws RemoteException, AppException {
        return reportDataService.getClientRequirements(tr, listaPrecio);
    }

    public SalesOptions getSalesOptionsOne(DbSession tr) throws RemoteException, AppException {
        return reportDataService.getSalesOptionsOne(tr);
    }

    /**
     * The five SalesOptions getters map one-to-one onto the service's five loaders. The second
     * loader is exposed under this name, the others under matching ordinal names.
     */
    public SalesOptions getDefaultSeries(DbSession tr) throws RemoteException, AppException {
        return reportDataService.getSalesOptionsTwo(tr);
    }

    public SalesOptions getSalesOptionsThree(DbSession tr) throws RemoteException, AppException {
        return reportDataService.getSalesOptionsThree(tr);
    }

    public SalesOptions getSalesOptionsFour(DbSession tr) throws RemoteException, AppException {
        return reportDataService.getSalesOptionsFour(tr);
    }

    public SalesOptions getSalesOptionsFive(DbSession tr) throws RemoteException, AppException {
        return reportDataService.getSalesOptionsFive(tr);
    }

    public StockLevel getStockLevel(DbSession tr, int numAuto) throws RemoteException, AppException {
        return reportDataService.getPosConfiguration(tr, numAuto);
    }

    public SupplierTerms getSupplierTerms(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return reportDataService.getDispatchDetail(tr, rut, dv);
    }

    public SupplierAddress getSupplierAddress(DbSession tr, long rut, int digVer) throws RemoteException, AppException {
        return reportDataService.getDocumentLine(tr, rut, digVer);
    }

    public CustomerTerms getCustomerTerms(DbSession tr, long rut, int digVer) throws RemoteException, AppException {
        return reportDataService.getDebitNoteDetail(tr, rut, digVer);
    }

    public SupplierInfo getSupplierInfo(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return reportDataService.getProductDetail(tr, rut, dv);
    }

    public SupplierContact getSupplierContact(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return reportDataService.getReceiptDetail(tr, rut, dv);
    }

    public SupplierBank getSupplierBank(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return reportDataService.getBankDetail(tr, rut, dv);
    }

    public CustomerInfo getCustomerInfo(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return reportDataService.getCustomerDetail(tr, rut, dv);
    }

    public ShipmentInfo getShipmentInfo(DbSession tr, int tipoDcto) throws RemoteException, AppException {
        return reportDataService.loadConfigDocVenta(tr, tipoDcto);
    }

    public LicenseInfo getLicenseInfo(DbSession tr, int tipoDcto) throws RemoteException, AppException {
        return reportDataService.loadLicenseInfo(tr, tipoDcto);
    }

    public UserRoles getUserRoles(DbSession tr) throws RemoteException, AppException {
        return reportDataService.loadPagosCompraConfig(tr);
    }

    public BranchList getBranchList(DbSession tr) throws RemoteException, AppException {
        return reportDataService.loadConfigOrdenTrabajo(tr);
    }

    public UserProfile getUserProfile(DbSession tr) throws RemoteException, AppException {
        return reportDataService.loadUserProfile(tr);
    }

    public VoucherType getVoucherType(DbSession tr, int tipoDcto) throws RemoteException, AppException {
        return reportDataService.loadVoucherType(tr, tipoDcto);
    }

    public UserSettings getUserSettings(DbSession tr) throws RemoteException, AppException {
        return reportDataService.loadUserSettings(tr);
    }

    public ContractItem getContractTerms(DbSession tr, long rutCtte, int dv, int idComprobante) throws RemoteException, AppException {
        return reportDataService.loadComprobanteVentaB(tr, rutCtte, dv, idComprobante);
    }

    /**
     * Contract lookups map to the service loaders by letter: getContractItem to A,
     * getContractTerms to B, getContractPrices to C, getContractDetails to D and
     * getContractSchedule to E. Only A takes no voucher id.
     */
    public ContractItem getContractItem(DbSession tr, long rutCtte, int dv) throws RemoteException, AppException {
        return reportDataService.loadComprobanteVentaA(tr, rutCtte, dv);
    }

    public ContractItem getContractPrices(DbSession tr, long rutCtte, int dv, int idComprobante) throws RemoteException, AppException {
        return reportDataService.loadComprobanteVentaC(tr, rutCtte, dv, idComprobante);
    }

    public ContractItem getContractDetails(DbSession tr, long rutCtte, int dv, int idComprobante) throws RemoteException, AppException {
        return reportDataService.loadComprobanteVentaD(tr, rutCtte, dv, idComprobante);
    }

    public ContractSchedule getContractSchedule(DbSession tr, long folioContrato, int numVoucher, int auxVoucher) throws RemoteException, AppException {
        return reportDataService.loadComprobanteVentaE(tr, folioContrato, numVoucher, auxVoucher);
    }

    public OrderLineList getOrderLineList(DbSession tr) throws RemoteException, AppException {
        return reportDataService.loadOrderLineList(tr);
    }
}
