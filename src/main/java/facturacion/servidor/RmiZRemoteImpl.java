/*
 * Every public method is a one-line relay: arguments go, in order and unchecked, to one helper
 * held in a field, and the helper's result or exception comes back unchanged, since nothing here
 * catches AppException or RemoteException. The helpers are created once per remote object and
 * shared by all remote calls, so whatever state they keep is common to every client. Because RMI
 * sends non-remote arguments as serialized copies, a helper's changes to an argument object never
 * reach the client, which must rely on return values such as generated ids. Field-name prefixes
 * separate helper methods whose parameter lists would clash, while plain names like insert, update
 * or annul remain overloads picked by argument type on the client.
 */
package facturacion.servidor;

import facturacion.ent.AbonoDetallado;
import facturacion.ent.AccountChargeType;
import facturacion.ent.AccountingPeriod;
import facturacion.ent.AdjustmentNote;
import facturacion.ent.Auction;
import facturacion.ent.BalanceEntry;
import facturacion.ent.BankTransfer;
import facturacion.ent.BookLayout;
import facturacion.ent.Brand;
import facturacion.ent.CELayout;
import facturacion.ent.CargoDetallado;
import facturacion.ent.Category;
import facturacion.ent.CharacteristicValue;
import facturacion.ent.CommissionListRef;
import facturacion.ent.CommissionRule;
import facturacion.ent.CommissionRule2;
import facturacion.ent.ConfigImpresionCotizacion;
import facturacion.ent.ConfigImpresionGasto;
import facturacion.ent.ConfigImpresionNotaVenta;
import facturacion.ent.ConfigImpresionOtta;
import facturacion.ent.ConfigImpresionPagoC;
import facturacion.ent.ConjuntoLogos;
import facturacion.ent.ConsumptionVoucher;
import facturacion.ent.CornerPrintLayout;
import facturacion.ent.CorreccionCosto;
import facturacion.ent.CostoProveedor;
import facturacion.ent.CotParcialLayout;
import facturacion.ent.CotizacionRef;
import facturacion.ent.Country;
import facturacion.ent.CustomerType;
import facturacion.ent.DatosSesion;
import facturacion.ent.DeletedPayment;
import facturacion.ent.DeliveryPlace;
import facturacion.ent.DeliveryPlaceType;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.DetalleVD;
import facturacion.ent.DieType;
import facturacion.ent.DispatchOrder;
import facturacion.ent.DocumentRef;
import facturacion.ent.ElectronicDocType;
import facturacion.ent.EntradaNote;
import facturacion.ent.ExpenseType;
import facturacion.ent.FormatoValor;
import facturacion.ent.GrLayout;
import facturacion.ent.GruaOrder;
import facturacion.ent.GuiaInterna;
import facturacion.ent.HvObservationType;
import facturacion.ent.ImpresionConfig;
import facturacion.ent.ImpresionPosiciones;
import facturacion.ent.InfoDoc;
import facturacion.ent.InfoImpuestosProducto;
import facturacion.ent.InventoryCount;
import facturacion.ent.InvoiceLayout;
import facturacion.ent.LetterFormLayout;
import facturacion.ent.LetterLayout;
import facturacion.ent.LetterLayout2;
import facturacion.ent.LotStockDocument;
import facturacion.ent.OftLayout;
import facturacion.ent.OpcionesOC;
import facturacion.ent.OpcionesStock;
import facturacion.ent.OpcionesUsuario;
import facturacion.ent.OrdenCompra;
import facturacion.ent.OrdenTrabajo;
import facturacion.ent.OrderStatus;
import facturacion.ent.OtOrvPrintLayout;
import facturacion.ent.OtgLayout;
import facturacion.ent.PagoVLayout;
import facturacion.ent.Payment;
import facturacion.ent.PaymentSummary;
import facturacion.ent.PcStation;
import facturacion.ent.PlantillaDescripcion;
import facturacion.ent.PonderamientoPxc;
import facturacion.ent.Port;
import facturacion.ent.Press;
import facturacion.ent.PriceList;
import facturacion.ent.PrintLayout;
import facturacion.ent.PrintLayout2;
import facturacion.ent.PrintLayoutOC;
import facturacion.ent.PrintLayoutOCParcial;
import facturacion.ent.PrintLayoutOT;
import facturacion.ent.PrintLayoutTI;
import facturacion.ent.PrintLayoutVA;
import facturacion.ent.PrintLayoutVC;
import facturacion.ent.PrintLayoutVD;
import facturacion.ent.PrintLayoutVE;
import facturacion.ent.PrintLayoutVS;
import facturacion.ent.PrintLayoutVT;
import facturacion.ent.PrintPosisLayout;
import facturacion.ent.PrintProfile;
import facturacion.ent.Product;
import facturacion.ent.ProductoCambio;
import facturacion.ent.QuotationRequest;
import facturacion.ent.RecargoOTGConfig;
import facturacion.ent.RendicionFondos;
import facturacion.ent.RespuestaSolicitud;
import facturacion.ent.ResultadoAlta;
import facturacion.ent.ResumenTotales;
import facturacion.ent.Retencion;
import facturacion.ent.RetiroPago;
import facturacion.ent.RevisionRecord;
import facturacion.ent.RutaDespacho;
import facturacion.ent.SectorDespacho;
import facturacion.ent.SeguroVenta;
import facturacion.ent.Semana;
import facturacion.ent.SimpleVehicle;
import facturacion.ent.SinCreditoAuthorization;
import facturacion.ent.SinCreditoRequest;
import facturacion.ent.SolicitudCot;
import facturacion.ent.SolicitudPrecioBajo;
import facturacion.ent.SpecialLayout;
import facturacion.ent.Supplier;
import facturacion.ent.Sustrato;
import facturacion.ent.TaxDocument;
import facturacion.ent.TerminoPago;
import facturacion.ent.TipoAbonoCuenta;
import facturacion.ent.ToolType;
import facturacion.ent.ValeDevolucion;
import facturacion.ent.ValeTraspaso;
import facturacion.ent.Vehicle;
import facturacion.ent.Vendedor;
import facturacion.ent.WorkOrder;
import facturacion.ent.WorkOrder2;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Vector;
import reutil.AppException;
import reutil.AttachmentFile;
import reutil.BranchInfo;
import reutil.CodImp;
import reutil.Company;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.FileDocument;
import reutil.OpcionesInforme;
import reutil.PropertyBag;
import reutil.Region;
import reutil.SqlTime;
import reutil.SucursalData;

/**
 * Remote object bound as "RMIz": the O to Z services, by the Spanish names of their domains, that RMI does not front, and the public session-taking methods of the other services that nothing else reaches. Each call hands the caller's DbSession on to
 * the class that does the work; returned tables are prepared for transfer, and a failure
 * while preparing them is ignored. Generated from the signatures of the classes it fronts.
 */
public class RmiZRemoteImpl extends java.rmi.server.UnicastRemoteObject implements facturacion.remoto.InvoicingServiceZ {
    /**
     * Exports this object through UnicastRemoteObject on the given port, where 0 lets the RMI
     * runtime choose a free one; a failed export surfaces as the RemoteException. By the
     * language's rules the helper fields below are initialised only after this super call returns.
     */
    public RmiZRemoteImpl(int port) throws RemoteException {
        super(port);
    }

    /**
     * Helper fields are assigned once per remote object and never replaced; each delegating method
     * reaches exactly one of them, so a change to a helper's behaviour affects every remote name
     * that points at it. None is static, so a second RmiZRemoteImpl gets its own set.
     */
    private AccountChargeTypeService accountChargeTypeService = new AccountChargeTypeService();
    private AdjustmentRevisionService adjustmentRevisionService = new AdjustmentRevisionService();
    private AdjustmentVoucherDb adjustmentVoucherDb = new AdjustmentVoucherDb();
    private CharacteristicValueDao characteristicValueDao = new CharacteristicValueDao();
    /**
     * codigoSecuencia backs the largest block of methods below, the company-wide option getters
     * and savers plus the UF, dollar, euro and UTM value tables; only those table-returning
     * getters are routed through transfer.
     */
    private CodigoSecuencia codigoSecuencia = new CodigoSecuencia();
    private CommissionRuleDao commissionRuleDao = new CommissionRuleDao();
    private CommissionRuleService commissionRuleService = new CommissionRuleService();
    private CompanyDao companyDao = new CompanyDao();
    private ConsumptionVoucherService consumptionVoucherService = new ConsumptionVoucherService();
    private CorreccionCostoDao2 correccionCostoDao2 = new CorreccionCostoDao2();
    private CountryService countryService = new CountryService();
    private CreditNoteRequestStore creditNoteRequestStore = new CreditNoteRequestStore();
    private CustomerTypeService customerTypeService = new CustomerTypeService();
    private DeletedPaymentStore deletedPaymentStore = new DeletedPaymentStore();
    private DeletedSupplierPaymentStore deletedSupplierPaymentStore = new DeletedSupplierPaymentStore();
    private DeliveryPlaceService deliveryPlaceService = new DeliveryPlaceService();
    private DeliveryPlaceTypeService deliveryPlaceTypeService = new DeliveryPlaceTypeService();
    private DieTypeService dieTypeService = new DieTypeService();
    private DispatchOrderService dispatchOrderService = new DispatchOrderService();
    private ElectronicDocTypeService electronicDocTypeService = new ElectronicDocTypeService();
    private EntryVoucherService entryVoucherService = new EntryVoucherService();
    private ExpenseTypeService expenseTypeService = new ExpenseTypeService();
    private FundRequestService fundRequestService = new FundRequestService();
    private GruaOrderService gruaOrderService = new GruaOrderService();
    private GuiaInternaService guiaInternaService = new GuiaInternaService();
    private HvObservationTypeService hvObservationTypeService = new HvObservationTypeService();
    private InventoryCountService inventoryCountService = new InventoryCountService();
    private InventoryRevisionService inventoryRevisionService = new InventoryRevisionService();
    private OrdenTrabajoService ordenTrabajoService = new OrdenTrabajoService();
    /**
     * pagoService and payments are separate helpers: the lookups forwarded to pagoService are
     * keyed by supplier ids (idProveedor), those forwarded to payments by customer ids
     * (idCliente), so pick the field by which side the caller works on.
     */
    private PagoService pagoService = new PagoService();
    private Payments payments = new Payments();
    private PeriodoContableDao periodoContableDao = new PeriodoContableDao();
    private PlantillaDescripcionService plantillaDescripcionService = new PlantillaDescripcionService();
    private PonderamientoPxcService ponderamientoPxcService = new PonderamientoPxcService();
    private PortDao portDao = new PortDao();
    /**
     * posisImpDao answers every layout load and save below; each layout class has its own getter
     * and saver, and overloads such as the two savePosisImp forms are told apart only by the
     * layout class passed.
     */
    private PosisImpDao posisImpDao = new PosisImpDao();
    private PressDao pressDao = new PressDao();
    private PriceListService priceListService = new PriceListService();
    private PrintProfileService printProfileService = new PrintProfileService();
    private ProductionOrderService productionOrderService = new ProductionOrderService();
    private ProductoDao productoDao = new ProductoDao();
    private ProveedorDao proveedorDao = new ProveedorDao();
    private PurchaseOrderService purchaseOrderService = new PurchaseOrderService();
    private QuotationRequestService quotationRequestService = new QuotationRequestService();
    private RegionDao regionDao = new RegionDao();
    private RemateService remateService = new RemateService();
    private RendicionFondosService rendicionFondosService = new RendicionFondosService();
    private RetencionDao retencionDao = new RetencionDao();
    private RetiroPagoDao retiroPagoDao = new RetiroPagoDao();
    private RoundingDao roundingDao = new RoundingDao();
    private RutaDespachoService rutaDespachoService = new RutaDespachoService();
    private SaldoCorreccionService saldoCorreccionService = new SaldoCorreccionService();
    private SectorDespachoService sectorDespachoService = new SectorDespachoService();
    private SeguroVentaService seguroVentaService = new SeguroVentaService();
    private SellerDao sellerDao = new SellerDao();
    private SemanaService semanaService = new SemanaService();
    private SimpleVehicleDao simpleVehicleDao = new SimpleVehicleDao();
    private SinCreditoRequestService sinCreditoRequestService = new SinCreditoRequestService();
    private SolicitudCotizacionDao solicitudCotizacionDao = new SolicitudCotizacionDao();
    private SolicitudPrecioBajoDao solicitudPrecioBajoDao = new SolicitudPrecioBajoDao();
    private StationDao stationDao = new StationDao();
    private SubCategoryService subCategoryService = new SubCategoryService();
    private SucursalDao sucursalDao = new SucursalDao();
    private SustratoDao sustratoDao = new SustratoDao();
    private TerminoPagoDao terminoPagoDao = new TerminoPagoDao();
    private TipoAbonoCuentaDao tipoAbonoCuentaDao = new TipoAbonoCuentaDao();
    private ToolTypeService toolTypeService = new ToolTypeService();
    private TransferService transferService = new TransferService();
    private TransferVoucherDao transferVoucherDao = new TransferVoucherDao();
    private UnitService unitService = new UnitService();
    private ValeDevolucionService valeDevolucionService = new ValeDevolucionService();
    private ValeEntradaRevisions valeEntradaRevisions = new ValeEntradaRevisions();
    private ValeRevisionService valeRevisionService = new ValeRevisionService();
    private ValeSalidaDao valeSalidaDao = new ValeSalidaDao();
    private ValeSalidaRevisions valeSalidaRevisions = new ValeSalidaRevisions();
    private ValeStockManager valeStockManager = new ValeStockManager();
    private VehicleDao vehicleDao = new VehicleDao();
    private WorkOrderDao workOrderDao = new WorkOrderDao();
    private WorkOrderService workOrderService = new WorkOrderService();
    private WorkOrderStore workOrderStore = new WorkOrderStore();

    /**
     * Calls prepareForTransfer on the table and returns the same instance. Any Exception,
     * including the NullPointerException of a null table, is swallowed, so a null table comes back
     * as null and a table whose preparation failed is still sent as it stands; Errors are not
     * caught.
     */
    private static DataTable transfer(DataTable table) {
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    /**
     * list, getById, getName and delete carry the field name as a prefix because
     * customerTypeService and hvObservationTypeService offer the same names with (DbSession, int);
     * this list returns a raw Vector and is sent unprepared.
     */
    public Vector accountChargeTypeServiceList(DbSession parDbs, int parFiltro) throws RemoteException, AppException { return this.accountChargeTypeService.list(parDbs, parFiltro); }
    public AccountChargeType accountChargeTypeServiceGetById(DbSession parDbs, int parId) throws RemoteException, AppException { return this.accountChargeTypeService.getById(parDbs, parId); }
    public String accountChargeTypeServiceGetName(DbSession parDbs, int parId) throws RemoteException, AppException { return this.accountChargeTypeService.getName(parDbs, parId); }
    /**
     * Plain insert is overloaded for AccountChargeType, CustomerType, ElectronicDocType,
     * HvObservationType, TerminoPago, TipoAbonoCuenta and WorkOrder; the parameter's class routes
     * the call here and the helper's int is passed straight back.
     */
    public int insert(DbSession parDbs, AccountChargeType reg) throws RemoteException, AppException { return this.accountChargeTypeService.insert(parDbs, reg); }
    public void update(DbSession parDbs, AccountChargeType reg) throws RemoteException, AppException { this.accountChargeTypeService.update(parDbs, reg); }
    public void accountChargeTypeServiceDelete(DbSession parDbs, int parId) throws RemoteException, AppException { this.accountChargeTypeService.delete(parDbs, parId); }
    /**
     * Revision lookups take the document number as long and the revision as int;
     * inventoryRevisionService has the same three methods with the same parameters, which is why
     * all three names carry the field prefix.
     */
    public RevisionRecord adjustmentRevisionServiceGetRevision(DbSession dbSession, long docNumber, int rev) throws RemoteException, AppException { return this.adjustmentRevisionService.getRevision(dbSession, docNumber, rev); }
    public RevisionRecord adjustmentRevisionServiceGetDocument(DbSession dbSession, long docNumber) throws RemoteException, AppException { return this.adjustmentRevisionService.getDocument(dbSession, docNumber); }
    public int adjustmentRevisionServiceAddRevision(DbSession dbSession, RevisionRecord revision) throws RemoteException, AppException { return this.adjustmentRevisionService.addRevision(dbSession, revision); }
    /**
     * The DataTable is prepared through transfer; the voucher id arrives as int here while the
     * other adjustmentVoucherDb methods take the voucher number as long. The prefix separates it
     * from valeSalidaDaoLoadDetailTable, which has the same (DbSession, int) parameters.
     */
    public DataTable adjustmentVoucherDbLoadDetailTable(DbSession session, int idvale) throws RemoteException, AppException { return transfer(this.adjustmentVoucherDb.loadDetailTable(session, idvale)); }
    public AdjustmentNote adjustmentVoucherDbLoadVoucher(DbSession session, long numero) throws RemoteException, AppException { return this.adjustmentVoucherDb.loadVoucher(session, numero); }
    /**
     * updateVoucher is overloaded for AdjustmentNote, ConsumptionVoucher and EntradaNote, each on
     * a different helper; the client's static argument type picks the helper, and only the
     * EntradaNote form returns a value.
     */
    public void updateVoucher(DbSession session, AdjustmentNote vale) throws RemoteException, AppException { this.adjustmentVoucherDb.updateVoucher(session, vale); }
    public DocumentRef loadReference(DbSession session, long numero) throws RemoteException, AppException { return this.adjustmentVoucherDb.loadReference(session, numero); }
    /**
     * insertVoucher returns long here but int in the ConsumptionVoucher overload, so callers
     * cannot assume one number type across the two voucher kinds.
     */
    public long insertVoucher(DbSession session, AdjustmentNote vale) throws RemoteException, AppException { return this.adjustmentVoucherDb.insertVoucher(session, vale); }
    /**
     * addRevision(DbSession, long) reaches adjustmentVoucherDb, while addRevision(DbSession,
     * CorreccionCosto) reaches correccionCostoDao2 and returns int; the second argument's type
     * alone picks the helper.
     */
    public void addRevision(DbSession session, long numero) throws RemoteException, AppException { this.adjustmentVoucherDb.addRevision(session, numero); }
    /**
     * Current number first, new number second, passed through without comparing them.
     */
    public void adjustmentVoucherDbRenumberVoucher(DbSession session, long numero, long nuevoNumero) throws RemoteException, AppException { this.adjustmentVoucherDb.renumberVoucher(session, numero, nuevoNumero); }
    /**
     * listValues is characteristicValueDao's only table result and the only one prepared through
     * transfer; the type argument is forwarded after the characteristic id.
     */
    public DataTable listValues(DbSession sn, int idCarac, int tipo) throws RemoteException, AppException { return transfer(this.characteristicValueDao.listValues(sn, idCarac, tipo)); }
    public CharacteristicValue getValue(DbSession sn, int id) throws RemoteException, AppException { return this.characteristicValueDao.getValue(sn, id); }
    public int addValue(DbSession sn, CharacteristicValue car) throws RemoteException, AppException { return this.characteristicValueDao.addValue(sn, car); }
    public void renameValue(DbSession sn, int idCarac, int idValor, String nombre) throws RemoteException, AppException { this.characteristicValueDao.renameValue(sn, idCarac, idValor, nombre); }
    /**
     * The raw Vector of ids is forwarded unchanged; its element type and order are whatever the
     * client put in, as the raw type leaves them unchecked at this layer.
     */
    public void reorderValues(DbSession sn, int idCarac, Vector ids) throws RemoteException, AppException { this.characteristicValueDao.reorderValues(sn, idCarac, ids); }
    public void setIncludedValues(DbSession sn, int idCarac, int idValor, Vector incluidos) throws RemoteException, AppException { this.characteristicValueDao.setIncludedValues(sn, idCarac, idValor, incluidos); }
    public void deleteValue(DbSession sn, int id) throws RemoteException, AppException { this.characteristicValueDao.deleteValue(sn, id); }
    /**
     * From here to the end of codigoSecuencia's block every method takes the session as ed and
     * nothing about the stored options is computed here; getters return the helper's value,
     * setters and save methods return nothing, so a failed save shows only as an AppException.
     */
    public RecargoOTGConfig getRecargoOTG(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getRecargoOTG(ed); }
    /**
     * The configuration object and the starting folio travel as separate arguments, forwarded in
     * that order.
     */
    public void saveRecargoOTG(DbSession ed, RecargoOTGConfig cfg, int iniFolioOTG) throws RemoteException, AppException { this.codigoSecuencia.saveRecargoOTG(ed, cfg, iniFolioOTG); }
    public Vector getPocosFolios(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getPocosFolios(ed); }
    public void setFoliosOTOrv(DbSession ed, int iniFolioOTOrv, int diasValidezOTOrv) throws RemoteException, AppException { this.codigoSecuencia.setFoliosOTOrv(ed, iniFolioOTOrv, diasValidezOTOrv); }
    public int getDiasValidezOTOrv(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getDiasValidezOTOrv(ed); }
    public int getIniFolioOT(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioOT(ed); }
    public int getIniFolioOTG(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioOTG(ed); }
    public void setMetodoCalcCosto(DbSession ed, int metodo) throws RemoteException, AppException { this.codigoSecuencia.setMetodoCalcCosto(ed, metodo); }
    /**
     * Eleven values go through positionally; ints and Strings here cannot be told apart by type,
     * so reordering or inserting a parameter without matching the interface and the helper would
     * shift values between options silently.
     */
    public void saveOpcionesFacturacion(DbSession ed, int impFESinEnvio, int impAutoDTE, int impTimbreEnDTERec, String responderAPDF, String emailsCopiaPDFsDTE, String firmaPDFFacturas, String emailDestPocosFolios, String emailDestVencCert, int ocLyNEnXML, Vector pocosFolios) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesFacturacion(ed, impFESinEnvio, impAutoDTE, impTimbreEnDTERec, responderAPDF, emailsCopiaPDFsDTE, firmaPDFFacturas, emailDestPocosFolios, emailDestVencCert, ocLyNEnXML, pocosFolios); }
    public int getMetodoCalcCosto(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getMetodoCalcCosto(ed); }
    public void saveListasNotificacion(DbSession ed, Vector listasPrecios, Vector bodegas) throws RemoteException, AppException { this.codigoSecuencia.saveListasNotificacion(ed, listasPrecios, bodegas); }
    public void setConfPreciosEnBoletasExp(DbSession ed, int confPreciosEnBoletasExp) throws RemoteException, AppException { this.codigoSecuencia.setConfPreciosEnBoletasExp(ed, confPreciosEnBoletasExp); }
    public OpcionesOC getOpcionesOC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOpcionesOC(ed); }
    public OpcionesUsuario getOpcionesUsuario(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOpcionesUsuario(ed); }
    public void saveOpcionesUsuario(DbSession ed, OpcionesUsuario op) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesUsuario(ed, op); }
    /**
     * getDatosSesion is the only getter in this block that also takes an input object, the
     * ConjuntoLogos sent from the client.
     */
    public DatosSesion getDatosSesion(DbSession ed, ConjuntoLogos conjuntoLogos) throws RemoteException, AppException { return this.codigoSecuencia.getDatosSesion(ed, conjuntoLogos); }
    public PropertyBag getInfEmails(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getInfEmails(ed); }
    /**
     * getValorEntero, getValorFecha, getValorTexto and getValorTextoSecundario look values up by a
     * caller-supplied String id; the id is not checked here, so an unknown id is reported only if
     * the helper reports it.
     */
    public int getValorEntero(DbSession ed, String id) throws RemoteException, AppException { return this.codigoSecuencia.getValorEntero(ed, id); }
    public DateValue getValorFecha(DbSession ed, String id) throws RemoteException, AppException { return this.codigoSecuencia.getValorFecha(ed, id); }
    public String getValorTexto(DbSession ed, String id) throws RemoteException, AppException { return this.codigoSecuencia.getValorTexto(ed, id); }
    public String getValorTextoSecundario(DbSession ed, String id) throws RemoteException, AppException { return this.codigoSecuencia.getValorTextoSecundario(ed, id); }
    public int getVendedorEsQuienRegistra(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getVendedorEsQuienRegistra(ed); }
    public int getNDiasListadoAutoGuiasPend(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getNDiasListadoAutoGuiasPend(ed); }
    /**
     * A Vector of employees is followed by six ints; as with the other multi-int save methods,
     * only parameter position tells the options apart.
     */
    public void saveConfigGuias(DbSession ed, int nDias, Vector empleados, int tipoDocRef, int mostrarAvisoSinStockEnPasoDetallesG, int indexCampoCodigoRapidoGV, int colCodigoEnPantallaGV, int imprimirComoTicketGV) throws RemoteException, AppException { this.codigoSecuencia.saveConfigGuias(ed, nDias, empleados, tipoDocRef, mostrarAvisoSinStockEnPasoDetallesG, indexCampoCodigoRapidoGV, colCodigoEnPantallaGV, imprimirComoTicketGV); }
    public Vector getColorFondo(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getColorFondo(ed); }
    public Vector getColorFondo2(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getColorFondo2(ed); }
    public int getTipoFormatoOT(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoFormatoOT(ed); }
    public void setTipoFormatoOT(DbSession ed, int tipo) throws RemoteException, AppException { this.codigoSecuencia.setTipoFormatoOT(ed, tipo); }
    public int getConPuntoYGuion(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getConPuntoYGuion(ed); }
    /**
     * Tax percentages travel as BigDecimal in both directions and keep their scale through
     * serialization; nothing here rounds them.
     */
    public BigDecimal getPorcIva(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getPorcIva(ed); }
    public void setPorcIva(DbSession ed, BigDecimal porcIva) throws RemoteException, AppException { this.codigoSecuencia.setPorcIva(ed, porcIva); }
    public BigDecimal getPorcImpH(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getPorcImpH(ed); }
    public void setPorcImpH(DbSession ed, BigDecimal porcImpH) throws RemoteException, AppException { this.codigoSecuencia.setPorcImpH(ed, porcImpH); }
    public int getActStockFCV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getActStockFCV(ed); }
    public int getImpTimbreEnDTERec(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getImpTimbreEnDTERec(ed); }
    public int getActStockGV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getActStockGV(ed); }
    public int getActStockFC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getActStockFC(ed); }
    public void setPorDefectoEnInfRentab(DbSession ed, int idGrupo) throws RemoteException, AppException { this.codigoSecuencia.setPorDefectoEnInfRentab(ed, idGrupo); }
    public void saveOpcionesStock(DbSession ed, OpcionesStock op) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesStock(ed, op); }
    public OpcionesStock getOpcionesStock(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOpcionesStock(ed); }
    public OpcionesInforme getOpcionesInforme(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOpcionesInforme(ed); }
    /**
     * The OpcionesInforme object is forwarded with three further values, an int and two raw
     * Vectors, in declaration order.
     */
    public void saveOpcionesInforme(DbSession ed, OpcionesInforme opciones, int indexConPuntoYGuion, Vector colorFondo, Vector colorFondo2) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesInforme(ed, opciones, indexConPuntoYGuion, colorFondo, colorFondo2); }
    public int getDTsEnMayusculas(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getDTsEnMayusculas(ed); }
    public void setDTsEnMayusculas(DbSession ed, int dtsEnMayusculas) throws RemoteException, AppException { this.codigoSecuencia.setDTsEnMayusculas(ed, dtsEnMayusculas); }
    public void setCiudadEmision(DbSession ed, String ciudad) throws RemoteException, AppException { this.codigoSecuencia.setCiudadEmision(ed, ciudad); }
    public String getCiudadEmision(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getCiudadEmision(ed); }
    public int getDiasValidezCot(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getDiasValidezCot(ed); }
    public int getIniFolioCartaP(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioCartaP(ed); }
    public void setIniFolioCartaP(DbSession ed, int folio) throws RemoteException, AppException { this.codigoSecuencia.setIniFolioCartaP(ed, folio); }
    public int getIncFolioCartaP(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIncFolioCartaP(ed); }
    public void setIncFolioCartaP(DbSession ed, int inc) throws RemoteException, AppException { this.codigoSecuencia.setIncFolioCartaP(ed, inc); }
    public int getIniFolioCot(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioCot(ed); }
    /**
     * Ten int options in one call, all forwarded positionally with no range checks at this layer.
     */
    public void saveOpcionesCotizacion(DbSession ed, int iniFolioCot, int incFolioCot, int diasValidezCot, int tipoFormatoCot, int modParcialCot, int usarNRevisionCot, int conDetalleExtendido, int opcionTipoMoneda, int confirmarTipoMoneda, int cotConOC) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesCotizacion(ed, iniFolioCot, incFolioCot, diasValidezCot, tipoFormatoCot, modParcialCot, usarNRevisionCot, conDetalleExtendido, opcionTipoMoneda, confirmarTipoMoneda, cotConOC); }
    public int getIncFolioCot(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIncFolioCot(ed); }
    public int getIniFolioOTBis(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioOTBis(ed); }
    public void setIniFolioOT(DbSession ed, int folio) throws RemoteException, AppException { this.codigoSecuencia.setIniFolioOT(ed, folio); }
    public int getTipoFormatoCot(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoFormatoCot(ed); }
    public int getModParcialCot(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getModParcialCot(ed); }
    public int getModParcialOC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getModParcialOC(ed); }
    public int getIniFolioNV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioNV(ed); }
    public int getIncFolioNV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIncFolioNV(ed); }
    public int getIniFolioOTTA(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioOTTA(ed); }
    public int getOpcionImprimirNVSinValores(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOpcionImprimirNVSinValores(ed); }
    public void setRestarYListarDTEnCajaD(DbSession ed, int restarGastosEFEnCajaD, int listarDTEnCajaD) throws RemoteException, AppException { this.codigoSecuencia.setRestarYListarDTEnCajaD(ed, restarGastosEFEnCajaD, listarDTEnCajaD); }
    public int getRestarGastosEFEnCajaD(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getRestarGastosEFEnCajaD(ed); }
    public int getListarDTEnCajaD(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getListarDTEnCajaD(ed); }
    /**
     * Fourteen ints and an employee Vector in a single call; the Vector sits in the middle of the
     * list, right after imprimirComoTicketNV, so appending or reordering options must keep that
     * slot.
     */
    public void saveOpcionesNV(DbSession ed, int iniFolioNV, int incFolioNV, int confirmarCPNV, int indicarFechaEntNV, int opImpSinValoresNV, int opTipoMonedaNV, int confirmarTipoMonedaNV, int imprimirComoTicketNV, Vector empleados, int opcionImprimirNVConUbic, int omitirClienteNV, int confCCostoNV, int indicarCCostoNV, int avisarFaltaStockNV) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesNV(ed, iniFolioNV, incFolioNV, confirmarCPNV, indicarFechaEntNV, opImpSinValoresNV, opTipoMonedaNV, confirmarTipoMonedaNV, imprimirComoTicketNV, empleados, opcionImprimirNVConUbic, omitirClienteNV, confCCostoNV, indicarCCostoNV, avisarFaltaStockNV); }
    /**
     * getOrdenCC returns a raw HashMap straight from the helper; key and value types are not
     * stated by this signature.
     */
    public HashMap getOrdenCC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOrdenCC(ed); }
    public int getOrdenarCCPorCodigo(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOrdenarCCPorCodigo(ed); }
    public void setCodigoCCOrden(DbSession ed, int codigoCCObligatorio, int ordenarCCPorCodigo) throws RemoteException, AppException { this.codigoSecuencia.setCodigoCCOrden(ed, codigoCCObligatorio, ordenarCCPorCodigo); }
    public String getTipoFactorLP(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoFactorLP(ed); }
    public String getTipoMargenInf(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoMargenInf(ed); }
    public String getTipoFactorPondPXC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoFactorPondPXC(ed); }
    /**
     * The three String codes are forwarded in the order tipoFactorLP, tipoFactorPondPXC,
     * tipoMargenInf, which differs from the declaration order of the three matching getters above,
     * then the recalculo flag.
     */
    public void saveTiposMargen(DbSession ed, String tipoFactorLP, String tipoFactorPondPXC, String tipoMargenInf, boolean recalculo) throws RemoteException, AppException { this.codigoSecuencia.saveTiposMargen(ed, tipoFactorLP, tipoFactorPondPXC, tipoMargenInf, recalculo); }
    public int getTipoPrecios(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoPrecios(ed); }
    public int getTipoCuentaPagosEFPorDefecto(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoCuentaPagosEFPorDefecto(ed); }
    public int getTipoPreciosF(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoPreciosF(ed); }
    public int getNDecPreciosCalculados(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getNDecPreciosCalculados(ed); }
    public void savePrecios(DbSession ed, int fc, int fv, int nDecTotal) throws RemoteException, AppException { this.codigoSecuencia.savePrecios(ed, fc, fv, nDecTotal); }
    public int getTipoFacturaPorDefecto(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoFacturaPorDefecto(ed); }
    public int getTipoNotaCreditoPD(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoNotaCreditoPD(ed); }
    public int getTipoNotaDebitoPD(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoNotaDebitoPD(ed); }
    public int getTipoGuiaPorDefecto(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoGuiaPorDefecto(ed); }
    public int getRegistrarCostoF(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getRegistrarCostoF(ed); }
    /**
     * The twenty int options are forwarded one to one; with so many same-typed parameters, a
     * client that swaps two arguments gets no compile error, so this list, the interface and the
     * helper must stay in step.
     */
    public void saveOpcionesFactura(DbSession ed, int tipoFacturaPD, int confImpF, int indicarCanalVentaF, int confirmarCanalVentaF, int indexCampoCodigoRapidoFV, int mostrarAvisoSinStockEnPasoDetallesF, int pedirProductoPrimeroFV, int mostrarPreciosAlBuscarPOSF, int modVentaC_F, int avisarAlTerminarSinPagoFV, int tipoNotaCreditoPD, int tipoNotaDebitoPD, int indexCampoCodigoRapidoNCDV, int pedirProductoPrimeroNCDV, int indicarReceptorFV, int despachoF, int factGNDesc, int factGAgrupDistPrec, int factGAgrupDistDesc, int nCopiasN) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesFactura(ed, tipoFacturaPD, confImpF, indicarCanalVentaF, confirmarCanalVentaF, indexCampoCodigoRapidoFV, mostrarAvisoSinStockEnPasoDetallesF, pedirProductoPrimeroFV, mostrarPreciosAlBuscarPOSF, modVentaC_F, avisarAlTerminarSinPagoFV, tipoNotaCreditoPD, tipoNotaDebitoPD, indexCampoCodigoRapidoNCDV, pedirProductoPrimeroNCDV, indicarReceptorFV, despachoF, factGNDesc, factGAgrupDistPrec, factGAgrupDistDesc, nCopiasN); }
    public int getOmitirClienteBV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOmitirClienteBV(ed); }
    public int getSaltarseClienteBV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getSaltarseClienteBV(ed); }
    public int getTipoBoletaPorDefecto(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getTipoBoletaPorDefecto(ed); }
    /**
     * Thirteen ints, including confImpF and modVentaC_F, the same parameter names used by
     * saveOpcionesFactura; this layer keeps neither copy, so where they are stored is decided by
     * the helper alone.
     */
    public void saveOpcionesBoleta(DbSession ed, int omitirClienteBV, int saltarseClienteBV, int tipoBoletaPorDefecto, int confImpF, int indicarCanalVentaB, int confirmarCanalVentaB, int indexCampoCodigoRapidoBV, int mostrarAvisoSinStockEnPasoDetallesB, int pedirProductoPrimeroBV, int mostrarPreciosAlBuscarPOSB, int modVentaC_F, int avisarAlTerminarSinPagoBV, int imprimirComoTicketBV) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesBoleta(ed, omitirClienteBV, saltarseClienteBV, tipoBoletaPorDefecto, confImpF, indicarCanalVentaB, confirmarCanalVentaB, indexCampoCodigoRapidoBV, mostrarAvisoSinStockEnPasoDetallesB, pedirProductoPrimeroBV, mostrarPreciosAlBuscarPOSB, modVentaC_F, avisarAlTerminarSinPagoBV, imprimirComoTicketBV); }
    public void saveExigenciasCliente(DbSession ed, int rut, int tipo, int tipoLE, int nombreLE) throws RemoteException, AppException { this.codigoSecuencia.saveExigenciasCliente(ed, rut, tipo, tipoLE, nombreLE); }
    public void saveOpcionesProducto(DbSession ed, int poderOmitirCodigo, int cursorEnDescripcion, int codigoAuto, int codigoAutoIni, int poderIndicarCategoria, int categoriaObligatoria) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesProducto(ed, poderOmitirCodigo, cursorEnDescripcion, codigoAuto, codigoAutoIni, poderIndicarCategoria, categoriaObligatoria); }
    public int getUsarUltimoPrecioV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getUsarUltimoPrecioV(ed); }
    /**
     * An int, a BigDecimal minimum margin, three more ints and a Vector, forwarded in declaration
     * order.
     */
    public void saveOpcionesVenta(DbSession ed, int usarUltimoPrecioV, BigDecimal minimoMargenVentas, int subdividirBotonDescuentoV, int vendedorEsQuienRegistra, int colCodigoEnPantallaV, Vector infConfFecha) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesVenta(ed, usarUltimoPrecioV, minimoMargenVentas, subdividirBotonDescuentoV, vendedorEsQuienRegistra, colCodigoEnPantallaV, infConfFecha); }
    /**
     * getInfoCredito and saveInfoCredito exchange a PropertyBag as a whole; the keys inside it are
     * not examined here.
     */
    public PropertyBag getInfoCredito(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getInfoCredito(ed); }
    public void saveInfoCredito(DbSession ed, PropertyBag datos) throws RemoteException, AppException { this.codigoSecuencia.saveInfoCredito(ed, datos); }
    public int getOmitirDetallesFCC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOmitirDetallesFCC(ed); }
    public int getOmitirDetallesBHC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getOmitirDetallesBHC(ed); }
    public void saveOpcionesCompra(DbSession ed, int omitirDetallesFC, int omitirDetallesNCDC, int omitirDetallesBHC, int indicarMC, int confirmarMC, int colCodigoEnPantallaC, int confirmarCPC, int ordenarCtaCblePorCod) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesCompra(ed, omitirDetallesFC, omitirDetallesNCDC, omitirDetallesBHC, indicarMC, confirmarMC, colCodigoEnPantallaC, confirmarCPC, ordenarCtaCblePorCod); }
    public void savePagosCompra(DbSession ed, int iniFolioPagoC, int tipoCuentaPagosEFPorDefecto, int imprimirPagoC, int nChequeObligC, int nValeVistaObligC) throws RemoteException, AppException { this.codigoSecuencia.savePagosCompra(ed, iniFolioPagoC, tipoCuentaPagosEFPorDefecto, imprimirPagoC, nChequeObligC, nValeVistaObligC); }
    public void savePagosVenta(DbSession ed, int iniFolioPagoV, int imprimirPagoV, int nChequeObligV, int nValeVistaObligV, int cuentaChequeObligV, int plazaChequeObligV) throws RemoteException, AppException { this.codigoSecuencia.savePagosVenta(ed, iniFolioPagoV, imprimirPagoV, nChequeObligV, nValeVistaObligV, cuentaChequeObligV, plazaChequeObligV); }
    public int getCampoCodigoRapidoBV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getCampoCodigoRapidoBV(ed); }
    public int getIniFolioPagoC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioPagoC(ed); }
    public int getImprimirPagoC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getImprimirPagoC(ed); }
    public int getImprimirPagoV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getImprimirPagoV(ed); }
    public int getIniFolioPagoV(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioPagoV(ed); }
    public void setPais(DbSession ed, int pais) throws RemoteException, AppException { this.codigoSecuencia.setPais(ed, pais); }
    public void saveFirmaGM(DbSession ed, int imprimirGM, String nombreFirmaGM, int idCodImpGM) throws RemoteException, AppException { this.codigoSecuencia.saveFirmaGM(ed, imprimirGM, nombreFirmaGM, idCodImpGM); }
    /**
     * Three approval Vectors and three email Strings travel with the ints; all thirteen values are
     * forwarded positionally.
     */
    public void saveOpcionesOC(DbSession ed, int iniFolioOC, int incFolioOC, int modParcialOC, int usarNRevisionOC, int opcionTipoMonedaOC, int confirmarTipoMonedaOC, Vector sinAprobForzada, Vector aprobForzada, Vector aprobPropiaForzada, int idCuentaEmailOC, String textoSupEmailOC, String firmaEmailOC, String responderAOC) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesOC(ed, iniFolioOC, incFolioOC, modParcialOC, usarNRevisionOC, opcionTipoMonedaOC, confirmarTipoMonedaOC, sinAprobForzada, aprobForzada, aprobPropiaForzada, idCuentaEmailOC, textoSupEmailOC, firmaEmailOC, responderAOC); }
    public void saveOpcionesOTTA(DbSession ed, int iniFolioOTTA, int poderImpOTSinValores, int permitirOTSinDet) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesOTTA(ed, iniFolioOTTA, poderImpOTSinValores, permitirOTSinDet); }
    public void saveOpcionesSC(DbSession ed, int iniFolioSC, int incFolioSC, int opcionTipoMonedaSugerida, int confirmarTipoMonedaSugerida) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesSC(ed, iniFolioSC, incFolioSC, opcionTipoMonedaSugerida, confirmarTipoMonedaSugerida); }
    public void saveOpcionesGasto(DbSession ed, int imprimirPagoGasto, int ccGastoOblig, int tipoGastoOblig, int tipoCuentaGastosPorDefecto) throws RemoteException, AppException { this.codigoSecuencia.saveOpcionesGasto(ed, imprimirPagoGasto, ccGastoOblig, tipoGastoOblig, tipoCuentaGastosPorDefecto); }
    /**
     * getConfigGastos returns a raw HashMap, not a DataTable, so transfer is not applied.
     */
    public HashMap getConfigGastos(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getConfigGastos(ed); }
    public int getPondPXCSegunCantidadTotal(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getPondPXCSegunCantidadTotal(ed); }
    public void setPondPXCSegunCantidadTotal(DbSession ed, int pondPXCSegunCantidadTotal) throws RemoteException, AppException { this.codigoSecuencia.setPondPXCSegunCantidadTotal(ed, pondPXCSegunCantidadTotal); }
    public int getIncFolioSC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIncFolioSC(ed); }
    public int getIniFolioSC(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getIniFolioSC(ed); }
    /**
     * insertValorUF and updateValorUF take the same date and value pair; which one to call is the
     * client's choice, as this layer does not look for an existing row.
     */
    public void insertValorUF(DbSession ed, DateValue fecha, BigDecimal nuevoValor) throws RemoteException, AppException { this.codigoSecuencia.insertValorUF(ed, fecha, nuevoValor); }
    public void updateValorUF(DbSession ed, DateValue fecha, BigDecimal nuevoValor) throws RemoteException, AppException { this.codigoSecuencia.updateValorUF(ed, fecha, nuevoValor); }
    /**
     * getTablaValorUF, like the dollar, euro and UTM table getters, returns a DataTable and so
     * goes through transfer; the DateRange is forwarded as sent.
     */
    public DataTable getTablaValorUF(DbSession ed, DateRange rango) throws RemoteException, AppException { return transfer(this.codigoSecuencia.getTablaValorUF(ed, rango)); }
    public int getImprimirGM(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getImprimirGM(ed); }
    public String getNombreFirmaGM(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getNombreFirmaGM(ed); }
    /**
     * getCodImpGM returns the whole CodImp through codigoSecuencia, whereas
     * PrinterConfigDao.loadPrinterConfig reads Valores.idCodImpGM itself and keeps only the code's
     * codigosIni string.
     */
    public CodImp getCodImpGM(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getCodImpGM(ed); }
    public void insertValorDolar(DbSession ed, DateValue fecha, BigDecimal nuevoValor) throws RemoteException, AppException { this.codigoSecuencia.insertValorDolar(ed, fecha, nuevoValor); }
    public void updateValorDolar(DbSession ed, DateValue fecha, BigDecimal nuevoValor) throws RemoteException, AppException { this.codigoSecuencia.updateValorDolar(ed, fecha, nuevoValor); }
    /**
     * The indicator is picked by an int id together with a date, both forwarded unchanged, and the
     * helper's BigDecimal is returned.
     */
    public BigDecimal getValorIndicadorDia(DbSession ed, DateValue fecha, int idIndicador) throws RemoteException, AppException { return this.codigoSecuencia.getValorIndicadorDia(ed, fecha, idIndicador); }
    public PropertyBag getPropiedadesVenta(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getPropiedadesVenta(ed); }
    public PropertyBag getPropiedadesFactura(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getPropiedadesFactura(ed); }
    public PropertyBag getPropiedadesNotif(DbSession ed) throws RemoteException, AppException { return this.codigoSecuencia.getPropiedadesNotif(ed); }
    public void saveNotifSD(DbSession ed, int conNotificacion, Vector horas, int idRemitente, Vector emails) throws RemoteException, AppException { this.codigoSecuencia.saveNotifSD(ed, conNotificacion, horas, idRemitente, emails); }
    public DataTable getTablaValorDolar(DbSession ed, DateRange rango) throws RemoteException, AppException { return transfer(this.codigoSecuencia.getTablaValorDolar(ed, rango)); }
    /**
     * The UTM table is keyed by a year (ano) while the UTM write methods below take anomes as a
     * single int, so reading and writing use different key shapes.
     */
    public DataTable getTablaUTM(DbSession ed, int ano) throws RemoteException, AppException { return transfer(this.codigoSecuencia.getTablaUTM(ed, ano)); }
    public BigDecimal getValorUTM(DbSession ed, DateValue mes) throws RemoteException, AppException { return this.codigoSecuencia.getValorUTM(ed, mes); }
    /**
     * insertValorUTM, saveValorUTM and deleteValorUTM all key on the int anomes; the UTM value
     * itself travels as long, unlike the BigDecimal used for UF, dollar and euro.
     */
    public void insertValorUTM(DbSession ed, int anomes, long valorUTM) throws RemoteException, AppException { this.codigoSecuencia.insertValorUTM(ed, anomes, valorUTM); }
    public void deleteValorUTM(DbSession ed, int anomes) throws RemoteException, AppException { this.codigoSecuencia.deleteValorUTM(ed, anomes); }
    public void saveValorUTM(DbSession ed, int anomes, long valorUTM) throws RemoteException, AppException { this.codigoSecuencia.saveValorUTM(ed, anomes, valorUTM); }
    public void insertValorEuro(DbSession ed, DateValue fecha, BigDecimal nuevoValor) throws RemoteException, AppException { this.codigoSecuencia.insertValorEuro(ed, fecha, nuevoValor); }
    public void updateValorEuro(DbSession ed, DateValue fecha, BigDecimal nuevoValor) throws RemoteException, AppException { this.codigoSecuencia.updateValorEuro(ed, fecha, nuevoValor); }
    public DataTable getTablaValorEuro(DbSession ed, DateRange rango) throws RemoteException, AppException { return transfer(this.codigoSecuencia.getTablaValorEuro(ed, rango)); }
    /**
     * commissionRuleDao and commissionRuleService are two helpers with different entity classes,
     * CommissionRule and CommissionRule2; their list, get, name and delete methods carry prefixes,
     * while updateRule stays an overload chosen by the entity class.
     */
    public Vector commissionRuleDaoListRules(DbSession oSd, int cualesMostrar) throws RemoteException, AppException { return this.commissionRuleDao.listRules(oSd, cualesMostrar); }
    public CommissionRule commissionRuleDaoGetRule(DbSession oSd, int ruleId) throws RemoteException, AppException { return this.commissionRuleDao.getRule(oSd, ruleId); }
    public String commissionRuleDaoGetRuleName(DbSession oSd, int ruleId) throws RemoteException, AppException { return this.commissionRuleDao.getRuleName(oSd, ruleId); }
    public int insertRule(DbSession oSd, CommissionRule nueva) throws RemoteException, AppException { return this.commissionRuleDao.insertRule(oSd, nueva); }
    public void updateRule(DbSession oSd, CommissionRule r) throws RemoteException, AppException { this.commissionRuleDao.updateRule(oSd, r); }
    public void commissionRuleDaoDeleteRule(DbSession oSd, int ruleId) throws RemoteException, AppException { this.commissionRuleDao.deleteRule(oSd, ruleId); }
    public Vector commissionRuleServiceListRules(DbSession session, int tipo) throws RemoteException, AppException { return this.commissionRuleService.listRules(session, tipo); }
    public CommissionRule2 commissionRuleServiceGetRule(DbSession session, int idRegla) throws RemoteException, AppException { return this.commissionRuleService.getRule(session, idRegla); }
    public String commissionRuleServiceGetRuleName(DbSession session, int idRegla) throws RemoteException, AppException { return this.commissionRuleService.getRuleName(session, idRegla); }
    /**
     * addRule is the CommissionRule2 counterpart of insertRule; both return the helper's int id.
     */
    public int addRule(DbSession session, CommissionRule2 rc) throws RemoteException, AppException { return this.commissionRuleService.addRule(session, rc); }
    public void updateRule(DbSession session, CommissionRule2 rc) throws RemoteException, AppException { this.commissionRuleService.updateRule(session, rc); }
    public void commissionRuleServiceDeleteRule(DbSession session, int id) throws RemoteException, AppException { this.commissionRuleService.deleteRule(session, id); }
    /**
     * The company list getters return raw Vectors straight from the helper, none of them prepared
     * through transfer.
     */
    public Vector getCompaniesWithListAccess(DbSession session) throws RemoteException, AppException { return this.companyDao.getCompaniesWithListAccess(session); }
    public Vector getCompaniesWithStockAccess(DbSession session) throws RemoteException, AppException { return this.companyDao.getCompaniesWithStockAccess(session); }
    public void addRemoteStockAccess(DbSession session, int companyId) throws RemoteException, AppException { this.companyDao.addRemoteStockAccess(session, companyId); }
    public void removeRemoteStockAccess(DbSession session, int companyId) throws RemoteException, AppException { this.companyDao.removeRemoteStockAccess(session, companyId); }
    public Vector getRemoteStockCompanies(DbSession session) throws RemoteException, AppException { return this.companyDao.getRemoteStockCompanies(session); }
    /**
     * This check keys on a rut string and returns the helper's boolean, unlike
     * addRemoteStockAccess and removeRemoteStockAccess, which key on the int company id.
     */
    public boolean hasRemoteStockAccessByRut(DbSession session, String rut) throws RemoteException, AppException { return this.companyDao.hasRemoteStockAccessByRut(session, rut); }
    public Vector getAllCompanies(DbSession session) throws RemoteException, AppException { return this.companyDao.getAllCompanies(session); }
    public Company getCompany(DbSession session, int idCompany) throws RemoteException, AppException { return this.companyDao.getCompany(session, idCompany); }
    public Company getCompanyByRut(DbSession session, String rut) throws RemoteException, AppException { return this.companyDao.getCompanyByRut(session, rut); }
    public String getCompanyName(DbSession session, int idCompany) throws RemoteException, AppException { return this.companyDao.getCompanyName(session, idCompany); }
    public void updateCompany(DbSession session, Company company) throws RemoteException, AppException { this.companyDao.updateCompany(session, company); }
    public int addCompany(DbSession session, Company company) throws RemoteException, AppException { return this.companyDao.addCompany(session, company); }
    public void deleteCompany(DbSession session, int idCompany) throws RemoteException, AppException { this.companyDao.deleteCompany(session, idCompany); }
    /**
     * getVoucher and renumberVoucher are prefixed because transferVoucherDao and
     * adjustmentVoucherDb offer methods of the same name with the same parameters; updateVoucher,
     * deleteVoucher and insertVoucher stay plain.
     */
    public ConsumptionVoucher consumptionVoucherServiceGetVoucher(DbSession db, long documentNumber) throws RemoteException, AppException { return this.consumptionVoucherService.getVoucher(db, documentNumber); }
    public void updateVoucher(DbSession db, ConsumptionVoucher mod) throws RemoteException, AppException { this.consumptionVoucherService.updateVoucher(db, mod); }
    public void deleteVoucher(DbSession db, long documentNumber) throws RemoteException, AppException { this.consumptionVoucherService.deleteVoucher(db, documentNumber); }
    public int insertVoucher(DbSession db, ConsumptionVoucher v) throws RemoteException, AppException { return this.consumptionVoucherService.insertVoucher(db, v); }
    public void registerAnnulledVoucher(DbSession db, long voucherNumber, DateValue fecha) throws RemoteException, AppException { this.consumptionVoucherService.registerAnnulledVoucher(db, voucherNumber, fecha); }
    /**
     * This delete takes the document number as int, while registerAnnulledVoucher and annulVoucher
     * take long, so only numbers up to 2147483647 can be passed here.
     */
    public void deleteAnnulledVoucher(DbSession db, int docNumber) throws RemoteException, AppException { this.consumptionVoucherService.deleteAnnulledVoucher(db, docNumber); }
    public void annulVoucher(DbSession db, long voucherNumber) throws RemoteException, AppException { this.consumptionVoucherService.annulVoucher(db, voucherNumber); }
    public void consumptionVoucherServiceRenumberVoucher(DbSession db, long oldNumber, long newNumber) throws RemoteException, AppException { this.consumptionVoucherService.renumberVoucher(db, oldNumber, newNumber); }
    /**
     * Revisions are addressed by a long document number and an int revision number, and results
     * come back as the helper builds them.
     */
    public CorreccionCosto loadRevision(DbSession session, long nDoc, int nRevision) throws RemoteException, AppException { return this.correccionCostoDao2.loadRevision(session, nDoc, nRevision); }
    /**
     * getCorreccion is overloaded: this form takes a long and reaches correccionCostoDao2, while
     * getCorreccion(DbSession, int) reaches saldoCorreccionService. A client calling
     * getCorreccion(session, 5) with an int gets the saldoCorreccionService version; only a long
     * such as 5L reaches this one.
     */
    public CorreccionCosto getCorreccion(DbSession session, long numero) throws RemoteException, AppException { return this.correccionCostoDao2.getCorreccion(session, numero); }
    public int addRevision(DbSession session, CorreccionCosto rev) throws RemoteException, AppException { return this.correccionCostoDao2.addRevision(session, rev); }
    /**
     * countryService's table getter goes through transfer; the int filter is forwarded without
     * interpretation.
     */
    public DataTable listCountries(DbSession session, int filter) throws RemoteException, AppException { return transfer(this.countryService.listCountries(session, filter)); }
    public Country getCountry(DbSession session, int idPais) throws RemoteException, AppException { return this.countryService.getCountry(session, idPais); }
    public String getCountryName(DbSession session, int id) throws RemoteException, AppException { return this.countryService.getCountryName(session, id); }
    public int addCountry(DbSession session, Country p) throws RemoteException, AppException { return this.countryService.addCountry(session, p); }
    public void updateCountry(DbSession session, Country p) throws RemoteException, AppException { this.countryService.updateCountry(session, p); }
    public void deleteCountry(DbSession session, int idPais) throws RemoteException, AppException { this.countryService.deleteCountry(session, idPais); }
    /**
     * Documents are keyed on a long number plus an int type throughout creditNoteRequestStore;
     * cambiarNumero carries a prefix because ordenTrabajoService has one with the same parameters,
     * and its new number is an int.
     */
    public void cambiarEstado(DbSession session, long numero, int tipo, int estado) throws RemoteException, AppException { this.creditNoteRequestStore.cambiarEstado(session, numero, tipo, estado); }
    /**
     * getWithDetails, getWithReferences and getHeader return a TaxDocument for the same (numero,
     * tipo) key through three separate helper calls; this layer neither combines nor caches them.
     */
    public TaxDocument getWithDetails(DbSession session, long numero, int tipo) throws RemoteException, AppException { return this.creditNoteRequestStore.getWithDetails(session, numero, tipo); }
    public TaxDocument getWithReferences(DbSession session, long numero, int tipo) throws RemoteException, AppException { return this.creditNoteRequestStore.getWithReferences(session, numero, tipo); }
    public TaxDocument getHeader(DbSession session, long numero, int tipo) throws RemoteException, AppException { return this.creditNoteRequestStore.getHeader(session, numero, tipo); }
    /**
     * modificar and agregar are overloads by argument type: TaxDocument reaches
     * creditNoteRequestStore, SeguroVenta reaches seguroVentaService, and agregar(Semana) reaches
     * semanaService; the TaxDocument agregar returns long, the other two return int.
     */
    public void modificar(DbSession session, TaxDocument solicitud) throws RemoteException, AppException { this.creditNoteRequestStore.modificar(session, solicitud); }
    public void eliminar(DbSession session, long numero, int tipo) throws RemoteException, AppException { this.creditNoteRequestStore.eliminar(session, numero, tipo); }
    public long agregar(DbSession session, TaxDocument solicitud) throws RemoteException, AppException { return this.creditNoteRequestStore.agregar(session, solicitud); }
    public void agregarNula(DbSession session, long numero, int tipo, DateValue fecha, int sucursal) throws RemoteException, AppException { this.creditNoteRequestStore.agregarNula(session, numero, tipo, fecha, sucursal); }
    public void eliminarNula(DbSession session, long numero, int tipo) throws RemoteException, AppException { this.creditNoteRequestStore.eliminarNula(session, numero, tipo); }
    public void anular(DbSession session, long numero, int tipo) throws RemoteException, AppException { this.creditNoteRequestStore.anular(session, numero, tipo); }
    public void asociarNotaCredito(DbSession session, long numero, int tipo, long numeroNc, int tipoNc) throws RemoteException, AppException { this.creditNoteRequestStore.asociarNotaCredito(session, numero, tipo, numeroNc, tipoNc); }
    public void desasociarNotaCredito(DbSession session, long numero, int tipo) throws RemoteException, AppException { this.creditNoteRequestStore.desasociarNotaCredito(session, numero, tipo); }
    public void creditNoteRequestStoreCambiarNumero(DbSession session, long numero, int tipo, int nuevoNumero) throws RemoteException, AppException { this.creditNoteRequestStore.cambiarNumero(session, numero, tipo, nuevoNumero); }
    /**
     * This list returns a DataTable and goes through transfer, unlike
     * accountChargeTypeServiceList, which returns a raw Vector for the same parameter shape.
     */
    public DataTable customerTypeServiceList(DbSession parDbs, int parStatus) throws RemoteException, AppException { return transfer(this.customerTypeService.list(parDbs, parStatus)); }
    public CustomerType customerTypeServiceGetById(DbSession parDbs, int parId) throws RemoteException, AppException { return this.customerTypeService.getById(parDbs, parId); }
    public String customerTypeServiceGetName(DbSession parDbs, int parId) throws RemoteException, AppException { return this.customerTypeService.getName(parDbs, parId); }
    public int insert(DbSession parDbs, CustomerType parReg) throws RemoteException, AppException { return this.customerTypeService.insert(parDbs, parReg); }
    public void update(DbSession parDbs, CustomerType parReg) throws RemoteException, AppException { this.customerTypeService.update(parDbs, parReg); }
    public void customerTypeServiceDelete(DbSession parDbs, int parId) throws RemoteException, AppException { this.customerTypeService.delete(parDbs, parId); }
    /**
     * deletedPaymentStore and deletedSupplierPaymentStore expose identical method sets, so every
     * method of both carries its field name; which field receives the call is the only difference
     * at this layer, and both return DeletedPayment.
     */
    public void deletedPaymentStoreDeletePayment(DbSession session, int paymentId) throws RemoteException, AppException { this.deletedPaymentStore.deletePayment(session, paymentId); }
    public void deletedPaymentStoreDeletePayments(DbSession session, Vector paymentIds) throws RemoteException, AppException { this.deletedPaymentStore.deletePayments(session, paymentIds); }
    public DeletedPayment deletedPaymentStoreLoadDeletedPayment(DbSession session, int id) throws RemoteException, AppException { return this.deletedPaymentStore.loadDeletedPayment(session, id); }
    public void deletedSupplierPaymentStoreDeletePayment(DbSession session, int paymentId) throws RemoteException, AppException { this.deletedSupplierPaymentStore.deletePayment(session, paymentId); }
    public void deletedSupplierPaymentStoreDeletePayments(DbSession session, Vector paymentIds) throws RemoteException, AppException { this.deletedSupplierPaymentStore.deletePayments(session, paymentIds); }
    public DeletedPayment deletedSupplierPaymentStoreLoadDeletedPayment(DbSession session, int id) throws RemoteException, AppException { return this.deletedSupplierPaymentStore.loadDeletedPayment(session, id); }
    /**
     * deliveryPlaceService is reached only through this update overload; the DeliveryPlace
     * parameter type is what routes the call here.
     */
    public void update(DbSession s, DeliveryPlace e) throws RemoteException, AppException { this.deliveryPlaceService.update(s, e); }
    /**
     * deliveryPlaceTypeService, dieTypeService and expenseTypeService share one shape: list by
     * status, get by id, name by id, insert returning int, update and delete; only
     * listExpenseTypes returns a DataTable and is prepared through transfer.
     */
    public Vector listDeliveryPlaceTypes(DbSession db, int status) throws RemoteException, AppException { return this.deliveryPlaceTypeService.listDeliveryPlaceTypes(db, status); }
    public DeliveryPlaceType getDeliveryPlaceType(DbSession db, int id) throws RemoteException, AppException { return this.deliveryPlaceTypeService.getDeliveryPlaceType(db, id); }
    public String getDeliveryPlaceTypeName(DbSession db, int id) throws RemoteException, AppException { return this.deliveryPlaceTypeService.getDeliveryPlaceTypeName(db, id); }
    public int insertDeliveryPlaceType(DbSession db, DeliveryPlaceType tipo) throws RemoteException, AppException { return this.deliveryPlaceTypeService.insertDeliveryPlaceType(db, tipo); }
    public void updateDeliveryPlaceType(DbSession db, DeliveryPlaceType tipo) throws RemoteException, AppException { this.deliveryPlaceTypeService.updateDeliveryPlaceType(db, tipo); }
    public void deleteDeliveryPlaceType(DbSession db, int id) throws RemoteException, AppException { this.deliveryPlaceTypeService.deleteDeliveryPlaceType(db, id); }
    public Vector listDieTypes(DbSession db, int status) throws RemoteException, AppException { return this.dieTypeService.listDieTypes(db, status); }
    public DieType getDieType(DbSession db, int id) throws RemoteException, AppException { return this.dieTypeService.getDieType(db, id); }
    public String getDieTypeName(DbSession db, int id) throws RemoteException, AppException { return this.dieTypeService.getDieTypeName(db, id); }
    public int insertDieType(DbSession db, DieType tipo) throws RemoteException, AppException { return this.dieTypeService.insertDieType(db, tipo); }
    public void updateDieType(DbSession db, DieType tipo) throws RemoteException, AppException { this.dieTypeService.updateDieType(db, tipo); }
    public void deleteDieType(DbSession db, int id) throws RemoteException, AppException { this.dieTypeService.deleteDieType(db, id); }
    /**
     * Orders are addressed by long number; changeOrderNumber below takes the new number as int, so
     * a replacement number must fit in an int even though the current one is long.
     */
    public DispatchOrder dispatchOrderServiceLoadOrder(DbSession session, long numero) throws RemoteException, AppException { return this.dispatchOrderService.loadOrder(session, numero); }
    public void updateOrder(DbSession session, DispatchOrder orden) throws RemoteException, AppException { this.dispatchOrderService.updateOrder(session, orden); }
    public void dispatchOrderServiceDeleteOrder(DbSession session, long numero) throws RemoteException, AppException { this.dispatchOrderService.deleteOrder(session, numero); }
    public long registerOrder(DbSession session, DispatchOrder orden) throws RemoteException, AppException { return this.dispatchOrderService.registerOrder(session, orden); }
    /**
     * registerAnnulledOrder, deleteAnnulledOrder and dispatchOrderServiceAnnulOrder are three
     * separate helper calls; this layer enforces no order between them.
     */
    public void registerAnnulledOrder(DbSession session, long numero, DateValue fecha, int tipoDespacho) throws RemoteException, AppException { this.dispatchOrderService.registerAnnulledOrder(session, numero, fecha, tipoDespacho); }
    public void deleteAnnulledOrder(DbSession session, long numero) throws RemoteException, AppException { this.dispatchOrderService.deleteAnnulledOrder(session, numero); }
    public void dispatchOrderServiceAnnulOrder(DbSession session, long numero) throws RemoteException, AppException { this.dispatchOrderService.annulOrder(session, numero); }
    public void changeOrderNumber(DbSession session, long numero, int nuevoNumero) throws RemoteException, AppException { this.dispatchOrderService.changeOrderNumber(session, numero, nuevoNumero); }
    public void changeOrderStatus(DbSession session, long numero, int estado) throws RemoteException, AppException { this.dispatchOrderService.changeOrderStatus(session, numero, estado); }
    /**
     * changeIssueDate and changeEndDate each forward a DateValue and a SqlTime separately; neither
     * is combined or validated here.
     */
    public void changeIssueDate(DbSession session, long numero, DateValue fecha, SqlTime hora) throws RemoteException, AppException { this.dispatchOrderService.changeIssueDate(session, numero, fecha, hora); }
    public void changeEndDate(DbSession session, long numero, DateValue fecha, SqlTime hora) throws RemoteException, AppException { this.dispatchOrderService.changeEndDate(session, numero, fecha, hora); }
    /**
     * The related document is named by an int id while the order itself is named by its long
     * number.
     */
    public void relateDocument(DbSession session, long numero, int idDocRel) throws RemoteException, AppException { this.dispatchOrderService.relateDocument(session, numero, idDocRel); }
    public void unrelateDocument(DbSession session, long numero, int idDocRel) throws RemoteException, AppException { this.dispatchOrderService.unrelateDocument(session, numero, idDocRel); }
    /**
     * Both table getters of dispatchOrderService go through transfer; this one is keyed by an int
     * document id, not by the order number used elsewhere in this block.
     */
    public DataTable loadRelatedDocuments(DbSession session, int idDoc) throws RemoteException, AppException { return transfer(this.dispatchOrderService.loadRelatedDocuments(session, idDoc)); }
    /**
     * The two booleans are forwarded in order: include delivered first, include annulled second.
     */
    public DataTable loadRecentOrders(DbSession session, boolean incluirEntregados, boolean incluirAnulados) throws RemoteException, AppException { return transfer(this.dispatchOrderService.loadRecentOrders(session, incluirEntregados, incluirAnulados)); }
    /**
     * electronicDocTypeService's list keeps the plain name list(DbSession, String, int) and its
     * DataTable goes through transfer; getNameByCode looks up by a String code rather than an int
     * id.
     */
    public DataTable list(DbSession parDbs, String filter, int parStatus) throws RemoteException, AppException { return transfer(this.electronicDocTypeService.list(parDbs, filter, parStatus)); }
    public ElectronicDocType electronicDocTypeServiceGetById(DbSession parDbs, int parId) throws RemoteException, AppException { return this.electronicDocTypeService.getById(parDbs, parId); }
    public String getNameByCode(DbSession parDbs, String parCode) throws RemoteException, AppException { return this.electronicDocTypeService.getNameByCode(parDbs, parCode); }
    /**
     * update and insert of ElectronicDocType are overloads chosen by the parameter type; this
     * helper's insert returns int while update returns nothing.
     */
    public void update(DbSession parDbs, ElectronicDocType parReg) throws RemoteException, AppException { this.electronicDocTypeService.update(parDbs, parReg); }
    public int insert(DbSession parDbs, ElectronicDocType parReg) throws RemoteException, AppException { return this.electronicDocTypeService.insert(parDbs, parReg); }
    public void electronicDocTypeServiceDelete(DbSession parDbs, int parId) throws RemoteException, AppException { this.electronicDocTypeService.delete(parDbs, parId); }
    /**
     * entryVoucherService finds a voucher by its long number or, through
     * findVoucherNumberByPurchaseDocument and loadVoucherByDocument, by a purchase document
     * number, type and supplier id; loadVoucherForDocument takes a customer id in that same
     * position.
     */
    public DocumentRef loadRelatedDocument(DbSession session, long numero) throws RemoteException, AppException { return this.entryVoucherService.loadRelatedDocument(session, numero); }
    /**
     * esVenta travels as an int flag in last position; its meaning is left to the helper.
     */
    public Vector loadDetailsWithPrices(DbSession session, long nDoc, int tipoDoc, int esVenta) throws RemoteException, AppException { return this.entryVoucherService.loadDetailsWithPrices(session, nDoc, tipoDoc, esVenta); }
    public EntradaNote entryVoucherServiceLoadVoucher(DbSession session, long numero) throws RemoteException, AppException { return this.entryVoucherService.loadVoucher(session, numero); }
    public int findVoucherNumberByPurchaseDocument(DbSession session, long nDoc, int tipoDoc, int idProveedor) throws RemoteException, AppException { return this.entryVoucherService.findVoucherNumberByPurchaseDocument(session, nDoc, tipoDoc, idProveedor); }
    public EntradaNote loadVoucherByDocument(DbSession session, long nDoc, int tipoDoc, int idProveedor) throws RemoteException, AppException { return this.entryVoucherService.loadVoucherByDocument(session, nDoc, tipoDoc, idProveedor); }
    public EntradaNote loadVoucherForDocument(DbSession session, long nDoc, int tipoDoc, int idCliente) throws RemoteException, AppException { return this.entryVoucherService.loadVoucherForDocument(session, nDoc, tipoDoc, idCliente); }
    /**
     * The only updateVoucher overload that returns a value, the helper's int.
     */
    public int updateVoucher(DbSession session, EntradaNote voucher) throws RemoteException, AppException { return this.entryVoucherService.updateVoucher(session, voucher); }
    /**
     * saveVoucher returns long, the same number type the other entryVoucherService methods use to
     * address a voucher.
     */
    public long saveVoucher(DbSession session, EntradaNote voucher) throws RemoteException, AppException { return this.entryVoucherService.saveVoucher(session, voucher); }
    public void entryVoucherServiceCreateRevision(DbSession session, long numero) throws RemoteException, AppException { this.entryVoucherService.createRevision(session, numero); }
    /**
     * Current number first, new number second, both long.
     */
    public void renameVoucher(DbSession session, long numero, long newId) throws RemoteException, AppException { this.entryVoucherService.renameVoucher(session, numero, newId); }
    public DataTable listExpenseTypes(DbSession db, int status) throws RemoteException, AppException { return transfer(this.expenseTypeService.listExpenseTypes(db, status)); }
    public ExpenseType getExpenseType(DbSession db, int id) throws RemoteException, AppException { return this.expenseTypeService.getExpenseType(db, id); }
    public String getExpenseTypeName(DbSession db, int id) throws RemoteException, AppException { return this.expenseTypeService.getExpenseTypeName(db, id); }
    public int insertExpenseType(DbSession db, ExpenseType gasto) throws RemoteException, AppException { return this.expenseTypeService.insertExpenseType(db, gasto); }
    public void updateExpenseType(DbSession db, ExpenseType gasto) throws RemoteException, AppException { this.expenseTypeService.updateExpenseType(db, gasto); }
    public void deleteExpenseType(DbSession db, int id) throws RemoteException, AppException { this.expenseTypeService.deleteExpenseType(db, id); }
    /**
     * Requests are addressed by int id; findOpenByEmployee returns a raw Vector, while
     * buildPendingTable returns a DataTable and so goes through transfer.
     */
    public CargoDetallado findFundRequest(DbSession s, int id) throws RemoteException, AppException { return this.fundRequestService.findFundRequest(s, id); }
    public Vector findOpenByEmployee(DbSession s, int empleado) throws RemoteException, AppException { return this.fundRequestService.findOpenByEmployee(s, empleado); }
    public void updateFundRequest(DbSession s, CargoDetallado rh) throws RemoteException, AppException { this.fundRequestService.updateFundRequest(s, rh); }
    public int insertFundRequest(DbSession s, CargoDetallado rh) throws RemoteException, AppException { return this.fundRequestService.insertFundRequest(s, rh); }
    public DataTable buildPendingTable(DbSession s, int idEmpleado) throws RemoteException, AppException { return transfer(this.fundRequestService.buildPendingTable(s, idEmpleado)); }
    public void deleteFundRequest(DbSession s, int nSolicitud) throws RemoteException, AppException { this.fundRequestService.deleteFundRequest(s, nSolicitud); }
    /**
     * annul(DbSession, long, DateValue) on gruaOrderService and annul(DbSession, int, DateValue)
     * on workOrderDao share a name; an int number sent by a client selects the workOrderDao
     * version, so pass a long to reach this one.
     */
    public GruaOrder findGrua(DbSession session, long numero) throws RemoteException, AppException { return this.gruaOrderService.findGrua(session, numero); }
    public void updateGrua(DbSession session, GruaOrder grua) throws RemoteException, AppException { this.gruaOrderService.updateGrua(session, grua); }
    public void deleteGrua(DbSession session, long numero) throws RemoteException, AppException { this.gruaOrderService.deleteGrua(session, numero); }
    /**
     * insertGrua returns a long, matching the long numbers the other gruaOrderService methods
     * take.
     */
    public long insertGrua(DbSession session, GruaOrder grua) throws RemoteException, AppException { return this.gruaOrderService.insertGrua(session, grua); }
    public void annul(DbSession session, long numero, DateValue fecha) throws RemoteException, AppException { this.gruaOrderService.annul(session, numero, fecha); }
    public void deleteAnnulment(DbSession session, long numero) throws RemoteException, AppException { this.gruaOrderService.deleteAnnulment(session, numero); }
    public void gruaOrderServiceAnnulOrder(DbSession session, long numero) throws RemoteException, AppException { this.gruaOrderService.annulOrder(session, numero); }
    /**
     * Current number then new number; gruaOrderServiceRenumber, productionOrderServiceRenumber,
     * transferVoucherDaoRenumber, valeSalidaDaoRenumber and workOrderDaoRenumber would all clash
     * on (DbSession, long, long), hence the prefixes.
     */
    public void gruaOrderServiceRenumber(DbSession session, long actual, long nuevo) throws RemoteException, AppException { this.gruaOrderService.renumber(session, actual, nuevo); }
    public void relate(DbSession session, long numero, int idDocRel) throws RemoteException, AppException { this.gruaOrderService.relate(session, numero, idDocRel); }
    public void unrelate(DbSession session, long numero, int idDocRel) throws RemoteException, AppException { this.gruaOrderService.unrelate(session, numero, idDocRel); }
    /**
     * guiaInternaService uses int guide numbers, unlike the long numbers of most document helpers
     * here, so numbers above 2147483647 cannot be expressed through these methods.
     */
    public int getCotizacionNumero(DbSession ed, int numeroGuia) throws RemoteException, AppException { return this.guiaInternaService.getCotizacionNumero(ed, numeroGuia); }
    /**
     * listGuias and listDocumentosAsociados both return DataTables and go through transfer.
     */
    public DataTable listGuias(DbSession ed) throws RemoteException, AppException { return transfer(this.guiaInternaService.listGuias(ed)); }
    public DataTable listDocumentosAsociados(DbSession ed, int numeroGuia) throws RemoteException, AppException { return transfer(this.guiaInternaService.listDocumentosAsociados(ed, numeroGuia)); }
    public GuiaInterna getGuia(DbSession ed, int numeroGuia) throws RemoteException, AppException { return this.guiaInternaService.getGuia(ed, numeroGuia); }
    public int insertGuia(DbSession ed, GuiaInterna guia) throws RemoteException, AppException { return this.guiaInternaService.insertGuia(ed, guia); }
    public void updateGuia(DbSession ed, GuiaInterna guia) throws RemoteException, AppException { this.guiaInternaService.updateGuia(ed, guia); }
    public void deleteGuia(DbSession ed, int numeroGuia) throws RemoteException, AppException { this.guiaInternaService.deleteGuia(ed, numeroGuia); }
    public void annulGuia(DbSession ed, int nroGuia, DateValue fecha) throws RemoteException, AppException { this.guiaInternaService.annulGuia(ed, nroGuia, fecha); }
    public void renumberGuia(DbSession ed, int nroActual, int nroNuevo) throws RemoteException, AppException { this.guiaInternaService.renumberGuia(ed, nroActual, nroNuevo); }
    /**
     * Same shape as accountChargeTypeService: list returns a raw Vector, list, getById, getName
     * and delete are prefixed, and insert and update are overloads chosen by HvObservationType.
     */
    public Vector hvObservationTypeServiceList(DbSession parDbs, int parStatus) throws RemoteException, AppException { return this.hvObservationTypeService.list(parDbs, parStatus); }
    public HvObservationType hvObservationTypeServiceGetById(DbSession parDbs, int parId) throws RemoteException, AppException { return this.hvObservationTypeService.getById(parDbs, parId); }
    public String hvObservationTypeServiceGetName(DbSession parDbs, int parId) throws RemoteException, AppException { return this.hvObservationTypeService.getName(parDbs, parId); }
    public int insert(DbSession parDbs, HvObservationType reg) throws RemoteException, AppException { return this.hvObservationTypeService.insert(parDbs, reg); }
    public void update(DbSession parDbs, HvObservationType reg) throws RemoteException, AppException { this.hvObservationTypeService.update(parDbs, reg); }
    public void hvObservationTypeServiceDelete(DbSession parDbs, int parId) throws RemoteException, AppException { this.hvObservationTypeService.delete(parDbs, parId); }
    /**
     * mergeCounts takes two int document ids while the other count methods address counts by long
     * number; the two ids are forwarded in the order given.
     */
    public void mergeCounts(DbSession session, int idDoc1, int idDoc2) throws RemoteException, AppException { this.inventoryCountService.mergeCounts(session, idDoc1, idDoc2); }
    public InventoryCount loadCount(DbSession session, long nTomaInv) throws RemoteException, AppException { return this.inventoryCountService.loadCount(session, nTomaInv); }
    public DocumentRef loadVoucherForCount(DbSession session, long nTomaInv) throws RemoteException, AppException { return this.inventoryCountService.loadVoucherForCount(session, nTomaInv); }
    /**
     * saveCount returns the long number from the helper, the same type loadCount and deleteCount
     * take.
     */
    public long saveCount(DbSession session, InventoryCount toma) throws RemoteException, AppException { return this.inventoryCountService.saveCount(session, toma); }
    public void updateCount(DbSession session, InventoryCount toma) throws RemoteException, AppException { this.inventoryCountService.updateCount(session, toma); }
    public void inventoryCountServiceCreateRevision(DbSession session, long nTomaInv) throws RemoteException, AppException { this.inventoryCountService.createRevision(session, nTomaInv); }
    public void deleteCount(DbSession session, long nTomaInv) throws RemoteException, AppException { this.inventoryCountService.deleteCount(session, nTomaInv); }
    /**
     * zeroWarehouseStock, correctProductStock and zeroProductsStock each change stock in one
     * helper call; this layer adds no confirmation, no transaction of its own and no check that
     * the ids exist.
     */
    public void zeroWarehouseStock(DbSession session, int idBodega) throws RemoteException, AppException { this.inventoryCountService.zeroWarehouseStock(session, idBodega); }
    /**
     * Product id, warehouse id and the new stock as BigDecimal, in that order.
     */
    public void correctProductStock(DbSession session, int idProd, int idBodega, BigDecimal vcStock) throws RemoteException, AppException { this.inventoryCountService.correctProductStock(session, idProd, idBodega, vcStock); }
    public void zeroProductsStock(DbSession session, Vector idProds) throws RemoteException, AppException { this.inventoryCountService.zeroProductsStock(session, idProds); }
    public void renumberCount(DbSession session, long numeroActual, long nuevoNumero) throws RemoteException, AppException { this.inventoryCountService.renumberCount(session, numeroActual, nuevoNumero); }
    public RevisionRecord inventoryRevisionServiceGetRevision(DbSession dbSession, long docNumber, int rev) throws RemoteException, AppException { return this.inventoryRevisionService.getRevision(dbSession, docNumber, rev); }
    public RevisionRecord inventoryRevisionServiceGetDocument(DbSession dbSession, long docNumber) throws RemoteException, AppException { return this.inventoryRevisionService.getDocument(dbSession, docNumber); }
    public int inventoryRevisionServiceAddRevision(DbSession dbSession, RevisionRecord revision) throws RemoteException, AppException { return this.inventoryRevisionService.addRevision(dbSession, revision); }
    /**
     * Eight filters, including a DateRange, a plate filter string and the ocultarMontos flag, are
     * forwarded positionally and the DataTable goes through transfer.
     */
    public DataTable listarOrdenes(DbSession s, int tipoOrden, int idVehiculo, int idCliente, DateRange rango, int idEncargado, String filtroPatente, boolean ocultarMontos) throws RemoteException, AppException { return transfer(this.ordenTrabajoService.listarOrdenes(s, tipoOrden, idVehiculo, idCliente, rango, idEncargado, filtroPatente, ocultarMontos)); }
    /**
     * Detail-line methods name a line by order number (long), document type and item number (int);
     * eliminarDetalle, modificarCantidad and modificarPrecio forward that triple followed by any
     * new values.
     */
    public void eliminarDetalle(DbSession s, long nOrden, int tipoDoc, int nItem) throws RemoteException, AppException { this.ordenTrabajoService.eliminarDetalle(s, nOrden, tipoDoc, nItem); }
    public void agregarDetalle(DbSession s, DetalleDocumento det) throws RemoteException, AppException { this.ordenTrabajoService.agregarDetalle(s, det); }
    public void modificarCantidad(DbSession s, long nOrden, int tipoDoc, int nItem, BigDecimal nuevaCantidad) throws RemoteException, AppException { this.ordenTrabajoService.modificarCantidad(s, nOrden, tipoDoc, nItem, nuevaCantidad); }
    public void modificarPrecio(DbSession s, long nOrden, int tipoDoc, int nItem, BigDecimal nuevoPrecio, BigDecimal nuevoPorcDescuento) throws RemoteException, AppException { this.ordenTrabajoService.modificarPrecio(s, nOrden, tipoDoc, nItem, nuevoPrecio, nuevoPorcDescuento); }
    /**
     * Two DetalleRef objects, the order line first and the document line second, then the new
     * quantity.
     */
    public void reemplazarCuadre(DbSession s, DetalleRef orden, DetalleRef doc, BigDecimal nuevaCantidad) throws RemoteException, AppException { this.ordenTrabajoService.reemplazarCuadre(s, orden, doc, nuevaCantidad); }
    public void agregarCuadre(DbSession s, DetalleRef orden, DetalleRef boleta, BigDecimal nuevaCantidad) throws RemoteException, AppException { this.ordenTrabajoService.agregarCuadre(s, orden, boleta, nuevaCantidad); }
    /**
     * Both sides of the relation go as number, type and item triples: the document first, then the
     * referenced one.
     */
    public void eliminarRelacion(DbSession s, long nDoc, int tipoDoc, int nItem, long nDocRef, int tipoDocRef, int itemRef) throws RemoteException, AppException { this.ordenTrabajoService.eliminarRelacion(s, nDoc, tipoDoc, nItem, nDocRef, tipoDocRef, itemRef); }
    public void cuadrarDesdeNotaVenta(DbSession s, DetalleRef ordenTrabajo, BigDecimal nuevaCantidad) throws RemoteException, AppException { this.ordenTrabajoService.cuadrarDesdeNotaVenta(s, ordenTrabajo, nuevaCantidad); }
    /**
     * cuadrarTotalDesdeNotaVenta and borrarCuadreDesdeNotaVenta take a raw Vector of order
     * references, while cuadrarDesdeNotaVenta takes a single DetalleRef and a quantity.
     */
    public void cuadrarTotalDesdeNotaVenta(DbSession s, Vector ordenTrabajo) throws RemoteException, AppException { this.ordenTrabajoService.cuadrarTotalDesdeNotaVenta(s, ordenTrabajo); }
    public void borrarCuadreDesdeNotaVenta(DbSession s, Vector ordenTrabajo) throws RemoteException, AppException { this.ordenTrabajoService.borrarCuadreDesdeNotaVenta(s, ordenTrabajo); }
    /**
     * leerOrden and leerCabecera return an OrdenTrabajo for the same number and type through
     * separate helper calls; neither result is cached here.
     */
    public OrdenTrabajo leerOrden(DbSession s, long nOrden, int tipoDoc) throws RemoteException, AppException { return this.ordenTrabajoService.leerOrden(s, nOrden, tipoDoc); }
    public OrdenTrabajo leerCabecera(DbSession s, long nOrden, int tipoDoc) throws RemoteException, AppException { return this.ordenTrabajoService.leerCabecera(s, nOrden, tipoDoc); }
    public void modificarCabecera(DbSession s, OrdenTrabajo ot) throws RemoteException, AppException { this.ordenTrabajoService.modificarCabecera(s, ot); }
    public void eliminarOrden(DbSession s, long nOrden, int tipoDoc) throws RemoteException, AppException { this.ordenTrabajoService.eliminarOrden(s, nOrden, tipoDoc); }
    /**
     * The conNumero flag is forwarded as given and the helper's long number returned unchanged.
     */
    public long agregarOrden(DbSession s, OrdenTrabajo ot, boolean conNumero) throws RemoteException, AppException { return this.ordenTrabajoService.agregarOrden(s, ot, conNumero); }
    public void agregarOrdenAnulada(DbSession s, long nOrden, int tipoDoc, DateValue fechaEmision, int idSucursal) throws RemoteException, AppException { this.ordenTrabajoService.agregarOrdenAnulada(s, nOrden, tipoDoc, fechaEmision, idSucursal); }
    public void anularOrden(DbSession s, long nOrden, int tipoDoc) throws RemoteException, AppException { this.ordenTrabajoService.anularOrden(s, nOrden, tipoDoc); }
    /**
     * Prefixed because creditNoteRequestStore has cambiarNumero with the same parameters; the new
     * number is an int.
     */
    public void ordenTrabajoServiceCambiarNumero(DbSession s, long nOrden, int tipoDoc, int nuevoNro) throws RemoteException, AppException { this.ordenTrabajoService.cambiarNumero(s, nOrden, tipoDoc, nuevoNro); }
    /**
     * The closed flag travels as int valor rather than boolean.
     */
    public void setCerrada(DbSession s, long nOrden, int tipoDoc, int valor) throws RemoteException, AppException { this.ordenTrabajoService.setCerrada(s, nOrden, tipoDoc, valor); }
    public void relacionarDocumento(DbSession s, long nOrden, int tipoDoc, int idDocRel) throws RemoteException, AppException { this.ordenTrabajoService.relacionarDocumento(s, nOrden, tipoDoc, idDocRel); }
    public void quitarDocumentoRelacionado(DbSession s, long nOrden, int tipoDoc, int idDocRel) throws RemoteException, AppException { this.ordenTrabajoService.quitarDocumentoRelacionado(s, nOrden, tipoDoc, idDocRel); }
    /**
     * Keyed by an int order id; the DataTable goes through transfer.
     */
    public DataTable leerDocumentosRelacionados(DbSession s, int idOrden) throws RemoteException, AppException { return transfer(this.ordenTrabajoService.leerDocumentosRelacionados(s, idOrden)); }
    /**
     * A DetalleDocumento, the replacement product id and whether to take its description;
     * purchaseOrderService.updateDetailProduct and solicitudCotizacionDao.cambiarProductoDetalle
     * have the same parameter shape under other names.
     */
    public void corregirProducto(DbSession s, DetalleDocumento det, int idProd, boolean conDescripcion) throws RemoteException, AppException { this.ordenTrabajoService.corregirProducto(s, det, idProd, conDescripcion); }
    /**
     * pagoService's supplier-keyed lookups take idProveedor, and payment ids are ints throughout
     * this block.
     */
    public void setPagoRet(DbSession session, Vector documentos, int pagoRet) throws RemoteException, AppException { this.pagoService.setPagoRet(session, documentos, pagoRet); }
    public Vector listPagoIdsByNota(DbSession session, int idDocNC) throws RemoteException, AppException { return this.pagoService.listPagoIdsByNota(session, idDocNC); }
    public int checkPagoState(DbSession session, int idDoc) throws RemoteException, AppException { return this.pagoService.checkPagoState(session, idDoc); }
    /**
     * Seven values in order: payment id, origin document id, destination number and type, then the
     * origin, destination and leftover amounts as BigDecimals.
     */
    public void transferPagoAllocation(DbSession session, int idPago, int idDocOrigen, long numeroDestino, int tipoDestino, BigDecimal montoOrigen, BigDecimal montoDestino, BigDecimal montoSobrante) throws RemoteException, AppException { this.pagoService.transferPagoAllocation(session, idPago, idDocOrigen, numeroDestino, tipoDestino, montoOrigen, montoDestino, montoSobrante); }
    public void renumberPago(DbSession session, int idPago, int idPagoNuevo) throws RemoteException, AppException { this.pagoService.renumberPago(session, idPago, idPagoNuevo); }
    public void setNotaCCCancelled(DbSession session, Vector notas, boolean cancelada) throws RemoteException, AppException { this.pagoService.setNotaCCCancelled(session, notas, cancelada); }
    /**
     * The two booleans ab and ab2 are forwarded positionally; nothing here tells them apart.
     */
    public Vector listDocsPendingPago(DbSession session, int idProveedor, boolean ab, boolean ab2) throws RemoteException, AppException { return this.pagoService.listDocsPendingPago(session, idProveedor, ab, ab2); }
    public int getSobrantePagoId(DbSession session, int idProveedor) throws RemoteException, AppException { return this.pagoService.getSobrantePagoId(session, idProveedor); }
    public String getPagoDocsLabel(DbSession session, int idPago) throws RemoteException, AppException { return this.pagoService.getPagoDocsLabel(session, idPago); }
    /**
     * getPagoDetalleTable and getNotasCCPendientes are pagoService's table results and go through
     * transfer.
     */
    public DataTable getPagoDetalleTable(DbSession session, int idPago) throws RemoteException, AppException { return transfer(this.pagoService.getPagoDetalleTable(session, idPago)); }
    public void registerPagoFromDocs(DbSession session, Vector documentos, String comentario, DateValue fecha, int idCuenta) throws RemoteException, AppException { this.pagoService.registerPagoFromDocs(session, documentos, comentario, fecha, idCuenta); }
    /**
     * insertPago returns the helper's int, the same type as the idPago taken by getPago and
     * deletePago.
     */
    public int insertPago(DbSession session, Payment pago) throws RemoteException, AppException { return this.pagoService.insertPago(session, pago); }
    public void deletePago(DbSession session, int idPago) throws RemoteException, AppException { this.pagoService.deletePago(session, idPago); }
    public Payment getPago(DbSession session, int idPago) throws RemoteException, AppException { return this.pagoService.getPago(session, idPago); }
    public Payment getPagoByGasto(DbSession session, int idGasto) throws RemoteException, AppException { return this.pagoService.getPagoByGasto(session, idGasto); }
    public Vector listPagosByFactura(DbSession session, long numero, int tipo, int idProveedor) throws RemoteException, AppException { return this.pagoService.listPagosByFactura(session, numero, tipo, idProveedor); }
    public void updatePago(DbSession session, Payment pago) throws RemoteException, AppException { this.pagoService.updatePago(session, pago); }
    public void setFechaCobro(DbSession session, Vector idsPago, DateValue fechaCobro) throws RemoteException, AppException { this.pagoService.setFechaCobro(session, idsPago, fechaCobro); }
    public DataTable getNotasCCPendientes(DbSession session, int idProveedor) throws RemoteException, AppException { return transfer(this.pagoService.getNotasCCPendientes(session, idProveedor)); }
    /**
     * payments works on the customer side; this summary forwards two factoring exclusions, a
     * today-only flag and a branch id after the customer id.
     */
    public PaymentSummary getPaymentSummary(DbSession dbs, int idCliente, boolean excNoFactoring, boolean excFactoring, boolean soloHoy, int idSucursal) throws RemoteException, AppException { return this.payments.getPaymentSummary(dbs, idCliente, excNoFactoring, excFactoring, soloHoy, idSucursal); }
    public Vector getCreditTotals(DbSession dbs, int idCliente) throws RemoteException, AppException { return this.payments.getCreditTotals(dbs, idCliente); }
    public Vector getCreditNoteIds(DbSession dbs, int idNC) throws RemoteException, AppException { return this.payments.getCreditNoteIds(dbs, idNC); }
    /**
     * The credit note's long number and int type go in, the helper's int comes back.
     */
    public int applyCreditNote(DbSession dbs, long nNCV, int tipoNCV) throws RemoteException, AppException { return this.payments.applyCreditNote(dbs, nNCV, tipoNCV); }
    public void reassignSurplus(DbSession dbs, int idPago, Vector detalles) throws RemoteException, AppException { this.payments.reassignSurplus(dbs, idPago, detalles); }
    public void reassignAdvance(DbSession dbs, int idPago, Vector detalles) throws RemoteException, AppException { this.payments.reassignAdvance(dbs, idPago, detalles); }
    public int getDocumentPaymentsStatus(DbSession dbs, int idDoc) throws RemoteException, AppException { return this.payments.getDocumentPaymentsStatus(dbs, idDoc); }
    public void renumberPayment(DbSession dbs, int id, int nuevoId) throws RemoteException, AppException { this.payments.renumberPayment(dbs, id, nuevoId); }
    public void setPlazaForChecks(DbSession dbs, Vector idPagos, String plaza) throws RemoteException, AppException { this.payments.setPlazaForChecks(dbs, idPagos, plaza); }
    public void cancelCreditNotes(DbSession dbs, Vector docs, boolean bCancelarLas) throws RemoteException, AppException { this.payments.cancelCreditNotes(dbs, docs, bCancelarLas); }
    /**
     * A Vector of customer ids and a BigDecimal balance; how combinations are searched is entirely
     * the helper's work.
     */
    public Vector findCombinations(DbSession dbs, Vector idClientes, BigDecimal saldo) throws RemoteException, AppException { return this.payments.findCombinations(dbs, idClientes, saldo); }
    public Vector getDocuments(DbSession dbs, int idCliente, boolean excNoFactoring, boolean excFactoring) throws RemoteException, AppException { return this.payments.getDocuments(dbs, idCliente, excNoFactoring, excFactoring); }
    public int getSurplusDocId(DbSession dbs, int idCliente) throws RemoteException, AppException { return this.payments.getSurplusDocId(dbs, idCliente); }
    public int getAdvanceDocId(DbSession dbs, int idCliente) throws RemoteException, AppException { return this.payments.getAdvanceDocId(dbs, idCliente); }
    /**
     * Same argument shape as pagoService.registerPagoFromDocs: documents, comment, date and
     * account id.
     */
    public void registerReceivedPayments(DbSession dbs, Vector docs, String comentario, DateValue fecha, int idCuenta) throws RemoteException, AppException { this.payments.registerReceivedPayments(dbs, docs, comentario, fecha, idCuenta); }
    /**
     * registerPaymentForDocument takes a document key and an amount, registerPaymentWithCode and
     * registerPayment a Payment object; all three return the helper's int.
     */
    public int registerPaymentForDocument(DbSession dbs, long numero, int tipo, int idCliente, BigDecimal valor) throws RemoteException, AppException { return this.payments.registerPaymentForDocument(dbs, numero, tipo, idCliente, valor); }
    public int registerPaymentWithCode(DbSession dbs, Payment pago, int tipo) throws RemoteException, AppException { return this.payments.registerPaymentWithCode(dbs, pago, tipo); }
    public int registerPayment(DbSession dbs, Payment pago) throws RemoteException, AppException { return this.payments.registerPayment(dbs, pago); }
    /**
     * Prefixed because deletedPaymentStore and deletedSupplierPaymentStore also have
     * deletePayment(DbSession, int).
     */
    public void paymentsDeletePayment(DbSession dbs, int id) throws RemoteException, AppException { this.payments.deletePayment(dbs, id); }
    public Vector getFactoringPayments(DbSession dbs, int idFactoring, boolean descontados) throws RemoteException, AppException { return this.payments.getFactoringPayments(dbs, idFactoring, descontados); }
    public Vector getFactoringChequePayments(DbSession dbs, int idFactoringCheque) throws RemoteException, AppException { return this.payments.getFactoringChequePayments(dbs, idFactoringCheque); }
    /**
     * getPaymentsByIds and getPaymentHeadersByIds take the same raw Vector of ids and return raw
     * Vectors; the difference lies in the helper.
     */
    public Vector getPaymentsByIds(DbSession dbs, Vector ids) throws RemoteException, AppException { return this.payments.getPaymentsByIds(dbs, ids); }
    public Vector getPaymentHeadersByIds(DbSession dbs, Vector ids) throws RemoteException, AppException { return this.payments.getPaymentHeadersByIds(dbs, ids); }
    public Payment getPayment(DbSession dbs, int id) throws RemoteException, AppException { return this.payments.getPayment(dbs, id); }
    public Payment getPaymentHeader(DbSession dbs, int idPago) throws RemoteException, AppException { return this.payments.getPaymentHeader(dbs, idPago); }
    public void updatePayment(DbSession dbs, Payment pago) throws RemoteException, AppException { this.payments.updatePayment(dbs, pago); }
    public String getPaymentDescription(DbSession dbs, int idPago) throws RemoteException, AppException { return this.payments.getPaymentDescription(dbs, idPago); }
    /**
     * getCreditNotesTable and getPaymentDetailTable go through transfer; the Vector results of
     * payments do not.
     */
    public DataTable getCreditNotesTable(DbSession dbs, int idCliente) throws RemoteException, AppException { return transfer(this.payments.getCreditNotesTable(dbs, idCliente)); }
    public DataTable getPaymentDetailTable(DbSession dbs, int idPago) throws RemoteException, AppException { return transfer(this.payments.getPaymentDetailTable(dbs, idPago)); }
    /**
     * registerCollection and cancelCollection take the same Vector of payment ids; only
     * registerCollection also carries a date and a destination account.
     */
    public void registerCollection(DbSession dbs, Vector paymentIds, DateValue fecha, int idCuentaDestino) throws RemoteException, AppException { this.payments.registerCollection(dbs, paymentIds, fecha, idCuentaDestino); }
    public void cancelCollection(DbSession dbs, Vector paymentIds) throws RemoteException, AppException { this.payments.cancelCollection(dbs, paymentIds); }
    public Vector getPaymentsByInvoice(DbSession dbs, long numero, int tipo) throws RemoteException, AppException { return this.payments.getPaymentsByInvoice(dbs, numero, tipo); }
    /**
     * cambiarPeriodoDocumentos and cambiarPeriodoDocumentosVenta both forward a Vector of
     * documents and a period id idPC, to two different helper methods.
     */
    public void cambiarPeriodoDocumentos(DbSession dbs, Vector documentos, int idPC) throws RemoteException, AppException { this.periodoContableDao.cambiarPeriodoDocumentos(dbs, documentos, idPC); }
    public void cambiarPeriodoDocumentosVenta(DbSession dbs, Vector documentos, int idPC) throws RemoteException, AppException { this.periodoContableDao.cambiarPeriodoDocumentosVenta(dbs, documentos, idPC); }
    public Vector listarPeriodos(DbSession dbs, boolean incluirTodos) throws RemoteException, AppException { return this.periodoContableDao.listarPeriodos(dbs, incluirTodos); }
    public AccountingPeriod getPeriodo(DbSession dbs, int idPeriodo) throws RemoteException, AppException { return this.periodoContableDao.getPeriodo(dbs, idPeriodo); }
    public AccountingPeriod getPeriodoPorFecha(DbSession dbs, DateValue fecha) throws RemoteException, AppException { return this.periodoContableDao.getPeriodoPorFecha(dbs, fecha); }
    public void modificarPeriodo(DbSession dbs, AccountingPeriod pc) throws RemoteException, AppException { this.periodoContableDao.modificarPeriodo(dbs, pc); }
    public void eliminarPeriodo(DbSession dbs, int idPeriodo) throws RemoteException, AppException { this.periodoContableDao.eliminarPeriodo(dbs, idPeriodo); }
    public int agregarPeriodo(DbSession dbs, AccountingPeriod pc) throws RemoteException, AppException { return this.periodoContableDao.agregarPeriodo(dbs, pc); }
    /**
     * An int array of book orders and a count tantos are forwarded; the array reaches the helper
     * as a deserialized copy, so the client's array is left as it was.
     */
    public void retrocederOrdenLibro(DbSession dbs, int idPeriodo, int[] ordenes, int tantos) throws RemoteException, AppException { this.periodoContableDao.retrocederOrdenLibro(dbs, idPeriodo, ordenes, tantos); }
    public void avanzarOrdenLibro(DbSession dbs, int idPeriodo, int[] ordenes, int tantos) throws RemoteException, AppException { this.periodoContableDao.avanzarOrdenLibro(dbs, idPeriodo, ordenes, tantos); }
    public int primerOrdenLibroLibre(DbSession dbs, int idPeriodo) throws RemoteException, AppException { return this.periodoContableDao.primerOrdenLibroLibre(dbs, idPeriodo); }
    /**
     * plantillaDescripcionService and ponderamientoPxcService share one shape: a raw list, get by
     * id, add returning int, update, and delete by an id named idTemp.
     */
    public Vector listPlantillas(DbSession dbs) throws RemoteException, AppException { return this.plantillaDescripcionService.listPlantillas(dbs); }
    public PlantillaDescripcion getPlantilla(DbSession dbs, int id) throws RemoteException, AppException { return this.plantillaDescripcionService.getPlantilla(dbs, id); }
    public int addPlantilla(DbSession dbs, PlantillaDescripcion item) throws RemoteException, AppException { return this.plantillaDescripcionService.addPlantilla(dbs, item); }
    public void updatePlantilla(DbSession dbs, PlantillaDescripcion item) throws RemoteException, AppException { this.plantillaDescripcionService.updatePlantilla(dbs, item); }
    public void deletePlantilla(DbSession dbs, int idTemp) throws RemoteException, AppException { this.plantillaDescripcionService.deletePlantilla(dbs, idTemp); }
    public Vector listPonderamientos(DbSession dbs) throws RemoteException, AppException { return this.ponderamientoPxcService.listPonderamientos(dbs); }
    public PonderamientoPxc getPonderamiento(DbSession dbs, int id) throws RemoteException, AppException { return this.ponderamientoPxcService.getPonderamiento(dbs, id); }
    /**
     * Only ponderamientoPxcService also offers a name lookup.
     */
    public String getPonderamientoNombre(DbSession dbs, int idPonderamiento) throws RemoteException, AppException { return this.ponderamientoPxcService.getPonderamientoNombre(dbs, idPonderamiento); }
    public int addPonderamiento(DbSession dbs, PonderamientoPxc item) throws RemoteException, AppException { return this.ponderamientoPxcService.addPonderamiento(dbs, item); }
    public void updatePonderamiento(DbSession dbs, PonderamientoPxc item) throws RemoteException, AppException { this.ponderamientoPxcService.updatePonderamiento(dbs, item); }
    public void deletePonderamiento(DbSession dbs, int idTemp) throws RemoteException, AppException { this.ponderamientoPxcService.deletePonderamiento(dbs, idTemp); }
    /**
     * A partial name, an include-id-zero flag and a user id are forwarded and the DataTable goes
     * through transfer; getPortByCode below looks up by a String code.
     */
    public DataTable listPorts(DbSession oSd, String partialName, boolean incluirIdCero, int paraUsuario) throws RemoteException, AppException { return transfer(this.portDao.listPorts(oSd, partialName, incluirIdCero, paraUsuario)); }
    public Port getPort(DbSession oSd, int portId) throws RemoteException, AppException { return this.portDao.getPort(oSd, portId); }
    public String getPortName(DbSession oSd, int portId) throws RemoteException, AppException { return this.portDao.getPortName(oSd, portId); }
    public Port getPortByCode(DbSession oSd, String portCode) throws RemoteException, AppException { return this.portDao.getPortByCode(oSd, portCode); }
    public void updatePort(DbSession oSd, Port p) throws RemoteException, AppException { this.portDao.updatePort(oSd, p); }
    public int insertPort(DbSession oSd, Port p) throws RemoteException, AppException { return this.portDao.insertPort(oSd, p); }
    public void deletePort(DbSession oSd, int portId) throws RemoteException, AppException { this.portDao.deletePort(oSd, portId); }
    /**
     * getLetterFormLayout and getLetterLayout both return a LetterFormLayout, each through its own
     * posisImpDao method.
     */
    public LetterFormLayout getLetterFormLayout(DbSession ds) throws RemoteException, AppException { return this.posisImpDao.getLetterFormLayout(ds); }
    public LetterFormLayout getLetterLayout(DbSession ds) throws RemoteException, AppException { return this.posisImpDao.getLetterLayout(ds); }
    /**
     * Layout getters and savers come in pairs keyed by layout class; the class of the object
     * passed to a save method is what selects among overloads such as the two saveLetterLayout
     * forms.
     */
    public OtgLayout getOtgLayout(DbSession ds) throws RemoteException, AppException { return this.posisImpDao.getOtgLayout(ds); }
    public void saveOtgLayout(DbSession ds, OtgLayout p) throws RemoteException, AppException { this.posisImpDao.saveOtgLayout(ds, p); }
    public OftLayout getOftLayout(DbSession ds) throws RemoteException, AppException { return this.posisImpDao.getOftLayout(ds); }
    public void saveOftLayout(DbSession ds, OftLayout p) throws RemoteException, AppException { this.posisImpDao.saveOftLayout(ds, p); }
    /**
     * getOtrvLayout returns OtOrvPrintLayout, saved by saveOtOrvPosis, while loadOtOrvPosis
     * returns a GrLayout; the similar names do not mean the same type.
     */
    public OtOrvPrintLayout getOtrvLayout(DbSession ds) throws RemoteException, AppException { return this.posisImpDao.getOtrvLayout(ds); }
    public void saveOtOrvPosis(DbSession session, OtOrvPrintLayout otOrvLayout) throws RemoteException, AppException { this.posisImpDao.saveOtOrvPosis(session, otOrvLayout); }
    /**
     * loadPosisFe/savePosisFe and loadPosisBe/savePosisBe use the same PrintPosisLayout class
     * through separate helper methods.
     */
    public PrintPosisLayout loadPosisFe(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadPosisFe(session); }
    public void savePosisFe(DbSession session, PrintPosisLayout pozis) throws RemoteException, AppException { this.posisImpDao.savePosisFe(session, pozis); }
    public PrintPosisLayout loadPosisBe(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadPosisBe(session); }
    public void savePosisBe(DbSession session, PrintPosisLayout pozis) throws RemoteException, AppException { this.posisImpDao.savePosisBe(session, pozis); }
    public GrLayout loadOtOrvPosis(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadOtOrvPosis(session); }
    /**
     * Both book layouts use BookLayout; loadBookCLayout pairs with saveBookCLayout and
     * loadBookVLayout with saveBookVLayout.
     */
    public BookLayout loadBookCLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadBookCLayout(session); }
    public BookLayout loadBookVLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadBookVLayout(session); }
    public void saveBookCLayout(DbSession session, BookLayout layout) throws RemoteException, AppException { this.posisImpDao.saveBookCLayout(session, layout); }
    public void saveBookVLayout(DbSession session, BookLayout layout) throws RemoteException, AppException { this.posisImpDao.saveBookVLayout(session, layout); }
    /**
     * loadLetterLayoutCartaP returns LetterLayout, whose saver is saveLetterLayout(DbSession,
     * LetterLayout); loadLayoutTA returns LetterLayout2, saved by the other saveLetterLayout
     * overload.
     */
    public LetterLayout loadLetterLayoutCartaP(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLetterLayoutCartaP(session); }
    public void saveLetterLayout(DbSession session, LetterLayout layout) throws RemoteException, AppException { this.posisImpDao.saveLetterLayout(session, layout); }
    /**
     * Special layouts are the only ones addressed by an id: insertSpecialLayout returns the new
     * int id, and listSpecialLayouts filters by document type and goes through transfer.
     */
    public SpecialLayout loadSpecialLayout(DbSession session, int id) throws RemoteException, AppException { return this.posisImpDao.loadSpecialLayout(session, id); }
    public int insertSpecialLayout(DbSession session, SpecialLayout layout) throws RemoteException, AppException { return this.posisImpDao.insertSpecialLayout(session, layout); }
    public void updateSpecialLayout(DbSession session, SpecialLayout layout) throws RemoteException, AppException { this.posisImpDao.updateSpecialLayout(session, layout); }
    public DataTable listSpecialLayouts(DbSession session, int tipoDoc) throws RemoteException, AppException { return transfer(this.posisImpDao.listSpecialLayouts(session, tipoDoc)); }
    /**
     * loadDefaultLayout, getPosisImp2 and loadInvoicePositions all return PrintLayout through
     * different helper methods; savePosisImp(PrintLayout) and savePrintPositions(PrintLayout) are
     * the savers of that type.
     */
    public PrintLayout loadDefaultLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadDefaultLayout(session); }
    /**
     * This savePosisImp takes a PrintLayout; savePosisImp(DbSession, ImpresionConfig) further down
     * reaches a different posisImpDao method, and the client's static argument type decides which.
     */
    public void savePosisImp(DbSession session, PrintLayout posisImp) throws RemoteException, AppException { this.posisImpDao.savePosisImp(session, posisImp); }
    public PrintLayout getPosisImp2(DbSession session) throws RemoteException, AppException { return this.posisImpDao.getPosisImp2(session); }
    public void savePrintPositions(DbSession session, PrintLayout layout) throws RemoteException, AppException { this.posisImpDao.savePrintPositions(session, layout); }
    public PrintLayout loadInvoicePositions(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadInvoicePositions(session); }
    /**
     * loadPrintLayout returns PrintLayout2, saved through savePrintPositionsG.
     */
    public PrintLayout2 loadPrintLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadPrintLayout(session); }
    public void savePrintPositionsG(DbSession dbSession, PrintLayout2 printPos) throws RemoteException, AppException { this.posisImpDao.savePrintPositionsG(dbSession, printPos); }
    /**
     * Credit and debit note positions share ImpresionPosiciones: loadPrintPositionsNC with
     * guardarPosisImpNC, and leerPosisImpND with guardarPosisImpND.
     */
    public ImpresionPosiciones loadPrintPositionsNC(DbSession dbSession) throws RemoteException, AppException { return this.posisImpDao.loadPrintPositionsNC(dbSession); }
    public void guardarPosisImpNC(DbSession dbs, ImpresionPosiciones posisImp) throws RemoteException, AppException { this.posisImpDao.guardarPosisImpNC(dbs, posisImp); }
    public ImpresionPosiciones leerPosisImpND(DbSession dbs) throws RemoteException, AppException { return this.posisImpDao.leerPosisImpND(dbs); }
    public void guardarPosisImpND(DbSession dbs, ImpresionPosiciones posisImp) throws RemoteException, AppException { this.posisImpDao.guardarPosisImpND(dbs, posisImp); }
    /**
     * leerConfigImpresion, loadBackupPositions and getPosisImp all return ImpresionConfig;
     * updatePositionsSql, savePositions and savePosisImp(ImpresionConfig) take that type, each a
     * separate helper method.
     */
    public ImpresionConfig leerConfigImpresion(DbSession dbs) throws RemoteException, AppException { return this.posisImpDao.leerConfigImpresion(dbs); }
    public ImpresionConfig loadBackupPositions(DbSession ed) throws RemoteException, AppException { return this.posisImpDao.loadBackupPositions(ed); }
    public void updatePositionsSql(DbSession ed, ImpresionConfig p1) throws RemoteException, AppException { this.posisImpDao.updatePositionsSql(ed, p1); }
    public void savePositions(DbSession ed, ImpresionConfig p1) throws RemoteException, AppException { this.posisImpDao.savePositions(ed, p1); }
    public ImpresionConfig getPosisImp(DbSession c) throws RemoteException, AppException { return this.posisImpDao.getPosisImp(c); }
    public void savePosisImp(DbSession c, ImpresionConfig pos) throws RemoteException, AppException { this.posisImpDao.savePosisImp(c, pos); }
    /**
     * Document-specific print configurations follow, each with its own class; the quotation getter
     * is named getPosisCot while its saver is saveCotizacionConfig.
     */
    public ConfigImpresionCotizacion getPosisCot(DbSession c) throws RemoteException, AppException { return this.posisImpDao.getPosisCot(c); }
    public void saveCotizacionConfig(DbSession s, ConfigImpresionCotizacion config) throws RemoteException, AppException { this.posisImpDao.saveCotizacionConfig(s, config); }
    public ConfigImpresionNotaVenta loadNotaVentaConfig(DbSession s) throws RemoteException, AppException { return this.posisImpDao.loadNotaVentaConfig(s); }
    public void saveNotaVentaConfig(DbSession s, ConfigImpresionNotaVenta config) throws RemoteException, AppException { this.posisImpDao.saveNotaVentaConfig(s, config); }
    public ConfigImpresionOtta loadOttaConfig(DbSession s) throws RemoteException, AppException { return this.posisImpDao.loadOttaConfig(s); }
    public void saveOttaConfig(DbSession s, ConfigImpresionOtta config) throws RemoteException, AppException { this.posisImpDao.saveOttaConfig(s, config); }
    public ConfigImpresionGasto loadGastoConfig(DbSession s) throws RemoteException, AppException { return this.posisImpDao.loadGastoConfig(s); }
    public void saveGastoConfig(DbSession s, ConfigImpresionGasto config) throws RemoteException, AppException { this.posisImpDao.saveGastoConfig(s, config); }
    /**
     * ConfigImpresionPagoC is loaded here and saved through savePagoCLayout.
     */
    public ConfigImpresionPagoC loadPagoCConfig(DbSession s) throws RemoteException, AppException { return this.posisImpDao.loadPagoCConfig(s); }
    public void savePagoCLayout(DbSession session, ConfigImpresionPagoC v) throws RemoteException, AppException { this.posisImpDao.savePagoCLayout(session, v); }
    /**
     * PagoVLayout, CELayout and CotParcialLayout each have a load and save pair using the same
     * class.
     */
    public PagoVLayout loadPagoVLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadPagoVLayout(session); }
    public void savePagoVLayout(DbSession session, PagoVLayout v) throws RemoteException, AppException { this.posisImpDao.savePagoVLayout(session, v); }
    public CELayout loadCELayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadCELayout(session); }
    public void saveCELayout(DbSession session, CELayout v) throws RemoteException, AppException { this.posisImpDao.saveCELayout(session, v); }
    public CotParcialLayout loadCotParcialLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadCotParcialLayout(session); }
    public void saveCotParcialLayout(DbSession session, CotParcialLayout v) throws RemoteException, AppException { this.posisImpDao.saveCotParcialLayout(session, v); }
    /**
     * PrintLayoutOC and PrintLayoutOCParcial each have a getter and a saver.
     */
    public PrintLayoutOC getOCLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.getOCLayout(session); }
    public void saveOCLayout(DbSession session, PrintLayoutOC posisImp) throws RemoteException, AppException { this.posisImpDao.saveOCLayout(session, posisImp); }
    public PrintLayoutOCParcial getOCParcialLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.getOCParcialLayout(session); }
    public void saveOCParcialLayout(DbSession session, PrintLayoutOCParcial posisImp) throws RemoteException, AppException { this.posisImpDao.saveOCParcialLayout(session, posisImp); }
    public PrintLayoutOT getOTLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.getOTLayout(session); }
    /**
     * getOPLayout returns a CornerPrintLayout, whose saver is saveCornerLayout.
     */
    public CornerPrintLayout getOPLayout(DbSession session) throws RemoteException, AppException { return this.posisImpDao.getOPLayout(session); }
    public void saveCornerLayout(DbSession session, CornerPrintLayout layout) throws RemoteException, AppException { this.posisImpDao.saveCornerLayout(session, layout); }
    /**
     * The VA, VC, VD, VE, VS, VT and TI layouts each have their own class and load/save pair, all
     * forwarded straight to posisImpDao.
     */
    public PrintLayoutVA loadLayoutVA(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLayoutVA(session); }
    public void saveLayoutVA(DbSession session, PrintLayoutVA layout) throws RemoteException, AppException { this.posisImpDao.saveLayoutVA(session, layout); }
    public PrintLayoutVC loadLayoutVC(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLayoutVC(session); }
    public void saveLayoutVC(DbSession session, PrintLayoutVC layout) throws RemoteException, AppException { this.posisImpDao.saveLayoutVC(session, layout); }
    public PrintLayoutVD loadLayoutVD(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLayoutVD(session); }
    public void saveLayoutVD(DbSession session, PrintLayoutVD layout) throws RemoteException, AppException { this.posisImpDao.saveLayoutVD(session, layout); }
    public PrintLayoutVE loadLayoutVE(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLayoutVE(session); }
    public void saveLayoutVE(DbSession session, PrintLayoutVE layout) throws RemoteException, AppException { this.posisImpDao.saveLayoutVE(session, layout); }
    public PrintLayoutVS loadLayoutVS(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLayoutVS(session); }
    public void saveLayoutVS(DbSession session, PrintLayoutVS layout) throws RemoteException, AppException { this.posisImpDao.saveLayoutVS(session, layout); }
    public PrintLayoutVT loadLayoutVT(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLayoutVT(session); }
    public void saveLayoutVT(DbSession session, PrintLayoutVT layout) throws RemoteException, AppException { this.posisImpDao.saveLayoutVT(session, layout); }
    public PrintLayoutTI loadLayoutTI(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLayoutTI(session); }
    public void saveLayoutTI(DbSession session, PrintLayoutTI layout) throws RemoteException, AppException { this.posisImpDao.saveLayoutTI(session, layout); }
    /**
     * LetterLayout2 here pairs with saveLetterLayout(DbSession, LetterLayout2).
     */
    public LetterLayout2 loadLayoutTA(DbSession session) throws RemoteException, AppException { return this.posisImpDao.loadLayoutTA(session); }
    public void saveLetterLayout(DbSession ds, LetterLayout2 pi) throws RemoteException, AppException { this.posisImpDao.saveLetterLayout(ds, pi); }
    /**
     * InvoiceLayout closes the posisImpDao block with its own load and save pair.
     */
    public InvoiceLayout loadInvoiceLayout(DbSession db) throws RemoteException, AppException { return this.posisImpDao.loadInvoiceLayout(db); }
    public void saveInvoiceLayout(DbSession ds, InvoiceLayout pi) throws RemoteException, AppException { this.posisImpDao.saveInvoiceLayout(ds, pi); }
    /**
     * pressDao follows the list, find, name, add, update, delete shape, with the list returned as
     * a raw Vector.
     */
    public Vector listPresses(DbSession session, int status) throws RemoteException, AppException { return this.pressDao.listPresses(session, status); }
    public Press findPress(DbSession session, int id) throws RemoteException, AppException { return this.pressDao.findPress(session, id); }
    public String getPressName(DbSession session, int id) throws RemoteException, AppException { return this.pressDao.getPressName(session, id); }
    public int addPress(DbSession session, Press p) throws RemoteException, AppException { return this.pressDao.addPress(session, p); }
    public void updatePress(DbSession session, Press p) throws RemoteException, AppException { this.pressDao.updatePress(session, p); }
    public void deletePress(DbSession session, int id) throws RemoteException, AppException { this.pressDao.deletePress(session, id); }
    /**
     * A FormatoValor comes back for the list and product ids; recalcMarginForDetails forwards ids,
     * list id, a BigDecimal factor and quienManda positionally.
     */
    public FormatoValor addProductToList(DbSession ses, int idLista, int idProducto) throws RemoteException, AppException { return this.priceListService.addProductToList(ses, idLista, idProducto); }
    public void recalcMarginForDetails(DbSession ses, Vector ids, int idLista, BigDecimal factor, int quienManda) throws RemoteException, AppException { this.priceListService.recalcMarginForDetails(ses, ids, idLista, factor, quienManda); }
    public void updatePriceList(DbSession ses, PriceList lista) throws RemoteException, AppException { this.priceListService.updatePriceList(ses, lista); }
    /**
     * The user is keyed by a String id while profiles use int ids; listProfileTable below is
     * prepared through transfer.
     */
    public void assignPrintProfile(DbSession session, int idPerfil, String idUsuario) throws RemoteException, AppException { this.printProfileService.assignPrintProfile(session, idPerfil, idUsuario); }
    public DataTable listProfileTable(DbSession session, int filter) throws RemoteException, AppException { return transfer(this.printProfileService.listProfileTable(session, filter)); }
    public PrintProfile getDefaultProfile(DbSession session) throws RemoteException, AppException { return this.printProfileService.getDefaultProfile(session); }
    public PrintProfile getProfile(DbSession session, int idPerfil) throws RemoteException, AppException { return this.printProfileService.getProfile(session, idPerfil); }
    public void updateProfile(DbSession session, PrintProfile p) throws RemoteException, AppException { this.printProfileService.updateProfile(session, p); }
    public int addProfile(DbSession session, PrintProfile p) throws RemoteException, AppException { return this.printProfileService.addProfile(session, p); }
    public void deleteProfile(DbSession session, int idPerfil) throws RemoteException, AppException { this.printProfileService.deleteProfile(session, idPerfil); }
    /**
     * OrderStatus documents use long numbers; update, delete and create keep plain names and are
     * picked by parameter type, and delete(DbSession, long) is the only plain-named delete in the
     * class.
     */
    public OrderStatus getOrder(DbSession sesion, long nroDoc) throws RemoteException, AppException { return this.productionOrderService.getOrder(sesion, nroDoc); }
    public void update(DbSession sesion, OrderStatus doc) throws RemoteException, AppException { this.productionOrderService.update(sesion, doc); }
    public void delete(DbSession sesion, long nroDoc) throws RemoteException, AppException { this.productionOrderService.delete(sesion, nroDoc); }
    /**
     * create is overloaded with create(DbSession, ValeTraspaso) on transferVoucherDao; both return
     * long.
     */
    public long create(DbSession sesion, OrderStatus doc) throws RemoteException, AppException { return this.productionOrderService.create(sesion, doc); }
    public void insertAnnulled(DbSession sesion, long nroDoc, DateValue fecha) throws RemoteException, AppException { this.productionOrderService.insertAnnulled(sesion, nroDoc, fecha); }
    public void productionOrderServiceDeleteAnnulled(DbSession sesion, long nroDoc) throws RemoteException, AppException { this.productionOrderService.deleteAnnulled(sesion, nroDoc); }
    public void productionOrderServiceAnnul(DbSession sesion, long nroDoc) throws RemoteException, AppException { this.productionOrderService.annul(sesion, nroDoc); }
    /**
     * Current number then new number, both long.
     */
    public void productionOrderServiceRenumber(DbSession sesion, long nroDoc, long nroNuevo) throws RemoteException, AppException { this.productionOrderService.renumber(sesion, nroDoc, nroNuevo); }
    public void changeState(DbSession sesion, long nroDoc, int nuevoEstado) throws RemoteException, AppException { this.productionOrderService.changeState(sesion, nroDoc, nuevoEstado); }
    /**
     * A Vector of products and thirteen settings, five ints then eight booleans, are forwarded
     * positionally; the booleans are indistinguishable by type, so their order must match the
     * helper's.
     */
    public void importProducts(DbSession s, Vector products, int idDefExt, int idDef, int subCategory, int plp, int bodega, boolean btpreciocon, boolean bwprecio, boolean bwgguardacambiocosto, boolean bwgactcosto, boolean bwgactprecvarios, boolean bwgimpuadic, boolean bwact, boolean bwborraotros) throws RemoteException, AppException { this.productoDao.importProducts(s, products, idDefExt, idDef, subCategory, plp, bodega, btpreciocon, bwprecio, bwgguardacambiocosto, bwgactcosto, bwgactprecvarios, bwgimpuadic, bwact, bwborraotros); }
    public Vector getProducts(DbSession s, Vector idprods) throws RemoteException, AppException { return this.productoDao.getProducts(s, idprods); }
    /**
     * The previous-images Vector travels with the ids; any comparison happens in the helper, and
     * its Vector is returned as is.
     */
    public Vector getProductsIfChanged(DbSession s, Vector idprods, Vector vecPrevImg) throws RemoteException, AppException { return this.productoDao.getProductsIfChanged(s, idprods, vecPrevImg); }
    public Vector getProductDetails(DbSession s, Vector productRefs) throws RemoteException, AppException { return this.productoDao.getProductDetails(s, productRefs); }
    public String getSupplierProductCode(DbSession s, int idprod, int idprove) throws RemoteException, AppException { return this.productoDao.getSupplierProductCode(s, idprod, idprove); }
    /**
     * listAllProducts, searchProducts and searchProductsInRange go through transfer;
     * searchProductsInRange also forwards filainicial and filafinal without checking them against
     * each other.
     */
    public DataTable listAllProducts(DbSession s) throws RemoteException, AppException { return transfer(this.productoDao.listAllProducts(s)); }
    public DataTable searchProducts(DbSession s, int cat, int bod, boolean btmostrartodo, boolean inclServ, boolean btnocero, int modoordena, String strfiltro) throws RemoteException, AppException { return transfer(this.productoDao.searchProducts(s, cat, bod, btmostrartodo, inclServ, btnocero, modoordena, strfiltro)); }
    public DataTable searchProductsInRange(DbSession s, int cat, int bod, boolean btmostrartodo, boolean inclServ, boolean btnocero, int modoordena, String strfiltro, int filainicial, int filafinal) throws RemoteException, AppException { return transfer(this.productoDao.searchProductsInRange(s, cat, bod, btmostrartodo, inclServ, btnocero, modoordena, strfiltro, filainicial, filafinal)); }
    public Product getProducto(DbSession ed, int idProducto) throws RemoteException, AppException { return this.productoDao.getProducto(ed, idProducto); }
    public Vector getMateriales(DbSession ed, int idProducto) throws RemoteException, AppException { return this.productoDao.getMateriales(ed, idProducto); }
    public InfoImpuestosProducto getInfoImpuestos(DbSession ed, int idProd) throws RemoteException, AppException { return this.productoDao.getInfoImpuestos(ed, idProd); }
    public InfoImpuestosProducto getInfoImpuestosConUtm(DbSession ed, int idProd, DateValue fecha) throws RemoteException, AppException { return this.productoDao.getInfoImpuestosConUtm(ed, idProd, fecha); }
    public CostoProveedor getCostoProveedor(DbSession ed, int idProd, int idPedCom, BigDecimal descPed, int idComPromocion) throws RemoteException, AppException { return this.productoDao.getCostoProveedor(ed, idProd, idPedCom, descPed, idComPromocion); }
    public void updatePrecioVenta(DbSession ed, int idProd, BigDecimal pv) throws RemoteException, AppException { this.productoDao.updatePrecioVenta(ed, idProd, pv); }
    public void updateCostoReferencia(DbSession ed, Vector idProductos, BigDecimal costoNEX) throws RemoteException, AppException { this.productoDao.updateCostoReferencia(ed, idProductos, costoNEX); }
    public void updateLlevaStock(DbSession ed, Vector idProductos, boolean llevaStock) throws RemoteException, AppException { this.productoDao.updateLlevaStock(ed, idProductos, llevaStock); }
    public void updateCostoStockInicial(DbSession ed, Vector idProductos, BigDecimal costoStockInicialNEX) throws RemoteException, AppException { this.productoDao.updateCostoStockInicial(ed, idProductos, costoStockInicialNEX); }
    public void saveProducto(DbSession ed, ProductoCambio prodC) throws RemoteException, AppException { this.productoDao.saveProducto(ed, prodC); }
    public void modifyProduct(DbSession ed, Product product) throws RemoteException, AppException { this.productoDao.modifyProduct(ed, product); }
    public void assignCategories(DbSession ed, Vector products, int classificationId, int categoryId, int subCategoryId) throws RemoteException, AppException { this.productoDao.assignCategories(ed, products, classificationId, categoryId, subCategoryId); }
    public Vector listarProductos(DbSession sesion, int soloActivosOinactivos) throws RemoteException, AppException { return this.productoDao.listarProductos(sesion, soloActivosOinactivos); }
    public DataTable listarProveedoresProducto(DbSession sesion, int idProducto) throws RemoteException, AppException { return transfer(this.productoDao.listarProveedoresProducto(sesion, idProducto)); }
    public DataTable listarClientesProducto(DbSession sesion, int idProducto) throws RemoteException, AppException { return transfer(this.productoDao.listarClientesProducto(sesion, idProducto)); }
    public void guardarCodigoCliente(DbSession sesion, int idProducto, int idCliente, String codigoAGuardar) throws RemoteException, AppException { this.productoDao.guardarCodigoCliente(sesion, idProducto, idCliente, codigoAGuardar); }
    public void guardarCodigoClienteBloqueado(DbSession sesion, int idProducto, int idCliente, String codigoAGuardar) throws RemoteException, AppException { this.productoDao.guardarCodigoClienteBloqueado(sesion, idProducto, idCliente, codigoAGuardar); }
    public void eliminarCodigoCliente(DbSession sesion, int idProducto, int idCliente) throws RemoteException, AppException { this.productoDao.eliminarCodigoCliente(sesion, idProducto, idCliente); }
    public void guardarObsProveedores(DbSession sesion, int idProducto, String obsAGuardar) throws RemoteException, AppException { this.productoDao.guardarObsProveedores(sesion, idProducto, obsAGuardar); }
    public void eliminarProducto(DbSession sesion, int idProducto) throws RemoteException, AppException { this.productoDao.eliminarProducto(sesion, idProducto); }
    public void deleteProductTaxes(DbSession dbSession, Vector idProductos, int idImpuesto) throws RemoteException, AppException { this.productoDao.deleteProductTaxes(dbSession, idProductos, idImpuesto); }
    public Vector getWarehouseLocations(DbSession dbSession, Vector idProductos) throws RemoteException, AppException { return this.productoDao.getWarehouseLocations(dbSession, idProductos); }
    public Vector loadProductInfo(DbSession dbSession, Vector idProductos, int idCliente) throws RemoteException, AppException { return this.productoDao.loadProductInfo(dbSession, idProductos, idCliente); }
    public void setSellable(DbSession dbSession, Vector idProductos, int seVende) throws RemoteException, AppException { this.productoDao.setSellable(dbSession, idProductos, seVende); }
    public long runInBackground(DbSession dbSession, Vector idProductos, int metodoCalcCosto) throws RemoteException, AppException { return this.productoDao.runInBackground(dbSession, idProductos, metodoCalcCosto); }
    public void deleteCharacteristics(DbSession dbSession, Vector idProductos, int idCarac) throws RemoteException, AppException { this.productoDao.deleteCharacteristics(dbSession, idProductos, idCarac); }
    public void setWarehouseLocation(DbSession dbSession, Vector idProductos, String ubicacion) throws RemoteException, AppException { this.productoDao.setWarehouseLocation(dbSession, idProductos, ubicacion); }
    public void deactivate(DbSession dbSession, Vector idProductos) throws RemoteException, AppException { this.productoDao.deactivate(dbSession, idProductos); }
    public void activate(DbSession dbSession, Vector idProductos) throws RemoteException, AppException { this.productoDao.activate(dbSession, idProductos); }
    public Vector getProductsWithStock(DbSession dbSession, Vector idProductos) throws RemoteException, AppException { return this.productoDao.getProductsWithStock(dbSession, idProductos); }
    /**
     * Thirteen filters, including String busq, a BigDecimal kilosCosecha and boolean cosecha, are
     * forwarded and the DataTable prepared through transfer; listarProductosPrecioCategoria takes
     * the same list plus category and subcategory ids at the end.
     */
    public DataTable listarProductosPrecio(DbSession session, int idUsuario, int inactivos, boolean conStockBod, boolean conStock, int idBodega, String busq, int idListaPrecio, int idBodegaSucursal, int idSucursalVenta, int tipoPrecio, boolean soloProductosSeVende, BigDecimal kilosCosecha, boolean cosecha) throws RemoteException, AppException { return transfer(this.productoDao.listarProductosPrecio(session, idUsuario, inactivos, conStockBod, conStock, idBodega, busq, idListaPrecio, idBodegaSucursal, idSucursalVenta, tipoPrecio, soloProductosSeVende, kilosCosecha, cosecha)); }
    public DataTable listarProductosPrecioCategoria(DbSession session, int idUsuario, int inactivos, boolean conStockBod, boolean conStock, int idBodega, String busq, int idListaPrecio, int idBodegaSucursal, int idSucursalVenta, int tipoPrecio, boolean soloProductosSeVende, BigDecimal kilosCosecha, boolean cosecha, int idCategoria, int idSubCategoria) throws RemoteException, AppException { return transfer(this.productoDao.listarProductosPrecioCategoria(session, idUsuario, inactivos, conStockBod, conStock, idBodega, busq, idListaPrecio, idBodegaSucursal, idSucursalVenta, tipoPrecio, soloProductosSeVende, kilosCosecha, cosecha, idCategoria, idSubCategoria)); }
    /**
     * listarProductos is overloaded within productoDao: (DbSession, int) and (DbSession, int, int)
     * reach two different helper methods by argument count.
     */
    public Vector listarProductos(DbSession session, int idTipo, int inactivos) throws RemoteException, AppException { return this.productoDao.listarProductos(session, idTipo, inactivos); }
    /**
     * listarProductosPorCategoria and listarProductosCaracteristicas return DataTables through
     * transfer; the latter adds a Vector of characteristics.
     */
    public DataTable listarProductosPorCategoria(DbSession session, int idCategoria, int idSubCategoria, int inactivos, boolean conStock) throws RemoteException, AppException { return transfer(this.productoDao.listarProductosPorCategoria(session, idCategoria, idSubCategoria, inactivos, conStock)); }
    public DataTable listarProductosCaracteristicas(DbSession session, int idCategoria, int idSubCategoria, int inactivos, boolean conStock, Vector caracteristicas) throws RemoteException, AppException { return transfer(this.productoDao.listarProductosCaracteristicas(session, idCategoria, idSubCategoria, inactivos, conStock, caracteristicas)); }
    /**
     * guardarCaracteristicaUnica takes an int siOno, guardarCaracteristicas a Vector
     * listaEncontrados, each for the same product ids and characteristic.
     */
    public void guardarCaracteristicaUnica(DbSession session, Vector idProductos, int idCaracteristica, int siOno) throws RemoteException, AppException { this.productoDao.guardarCaracteristicaUnica(session, idProductos, idCaracteristica, siOno); }
    public void guardarCaracteristicas(DbSession session, Vector idProductos, int idCaracteristica, Vector listaEncontrados) throws RemoteException, AppException { this.productoDao.guardarCaracteristicas(session, idProductos, idCaracteristica, listaEncontrados); }
    public void saveProveProd(DbSession con, ProductoCambio p) throws RemoteException, AppException { this.productoDao.saveProveProd(con, p); }
    public void deleteProveProd(DbSession con, int idProducto, int idProveedor) throws RemoteException, AppException { this.productoDao.deleteProveProd(con, idProducto, idProveedor); }
    /**
     * findProductoByAnyCodigo returns a Product, getProductoIdByCodigo an int id, and
     * getProductoRefsByCodigos a raw Vector for many codes.
     */
    public Product findProductoByAnyCodigo(DbSession con, String codigo) throws RemoteException, AppException { return this.productoDao.findProductoByAnyCodigo(con, codigo); }
    public Vector getProductoRefsByCodigos(DbSession con, Vector codigos) throws RemoteException, AppException { return this.productoDao.getProductoRefsByCodigos(con, codigos); }
    public int getProductoIdByCodigo(DbSession con, String codigo) throws RemoteException, AppException { return this.productoDao.getProductoIdByCodigo(con, codigo); }
    public String getDescripcion(DbSession con, int idProducto) throws RemoteException, AppException { return this.productoDao.getDescripcion(con, idProducto); }
    public String getDescripcionById(DbSession con, int idProducto) throws RemoteException, AppException { return this.productoDao.getDescripcionById(con, idProducto); }
    public String getDescripcionExtensa(DbSession con, int idProducto) throws RemoteException, AppException { return this.productoDao.getDescripcionExtensa(con, idProducto); }
    /**
     * Prefixed because remateService and rendicionFondosService also have getCodigo(DbSession,
     * int).
     */
    public String productoDaoGetCodigo(DbSession con, int idProducto) throws RemoteException, AppException { return this.productoDao.getCodigo(con, idProducto); }
    public Vector getCodigoBarrasList(DbSession con, Vector idList) throws RemoteException, AppException { return this.productoDao.getCodigoBarrasList(con, idList); }
    public String getCodigoBarras(DbSession con, int idProducto) throws RemoteException, AppException { return this.productoDao.getCodigoBarras(con, idProducto); }
    public BigDecimal getCostoNEX(DbSession con, int id) throws RemoteException, AppException { return this.productoDao.getCostoNEX(con, id); }
    /**
     * findProductoPorDefectoConPorcentaje and findProductoPorDefectoSinPorcentaje take the same
     * int tipo and reach two different helper methods.
     */
    public Product findProductoPorDefectoConPorcentaje(DbSession con, int tipo) throws RemoteException, AppException { return this.productoDao.findProductoPorDefectoConPorcentaje(con, tipo); }
    public Product findProductoPorDefectoSinPorcentaje(DbSession con, int tipo) throws RemoteException, AppException { return this.productoDao.findProductoPorDefectoSinPorcentaje(con, tipo); }
    public Vector getCostoNEXList(DbSession con, Vector idList) throws RemoteException, AppException { return this.productoDao.getCostoNEXList(con, idList); }
    public void updateIdPondPXC(DbSession session, Vector ids, int idPondPXC) throws RemoteException, AppException { this.productoDao.updateIdPondPXC(session, ids, idPondPXC); }
    public Vector findOrCreateProductos(DbSession con, Vector detalles) throws RemoteException, AppException { return this.productoDao.findOrCreateProductos(con, detalles); }
    /**
     * This saveProducto takes a Product plus int precio and decimales and returns int, while
     * saveProducto(DbSession, ProductoCambio) returns nothing; argument count and type select
     * between them.
     */
    public int saveProducto(DbSession con, Product p, int precio, int decimales) throws RemoteException, AppException { return this.productoDao.saveProducto(con, p, precio, decimales); }
    /**
     * getMainImage returns one FileDocument; getImageFiles and getImageRecords return raw Vectors
     * for the same product id.
     */
    public FileDocument getMainImage(DbSession session, int id) throws RemoteException, AppException { return this.productoDao.getMainImage(session, id); }
    public Vector getImageFiles(DbSession session, int id) throws RemoteException, AppException { return this.productoDao.getImageFiles(session, id); }
    public Vector getImageRecords(DbSession session, int id) throws RemoteException, AppException { return this.productoDao.getImageRecords(session, id); }
    /**
     * replaceProduct and mergeProduct both take oldId then newId as separate helper methods; this
     * layer does not check that the ids differ.
     */
    public void replaceProduct(DbSession session, int oldId, int newId) throws RemoteException, AppException { this.productoDao.replaceProduct(session, oldId, newId); }
    public void mergeProduct(DbSession session, int oldId, int newId) throws RemoteException, AppException { this.productoDao.mergeProduct(session, oldId, newId); }
    public void deleteProducts(DbSession session, Vector ids) throws RemoteException, AppException { this.productoDao.deleteProducts(session, ids); }
    /**
     * Suppliers are found by int id, rut or short name; listProveedores below goes through
     * transfer.
     */
    public void assignPaymentCondition(DbSession sesion, Vector ids, int idCondicion) throws RemoteException, AppException { this.proveedorDao.assignPaymentCondition(sesion, ids, idCondicion); }
    public void importProveedores(DbSession sesion, Vector listaNueva, boolean ignorarNombre, boolean cargarCondPago) throws RemoteException, AppException { this.proveedorDao.importProveedores(sesion, listaNueva, ignorarNombre, cargarCondPago); }
    public DataTable listProveedores(DbSession sesion, int estado) throws RemoteException, AppException { return transfer(this.proveedorDao.listProveedores(sesion, estado)); }
    public Supplier getProveedor(DbSession sesion, int idProveedor) throws RemoteException, AppException { return this.proveedorDao.getProveedor(sesion, idProveedor); }
    public Supplier getProveedorByRut(DbSession sesion, String rut) throws RemoteException, AppException { return this.proveedorDao.getProveedorByRut(sesion, rut); }
    public int getProveedorIdByRut(DbSession sesion, String rut) throws RemoteException, AppException { return this.proveedorDao.getProveedorIdByRut(sesion, rut); }
    public String getXmlExchangeEmail(DbSession sesion, int idProveedor) throws RemoteException, AppException { return this.proveedorDao.getXmlExchangeEmail(sesion, idProveedor); }
    public Supplier getProveedorByNombreCorto(DbSession sesion, String nombreCorto) throws RemoteException, AppException { return this.proveedorDao.getProveedorByNombreCorto(sesion, nombreCorto); }
    public String getProveedorNombre(DbSession sesion, int idProveedor) throws RemoteException, AppException { return this.proveedorDao.getProveedorNombre(sesion, idProveedor); }
    public String getProveedorRut(DbSession sesion, int idProveedor) throws RemoteException, AppException { return this.proveedorDao.getProveedorRut(sesion, idProveedor); }
    /**
     * addProveedor returns a ResultadoAlta rather than a plain id.
     */
    public ResultadoAlta addProveedor(DbSession sesion, Supplier newProv) throws RemoteException, AppException { return this.proveedorDao.addProveedor(sesion, newProv); }
    public void updateProveedor(DbSession sesion, Supplier myProv) throws RemoteException, AppException { this.proveedorDao.updateProveedor(sesion, myProv); }
    public void deleteProveedor(DbSession sesion, int idProveedor) throws RemoteException, AppException { this.proveedorDao.deleteProveedor(sesion, idProveedor); }
    /**
     * Supplier branches use BranchInfo; deleteSucursal and listSucursales are prefixed because
     * sucursalDao has the same names, while addSucursal and updateSucursal stay overloads told
     * apart by BranchInfo versus SucursalData.
     */
    public void proveedorDaoDeleteSucursal(DbSession sesion, int idSucursal) throws RemoteException, AppException { this.proveedorDao.deleteSucursal(sesion, idSucursal); }
    public int addSucursal(DbSession sesion, BranchInfo newSuc) throws RemoteException, AppException { return this.proveedorDao.addSucursal(sesion, newSuc); }
    public void updateSucursal(DbSession sesion, BranchInfo sucEdit) throws RemoteException, AppException { this.proveedorDao.updateSucursal(sesion, sucEdit); }
    public Vector proveedorDaoListSucursales(DbSession sesion, int idProveedor) throws RemoteException, AppException { return this.proveedorDao.listSucursales(sesion, idProveedor); }
    /**
     * Seven arguments including an AttachmentFile; the parameter named ignored is still passed on
     * in fifth position, between recipients and subjectSuffix.
     */
    public void sendOrderEmail(DbSession session, DocumentRef document, AttachmentFile attachment, String recipients, String ignored, String subjectSuffix, String extraNotes) throws RemoteException, AppException { this.purchaseOrderService.sendOrderEmail(session, document, attachment, recipients, ignored, subjectSuffix, extraNotes); }
    /**
     * listPayments and listPendingDocuments go through transfer; getAmountPaid and getBalance
     * return BigDecimals directly.
     */
    public DataTable listPayments(DbSession session, long number, int type) throws RemoteException, AppException { return transfer(this.purchaseOrderService.listPayments(session, number, type)); }
    public DataTable listPendingDocuments(DbSession session, long number, int type) throws RemoteException, AppException { return transfer(this.purchaseOrderService.listPendingDocuments(session, number, type)); }
    public BigDecimal getAmountPaid(DbSession session, long number, int type) throws RemoteException, AppException { return this.purchaseOrderService.getAmountPaid(session, number, type); }
    public BigDecimal getBalance(DbSession session, long number, int type) throws RemoteException, AppException { return this.purchaseOrderService.getBalance(session, number, type); }
    public void setPaymentNote(DbSession session, long number, int type, String note) throws RemoteException, AppException { this.purchaseOrderService.setPaymentNote(session, number, type, note); }
    /**
     * approve, unapprove and isApproved address the order by long number and int type, like most
     * purchaseOrderService methods.
     */
    public void approve(DbSession session, long number, int type) throws RemoteException, AppException { this.purchaseOrderService.approve(session, number, type); }
    public void unapprove(DbSession session, long number, int type) throws RemoteException, AppException { this.purchaseOrderService.unapprove(session, number, type); }
    public boolean isApproved(DbSession session, long number, int type) throws RemoteException, AppException { return this.purchaseOrderService.isApproved(session, number, type); }
    /**
     * findOrder(DbSession, long, int) reaches purchaseOrderService and findOrder(DbSession, long)
     * reaches workOrderDao; argument count selects the helper.
     */
    public OrdenCompra getOrderWithDetails(DbSession session, long number, int type) throws RemoteException, AppException { return this.purchaseOrderService.getOrderWithDetails(session, number, type); }
    public OrdenCompra findOrder(DbSession session, long number, int type) throws RemoteException, AppException { return this.purchaseOrderService.findOrder(session, number, type); }
    public OrdenCompra getOrderRevision(DbSession session, long number, int type, int revision) throws RemoteException, AppException { return this.purchaseOrderService.getOrderRevision(session, number, type, revision); }
    public Vector getRelatedDocs(DbSession session, long number, int type) throws RemoteException, AppException { return this.purchaseOrderService.getRelatedDocs(session, number, type); }
    public void updateOrder(DbSession session, OrdenCompra order) throws RemoteException, AppException { this.purchaseOrderService.updateOrder(session, order); }
    public void deleteOrder(DbSession session, long number, int type) throws RemoteException, AppException { this.purchaseOrderService.deleteOrder(session, number, type); }
    /**
     * saveOrder forwards the related-docs Vector and the redo flag and returns a CotizacionRef.
     */
    public CotizacionRef saveOrder(DbSession session, OrdenCompra order, Vector relatedDocs, boolean redo) throws RemoteException, AppException { return this.purchaseOrderService.saveOrder(session, order, relatedDocs, redo); }
    public void registerCancelledOrder(DbSession session, long number, int type, DateValue issueDate) throws RemoteException, AppException { this.purchaseOrderService.registerCancelledOrder(session, number, type, issueDate); }
    public void cancelOrder(DbSession session, long number, int type) throws RemoteException, AppException { this.purchaseOrderService.cancelOrder(session, number, type); }
    /**
     * The current number is long, the new one int.
     */
    public void renumberOrder(DbSession session, long number, int type, int newNumber) throws RemoteException, AppException { this.purchaseOrderService.renumberOrder(session, number, type, newNumber); }
    public void updateDetailProduct(DbSession session, DetalleDocumento detail, int productId, boolean copyDescription) throws RemoteException, AppException { this.purchaseOrderService.updateDetailProduct(session, detail, productId, copyDescription); }
    public void addRelatedDoc(DbSession session, long number, int type, int docId) throws RemoteException, AppException { this.purchaseOrderService.addRelatedDoc(session, number, type, docId); }
    public void removeRelatedDoc(DbSession session, long number, int type, int docId) throws RemoteException, AppException { this.purchaseOrderService.removeRelatedDoc(session, number, type, docId); }
    /**
     * Quotations are long numbers, yet insertQuotation returns int and renumberQuotation takes
     * both numbers as int.
     */
    public QuotationRequest findQuotation(DbSession s, long quotationNumber) throws RemoteException, AppException { return this.quotationRequestService.findQuotation(s, quotationNumber); }
    public Supplier findSupplier(DbSession s, long rfNumber) throws RemoteException, AppException { return this.quotationRequestService.findSupplier(s, rfNumber); }
    public void updateQuotation(DbSession s, QuotationRequest rf) throws RemoteException, AppException { this.quotationRequestService.updateQuotation(s, rf); }
    public void deleteQuotation(DbSession s, long quotationNumber) throws RemoteException, AppException { this.quotationRequestService.deleteQuotation(s, quotationNumber); }
    public int insertQuotation(DbSession s, QuotationRequest rf) throws RemoteException, AppException { return this.quotationRequestService.insertQuotation(s, rf); }
    public void annulQuotation(DbSession s, long rfNumber) throws RemoteException, AppException { this.quotationRequestService.annulQuotation(s, rfNumber); }
    /**
     * rfNewNumber comes first and rfOriginalNumber second, the reverse of most renumber methods in
     * this class, and they are forwarded in that order.
     */
    public void renumberQuotation(DbSession s, int rfNewNumber, int rfOriginalNumber) throws RemoteException, AppException { this.quotationRequestService.renumberQuotation(s, rfNewNumber, rfOriginalNumber); }
    /**
     * listRegionTable goes through transfer; listRegions returns a raw Vector and takes a flag for
     * provinces without zone.
     */
    public DataTable listRegionTable(DbSession oSd, int cualesMostrar) throws RemoteException, AppException { return transfer(this.regionDao.listRegionTable(oSd, cualesMostrar)); }
    public Vector listRegions(DbSession oSd, boolean blnIncluirProvinciaSinZona) throws RemoteException, AppException { return this.regionDao.listRegions(oSd, blnIncluirProvinciaSinZona); }
    public Region getRegion(DbSession oSd, int idRegion) throws RemoteException, AppException { return this.regionDao.getRegion(oSd, idRegion); }
    public Region getRegionByNumber(DbSession oSd, int nroRegion) throws RemoteException, AppException { return this.regionDao.getRegionByNumber(oSd, nroRegion); }
    public int insertRegion(DbSession oSd, Region oRegion) throws RemoteException, AppException { return this.regionDao.insertRegion(oSd, oRegion); }
    public void updateRegion(DbSession oSd, Region r) throws RemoteException, AppException { this.regionDao.updateRegion(oSd, r); }
    public void deleteRegion(DbSession oSd, int idRegion) throws RemoteException, AppException { this.regionDao.deleteRegion(oSd, idRegion); }
    /**
     * listRemates and listRematesByStage each take a primerElemento flag; getCodigo is prefixed
     * for its clash with productoDao and rendicionFondosService.
     */
    public Vector listRemates(DbSession session, int tipo, boolean primerElemento) throws RemoteException, AppException { return this.remateService.listRemates(session, tipo, primerElemento); }
    public String remateServiceGetCodigo(DbSession session, int id) throws RemoteException, AppException { return this.remateService.getCodigo(session, id); }
    public Auction getRemate(DbSession session, int id) throws RemoteException, AppException { return this.remateService.getRemate(session, id); }
    public Vector listRematesByStage(DbSession session, int etapa, boolean primerElemento) throws RemoteException, AppException { return this.remateService.listRematesByStage(session, etapa, primerElemento); }
    public void updateRemate(DbSession session, Auction rem) throws RemoteException, AppException { this.remateService.updateRemate(session, rem); }
    public int addRemate(DbSession session, Auction rem) throws RemoteException, AppException { return this.remateService.addRemate(session, rem); }
    public void deleteRemate(DbSession session, int id) throws RemoteException, AppException { this.remateService.deleteRemate(session, id); }
    /**
     * getRendicion returns RendicionFondos and getCuadre an AbonoDetallado, both by int id.
     */
    public RendicionFondos getRendicion(DbSession session, int id) throws RemoteException, AppException { return this.rendicionFondosService.getRendicion(session, id); }
    public AbonoDetallado getCuadre(DbSession session, int id) throws RemoteException, AppException { return this.rendicionFondosService.getCuadre(session, id); }
    public String rendicionFondosServiceGetCodigo(DbSession session, int id) throws RemoteException, AppException { return this.rendicionFondosService.getCodigo(session, id); }
    public int insertRendicion(DbSession session, RendicionFondos rendicion) throws RemoteException, AppException { return this.rendicionFondosService.insertRendicion(session, rendicion); }
    public void updateRendicion(DbSession session, RendicionFondos r) throws RemoteException, AppException { this.rendicionFondosService.updateRendicion(session, r); }
    public Vector listRendicionesPendientes(DbSession session, int id) throws RemoteException, AppException { return this.rendicionFondosService.listRendicionesPendientes(session, id); }
    /**
     * getDocumentos is this helper's only table result and goes through transfer.
     */
    public DataTable getDocumentos(DbSession session, int id) throws RemoteException, AppException { return transfer(this.rendicionFondosService.getDocumentos(session, id)); }
    public Vector allocateSolicitudes(DbSession session, int id) throws RemoteException, AppException { return this.rendicionFondosService.allocateSolicitudes(session, id); }
    /**
     * The AbonoDetallado plus two raw Vectors, request ids then rendition ids, in that order.
     */
    public int insertCuadre(DbSession session, AbonoDetallado c, Vector idSolicitudes, Vector idRendiciones) throws RemoteException, AppException { return this.rendicionFondosService.insertCuadre(session, c, idSolicitudes, idRendiciones); }
    public void updateCuadre(DbSession session, AbonoDetallado c) throws RemoteException, AppException { this.rendicionFondosService.updateCuadre(session, c); }
    public void cancelRendicion(DbSession session, int id) throws RemoteException, AppException { this.rendicionFondosService.cancelRendicion(session, id); }
    /**
     * The remove methods take the rendition id followed by the item's key; removeFacturaCompra,
     * unlike removeFactura, carries no supplier id.
     */
    public void removeGasto(DbSession session, int id, int idGasto) throws RemoteException, AppException { this.rendicionFondosService.removeGasto(session, id, idGasto); }
    public void removeFactura(DbSession session, int id, long numero, int tipo, int idProveedor) throws RemoteException, AppException { this.rendicionFondosService.removeFactura(session, id, numero, tipo, idProveedor); }
    public void removeFacturaCompra(DbSession session, int id, long numero, int tipo) throws RemoteException, AppException { this.rendicionFondosService.removeFacturaCompra(session, id, numero, tipo); }
    public void removeBoleta(DbSession session, int id, long numero, int tipo, int idProveedor) throws RemoteException, AppException { this.rendicionFondosService.removeBoleta(session, id, numero, tipo, idProveedor); }
    public void removeNotaCredito(DbSession session, int id, long numero, int tipo, int idProveedor) throws RemoteException, AppException { this.rendicionFondosService.removeNotaCredito(session, id, numero, tipo, idProveedor); }
    public void removeNotaDebito(DbSession session, int id, long numero, int tipo, int idProveedor) throws RemoteException, AppException { this.rendicionFondosService.removeNotaDebito(session, id, numero, tipo, idProveedor); }
    public void deleteRendicion(DbSession session, int id) throws RemoteException, AppException { this.rendicionFondosService.deleteRendicion(session, id); }
    /**
     * listRetenciones goes through transfer; getDescripcionByCodigo looks up by a String
     * codigoSII.
     */
    public DataTable listRetenciones(DbSession session, int situacion) throws RemoteException, AppException { return transfer(this.retencionDao.listRetenciones(session, situacion)); }
    public Retencion getRetencion(DbSession session, int idRetencion) throws RemoteException, AppException { return this.retencionDao.getRetencion(session, idRetencion); }
    public String getDescripcionByCodigo(DbSession session, String codigoSII) throws RemoteException, AppException { return this.retencionDao.getDescripcionByCodigo(session, codigoSII); }
    public int addRetencion(DbSession session, Retencion ret) throws RemoteException, AppException { return this.retencionDao.addRetencion(session, ret); }
    public void updateRetencion(DbSession session, Retencion ret) throws RemoteException, AppException { this.retencionDao.updateRetencion(session, ret); }
    public void deleteRetencion(DbSession session, int idRetencion) throws RemoteException, AppException { this.retencionDao.deleteRetencion(session, idRetencion); }
    /**
     * Withdrawals are listed by customer id as a raw Vector; the other retiroPagoDao methods use
     * int withdrawal ids.
     */
    public Vector listRetiros(DbSession session, int idCliente) throws RemoteException, AppException { return this.retiroPagoDao.listRetiros(session, idCliente); }
    public RetiroPago getRetiro(DbSession session, int idRetiro) throws RemoteException, AppException { return this.retiroPagoDao.getRetiro(session, idRetiro); }
    public int addRetiro(DbSession session, RetiroPago retPg) throws RemoteException, AppException { return this.retiroPagoDao.addRetiro(session, retPg); }
    public void updateRetiro(DbSession session, RetiroPago retPg) throws RemoteException, AppException { this.retiroPagoDao.updateRetiro(session, retPg); }
    public void deleteRetiro(DbSession session, int idRetiro) throws RemoteException, AppException { this.retiroPagoDao.deleteRetiro(session, idRetiro); }
    /**
     * roundingDao offers only a list and a bulk save of the whole rounding Vector.
     */
    public Vector listRoundings(DbSession oSd) throws RemoteException, AppException { return this.roundingDao.listRoundings(oSd); }
    public void saveRoundings(DbSession oSd, Vector vRedondeos) throws RemoteException, AppException { this.roundingDao.saveRoundings(oSd, vRedondeos); }
    /**
     * List, get, name, add, update and delete by int id, with the list returned as a raw Vector.
     */
    public Vector listRutas(DbSession ds, int criterio) throws RemoteException, AppException { return this.rutaDespachoService.listRutas(ds, criterio); }
    public RutaDespacho getRuta(DbSession ds, int id) throws RemoteException, AppException { return this.rutaDespachoService.getRuta(ds, id); }
    public String getRutaNombre(DbSession ds, int id) throws RemoteException, AppException { return this.rutaDespachoService.getRutaNombre(ds, id); }
    public int addRuta(DbSession ds, RutaDespacho ruta) throws RemoteException, AppException { return this.rutaDespachoService.addRuta(ds, ruta); }
    public void updateRuta(DbSession ds, RutaDespacho ruta) throws RemoteException, AppException { this.rutaDespachoService.updateRuta(ds, ruta); }
    public void deleteRuta(DbSession ds, int id) throws RemoteException, AppException { this.rutaDespachoService.deleteRuta(ds, id); }
    /**
     * Corrections are listed by account id; this helper's getCorreccion takes an int and is the
     * overload an int argument selects, unlike the long form on correccionCostoDao2.
     */
    public Vector listCorrecciones(DbSession ds, int cuentaId) throws RemoteException, AppException { return this.saldoCorreccionService.listCorrecciones(ds, cuentaId); }
    public BalanceEntry getCorreccion(DbSession ds, int id) throws RemoteException, AppException { return this.saldoCorreccionService.getCorreccion(ds, id); }
    public void updateCorreccion(DbSession ds, BalanceEntry corr) throws RemoteException, AppException { this.saldoCorreccionService.updateCorreccion(ds, corr); }
    public int addCorreccion(DbSession ds, BalanceEntry corr) throws RemoteException, AppException { return this.saldoCorreccionService.addCorreccion(ds, corr); }
    public void deleteCorreccion(DbSession ds, int id) throws RemoteException, AppException { this.saldoCorreccionService.deleteCorreccion(ds, id); }
    /**
     * listSectores goes through transfer; assignComunas takes a Vector of comuna ids with the
     * sector id last.
     */
    public DataTable listSectores(DbSession ds, int criterio) throws RemoteException, AppException { return transfer(this.sectorDespachoService.listSectores(ds, criterio)); }
    public SectorDespacho getSector(DbSession ds, int id) throws RemoteException, AppException { return this.sectorDespachoService.getSector(ds, id); }
    public void assignComunas(DbSession ds, Vector ids, int id) throws RemoteException, AppException { this.sectorDespachoService.assignComunas(ds, ids, id); }
    public int addSector(DbSession ds, SectorDespacho sector) throws RemoteException, AppException { return this.sectorDespachoService.addSector(ds, sector); }
    public void updateSector(DbSession ds, SectorDespacho sector) throws RemoteException, AppException { this.sectorDespachoService.updateSector(ds, sector); }
    public void deleteSector(DbSession ds, int id) throws RemoteException, AppException { this.sectorDespachoService.deleteSector(ds, id); }
    /**
     * listar(DbSession, String, int) reaches seguroVentaService and listar(DbSession, int, int)
     * reaches semanaService; the second argument's type selects, and both DataTables go through
     * transfer.
     */
    public DataTable listar(DbSession oSession, String number, int Estado) throws RemoteException, AppException { return transfer(this.seguroVentaService.listar(oSession, number, Estado)); }
    public SeguroVenta getSeguroVenta(DbSession oSession, int id) throws RemoteException, AppException { return this.seguroVentaService.getSeguroVenta(oSession, id); }
    public String seguroVentaServiceGetNombre(DbSession oSession, int id) throws RemoteException, AppException { return this.seguroVentaService.getNombre(oSession, id); }
    public void modificar(DbSession oSession, SeguroVenta oSeguroVenta) throws RemoteException, AppException { this.seguroVentaService.modificar(oSession, oSeguroVenta); }
    public int agregar(DbSession oSession, SeguroVenta oSeguroVenta) throws RemoteException, AppException { return this.seguroVentaService.agregar(oSession, oSeguroVenta); }
    public void seguroVentaServiceEliminar(DbSession oSession, int id) throws RemoteException, AppException { this.seguroVentaService.eliminar(oSession, id); }
    /**
     * Sellers are keyed by employee id; findSellerByRutOrCode takes a single String.
     */
    public String getSellerCode(DbSession session, int idEmpleado) throws RemoteException, AppException { return this.sellerDao.getSellerCode(session, idEmpleado); }
    public DataTable listSellers(DbSession session) throws RemoteException, AppException { return transfer(this.sellerDao.listSellers(session)); }
    public boolean existsSeller(DbSession session, int idEmpleado) throws RemoteException, AppException { return this.sellerDao.existsSeller(session, idEmpleado); }
    public Vendedor findSellerByRutOrCode(DbSession session, String rutOrCode) throws RemoteException, AppException { return this.sellerDao.findSellerByRutOrCode(session, rutOrCode); }
    public Vendedor getSeller(DbSession session, int idEmpleado) throws RemoteException, AppException { return this.sellerDao.getSeller(session, idEmpleado); }
    /**
     * getSellerByInvoice and getSellerByTicket share the (long, int) key and reach two different
     * helper methods.
     */
    public Vendedor getSellerByInvoice(DbSession session, long numero, int tipo) throws RemoteException, AppException { return this.sellerDao.getSellerByInvoice(session, numero, tipo); }
    public Vendedor getSellerByTicket(DbSession session, long numero, int tipo) throws RemoteException, AppException { return this.sellerDao.getSellerByTicket(session, numero, tipo); }
    public void updateSeller(DbSession session, Vendedor v) throws RemoteException, AppException { this.sellerDao.updateSeller(session, v); }
    /**
     * insertSeller returns a CommissionListRef rather than an id.
     */
    public CommissionListRef insertSeller(DbSession session, Vendedor v) throws RemoteException, AppException { return this.sellerDao.insertSeller(session, v); }
    /**
     * setCommissionList and clearCommissionList act on a Vector of seller ids.
     */
    public void setCommissionList(DbSession session, Vector ids, int idListaComisionesSP) throws RemoteException, AppException { this.sellerDao.setCommissionList(session, ids, idListaComisionesSP); }
    public void clearCommissionList(DbSession session, Vector ids) throws RemoteException, AppException { this.sellerDao.clearCommissionList(session, ids); }
    public void deleteSeller(DbSession session, int idEmpleado) throws RemoteException, AppException { this.sellerDao.deleteSeller(session, idEmpleado); }
    public DataTable listar(DbSession oSession, int estado, int anio) throws RemoteException, AppException { return transfer(this.semanaService.listar(oSession, estado, anio)); }
    public Semana getSemana(DbSession oSession, int id) throws RemoteException, AppException { return this.semanaService.getSemana(oSession, id); }
    public int agregar(DbSession oSession, Semana semana) throws RemoteException, AppException { return this.semanaService.agregar(oSession, semana); }
    public void modificar(DbSession oSession, Semana semana) throws RemoteException, AppException { this.semanaService.modificar(oSession, semana); }
    /**
     * Prefixed because seguroVentaService also has eliminar(DbSession, int).
     */
    public void semanaServiceEliminar(DbSession oSession, int id) throws RemoteException, AppException { this.semanaService.eliminar(oSession, id); }
    /**
     * simpleVehicleDao and vehicleDao both manage vehicles with different classes, SimpleVehicle
     * and Vehicle, under distinct method names; both list methods go through transfer.
     */
    public DataTable listVehicles(DbSession sn, int idCliente, String filtro) throws RemoteException, AppException { return transfer(this.simpleVehicleDao.listVehicles(sn, idCliente, filtro)); }
    public SimpleVehicle getVehicle(DbSession sn, int id) throws RemoteException, AppException { return this.simpleVehicleDao.getVehicle(sn, id); }
    public int addVehicle(DbSession sn, SimpleVehicle vehic) throws RemoteException, AppException { return this.simpleVehicleDao.addVehicle(sn, vehic); }
    public void updateVehicle(DbSession sn, SimpleVehicle vehic) throws RemoteException, AppException { this.simpleVehicleDao.updateVehicle(sn, vehic); }
    public void deleteVehicle(DbSession sn, int id) throws RemoteException, AppException { this.simpleVehicleDao.deleteVehicle(sn, id); }
    public SimpleVehicle getVehicleByPlate(DbSession sn, String patente) throws RemoteException, AppException { return this.simpleVehicleDao.getVehicleByPlate(sn, patente); }
    /**
     * saveRequest and submitRequest below both return int; submitRequest also forwards a user
     * String.
     */
    public void updateAuthorization(DbSession session, SinCreditoAuthorization autorizacion) throws RemoteException, AppException { this.sinCreditoRequestService.updateAuthorization(session, autorizacion); }
    public SinCreditoRequest claimRequest(DbSession session, int id) throws RemoteException, AppException { return this.sinCreditoRequestService.claimRequest(session, id); }
    public SinCreditoAuthorization readAuthorization(DbSession session, int id) throws RemoteException, AppException { return this.sinCreditoRequestService.readAuthorization(session, id); }
    public int saveRequest(DbSession session, SinCreditoRequest solicitud) throws RemoteException, AppException { return this.sinCreditoRequestService.saveRequest(session, solicitud); }
    public int submitRequest(DbSession session, SinCreditoRequest solicitud, String usuario) throws RemoteException, AppException { return this.sinCreditoRequestService.submitRequest(session, solicitud, usuario); }
    public void deleteRequest(DbSession session, int id) throws RemoteException, AppException { this.sinCreditoRequestService.deleteRequest(session, id); }
    /**
     * getSolicitud and getSolicitudEncabezado are separate helper calls for the same long number.
     */
    public SolicitudCot getSolicitud(DbSession session, long numero) throws RemoteException, AppException { return this.solicitudCotizacionDao.getSolicitud(session, numero); }
    public SolicitudCot getSolicitudEncabezado(DbSession session, long numero) throws RemoteException, AppException { return this.solicitudCotizacionDao.getSolicitudEncabezado(session, numero); }
    public void modificarSolicitud(DbSession session, SolicitudCot sc) throws RemoteException, AppException { this.solicitudCotizacionDao.modificarSolicitud(session, sc); }
    public void solicitudCotizacionDaoEliminarSolicitud(DbSession session, long numero) throws RemoteException, AppException { this.solicitudCotizacionDao.eliminarSolicitud(session, numero); }
    /**
     * The modificarExistente flag is forwarded and the helper's long returned.
     */
    public long registrarSolicitud(DbSession session, SolicitudCot sc, boolean modificarExistente) throws RemoteException, AppException { return this.solicitudCotizacionDao.registrarSolicitud(session, sc, modificarExistente); }
    public void registrarSolicitudAnulada(DbSession session, long numero, DateValue fecha) throws RemoteException, AppException { this.solicitudCotizacionDao.registrarSolicitudAnulada(session, numero, fecha); }
    public void anularSolicitud(DbSession session, long numero) throws RemoteException, AppException { this.solicitudCotizacionDao.anularSolicitud(session, numero); }
    /**
     * The new number is an int.
     */
    public void cambiarNumeroSolicitud(DbSession session, long numero, int numeroNuevo) throws RemoteException, AppException { this.solicitudCotizacionDao.cambiarNumeroSolicitud(session, numero, numeroNuevo); }
    public void cambiarProductoDetalle(DbSession session, DetalleDocumento detalle, int idProdNuevo, boolean cambiarDescripcion) throws RemoteException, AppException { this.solicitudCotizacionDao.cambiarProductoDetalle(session, detalle, idProdNuevo, cambiarDescripcion); }
    /**
     * crearSolicitud and crearSolicitudPrecioBajo both return long; the second also sends a
     * ResumenTotales and a user id String.
     */
    public void registrarRespuesta(DbSession db, RespuestaSolicitud respuesta) throws RemoteException, AppException { this.solicitudPrecioBajoDao.registrarRespuesta(db, respuesta); }
    public SolicitudPrecioBajo tomarSolicitud(DbSession db, long numero) throws RemoteException, AppException { return this.solicitudPrecioBajoDao.tomarSolicitud(db, numero); }
    public RespuestaSolicitud consultarRespuesta(DbSession db, long numero) throws RemoteException, AppException { return this.solicitudPrecioBajoDao.consultarRespuesta(db, numero); }
    public long crearSolicitud(DbSession db, SolicitudPrecioBajo solicitud) throws RemoteException, AppException { return this.solicitudPrecioBajoDao.crearSolicitud(db, solicitud); }
    public long crearSolicitudPrecioBajo(DbSession db, SolicitudPrecioBajo solicitud, ResumenTotales resumen, String idUsuario) throws RemoteException, AppException { return this.solicitudPrecioBajoDao.crearSolicitudPrecioBajo(db, solicitud, resumen, idUsuario); }
    public void solicitudPrecioBajoDaoEliminarSolicitud(DbSession db, long numero) throws RemoteException, AppException { this.solicitudPrecioBajoDao.eliminarSolicitud(db, numero); }
    /**
     * Stations are keyed by a String id; updateStation forwards the station and a separate oldId
     * String.
     */
    public DataTable listStations(DbSession session) throws RemoteException, AppException { return transfer(this.stationDao.listStations(session)); }
    public PcStation getStation(DbSession session, String id) throws RemoteException, AppException { return this.stationDao.getStation(session, id); }
    public void updateStation(DbSession session, PcStation station, String oldId) throws RemoteException, AppException { this.stationDao.updateStation(session, station, oldId); }
    public void addStation(DbSession session, PcStation station) throws RemoteException, AppException { this.stationDao.addStation(session, station); }
    public void deleteStation(DbSession session, String id) throws RemoteException, AppException { this.stationDao.deleteStation(session, id); }
    /**
     * Subcategories travel as Category objects; getFullName returns a String for an int id.
     */
    public Category getSubCategory(DbSession session, int id) throws RemoteException, AppException { return this.subCategoryService.getSubCategory(session, id); }
    public String getFullName(DbSession session, int id) throws RemoteException, AppException { return this.subCategoryService.getFullName(session, id); }
    public int addSubCategory(DbSession session, Category sub) throws RemoteException, AppException { return this.subCategoryService.addSubCategory(session, sub); }
    public void updateSubCategory(DbSession session, Category sub) throws RemoteException, AppException { this.subCategoryService.updateSubCategory(session, sub); }
    public void deleteSubCategory(DbSession session, int id) throws RemoteException, AppException { this.subCategoryService.deleteSubCategory(session, id); }
    /**
     * Branch data travels as SucursalData; moveDocumentosASucursal and the remitente setters take
     * typed Vectors whose element types are erased at run time and not checked here.
     */
    public String getNombreComuna(DbSession dapp, int idSuc) throws RemoteException, AppException { return this.sucursalDao.getNombreComuna(dapp, idSuc); }
    public void moveDocumentosASucursal(DbSession dapp, Vector<InfoDoc> docs, int idSuc) throws RemoteException, AppException { this.sucursalDao.moveDocumentosASucursal(dapp, docs, idSuc); }
    public void setListaUnica(DbSession dapp, int idSuc, int idListaUnica) throws RemoteException, AppException { this.sucursalDao.setListaUnica(dapp, idSuc, idListaUnica); }
    public void setRemitenteSolicVsc(DbSession dapp, Vector<Integer> idsSuc, int idRemitenteSolicitud) throws RemoteException, AppException { this.sucursalDao.setRemitenteSolicVsc(dapp, idsSuc, idRemitenteSolicitud); }
    public void setRemitenteSolicVpb(DbSession dapp, Vector<Integer> idsSuc, int idRemitenteSolicitud) throws RemoteException, AppException { this.sucursalDao.setRemitenteSolicVpb(dapp, idsSuc, idRemitenteSolicitud); }
    public void setRemitentesSolicVpbVsc(DbSession dapp, Vector<Integer> idsSuc, int idRemitenteSolicitud) throws RemoteException, AppException { this.sucursalDao.setRemitentesSolicVpbVsc(dapp, idsSuc, idRemitenteSolicitud); }
    public SucursalData getSucursal(DbSession dapp, int idSucursal) throws RemoteException, AppException { return this.sucursalDao.getSucursal(dapp, idSucursal); }
    public String getNombreSucursal(DbSession dapp, int idSucursal) throws RemoteException, AppException { return this.sucursalDao.getNombreSucursal(dapp, idSucursal); }
    /**
     * retornaPrincipalSiNoTiene is forwarded unchanged.
     */
    public SucursalData getSucursalActual(DbSession dapp, boolean retornaPrincipalSiNoTiene) throws RemoteException, AppException { return this.sucursalDao.getSucursalActual(dapp, retornaPrincipalSiNoTiene); }
    public void sucursalDaoDeleteSucursal(DbSession dapp, int idSucursal) throws RemoteException, AppException { this.sucursalDao.deleteSucursal(dapp, idSucursal); }
    public int addSucursal(DbSession dapp, SucursalData sucursal) throws RemoteException, AppException { return this.sucursalDao.addSucursal(dapp, sucursal); }
    public void updateSucursal(DbSession dapp, SucursalData sucursal) throws RemoteException, AppException { this.sucursalDao.updateSucursal(dapp, sucursal); }
    public Vector<SucursalData> sucursalDaoListSucursales(DbSession dapp, int filtro) throws RemoteException, AppException { return this.sucursalDao.listSucursales(dapp, filtro); }
    /**
     * listSustratos returns a typed Vector<Sustrato>; the rest follow the get, name, add, update,
     * delete shape.
     */
    public Vector<Sustrato> listSustratos(DbSession dapp, int filtro) throws RemoteException, AppException { return this.sustratoDao.listSustratos(dapp, filtro); }
    public Sustrato getSustrato(DbSession dapp, int idSustrato) throws RemoteException, AppException { return this.sustratoDao.getSustrato(dapp, idSustrato); }
    public String getNombreSustrato(DbSession dapp, int idSustrato) throws RemoteException, AppException { return this.sustratoDao.getNombreSustrato(dapp, idSustrato); }
    public int addSustrato(DbSession dapp, Sustrato sustrato) throws RemoteException, AppException { return this.sustratoDao.addSustrato(dapp, sustrato); }
    public void updateSustrato(DbSession dapp, Sustrato sustrato) throws RemoteException, AppException { this.sustratoDao.updateSustrato(dapp, sustrato); }
    public void deleteSustrato(DbSession dapp, int idSustrato) throws RemoteException, AppException { this.sustratoDao.deleteSustrato(dapp, idSustrato); }
    /**
     * listAll takes no filter; update and insert are overloads chosen by TerminoPago, while
     * getById and delete are prefixed.
     */
    public Vector listAll(DbSession dbSession) throws RemoteException, AppException { return this.terminoPagoDao.listAll(dbSession); }
    public TerminoPago terminoPagoDaoGetById(DbSession dbSession, int idTerminoPago) throws RemoteException, AppException { return this.terminoPagoDao.getById(dbSession, idTerminoPago); }
    public void update(DbSession dbSession, TerminoPago terminoPago) throws RemoteException, AppException { this.terminoPagoDao.update(dbSession, terminoPago); }
    public int insert(DbSession dbSession, TerminoPago terminoPago) throws RemoteException, AppException { return this.terminoPagoDao.insert(dbSession, terminoPago); }
    public void terminoPagoDaoDelete(DbSession dbSession, int idTerminoPago) throws RemoteException, AppException { this.terminoPagoDao.delete(dbSession, idTerminoPago); }
    /**
     * getById, getNombre and delete are prefixed; insert and update are overloads chosen by
     * TipoAbonoCuenta.
     */
    public Vector listByStatus(DbSession dbSession, int status) throws RemoteException, AppException { return this.tipoAbonoCuentaDao.listByStatus(dbSession, status); }
    public TipoAbonoCuenta tipoAbonoCuentaDaoGetById(DbSession dbSession, int idTipoAbonoCuenta) throws RemoteException, AppException { return this.tipoAbonoCuentaDao.getById(dbSession, idTipoAbonoCuenta); }
    public String tipoAbonoCuentaDaoGetNombre(DbSession dbSession, int idTipoAbonoCuenta) throws RemoteException, AppException { return this.tipoAbonoCuentaDao.getNombre(dbSession, idTipoAbonoCuenta); }
    public int insert(DbSession dbSession, TipoAbonoCuenta tipoAbonoCuenta) throws RemoteException, AppException { return this.tipoAbonoCuentaDao.insert(dbSession, tipoAbonoCuenta); }
    public void update(DbSession dbSession, TipoAbonoCuenta tipoAbonoCuenta) throws RemoteException, AppException { this.tipoAbonoCuentaDao.update(dbSession, tipoAbonoCuenta); }
    public void tipoAbonoCuentaDaoDelete(DbSession dbSession, int idTipoAbonoCuenta) throws RemoteException, AppException { this.tipoAbonoCuentaDao.delete(dbSession, idTipoAbonoCuenta); }
    /**
     * Same shape as dieTypeService, with ToolType.
     */
    public Vector listToolTypes(DbSession db, int status) throws RemoteException, AppException { return this.toolTypeService.listToolTypes(db, status); }
    public ToolType getToolType(DbSession db, int id) throws RemoteException, AppException { return this.toolTypeService.getToolType(db, id); }
    public String getToolTypeName(DbSession db, int id) throws RemoteException, AppException { return this.toolTypeService.getToolTypeName(db, id); }
    public void updateToolType(DbSession db, ToolType tipo) throws RemoteException, AppException { this.toolTypeService.updateToolType(db, tipo); }
    public int insertToolType(DbSession db, ToolType tipo) throws RemoteException, AppException { return this.toolTypeService.insertToolType(db, tipo); }
    public void deleteToolType(DbSession db, int id) throws RemoteException, AppException { this.toolTypeService.deleteToolType(db, id); }
    /**
     * BankTransfer records by int id; addTransfer returns the id.
     */
    public BankTransfer getTransfer(DbSession pm, int id) throws RemoteException, AppException { return this.transferService.getTransfer(pm, id); }
    public int addTransfer(DbSession pm, BankTransfer tran) throws RemoteException, AppException { return this.transferService.addTransfer(pm, tran); }
    public void updateTransfer(DbSession pm, BankTransfer tran) throws RemoteException, AppException { this.transferService.updateTransfer(pm, tran); }
    public void deleteTransfer(DbSession pm, int id) throws RemoteException, AppException { this.transferService.deleteTransfer(pm, id); }
    /**
     * findLinkedDocument keeps a plain name; getVoucher, createRevision and renumber are prefixed,
     * and update and create are overloads chosen by ValeTraspaso.
     */
    public DocumentRef findLinkedDocument(DbSession session, long docNumber) throws RemoteException, AppException { return this.transferVoucherDao.findLinkedDocument(session, docNumber); }
    public ValeTraspaso transferVoucherDaoGetVoucher(DbSession session, long nVal) throws RemoteException, AppException { return this.transferVoucherDao.getVoucher(session, nVal); }
    public void update(DbSession session, ValeTraspaso vt) throws RemoteException, AppException { this.transferVoucherDao.update(session, vt); }
    public long create(DbSession session, ValeTraspaso vt) throws RemoteException, AppException { return this.transferVoucherDao.create(session, vt); }
    public void transferVoucherDaoCreateRevision(DbSession session, long nVale) throws RemoteException, AppException { this.transferVoucherDao.createRevision(session, nVale); }
    public void transferVoucherDaoRenumber(DbSession session, long nActual, long nNuevo) throws RemoteException, AppException { this.transferVoucherDao.renumber(session, nActual, nNuevo); }
    /**
     * Units travel as Brand objects; getUnitByShortName looks up by a String.
     */
    public Vector listUnits(DbSession pm) throws RemoteException, AppException { return this.unitService.listUnits(pm); }
    public Brand getUnit(DbSession pm, int id) throws RemoteException, AppException { return this.unitService.getUnit(pm, id); }
    public Brand getUnitByShortName(DbSession pm, String shortName) throws RemoteException, AppException { return this.unitService.getUnitByShortName(pm, shortName); }
    public void updateUnit(DbSession pm, Brand brand) throws RemoteException, AppException { this.unitService.updateUnit(pm, brand); }
    public void deleteUnit(DbSession pm, int id) throws RemoteException, AppException { this.unitService.deleteUnit(pm, id); }
    public int addUnit(DbSession pm, Brand brand) throws RemoteException, AppException { return this.unitService.addUnit(pm, brand); }
    /**
     * Numbers are long here, but createValeDevolucion returns int and renumberValeDevolucion takes
     * both numbers as int.
     */
    public ValeDevolucion getValeDevolucion(DbSession session, long numero) throws RemoteException, AppException { return this.valeDevolucionService.getValeDevolucion(session, numero); }
    public void updateValeDevolucion(DbSession session, ValeDevolucion vd) throws RemoteException, AppException { this.valeDevolucionService.updateValeDevolucion(session, vd); }
    public void deleteValeDevolucion(DbSession session, long numero) throws RemoteException, AppException { this.valeDevolucionService.deleteValeDevolucion(session, numero); }
    public int createValeDevolucion(DbSession session, ValeDevolucion vd) throws RemoteException, AppException { return this.valeDevolucionService.createValeDevolucion(session, vd); }
    public void annulValeDevolucion(DbSession session, long numero, DateValue fecha) throws RemoteException, AppException { this.valeDevolucionService.annulValeDevolucion(session, numero, fecha); }
    public void deleteAnnulledValeDevolucion(DbSession session, long numero) throws RemoteException, AppException { this.valeDevolucionService.deleteAnnulledValeDevolucion(session, numero); }
    public void cancelValeDevolucion(DbSession session, long numero) throws RemoteException, AppException { this.valeDevolucionService.cancelValeDevolucion(session, numero); }
    public void renumberValeDevolucion(DbSession session, int oldNumber, int newNumber) throws RemoteException, AppException { this.valeDevolucionService.renumberValeDevolucion(session, oldNumber, newNumber); }
    /**
     * valeEntradaRevisions and valeSalidaRevisions expose the same three methods, hence the
     * prefixes; loadLatestRevision takes a long named idDoc.
     */
    public RevisionRecord valeEntradaRevisionsLoadRevision(DbSession ds, long docNro, int revisionNro) throws RemoteException, AppException { return this.valeEntradaRevisions.loadRevision(ds, docNro, revisionNro); }
    public RevisionRecord valeEntradaRevisionsLoadLatestRevision(DbSession ds, long idDoc) throws RemoteException, AppException { return this.valeEntradaRevisions.loadLatestRevision(ds, idDoc); }
    public int valeEntradaRevisionsSaveRevision(DbSession ds, RevisionRecord r) throws RemoteException, AppException { return this.valeEntradaRevisions.saveRevision(ds, r); }
    /**
     * getUltimaRevision stays unprefixed since no other helper has it; getRevision and addRevision
     * carry the prefix.
     */
    public RevisionRecord valeRevisionServiceGetRevision(DbSession ds, long numero, int revision) throws RemoteException, AppException { return this.valeRevisionService.getRevision(ds, numero, revision); }
    public RevisionRecord getUltimaRevision(DbSession ds, long numero) throws RemoteException, AppException { return this.valeRevisionService.getUltimaRevision(ds, numero); }
    public int valeRevisionServiceAddRevision(DbSession ds, RevisionRecord revision) throws RemoteException, AppException { return this.valeRevisionService.addRevision(ds, revision); }
    /**
     * Keyed by an int id and prepared through transfer; the other valeSalidaDao methods use long
     * numbers.
     */
    public DataTable valeSalidaDaoLoadDetailTable(DbSession cnx, int idDocV) throws RemoteException, AppException { return transfer(this.valeSalidaDao.loadDetailTable(cnx, idDocV)); }
    public LotStockDocument loadVale(DbSession cnx, long id) throws RemoteException, AppException { return this.valeSalidaDao.loadVale(cnx, id); }
    /**
     * loadValeForDocs and loadValeForDocsTx share parameters and reach two different helper
     * methods.
     */
    public LotStockDocument loadValeForDocs(DbSession cnx, long nDoc, int tipoDoc, int idBodega) throws RemoteException, AppException { return this.valeSalidaDao.loadValeForDocs(cnx, nDoc, tipoDoc, idBodega); }
    public LotStockDocument loadValeForDocsTx(DbSession cnx, long nDoc, int tipoDoc, int idBodega) throws RemoteException, AppException { return this.valeSalidaDao.loadValeForDocsTx(cnx, nDoc, tipoDoc, idBodega); }
    public DocumentRef getDocumentRef(DbSession cnx, long numero) throws RemoteException, AppException { return this.valeSalidaDao.getDocumentRef(cnx, numero); }
    /**
     * Another update overload, routed by LotStockDocument.
     */
    public void update(DbSession cnx, LotStockDocument item) throws RemoteException, AppException { this.valeSalidaDao.update(cnx, item); }
    /**
     * emitVale returns the helper's long number.
     */
    public long emitVale(DbSession cnx, LotStockDocument item) throws RemoteException, AppException { return this.valeSalidaDao.emitVale(cnx, item); }
    public void valeSalidaDaoCreateRevision(DbSession cnx, long numero) throws RemoteException, AppException { this.valeSalidaDao.createRevision(cnx, numero); }
    public void valeSalidaDaoRenumber(DbSession cnx, long lastNumero, long newNumero) throws RemoteException, AppException { this.valeSalidaDao.renumber(cnx, lastNumero, newNumero); }
    public RevisionRecord valeSalidaRevisionsLoadRevision(DbSession ds, long docNro, int revisionNro) throws RemoteException, AppException { return this.valeSalidaRevisions.loadRevision(ds, docNro, revisionNro); }
    public RevisionRecord valeSalidaRevisionsLoadLatestRevision(DbSession ds, long idDoc) throws RemoteException, AppException { return this.valeSalidaRevisions.loadLatestRevision(ds, idDoc); }
    public int valeSalidaRevisionsSaveRevision(DbSession ds, RevisionRecord r) throws RemoteException, AppException { return this.valeSalidaRevisions.saveRevision(ds, r); }
    /**
     * The document key, the new detail and a Vector of lot rows are forwarded in that order.
     */
    public void updateLotAssignments(DbSession session, long docNumber, int docType, DetalleVD newDet, Vector newLotRows) throws RemoteException, AppException { this.valeStockManager.updateLotAssignments(session, docNumber, docType, newDet, newLotRows); }
    public void refreshLinkedDocuments(DbSession session, Vector vales, int idBodega) throws RemoteException, AppException { this.valeStockManager.refreshLinkedDocuments(session, vales, idBodega); }
    /**
     * findVoucherByNumber returns Object, so the client must cast to whatever the helper produced.
     */
    public Object findVoucherByNumber(DbSession session, long docNumber, int docType) throws RemoteException, AppException { return this.valeStockManager.findVoucherByNumber(session, docNumber, docType); }
    /**
     * applyVoucherMoves and reverseStockMoves take the same Vector of vouchers and int movements.
     */
    public void applyVoucherMoves(DbSession session, Vector vales, int movements) throws RemoteException, AppException { this.valeStockManager.applyVoucherMoves(session, vales, movements); }
    public void reverseStockMoves(DbSession session, Vector vales, int movements) throws RemoteException, AppException { this.valeStockManager.reverseStockMoves(session, vales, movements); }
    public void recomputeStockForProducts(DbSession session, Vector idsProducto) throws RemoteException, AppException { this.valeStockManager.recomputeStockForProducts(session, idsProducto); }
    /**
     * setManualCost and resetCost name a detail line by long document number, int type and int
     * detail number; resetCost carries no cost.
     */
    public void setManualCost(DbSession session, long docNumber, int docType, int detailNumber, BigDecimal manualCost) throws RemoteException, AppException { this.valeStockManager.setManualCost(session, docNumber, docType, detailNumber, manualCost); }
    public void resetCost(DbSession session, long docNumber, int docType, int detailNumber) throws RemoteException, AppException { this.valeStockManager.resetCost(session, docNumber, docType, detailNumber); }
    /**
     * expandProductList forwards an int c, a DocumentRef and a Vector of product refs;
     * expandGuideProducts and expandPurchaseGuideProducts take only a Vector.
     */
    public Vector expandProductList(DbSession session, int c, DocumentRef v, Vector productRefs) throws RemoteException, AppException { return this.valeStockManager.expandProductList(session, c, v, productRefs); }
    public Vector expandGuideProducts(DbSession session, Vector refs) throws RemoteException, AppException { return this.valeStockManager.expandGuideProducts(session, refs); }
    public Vector expandPurchaseGuideProducts(DbSession session, Vector refs) throws RemoteException, AppException { return this.valeStockManager.expandPurchaseGuideProducts(session, refs); }
    /**
     * listVehicleRecords goes through transfer; getVehicleRecordByPlate looks up by plate string.
     */
    public DataTable listVehicleRecords(DbSession sn, int idCliente, String filtro) throws RemoteException, AppException { return transfer(this.vehicleDao.listVehicleRecords(sn, idCliente, filtro)); }
    public Vehicle getVehicleRecord(DbSession sn, int id) throws RemoteException, AppException { return this.vehicleDao.getVehicleRecord(sn, id); }
    public int addVehicleRecord(DbSession sn, Vehicle vehic) throws RemoteException, AppException { return this.vehicleDao.addVehicleRecord(sn, vehic); }
    public void updateVehicleRecord(DbSession sn, Vehicle vehic) throws RemoteException, AppException { this.vehicleDao.updateVehicleRecord(sn, vehic); }
    public void deleteVehicleRecord(DbSession sn, int id) throws RemoteException, AppException { this.vehicleDao.deleteVehicleRecord(sn, id); }
    public Vehicle getVehicleRecordByPlate(DbSession sn, String plate) throws RemoteException, AppException { return this.vehicleDao.getVehicleRecordByPlate(sn, plate); }
    /**
     * workOrderDao uses long numbers for findOrder and renumber but int for delete, annul,
     * deleteAnnulled and annulOrder.
     */
    public int nextNumero(DbSession s) throws RemoteException, AppException { return this.workOrderDao.nextNumero(s); }
    public WorkOrder findOrder(DbSession s, long orderNumber) throws RemoteException, AppException { return this.workOrderDao.findOrder(s, orderNumber); }
    public void workOrderDaoUpdate(DbSession s, WorkOrder o) throws RemoteException, AppException { this.workOrderDao.update(s, o); }
    public void workOrderDaoDelete(DbSession s, int orderNumber) throws RemoteException, AppException { this.workOrderDao.delete(s, orderNumber); }
    /**
     * insert(DbSession, WorkOrder) returns nothing, while insert(DbSession, WorkOrder, boolean) on
     * workOrderStore returns long; the extra boolean alone decides which helper gets the
     * WorkOrder.
     */
    public void insert(DbSession s, WorkOrder o) throws RemoteException, AppException { this.workOrderDao.insert(s, o); }
    /**
     * An int number reaches this annul; the gruaOrderService annul takes a long, so a client
     * passing an int literal lands here.
     */
    public void annul(DbSession s, int orderNumber, DateValue fecha) throws RemoteException, AppException { this.workOrderDao.annul(s, orderNumber, fecha); }
    public void deleteAnnulled(DbSession s, int orderNumber) throws RemoteException, AppException { this.workOrderDao.deleteAnnulled(s, orderNumber); }
    public void annulOrder(DbSession s, int orderNumber) throws RemoteException, AppException { this.workOrderDao.annulOrder(s, orderNumber); }
    /**
     * toNum is forwarded before fromNum, target number first.
     */
    public void workOrderDaoRenumber(DbSession s, long toNum, long fromNum) throws RemoteException, AppException { this.workOrderDao.renumber(s, toNum, fromNum); }
    /**
     * WorkOrder2 documents use a long number and int type; renumberWorkOrder's new folio is long.
     */
    public WorkOrder2 loadWorkOrder(DbSession session, long nOt, int tipo) throws RemoteException, AppException { return this.workOrderService.loadWorkOrder(session, nOt, tipo); }
    public void updateWorkOrder(DbSession session, WorkOrder2 oWk) throws RemoteException, AppException { this.workOrderService.updateWorkOrder(session, oWk); }
    public void deleteWorkOrder(DbSession session, long nOt, int tipo) throws RemoteException, AppException { this.workOrderService.deleteWorkOrder(session, nOt, tipo); }
    public long insertWorkOrder(DbSession session, WorkOrder2 oWk) throws RemoteException, AppException { return this.workOrderService.insertWorkOrder(session, oWk); }
    public void insertAnnulledWorkOrder(DbSession session, long nDoc, int tipoDoc, DateValue date) throws RemoteException, AppException { this.workOrderService.insertAnnulledWorkOrder(session, nDoc, tipoDoc, date); }
    public void deleteAnnulledWorkOrder(DbSession session, long nDoc, int tipoDoc) throws RemoteException, AppException { this.workOrderService.deleteAnnulledWorkOrder(session, nDoc, tipoDoc); }
    public void renumberWorkOrder(DbSession session, long nDoc, int tipoDoc, long nuevoFolio) throws RemoteException, AppException { this.workOrderService.renumberWorkOrder(session, nDoc, tipoDoc, nuevoFolio); }
    public void annulWorkOrder(DbSession session, long nDoc, int tipoDoc) throws RemoteException, AppException { this.workOrderService.annulWorkOrder(session, nDoc, tipoDoc); }
    /**
     * A quotation number and an option are forwarded; the header Vector is returned as the helper
     * built it.
     */
    public Vector getColumnHeaders(DbSession conn, long quotation, int option) throws RemoteException, AppException { return this.workOrderStore.getColumnHeaders(conn, quotation, option); }
    public WorkOrder workOrderStoreLoadOrder(DbSession conn, long numero) throws RemoteException, AppException { return this.workOrderStore.loadOrder(conn, numero); }
    public void workOrderStoreUpdate(DbSession conn, WorkOrder orden) throws RemoteException, AppException { this.workOrderStore.update(conn, orden); }
    public void workOrderStoreDeleteOrder(DbSession conn, long numero) throws RemoteException, AppException { this.workOrderStore.deleteOrder(conn, numero); }
    public long insert(DbSession conn, WorkOrder orden, boolean permanente) throws RemoteException, AppException { return this.workOrderStore.insert(conn, orden, permanente); }
    public void createAnnulled(DbSession conn, long numero, DateValue bFecha) throws RemoteException, AppException { this.workOrderStore.createAnnulled(conn, numero, bFecha); }
    public void workOrderStoreDeleteAnnulled(DbSession conn, long numero) throws RemoteException, AppException { this.workOrderStore.deleteAnnulled(conn, numero); }
    public void workOrderStoreAnnul(DbSession conn, long numero) throws RemoteException, AppException { this.workOrderStore.annul(conn, numero); }
    /**
     * getTalonario takes only the session and its DataTable goes through transfer.
     */
    public DataTable getTalonario(DbSession conn) throws RemoteException, AppException { return transfer(this.workOrderStore.getTalonario(conn)); }
}
