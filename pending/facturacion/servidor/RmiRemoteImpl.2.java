package facturacion.servidor;

import facturacion.remoto.InvoicingService;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;
import reutil.DbSession;
import reutil.PrintConfig;

/**
 * Remote facade for the invoicing client. Every public method forwards to one service or DAO
 * field, passing the caller's DbSession unchanged. A RemoteException or AppException thrown below
 * reaches the client as is. Nothing is caught here except around DataTable.rewind.
 */
public class RmiRemoteImpl extends UnicastRemoteObject implements InvoicingService {

    /**
     * One instance of each collaborator is built per exported object and shared by every remote
     * call. RMI may run those calls at the same time on separate threads, so these fields must not
     * hold per-call state.
     */
    private AbonoCuentaDao abonoCuentaDao = new AbonoCuentaDao();
    private AccountActivityDao accountActivityDao = new AccountActivityDao();
    private ClientAreaManager clientAreaManager = new ClientAreaManager();
    private AliasComunaDao aliasComunaDao = new AliasComunaDao();
    private PdfStore pdfStore = new PdfStore();
    private BodegaService bodegaService = new BodegaService();
    private AreaService areaService = new AreaService();
    private LigaPedidoDespachoDao ligaPedidoDespachoDao = new LigaPedidoDespachoDao();
    private WarehouseKeeperDao warehouseKeeperDao = new WarehouseKeeperDao();
    private BrandService brandService = new BrandService();
    private BlockExceptionService blockExceptionService = new BlockExceptionService();
    private PrinterDao printerDao = new PrinterDao();
    private PriceListService priceListService = new PriceListService();
    private ItemService itemService = new ItemService();
    private UmbralStockDao umbralStockDao = new UmbralStockDao();
    private LoteServidor loteServidor = new LoteServidor();
    private LugarDespachoServidor lugarDespachoServidor = new LugarDespachoServidor();
    private DeliveryPlaceService deliveryPlaceService = new DeliveryPlaceService();
    private ConceptoContableService conceptoContableService = new ConceptoContableService();
    /**
     * Several field names do not match their declared types (backupService, licenseService,
     * currencies, catalogs and others below). Go by the type, not the name, when tracing a call.
     */
    private ConceptoDRIntService backupService = new ConceptoDRIntService();
    private PaymentConditionService licenseService = new PaymentConditionService();
    private PrintConfigService printConfigService = new PrintConfigService();
    private ConsumoFoliosService contractService = new ConsumoFoliosService();
    private ContactoClienteService currencies = new ContactoClienteService();
    private ContactoCobranzaDao catalogs = new ContactoCobranzaDao();
    private ContactoClienteDao contactoClienteDao = new ContactoClienteDao();
    private ContactoOtroDao measureService = new ContactoOtroDao();
    private ContactoProveedorDao colorService = new ContactoProveedorDao();
    private CorreccionCostoDao entryTypes = new CorreccionCostoDao();
    private CotizacionDao cityService = new CotizacionDao();
    private LedgerAccountService notaDebitoStore = new LedgerAccountService();
    private EmailAccountService claveStore = new EmailAccountService();
    private OwnAccountDao sectorService = new OwnAccountDao();
    private DayClosing departmentService = new DayClosing();
    private DepositoService contratoStore = new DepositoService();
    private ObservacionHojaVidaService fileService = new ObservacionHojaVidaService();
    private DeletedDocDao deletedDocDao = new DeletedDocDao();
    private PurchaseDocService purchaseDocService = new PurchaseDocService();
    private ImpuestoVentaServidor impuestoVentaServidor = new ImpuestoVentaServidor();
    private IngresoEquipoDao ingresoEquipoDao = new IngresoEquipoDao();
    private CostoPromedioService costoPromedioService = new CostoPromedioService();
    private GuiaDespachoDao guiaDespachoDao = new GuiaDespachoDao();
    private ReceptionGuideDao receptionGuideDao = new ReceptionGuideDao();
    private BoletaService boletaService = new BoletaService();
    private MessageService messageService = new MessageService();
    private BoletaHcService boletaHcService = new BoletaHcService();
    private LibroBoletaService libroBoletaService = new LibroBoletaService();
    private TaxDataAccess taxDataAccess = new TaxDataAccess();
    private GerenciaStore gerenciaStore = new GerenciaStore();
    private DteReceptionService dteReceptionService = new DteReceptionService();
    private GiroStore giroStore = new GiroStore();
    private PurchaseLedgerService purchaseLedgerService = new PurchaseLedgerService();
    private GuiaBookService guiaBookService = new GuiaBookService();
    private SalesBookService salesBookService = new SalesBookService();
    private GrupoClientesStore grupoClientesStore = new GrupoClientesStore();
    private ResumenVentasServidor resumenVentasServidor = new ResumenVentasServidor();
    private LiqFacturaService liqFacturaService = new LiqFacturaService();
    private IngresoServidor ingresoServidor = new IngresoServidor();
    private MandanteDao mandanteDao = new MandanteDao();
    private TreasuryStore treasuryStore = new TreasuryStore();
    private MailAccountDao mailAccountDao = new MailAccountDao();
    private AttendanceService attendanceService = new AttendanceService();
    private HerramientaStore herramientaStore = new HerramientaStore();
    private ClavePublicaDao clavePublicaDao = new ClavePublicaDao();
    private ImageStore imageStore = new ImageStore();
    private ClaveAccesoDao claveAccesoDao = new ClaveAccesoDao();
    private MonthlyTargetService monthlyTargetService = new MonthlyTargetService();
    private ModelService modelService = new ModelService();
    private ContactModeService contactModeService = new ContactModeService();
    private CustomerContactModeService customerContactModeService = new CustomerContactModeService();
    private PrintQueue printQueue = new PrintQueue();
    private PurchaseReasonDao purchaseReasonDao = new PurchaseReasonDao();
    private PaymentListReasonDao paymentListReasonDao = new PaymentListReasonDao();
    private CreditNoteService creditNoteService = new CreditNoteService();
    private CreditNoteManager creditNoteManager = new CreditNoteManager();
    private DebitNoteDao debitNoteDao = new DebitNoteDao();
    private DebitNoteService debitNoteService = new DebitNoteService();
    private SalesNoteService salesNoteService = new SalesNoteService();
    private BankRepository bankRepository = new BankRepository();

    /**
     * ConceptoContable CRUD. Despite the "Factura" names, these read and write
     * facturacion.ent.ConceptoContable through conceptoContableService. saveFacturaHeader returns
     * the int the service assigns.
     */
    public facturacion.ent.ConceptoContable getFacturaHeader(DbSession ds, int id) throws RemoteException, AppException { return conceptoContableService.getConceptoContable(ds, id); }
    public String getFacturaNota(DbSession ds, int id) throws RemoteException, AppException { return conceptoContableService.getNombreConceptoContable(ds, id); }
    public int saveFacturaHeader(DbSession ds, facturacion.ent.ConceptoContable h) throws RemoteException, AppException { return conceptoContableService.agregarConceptoContable(ds, h); }
    public void updateFacturaHeader(DbSession ds, facturacion.ent.ConceptoContable h) throws RemoteException, AppException { conceptoContableService.modificarConceptoContable(ds, h); }
    public void deleteFacturaHeader(DbSession ds, int id) throws RemoteException, AppException { conceptoContableService.eliminarConceptoContable(ds, id); }

    /**
     * Rewinds the table before it is serialized so the client reads from the first row. Any
     * exception from rewind is swallowed and the table is returned as it stands. A null table is
     * returned as null.
     */
    public reutil.DataTable getDetalleFactura(DbSession ds, int id) throws RemoteException, AppException {
        reutil.DataTable table = backupService.listarConceptosDRInt(ds, id);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }
    /**
     * ConceptoDRInt single-row access. getDetalleNota returns only the name string, not the
     * entity.
     */
    public facturacion.ent.ConceptoDRInt getConceptoDRInt(DbSession ds, int id) throws RemoteException, AppException { return backupService.getConceptoDRInt(ds, id); }
    public String getDetalleNota(DbSession ds, int id) throws RemoteException, AppException { return backupService.getNombreConceptoDRInt(ds, id); }
    public int saveConceptoDRInt(DbSession ds, facturacion.ent.ConceptoDRInt l) throws RemoteException, AppException { return backupService.agregarConceptoDRInt(ds, l); }
    public void updateConceptoDRInt(DbSession ds, facturacion.ent.ConceptoDRInt l) throws RemoteException, AppException { backupService.modificarConceptoDRInt(ds, l); }
    public void deleteConceptoDRInt(DbSession ds, int id) throws RemoteException, AppException { backupService.eliminarConceptoDRInt(ds, id); }

    /**
     * PaymentCondition access through the field named licenseService. listNoCredit and setNoCredit
     * read and toggle the no-credit flag by id.
     */
    public Vector listPaymentConditions(DbSession ds) throws RemoteException, AppException { return licenseService.listAll(ds); }
    public Vector listNoCredit(DbSession ds) throws RemoteException, AppException { return licenseService.listNoCredit(ds); }
    public facturacion.ent.PaymentCondition findPaymentCondition(DbSession ds, int id) throws RemoteException, AppException { return licenseService.findById(ds, id); }
    public void setNoCredit(DbSession ds, int id, boolean nc) throws RemoteException, AppException { licenseService.setNoCredit(ds, id, nc); }
    public String getPaymentConditionDescription(DbSession ds, int id) throws RemoteException, AppException { return licenseService.getDescription(ds, id); }
    /**
     * Two separate defaults, one for sales and one for credit. Callers pick by context, so they
     * must not be swapped.
     */
    public facturacion.ent.PaymentCondition findDefaultSale(DbSession ds) throws RemoteException, AppException { return licenseService.findDefaultSale(ds); }
    public facturacion.ent.PaymentCondition findDefaultCredit(DbSession ds) throws RemoteException, AppException { return licenseService.findDefaultCredit(ds); }
    public int addPaymentCondition(DbSession ds, facturacion.ent.PaymentCondition m) throws RemoteException, AppException { return licenseService.add(ds, m); }
    public void updatePaymentCondition(DbSession ds, facturacion.ent.PaymentCondition m) throws RemoteException, AppException { licenseService.update(ds, m); }
    /**
     * Despite its name, this deletes a PaymentCondition by id.
     */
    public void deleteMovimiento(DbSession ds, int id) throws RemoteException, AppException { licenseService.delete(ds, id); }

    /**
     * PrintConfig CRUD. getNuevoProducto returns the service's default config. saveClient adds and
     * returns the new id. insertClient updates an existing config, it does not insert.
     */
    public Vector getListaProductos(DbSession ds) throws RemoteException, AppException { return printConfigService.listAll(ds); }
    public PrintConfig getProducto(DbSession ds, int id) throws RemoteException, AppException { return printConfigService.findById(ds, id); }
    public PrintConfig getNuevoProducto(DbSession ds) throws RemoteException, AppException { return printConfigService.findDefault(ds); }
    public int saveClient(DbSession ds, PrintConfig p) throws RemoteException, AppException { return printConfigService.add(ds, p); }
    public void insertClient(DbSession ds, PrintConfig p) throws RemoteException, AppException { printConfigService.update(ds, p); }
    public void deletePrintConfig(DbSession ds, int id) throws RemoteException, AppException { printConfigService.delete(ds, id); }

    /**
     * ConsumoFolios book operations. saveDocument only loads the book for a date and writes
     * nothing. deleteImpuesto closes the book with that id. deleteCliente calls newVersion on it
     * rather than deleting.
     */
    public int createBook(DbSession ds, facturacion.servidor.ConsumoFolios b) throws RemoteException, AppException { return contractService.createBook(ds, b); }
    public facturacion.servidor.ConsumoFolios saveDocument(DbSession ds, DateValue d) throws RemoteException, AppException { return contractService.loadByDate(ds, d); }
    public facturacion.servidor.ConsumoFolios getImpuesto(DbSession ds, int id) throws RemoteException, AppException { return contractService.loadById(ds, id); }
    public void deleteImpuesto(DbSession ds, int id) throws RemoteException, AppException { contractService.closeBook(ds, id); }
    public void deleteCliente(DbSession ds, int id) throws RemoteException, AppException { contractService.newVersion(ds, id); }

    /**
     * Same rewind-before-return handling as getDetalleFactura, filtered by client and status.
     */
    public reutil.DataTable listByClientAndStatus(DbSession ds, int clientId, int status) throws RemoteException, AppException {
        reutil.DataTable table = currencies.listByClientAndStatus(ds, clientId, status);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    public reutil.DataTable listByClient(DbSession ds, int clientId) throws RemoteException, AppException {
        reutil.DataTable table = currencies.listByClient(ds, clientId);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    /**
     * ContactoCliente CRUD through the field named currencies. deleteProveedor removes a client
     * contact, not a supplier.
     */
    public facturacion.ent.ContactoCliente getProveedor(DbSession ds, int id) throws RemoteException, AppException { return currencies.loadContact(ds, id); }
    public String getProveedorNombre(DbSession ds, int id) throws RemoteException, AppException { return currencies.getContactName(ds, id); }
    public int createContact(DbSession ds, facturacion.ent.ContactoCliente c) throws RemoteException, AppException { return currencies.createContact(ds, c); }
    public void updateContact(DbSession ds, facturacion.ent.ContactoCliente c) throws RemoteException, AppException { currencies.updateContact(ds, c); }
    public void deleteProveedor(DbSession ds, int id) throws RemoteException, AppException { currencies.deleteContact(ds, id); }

    /**
     * Siguiente and Anterior return the ContactoCobranza after or before the given id, for
     * record-by-record browsing. deleteAlmacen deletes a ContactoCobranza.
     */
    public facturacion.ent.ContactoCobranza getContactoCobranza(DbSession ds, int id) throws RemoteException, AppException { return catalogs.getContactoCobranza(ds, id); }
    public facturacion.ent.ContactoCobranza getContactoCobranzaSiguiente(DbSession ds, int id) throws RemoteException, AppException { return catalogs.getContactoCobranzaSiguiente(ds, id); }
    public facturacion.ent.ContactoCobranza getContactoCobranzaAnterior(DbSession ds, int id) throws RemoteException, AppException { return catalogs.getContactoCobranzaAnterior(ds, id); }
    public int insertContactoCobranza(DbSession ds, facturacion.ent.ContactoCobranza c) throws RemoteException, AppException { return catalogs.insertContactoCobranza(ds, c); }
    public void updateContactoCobranza(DbSession ds, facturacion.ent.ContactoCobranza c) throws RemoteException, AppException { catalogs.updateContactoCobranza(ds, c); }
    public void deleteAlmacen(DbSession ds, int id) throws RemoteException, AppException { catalogs.deleteContactoCobranza(ds, id); }

    public facturacion.ent.ContactoConCliente getContactoConCliente(DbSession ds, int id) throws RemoteException, AppException { return contactoClienteDao.getContactoConCliente(ds, id); }
    public int insertContactoConCliente(DbSession ds, facturacion.ent.ContactoConCliente c) throws RemoteException, AppException { return contactoClienteDao.insertContactoConCliente(ds, c); }
    public void updateContactoConCliente(DbSession ds, facturacion.ent.ContactoConCliente c) throws RemoteException, AppException { contactoClienteDao.updateContactoConCliente(ds, c); }
    public void deleteContactoConCliente(DbSession ds, int id) throws RemoteException, AppException { contactoClienteDao.deleteContactoConCliente(ds, id); }

    /**
     * ContactoOtro rows through the field named measureService. The list is scoped to one
     * clientId, while single-row calls take the row id.
     */
    public Vector getListaSucursales(DbSession ds, int clientId) throws RemoteException, AppException { return measureService.listContactoOtro(ds, clientId); }
    public facturacion.ent.ContactoOtro getSucursal(DbSession ds, int id) throws RemoteException, AppException { return measureService.getContactoOtro(ds, id); }
    public int insertContactoOtro(DbSession ds, facturacion.ent.ContactoOtro c) throws RemoteException, AppException { return measureService.insertContactoOtro(ds, c); }
    public void updateContactoOtro(DbSession ds, facturacion.ent.ContactoOtro c) throws RemoteException, AppException { measureService.updateContactoOtro(ds, c); }
    public void deleteSucursal(DbSession ds, int id) throws RemoteException, AppException { measureService.deleteContactoOtro(ds, id); }

    /**
     * orderBy is passed straight through to the DAO; its accepted values are defined there.
     */
    public reutil.DataTable listContactoProveedores(DbSession ds, int clientId, int orderBy) throws RemoteException, AppException {
        reutil.DataTable table = colorService.listContactoProveedores(ds, clientId, orderBy);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    /**
     * Returns one supplier contact as a rewound DataTable rather than as an entity.
     */
    public reutil.DataTable getContactoProveedorTable(DbSession ds, int id) throws RemoteException, AppException {
        reutil.DataTable table = colorService.getContactoProveedorTable(ds, id);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    public facturacion.ent.ContactoProveedor getContactoProveedor(DbSession ds, int id) throws RemoteException, AppException { return colorService.getContactoProveedor(ds, id); }
    public int insertContactoProveedor(DbSession ds, facturacion.ent.ContactoProveedor c) throws RemoteException, AppException { return colorService.insertContactoProveedor(ds, c); }
    public void updateContactoProveedor(DbSession ds, facturacion.ent.ContactoProveedor c) throws RemoteException, AppException { colorService.updateContactoProveedor(ds, c); }
    public void deleteContactoProveedor(DbSession ds, int id) throws RemoteException, AppException { colorService.deleteContactoProveedor(ds, id); }

    /**
     * CorreccionCosto entries keyed by entry number. insertCorreccion returns a Vector from the
     * DAO, not a single id. deleteUsuario creates a revision of the entry instead of deleting it.
     */
    public facturacion.ent.CorreccionCosto getUsuario(DbSession ds, int entryId) throws RemoteException, AppException { return entryTypes.findByNumber(ds, entryId); }
    public Vector insertCorreccion(DbSession ds, facturacion.ent.CorreccionCosto a) throws RemoteException, AppException { return entryTypes.insert(ds, a); }
    public void updateCorreccion(DbSession ds, facturacion.ent.CorreccionCosto a) throws RemoteException, AppException { entryTypes.update(ds, a); }
    public void deleteUsuario(DbSession ds, int entryId) throws RemoteException, AppException { entryTypes.createRevision(ds, entryId); }
    /**
     * Argument order is new number first, then old number.
     */
    public void renumberCorreccion(DbSession ds, int newEntry, int oldEntry) throws RemoteException, AppException { entryTypes.renumber(ds, newEntry, oldEntry); }

    /**
     * Cotizacion operations are keyed by the pair (docNumber, docType). docNumber is a long and
     * must not be narrowed to int.
     */
    public void applyFresco(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { cityService.applyFresco(ds, docNumber, docType); }
    public void applyCongelado(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { cityService.applyCongelado(ds, docNumber, docType); }
    /**
     * Takes the detail lines to check and returns the rewound shortage table.
     */
    public reutil.DataTable checkStockShortage(DbSession ds, Vector details) throws RemoteException, AppException {
        reutil.DataTable table = cityService.checkStockShortage(ds, details);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }
    public boolean hasCotizacion(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { return cityService.hasCotizacion(ds, docNumber, docType); }
    /**
     * Applies one estado to every key in the Vector in a single service call. setEstado below is
     * the single-document form.
     */
    public void setEstadoMany(DbSession ds, Vector keys, int estado) throws RemoteException, AppException { cityService.setEstadoMany(ds, keys, estado); }
    public void setEstado(DbSession ds, long docNumber, int docType, int estado) throws RemoteException, AppException { cityService.setEstado(ds, docNumber, docType, estado); }
    public facturacion.ent.Cotizacion getCotizacion(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { return cityService.getCotizacion(ds, docNumber, docType); }
    /**
     * getCotizacion and getCabecera take the same key; the names suggest the full document versus
     * header only, but the service decides. getByRevision adds fileNumber to select one stored
     * revision.
     */
    public facturacion.ent.Cotizacion getCabecera(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { return cityService.getCabecera(ds, docNumber, docType); }
    public facturacion.ent.Cotizacion getByRevision(DbSession ds, long docNumber, int docType, int fileNumber) throws RemoteException, AppException { return cityService.getByRevision(ds, docNumber, docType, fileNumber); }
    public void updateCotizacion(DbSession ds, facturacion.ent.Cotizacion c) throws RemoteException, AppException { cityService.updateCotizacion(ds, c); }
    public void deleteCotizacion(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { cityService.deleteCotizacion(ds, docNumber, docType); }
    public void linkGuiaInterna(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { cityService.linkGuiaInterna(ds, docNumber, docType); }
    /**
     * includeDetalles is passed through and tells the service whether the detail lines are saved
     * along with the header.
     */
    public facturacion.ent.ResultadoCotizacion saveCotizacion(DbSession ds, facturacion.ent.Cotizacion cotizacion, boolean includeDetalles) throws RemoteException, AppException { return cityService.saveCotizacion(ds, cotizacion, includeDetalles); }
    public void createCotizacion(DbSession ds, long docNumber, int secuencia, DateValue fecha, int docType) throws RemoteException, AppException { cityService.createCotizacion(ds, docNumber, secuencia, fecha, docType); }
    public void anularCotizacion(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { cityService.anularCotizacion(ds, docNumber, docType); }
    /**
     * Moves a document from (current number, oldDocType) to (newDocNumber, newDocType). The old
     * number is not passed, so the service resolves it.
     */
    public void renumberCotizacion(DbSession ds, long newDocNumber, int newDocType, int oldDocType) throws RemoteException, AppException { cityService.renumberCotizacion(ds, newDocNumber, newDocType, oldDocType); }
    /**
     * withStock is forwarded and governs whether stock is considered when the detail's product
     * becomes code.
     */
    public void changeProductoDetalle(DbSession ds, facturacion.ent.DetalleDocumento d, int code, boolean withStock) throws RemoteException, AppException { cityService.changeProductoDetalle(ds, d, code, withStock); }
    /**
     * Links or unlinks a sale (ventaNumber, ventaTipo) to the cotizacion or guia given by the last
     * int.
     */
    public void linkDocument(DbSession ds, long ventaNumber, int ventaTipo, int cotizacion) throws RemoteException, AppException { cityService.linkDocument(ds, ventaNumber, ventaTipo, cotizacion); }
    public void unlinkDocument(DbSession ds, long ventaNumber, int ventaTipo, int guia) throws RemoteException, AppException { cityService.unlinkDocument(ds, ventaNumber, ventaTipo, guia); }
    public reutil.DataTable listDocumentosAsociados(DbSession ds, int docCode) throws RemoteException, AppException {
        reutil.DataTable table = cityService.listDocumentosAsociados(ds, docCode);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    /**
     * LedgerAccount access through the field named notaDebitoStore. getAccount and
     * getAccountByNumber are separate service calls on the same int. deleteCaja deletes a ledger
     * account.
     */
    public Vector listAccounts(DbSession ds, int condition) throws RemoteException, AppException { return notaDebitoStore.listAccounts(ds, condition); }
    public facturacion.ent.LedgerAccount getAccount(DbSession ds, int accountNumber) throws RemoteException, AppException { return notaDebitoStore.getAccount(ds, accountNumber); }
    public String getAccountName(DbSession ds, int item) throws RemoteException, AppException { return notaDebitoStore.getAccountName(ds, item); }
    public facturacion.ent.LedgerAccount getAccountByNumber(DbSession ds, int accountNumber) throws RemoteException, AppException { return notaDebitoStore.getAccountByNumber(ds, accountNumber); }
    public int addAccount(DbSession ds, facturacion.ent.LedgerAccount c) throws RemoteException, AppException { return notaDebitoStore.addAccount(ds, c); }
    public void updateAccount(DbSession ds, facturacion.ent.LedgerAccount c) throws RemoteException, AppException { notaDebitoStore.updateAccount(ds, c); }
    public void deleteCaja(DbSession ds, int item) throws RemoteException, AppException { notaDebitoStore.deleteAccount(ds, item); }

    /**
     * Mail checks for the email account selected by plantillaCodigo. billingRun and salida are
     * forwarded unchanged.
     */
    public void sendTestMail(DbSession ds, int plantillaCodigo, String billingRun, String salida) throws RemoteException, AppException { claveStore.sendTestMail(ds, plantillaCodigo, billingRun, salida); }
    public void testConnection(DbSession ds, int plantillaCodigo) throws RemoteException, AppException { claveStore.testConnection(ds, plantillaCodigo); }
    public void testReceive(DbSession ds, int plantillaCodigo) throws RemoteException, AppException { claveStore.testReceive(ds, plantillaCodigo); }
    /**
     * Same rewind handling. Accounts are searched by alias and item.
     */
    public reutil.DataTable searchAccounts(DbSession ds, String alias, int item) throws RemoteException, AppException {
        reutil.DataTable table = claveStore.searchAccounts(ds, alias, item);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }
    /**
     * Two readers for one key: getEmpresa returns getEmailAccount as stored, getEmailAccountMasked
     * the masked form. saveProvider, updateProvider and deleteEmpresa add, update and delete email
     * accounts.
     */
    public reutil.Clave getEmpresa(DbSession ds, int item) throws RemoteException, AppException { return claveStore.getEmailAccount(ds, item); }
    public reutil.Clave getEmailAccountMasked(DbSession ds, int item) throws RemoteException, AppException { return claveStore.getEmailAccountMasked(ds, item); }
    public int saveProvider(DbSession ds, reutil.Clave c) throws RemoteException, AppException { return claveStore.addEmailAccount(ds, c); }
    public void updateProvider(DbSession ds, reutil.Clave c) throws RemoteException, AppException { claveStore.updateEmailAccount(ds, c); }
    public void deleteEmpresa(DbSession ds, int item) throws RemoteException, AppException { claveStore.deleteEmailAccount(ds, item); }

    /**
     * OwnAccount access through the field named sectorService. getCaja, getCajaChica and
     * getDefaultOwnAccount take no id and return whichever account the service designates.
     */
    public Vector listOwnAccounts(DbSession ds, Vector a, int b) throws RemoteException, AppException { return sectorService.listAccounts(ds, a, b); }
    public facturacion.ent.OwnAccount getCaja(DbSession ds) throws RemoteException, AppException { return sectorService.getCaja(ds); }
    public facturacion.ent.OwnAccount getCajaChica(DbSession ds) throws RemoteException, AppException { return sectorService.getCajaChica(ds); }
    public facturacion.ent.OwnAccount getCajaById(DbSession ds, int id) throws RemoteException, AppException { return sectorService.getById(ds, id); }
    /**
     * Returns the account's display name, not a file path.
     */
    public String getRutaArchivo(DbSession ds, int id) throws RemoteException, AppException { return sectorService.getDisplayName(ds, id); }
    public int insertOwnAccount(DbSession ds, facturacion.ent.OwnAccount c) throws RemoteException, AppException { return sectorService.insertAccount(ds, c); }
    public void updateOwnAccount(DbSession ds, facturacion.ent.OwnAccount c) throws RemoteException, AppException { sectorService.updateAccount(ds, c); }
    public facturacion.ent.OwnAccount getDefaultOwnAccount(DbSession ds) throws RemoteException, AppException { return sectorService.getDefault(ds); }
    public void deleteOwnAccount(DbSession ds, int item) throws RemoteException, AppException { sectorService.deleteAccount(ds, item); }

    /**
     * Day closing. Each dated call has a no-argument twin for the current day (closeToday,
     * reopenToday); the service decides what "today" is.
     */
    public void updateOpeningAmount(DbSession ds, DateValue a, BigDecimal n) throws RemoteException, AppException { departmentService.updateOpeningAmount(ds, a, n); }
    public void closeDay(DbSession ds, DateValue a) throws RemoteException, AppException { departmentService.closeDay(ds, a); }
    public void closeToday(DbSession ds) throws RemoteException, AppException { departmentService.closeToday(ds); }
    public void reopenDay(DbSession ds, DateValue a) throws RemoteException, AppException { departmentService.reopenDay(ds, a); }
    public void reopenToday(DbSession ds) throws RemoteException, AppException { departmentService.reopenToday(ds); }

    /**
     * Bulk updates: one new date or account value is applied to every Deposito key in the Vector.
     */
    public void modificarFechaEnMasa(DbSession ds, Vector a, DateValue b) throws RemoteException, AppException { contratoStore.modificarFechaEnMasa(ds, a, b); }
    public void modificarCuentaEnMasa(DbSession ds, Vector a, int b) throws RemoteException, AppException { contratoStore.modificarCuentaEnMasa(ds, a, b); }
    /**
     * Returns a Deposito for the given item despite the "Recibo" name.
     */
    public facturacion.ent.Deposito getRecibo(DbSession ds, int item) throws RemoteException, AppException { return contratoStore.obtenerDeposito(ds, item); }
    public void actualizarDeposito(DbSession ds, facturacion.ent.Deposito deposito) throws RemoteException, AppException { contratoStore.actualizarDeposito(ds, deposito); }
    public void eliminarDeposito(DbSession ds, int id) throws RemoteException, AppException { contratoStore.eliminarDeposito(ds, id); }
    public int crearDeposito(DbSession ds, facturacion.ent.Deposito deposito) throws RemoteException, AppException { return contratoStore.crearDeposito(ds, deposito); }

    /**
     * ObservacionHojaVida CRUD through the field named fileService. addObservacion returns the
     * service's int.
     */
    public facturacion.ent.ObservacionHojaVida getObservacion(DbSession ds, int d) throws RemoteException, AppException { return fileService.getObservacion(ds, d); }
    public int addObservacion(DbSession ds, facturacion.ent.ObservacionHojaVida d) throws RemoteException, AppException { return fileService.addObservacion(ds, d); }
    public void updateObservacion(DbSession ds, facturacion.ent.ObservacionHojaVida d) throws RemoteException, AppException { fileService.updateObservacion(ds, d); }
    public void deleteObservacion(DbSession ds, int d) throws RemoteException, AppException { fileService.deleteObservacion(ds, d); }

    /**
     * deleteOldDoc removes one DeletedDoc by item, and deleteOldDocs removes each item in the
     * Vector in one call.
     */
    public facturacion.ent.DeletedDoc findDeletedDoc(DbSession ds, int item) throws RemoteException, AppException { return deletedDocDao.findDeletedDoc(ds, item); }
    public void deleteOldDoc(DbSession ds, int item) throws RemoteException, AppException { deletedDocDao.deleteOldDoc(ds, item); }
    public void deleteOldDocs(DbSession ds, Vector items) throws RemoteException, AppException { deletedDocDao.deleteOldDocs(ds, items); }

    /**
     * Finds a purchase id by folio, tipo, fecha, idc and idc2. findPurchaseId below drops fecha
     * and idc2. folio is a long in both.
     */
    public int findPurchaseIdByDate(DbSession ds, long folio, int tipo, DateValue fecha, int idc, long idc2) throws RemoteException, AppException { return purchaseDocService.findPurchaseIdByDate(ds, folio, tipo, fecha, idc, idc2); }
    public int findPurchaseId(DbSession ds, long folio, int tipo, int idc) throws RemoteException, AppException { return purchaseDocService.findPurchaseId(ds, folio, tipo, idc); }
    /**
     * Loads a PurchaseDoc by id despite the "PagoPendiente" name. deleteTurno deletes that
     * PurchaseDoc.
     */
    public facturacion.ent.PurchaseDoc getPagoPendiente(DbSession ds, int id) throws RemoteException, AppException { return purchaseDocService.loadPurchase(ds, id); }
    public void updatePurchase(DbSession ds, facturacion.ent.PurchaseDoc p) throws RemoteException, AppException { purchaseDocService.updatePurchase(ds, p); }
    public int insertPurchase(DbSession ds, facturacion.ent.PurchaseDoc p) throws RemoteException, AppException { return purchaseDocService.insertPurchase(ds, p); }
    public void deleteTurno(DbSession ds, int id) throws RemoteException, AppException { purchaseDocService.deletePurchase(ds, id); }

}
