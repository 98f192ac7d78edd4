package facturacion.servidor;

import facturacion.api.InvoicingService;
import reutil.DataTable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * RMI entry point for billing. Each method forwards to one delegate field and adds no logic of its
 * own, so validation and error handling live in the delegates. Extending UnicastRemoteObject
 * exports the instance when it is constructed. Every method takes the caller's DbSession because
 * this class holds no session of its own. An AppException from a delegate reaches the client
 * unchanged.
 */
public class BillingRemoteService extends UnicastRemoteObject implements InvoicingService{
/**
 * All delegates are created once per service instance and shared by every remote call. RMI may run
 * calls on separate threads at the same time, so any state a delegate keeps is seen by concurrent
 * callers.
 */
private AbonoCuentaDao abonoCuentaDao = new AbonoCuentaDao();
private AccountActivityDao accountActivityDao = new AccountActivityDao();
private DteReceptionService branchService = new DteReceptionService();
private AliasComunaDao aliasComunaDao = new AliasComunaDao();
private ArchiveStore billingService2 = new ArchiveStore();
private PdfStore pdfStore = new PdfStore();
private ClientAreaManager cajaStore = new ClientAreaManager();
private AreaService areaDelegate = new AreaService();
private AttendanceService customerService = new AttendanceService();
private UnusedPlaceholder impuestoStore = new UnusedPlaceholder();
private BlockExceptionService userService = new BlockExceptionService();
private ProductFeatureService accountService = new ProductFeatureService();
private CargoCuentaDao voucherService = new CargoCuentaDao();
private CargoDao cashService2 = new CargoDao();
private CartaPresentacionDao accounts = new CartaPresentacionDao();
private CasiDteDao branches = new CasiDteDao();
private QuoteCategoryStore bankService2 = new QuoteCategoryStore();
private CategoryStore contractService3 = new CategoryStore();
private CostCenterService costCenterService = new CostCenterService();
private CesionGenerator auditService = new CesionGenerator();
private CilindroDao bankService = new CilindroDao();
private CiudadDao ciudadDao = new CiudadDao();
private ClasificacionDao currencyService = new ClasificacionDao();
private ClienteServicio descuentoStore = new ClienteServicio();
private ComprobanteDao counters = new ComprobanteDao();
private ComunaService comunaService = new ComunaService();
private ConceptoContableService conceptoContableService = new ConceptoContableService();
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
private InventoryCrossing countryService = new InventoryCrossing();
private LedgerAccountService notaDebitoStore = new LedgerAccountService();
private EmailAccountService claveStore = new EmailAccountService();
private OwnAccountDao sectorService = new OwnAccountDao();
private OwnAccountExtras areaService = new OwnAccountExtras();
private DayClosing departmentService = new DayClosing();
/**
 * Every configuration, pricing and lookup call from getConfigCompraSimple through
 * buildDocumentRefLabel goes through this one DteImporter.
 */
private DteImporter reportDataService = new DteImporter();
private FeriadoDao exchangeService = new FeriadoDao();
private FolioManager statementService = new FolioManager();
private DeliveryMethodDao dunningService = new DeliveryMethodDao();
private FormulaAvdDao agingService = new FormulaAvdDao();
private FuturoContactoDao journalService = new FuturoContactoDao();
private GastoDao settingsService = new GastoDao();
private GerenciaStore gerenciaStore = new GerenciaStore();
private GiroStore giroStore = new GiroStore();
private GrupoClientesStore grupoClientesStore = new GrupoClientesStore();
private GuiaDespachoDao guiaDespachoDao = new GuiaDespachoDao();
private ReceptionGuideDao receptionGuideDao = new ReceptionGuideDao();
/**
 * Second dispatch-guide DAO. Calls routed here key a guide by (number, id) or (number, id, id2).
 * Calls to guiaDespachoDao use the full triple.
 */
private GuiaDespachoDao2 lines = new GuiaDespachoDao2();
    public facturacion.ent.ConfigCompraSimple getConfigCompraSimple(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadConfigCompraSimple(db);
    }   
    public facturacion.ent.ConfigNotaCredito getConfigNotaCredito(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadConfigNotaCredito(db);
    }   
    public facturacion.ent.ConfigNotaDebito getConfigNotaDebito(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadConfigNotaDebito(db);
    }   
    public facturacion.ent.ConfigMoneda getConfigMoneda(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadConfigMoneda(db);
    }   
    public facturacion.ent.ProductRepository getPurchaseSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadPurchaseSettings(db);
    }   
    public facturacion.ent.InvoiceSettings getInvoiceSettings(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadInvoiceSettings(db,id);
    }   
    public facturacion.ent.ShippingSettings getShippingSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadShippingSettings(db);
    }   
    public facturacion.ent.CreditNoteSettings getCreditNoteSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadCreditNoteSettings(db);
    }   
    public facturacion.ent.NoteDocSettings getNoteDocSettings(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadCreditNoteDocSettings(db,id);
    }   
    /**
     * Same return type and arguments as getNoteDocSettings. The two differ only in the delegate:
     * loadDebitNoteDocSettings here, loadCreditNoteDocSettings there.
     */
    public facturacion.ent.NoteDocSettings getNoteDocSettingsByIndex(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadDebitNoteDocSettings(db,id);
    }   
    public facturacion.ent.SaleOrderSettings getSaleOrderSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadSaleOrderSettings(db);
    }   
    public facturacion.ent.QuoteSettings getQuoteSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadQuoteSettings(db);
    }   
    public facturacion.ent.PriceSettings getPriceSettings(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      return reportDataService.loadPriceSettings(db,id,id2);
    }   
    public facturacion.ent.ClientProductPrice getClientProductPrice(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      return reportDataService.loadClientProductPrice(db,id,id2);
    }   
    public facturacion.ent.ProductDetail getProductDetail(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadProductDetail(db,id);
    }   
    public facturacion.ent.ProductOptionSettings getProductOptionSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadProductOptionSettings(db);
    }   
    public facturacion.ent.ClientSaleData getClientSaleData(reutil.DbSession db,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      return reportDataService.loadClientSaleData(db,id,id2,id3);
    }   
    public facturacion.ent.DocumentContext getDocumentContext(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      return reportDataService.loadDocumentContext(db,id,id2);
    }   
    public facturacion.ent.Patente getPatente(reutil.DbSession db,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      return reportDataService.loadPatente(db,id,id2,id3);
    }   
    public facturacion.ent.NotaVenta getNotaVenta(reutil.DbSession db,long number,int id,int id2)throws RemoteException,reutil.AppException{
      return reportDataService.loadNotaVenta(db,number,id,id2);
    }   
    public facturacion.ent.Documento getDocumento(reutil.DbSession db,long number,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadDocumento(db,number,id);
    }   
    public facturacion.ent.UserCategory getUserCategory(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadUserCategory(db);
    }   
    public facturacion.ent.PricingInfo getPricingInfo(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadPricingInfo(db, id);
    }   
    public facturacion.ent.DocumentLookup getDocumentLookup(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      // Goes to loadPricingContext, not a method named after DocumentLookup.
      return reportDataService.loadPricingContext(db, id);
    }   
    public facturacion.ent.PricingDefaults getPricingDefaults(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadPricingDefaults(db);
    }   
    public facturacion.ent.ClientRequirements getClientRequirements(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return reportDataService.loadClientRequirements(db);
    }   
    public facturacion.ent.ClientData getClientData(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadClientData(db, id);
    }   
    public facturacion.ent.SupplierData getSupplierData(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadSupplierData(db, id);
    }   
    public facturacion.ent.ProductData getProductData(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return reportDataService.loadProductData(db, id);
    }   
    /**
     * Differs from buildDocumentRefLabel only in the delegate, updateDetailProduct rather than
     * updateDetailProduct2. The ids and both flags pass through unchanged, and the returned text
     * is whatever the delegate builds.
     */
    public java.lang.String buildDocumentRefText(reutil.DbSession db,facturacion.ent.DocumentRef documentRef,int id,int id2,boolean flag,boolean flag2)throws RemoteException,reutil.AppException{
      return reportDataService.updateDetailProduct(db, documentRef, id, id2, flag, flag2);
    }   
    public java.lang.String buildDocumentRefLabel(reutil.DbSession db,facturacion.ent.DocumentRef documentRef,int id,int id2,boolean flag,boolean flag2)throws RemoteException,reutil.AppException{
      return reportDataService.updateDetailProduct2(db, documentRef, id, id2, flag, flag2);
    }   
    public java.util.Vector listVector(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return exchangeService.listFeriados(db);
    }   
    public facturacion.ent.Feriado getFeriado(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return exchangeService.getFeriado(db, id);
    }   
    /**
     * Feriados, delivery methods, FormulaAvd, future contacts, gerencias, giros and client groups
     * follow one mapping. save* forwards to the delegate's update method. count* forwards to its
     * insert method and returns that int. delete* takes the row id.
     */
    public void saveFeriado(reutil.DbSession db,facturacion.ent.Feriado feriado)throws RemoteException,reutil.AppException{
      exchangeService.updateFeriado(db, feriado);
    }   
    public int countFeriado(reutil.DbSession db,facturacion.ent.Feriado feriado)throws RemoteException,reutil.AppException{
      // Returns the int produced by insertFeriado, passed back as is.
      return exchangeService.insertFeriado(db, feriado);
    }   
    public void deleteFeriado(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      exchangeService.deleteFeriado(db, id);
    }   
    // best-effort rewind of the table; errors are ignored
    public reutil.DataTable fetchFolioRanges(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{DataTable stmTable=statementService.listFoliosBySucursal(db, id);try{stmTable.rewind();}catch(Exception ignored){}return stmTable;
    }   
    /**
     * Same rewind as fetchFolioRanges, but over listFolioRanges instead of listFoliosBySucursal. A
     * null table makes rewind throw NullPointerException. The catch swallows it, so null goes back
     * to the client as is.
     */
    public reutil.DataTable fetchFolioRangesAlt(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{DataTable stmTable=statementService.listFolioRanges(db, id);try{stmTable.rewind();}catch(Exception ignored){}return stmTable;
    }   
    public void saveFolioRange(reutil.DbSession db,facturacion.ent.FolioRange2 folioRange)throws RemoteException,reutil.AppException{
      statementService.addFolioRange(db, folioRange);
    }   
    public void updateFolioRange(reutil.DbSession db,facturacion.ent.FolioRange2 folioRange)throws RemoteException,reutil.AppException{
      // Routes to removeFolioRange with the whole FolioRange2. No update method is called from
      // here.
      statementService.removeFolioRange(db, folioRange);
    }   
    public void saveFolioRangeList(reutil.DbSession db,int id,java.util.Vector items)throws RemoteException,reutil.AppException{
      // Routes to removeFolioNumbers with id and the Vector unchanged. An empty or null Vector is
      // not checked here.
      statementService.removeFolioNumbers(db, id, items);
    }   
    public java.util.Vector listDeliveryMethods(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return dunningService.listDeliveryMethods(db, id);
    }   
    public facturacion.ent.DeliveryMethod getDeliveryMethod(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return dunningService.getDeliveryMethod(db, id);
    }   
    public void saveDeliveryMethod(reutil.DbSession db,facturacion.ent.DeliveryMethod deliveryMethod)throws RemoteException,reutil.AppException{
      dunningService.updateDeliveryMethod(db, deliveryMethod);
    }   
    public int countDeliveryMethod(reutil.DbSession db,facturacion.ent.DeliveryMethod deliveryMethod)throws RemoteException,reutil.AppException{
      return dunningService.insertDeliveryMethod(db, deliveryMethod);
    }   
    public void deleteDeliveryMethod(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      dunningService.deleteDeliveryMethod(db, id);
    }   
    public facturacion.ent.FormulaAvd getFormulaAvd(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return agingService.getFormulaAvd(db, id);
    }   
    public int countFormulaAvd(reutil.DbSession db,facturacion.ent.FormulaAvd formulaAvd)throws RemoteException,reutil.AppException{
      return agingService.insertFormulaAvd(db, formulaAvd);
    }   
    public void saveFormulaAvd(reutil.DbSession db,facturacion.ent.FormulaAvd formulaAvd)throws RemoteException,reutil.AppException{
      agingService.updateFormulaAvd(db, formulaAvd);
    }   
    public void deleteFormulaAvd(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      agingService.deleteFormulaAvd(db, id);
    }   
    public java.util.Vector listFuturoContacto(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return journalService.listContactosCliente(db, id);
    }   
    public facturacion.ent.FuturoContacto getFuturoContacto(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return journalService.getFuturoContacto(db, id);
    }   
    public int countFuturoContacto(reutil.DbSession db,facturacion.ent.FuturoContacto futuroContacto)throws RemoteException,reutil.AppException{
      return journalService.insertFuturoContacto(db, futuroContacto);
    }   
    public void saveFuturoContacto(reutil.DbSession db,facturacion.ent.FuturoContacto futuroContacto)throws RemoteException,reutil.AppException{
      journalService.updateFuturoContacto(db, futuroContacto);
    }   
    public void deleteFuturoContacto(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      journalService.deleteFuturoContacto(db, id);
    }   
    public java.util.Vector listGastoByPayment(reutil.DbSession db,facturacion.ent.Gasto gasto,facturacion.ent.Payment payment)throws RemoteException,reutil.AppException{
      // Forwards the expense together with its payment to registerGasto and returns the Vector
      // that call yields.
      return settingsService.registerGasto(db, gasto, payment);
    }   
    public void deleteGastoAt(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      settingsService.deleteGasto(db, id);
    }   
    public facturacion.ent.Gasto getGasto(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return settingsService.getGasto(db, id);
    }   
    public void saveGastoWithPayment(reutil.DbSession db,facturacion.ent.Gasto gasto,facturacion.ent.Payment payment)throws RemoteException,reutil.AppException{
      // The payment travels with the expense on update as well, matching listGastoByPayment.
      settingsService.updateGasto(db, gasto, payment);
    }   
    public java.util.Vector listGerencia(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return gerenciaStore.list(db, id);
    }   
    public facturacion.ent.Gerencia getGerencia(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return gerenciaStore.get(db, id);
    }   
    public java.lang.String getGerenciaText(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return gerenciaStore.getNombre(db, id);
    }   
    public int countGerencia(reutil.DbSession db,facturacion.ent.Gerencia gerencia)throws RemoteException,reutil.AppException{
      return gerenciaStore.insert(db, gerencia);
    }   
    public void saveGerencia(reutil.DbSession db,facturacion.ent.Gerencia gerencia)throws RemoteException,reutil.AppException{
      gerenciaStore.update(db, gerencia);
    }   
    public void deleteGerencia(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      gerenciaStore.delete(db, id);
    }   
    public facturacion.ent.Giro getGiro(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      // Reads through get2. The other giro calls use update, delete and insert.
      return giroStore.get2(db, id);
    }   
    public void saveGiro(reutil.DbSession db,facturacion.ent.Giro giro)throws RemoteException,reutil.AppException{
      giroStore.update(db, giro);
    }   
    public void deleteGiro(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      giroStore.delete(db, id);
    }   
    public int countGiro(reutil.DbSession db,facturacion.ent.Giro giro)throws RemoteException,reutil.AppException{
      return giroStore.insert(db, giro);
    }   
    public java.util.Vector listGrupoClientes(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return grupoClientesStore.list(db, id);
    }   
    public facturacion.ent.GrupoClientes getGrupoClientes(reutil.DbSession db)throws RemoteException,reutil.AppException{
      // Takes no id and returns getDefault's group. getGrupoClientesAt fetches by id.
      return grupoClientesStore.getDefault(db);
    }   
    public facturacion.ent.GrupoClientes getGrupoClientesAt(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return grupoClientesStore.get(db, id);
    }   
    public int countGrupoClientes(reutil.DbSession db,facturacion.ent.GrupoClientes grupoClientes)throws RemoteException,reutil.AppException{
      return grupoClientesStore.insert(db, grupoClientes);
    }   
    public void saveGrupoClientes(reutil.DbSession db,facturacion.ent.GrupoClientes grupoClientes)throws RemoteException,reutil.AppException{
      grupoClientesStore.update(db, grupoClientes);
    }   
    public void deleteGrupoClientes(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      grupoClientesStore.delete(db, id);
    }   
    /**
     * The table is rewound before it is returned. Any exception from rewind is swallowed,
     * including the NullPointerException from a null table, and the table goes back unchanged.
     */
    public reutil.DataTable fetchDocumentosAsociados(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{DataTable guiaTable=guiaDespachoDao.getDocumentosAsociados(db, id);try{guiaTable.rewind();}catch(Exception ignored){}return guiaTable;
    }   
    public void saveGuiaLists(reutil.DbSession db,long number,int id,int id2,java.util.Vector items,java.util.Vector items2)throws RemoteException,reutil.AppException{
      guiaDespachoDao.updateGuiaConDetalles(db, number, id, id2, items, items2);
    }   
    /**
     * guiaDespachoDao addresses a guide by number plus two ints. The same triple selects it in
     * getGuia, getDocumentRef and deleteGuiaAt.
     */
    public boolean checkGuia(reutil.DbSession db,long number,int id,int id2)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.existeGuia(db, number, id, id2);
    }   
    public facturacion.ent.GuiaDespacho getGuia(reutil.DbSession db,long number,int id,int id2)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getGuia(db, number, id, id2);
    }   
    public facturacion.ent.DocumentRef getDocumentRef(reutil.DbSession db,long number,int id,int id2)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getGuiaResumen(db, number, id, id2);
    }   
    /**
     * Only number and id here. Suppliers are looked up without id2.
     */
    public java.util.Vector listVectorByLong(reutil.DbSession db,long number,int id)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getProveedoresDeGuia(db, number, id);
    }   
    public void saveGuia(reutil.DbSession db,facturacion.ent.GuiaDespacho guia)throws RemoteException,reutil.AppException{
      guiaDespachoDao.actualizarGuia(db, guia);
    }   
    public void deleteGuiaAt(reutil.DbSession db,long number,int id,int id2)throws RemoteException,reutil.AppException{
      guiaDespachoDao.deleteGuia(db, number, id, id2);
    }   
    /**
     * Takes two Vectors, passed to registrarGuia in the order given. buildCotizacionRefFromVector
     * is the single-Vector form on the other DAO.
     */
    public facturacion.ent.CotizacionRef buildCotizacionRef(reutil.DbSession db,facturacion.ent.GuiaDespacho guia,java.util.Vector items,java.util.Vector items2)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.registrarGuia(db, guia, items, items2);
    }   
    public void applyGuia(reutil.DbSession db,long number,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      // applyGuia and applyGuiaAlt take identical arguments and differ only in the delegate:
      // relacionarDocumento here, desrelacionarDocumento there.
      guiaDespachoDao.relacionarDocumento(db, number, id, id2, id3);
    }   
    public void applyGuiaAlt(reutil.DbSession db,long number,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      guiaDespachoDao.desrelacionarDocumento(db, number, id, id2, id3);
    }   
    public java.util.Vector listVectorByInt(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getGuiasPendientes(db, id);
    }   
    public java.util.Vector listForDocumentRef(reutil.DbSession db,facturacion.ent.DocumentRef documentRef)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getFacturasDeGuia(db, documentRef);
    }   
    public void revertGuia(reutil.DbSession db,long number,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      // Routes to cambiarNumero. id3 comes after the guide key (number, id, id2).
      guiaDespachoDao.cambiarNumero(db, number, id, id2, id3);
    }   
    public void finishGuia(reutil.DbSession db,long number,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      // Routes to cambiarTipo with the same argument layout as revertGuia.
      guiaDespachoDao.cambiarTipo(db, number, id, id2, id3);
    }   
    public void applyDetalleDocumento(reutil.DbSession db,facturacion.ent.DetalleDocumento detalle,int id,boolean flag)throws RemoteException,reutil.AppException{
      // flag and id go unchanged to updateDetalleProducto along with the detail.
      guiaDespachoDao.updateDetalleProducto(db, detalle, id, flag);
    }   
    public void closeGuia(reutil.DbSession db,long number,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      // Routes to setFacturada with the guide key followed by id3.
      guiaDespachoDao.setFacturada(db, number, id, id2, id3);
    }   
    /**
     * Reception-guide detail calls share the key (id, id2, id3). This one calls markWorked.
     */
    public void applyAmount(reutil.DbSession db,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      receptionGuideDao.markWorked(db, id, id2, id3);
    }   
    /**
     * addAmount, subtractAmount and setAmount forward amount untouched, with no null, sign or
     * scale check here. Their delegates are updateReprocessQuantity, updateDetailQuantity and
     * addDetail respectively.
     */
    public void addAmount(reutil.DbSession db,int id,int id2,int id3,java.math.BigDecimal amount)throws RemoteException,reutil.AppException{
      receptionGuideDao.updateReprocessQuantity(db, id, id2, id3, amount);
    }   
    public void subtractAmount(reutil.DbSession db,int id,int id2,int id3,java.math.BigDecimal amount)throws RemoteException,reutil.AppException{
      receptionGuideDao.updateDetailQuantity(db, id, id2, id3, amount);
    }   
    public void setAmount(reutil.DbSession db,int id,int id2,int id3,java.math.BigDecimal amount)throws RemoteException,reutil.AppException{
      receptionGuideDao.addDetail(db, id, id2, id3, amount);
    }   
    public void resetAmount(reutil.DbSession db,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      // Calls deleteDetail for the same (id, id2, id3) key used by the amount methods.
      receptionGuideDao.deleteDetail(db, id, id2, id3);
    }   
    public int countAmounts(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      // Returns nextNumber's value for id.
      return receptionGuideDao.nextNumber(db, id);
    }   
    public facturacion.ent.ReceptionGuide getReceptionGuide(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      return receptionGuideDao.getGuide(db, id, id2);
    }   
    public int countReceptionGuide(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      // Returns getClientArea's int for the (id, id2) guide.
      return receptionGuideDao.getClientArea(db, id, id2);
    }   
    public java.util.Vector listReceptionGuides(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return receptionGuideDao.getAvailableDetails(db, id);
    }   
    public void saveReceptionGuide(reutil.DbSession db,facturacion.ent.ReceptionGuide receptionGuide)throws RemoteException,reutil.AppException{
      // Calls createGuide. updateReceptionGuide is the path to updateGuide.
      receptionGuideDao.createGuide(db, receptionGuide);
    }   
    public void deleteReceptionGuideAt(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      // Calls annulGuide. finishReceptionGuide is the method that calls deleteGuide.
      receptionGuideDao.annulGuide(db, id, id2);
    }   
    public void applyReceptionGuideWith(reutil.DbSession db,int id,int id2,reutil.DateValue dateValue)throws RemoteException,reutil.AppException{
      // Pairs with resetReceptionGuide, which calls deleteAnnulled with the same two ids.
      // dateValue is forwarded without a check.
      receptionGuideDao.createAnnulled(db, id, id2, dateValue);
    }   
    public void resetReceptionGuide(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      receptionGuideDao.deleteAnnulled(db, id, id2);
    }   
    public void updateReceptionGuide(reutil.DbSession db,facturacion.ent.ReceptionGuide receptionGuide)throws RemoteException,reutil.AppException{
      receptionGuideDao.updateGuide(db, receptionGuide);
    }   
    public void saveCruceGuiaRecepcion(reutil.DbSession db,facturacion.ent.CruceGuiaRecepcion cruce)throws RemoteException,reutil.AppException{
      receptionGuideDao.addCrossing(db, cruce);
    }   
    public void applyReceptionGuideAlt(reutil.DbSession db,int id,int id2,int id3)throws RemoteException,reutil.AppException{
      // Calls renumberGuide. id3 follows the (id, id2) guide key.
      receptionGuideDao.renumberGuide(db, id, id2, id3);
    }   
    public void finishReceptionGuide(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      receptionGuideDao.deleteGuide(db, id, id2);
    }   
    public long getLong(reutil.DbSession db, int id)throws RemoteException,reutil.AppException{
      // Returns getNumeroGuia's long for id.
      return lines.getNumeroGuia(db,id);
    }   
    public void applyLongAmount(reutil.DbSession db,long number,int id,int id2,java.math.BigDecimal amount)throws RemoteException,reutil.AppException{
      // Guide key (number, id, id2) with the delivered amount forwarded untouched.
      lines.actualizarCantidadEntregada(db, number, id, id2, amount);
    }   
    public java.lang.String getText(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      return lines.getNumerosDocumento(db, id, id2);
    }   
    public void applyVector(reutil.DbSession db,java.util.Vector items,int id)throws RemoteException,reutil.AppException{
      // Calls cambiarModalidad with the Vector and id as given.
      lines.cambiarModalidad(db, items, id);
    }   
    public void applyLong(reutil.DbSession db,long number,int id,int id2)throws RemoteException,reutil.AppException{
      // Calls cambiarCliente. id2 follows the (number, id) guide key.
      lines.cambiarCliente(db, number, id, id2);
    }   
    public void transferDetalleRef(reutil.DbSession db,facturacion.ent.DetalleRef detalleRef,facturacion.ent.DetalleRef detalleRef2,java.math.BigDecimal amount)throws RemoteException,reutil.AppException{
      // transferDetalleRef and reverseDetalleRef take identical arguments and differ only in the
      // delegate: relacionarCantidad here, relacionarCantidadDoc there. detalleRef and detalleRef2
      // keep the order the caller gives.
      lines.relacionarCantidad(db, detalleRef, detalleRef2, amount);
    }   
    public void reverseDetalleRef(reutil.DbSession db,facturacion.ent.DetalleRef detalleRef,facturacion.ent.DetalleRef detalleRef2,java.math.BigDecimal amount)throws RemoteException,reutil.AppException{
      lines.relacionarCantidadDoc(db, detalleRef, detalleRef2, amount);
    }   
    public void applyDetalleRef(reutil.DbSession db,facturacion.ent.DetalleRef detalleRef,java.math.BigDecimal amount)throws RemoteException,reutil.AppException{
      // One detail and one amount. processVector is the Vector form that calls cuadrarDetalles.
      lines.cuadrarDetalle(db, detalleRef, amount);
    }   
    public void processVector(reutil.DbSession db,java.util.Vector items)throws RemoteException,reutil.AppException{
      // processVector and processVectorAlt pass the same Vector to cuadrarDetalles and
      // descuadrarDetalles respectively.
      lines.cuadrarDetalles(db, items);
    }   
    public void processVectorAlt(reutil.DbSession db,java.util.Vector items)throws RemoteException,reutil.AppException{
      lines.descuadrarDetalles(db, items);
    }   
    public void processVectorThird(reutil.DbSession db,java.util.Vector items)throws RemoteException,reutil.AppException{
      // Calls eliminarRelaciones with the Vector as given.
      lines.eliminarRelaciones(db, items);
    }   
    public long getLongByPair(reutil.DbSession db,int id,int id2)throws RemoteException,reutil.AppException{
      // Returns the long from generarFolio for (id, id2).
      return lines.generarFolio(db, id, id2);
    }   
    public reutil.RecordSet getRecordSet(reutil.DbSession db,java.util.Vector items)throws RemoteException,reutil.AppException{
      // The RecordSet comes from getOrdenesCompra for the given Vector.
      return lines.getOrdenesCompra(db, items);
    }   
    public facturacion.ent.GuiaDespacho getGuiaByLong(reutil.DbSession db,long number,int id)throws RemoteException,reutil.AppException{
      return lines.getGuia(db, number, id);
    }   
    public facturacion.ent.GuiaDespacho getGuiaAlt(reutil.DbSession db,long number,int id)throws RemoteException,reutil.AppException{
      // getGuiaByLong and getGuiaAlt share the (number, id) key. This one calls getGuiaCompleta,
      // the other getGuia.
      return lines.getGuiaCompleta(db, number, id);
    }   
    public void updateGuiaAlt(reutil.DbSession db,facturacion.ent.GuiaDespacho guia)throws RemoteException,reutil.AppException{
      lines.actualizarGuia(db, guia);
    }   
    public void applyGuiaList(reutil.DbSession db,long number,int id,int id2,java.util.Vector items)throws RemoteException,reutil.AppException{
      // Calls actualizarSeries with the Vector for the guide (number, id, id2).
      lines.actualizarSeries(db, number, id, id2, items);
    }   
    /**
     * Only two keys (number, id), routed to lines. deleteGuiaAt needs three and goes to
     * guiaDespachoDao.
     */
    public void finishLong(reutil.DbSession db,long number,int id)throws RemoteException,reutil.AppException{
      lines.eliminarGuia(db, number, id);
    }   
    /**
     * Single-Vector form of buildCotizacionRef, routed to lines.registrarGuia instead of
     * guiaDespachoDao.
     */
    public facturacion.ent.CotizacionRef buildCotizacionRefFromVector(reutil.DbSession db,facturacion.ent.GuiaDespacho guia,java.util.Vector items)throws RemoteException,reutil.AppException{
      return lines.registrarGuia(db, guia, items);
    }   
    public void resetLong(reutil.DbSession db,long number,int id,int id2)throws RemoteException,reutil.AppException{
      // Calls relacionarDocumento on lines with three keys. applyGuia calls the guiaDespachoDao
      // method of the same name with four.
      lines.relacionarDocumento(db, number, id, id2);
    }   
    public void applyVectorFlag(reutil.DbSession db,java.util.Vector items,int id,boolean flag)throws RemoteException,reutil.AppException{
      // Calls relacionarDocs with the Vector, id and flag as given.
      lines.relacionarDocs(db, items, id, flag);
    }   
    public void applyLongFlag(reutil.DbSession db,long number,int id,int id2,boolean flag)throws RemoteException,reutil.AppException{
      // Calls cambiarSucursal with the guide key and flag unchanged.
      lines.cambiarSucursal(db, number, id, id2, flag);
    }
}
