package facturacion.servidor;

import facturacion.api.InvoicingService;
import facturacion.ent.CargoCuenta;
import facturacion.ent.Cargo;
import facturacion.ent.Caracteristica;
import facturacion.ent.CartaPresentacion;
import facturacion.ent.Cilindro;
import facturacion.ent.Clasificacion;
import facturacion.ent.Client;
import facturacion.ent.ClientLookup;
import facturacion.ent.ClienteDetalle;
import facturacion.ent.ClienteResumen;
import facturacion.ent.CostCenter;
import facturacion.ent.CreditBalance;
import facturacion.ent.DailyCash;
import facturacion.ent.ProviderCategory;
import facturacion.ent.QuoteCategory;
import facturacion.ent.Retirador;
import facturacion.ent.SalesChannel;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.Ciudad;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;
import reutil.PartyInfo;

/**
 * Servidor RMI de facturacion.
 * Delega cada operacion remota en el objeto del paquete que atiende su dominio.
 */
public class BillingRemoteService extends UnicastRemoteObject
        implements InvoicingService {

    // Delegados, uno por dominio.
    private AbonoCuentaDao abonoCuentaDao = new AbonoCuentaDao();
    /**
     * Each delegate is created once per server object, and every remote call shares it. RMI may
     * run calls on several threads at once, so a delegate must not keep per-call state in its
     * fields. The field names do not follow the delegate types, so use the declared type to see
     * which delegate a method calls.
     */
    private AccountActivityDao accountActivityDao = new AccountActivityDao();
    private DteReceptionService branchService = new DteReceptionService();
    private AliasComunaDao aliasComunaDao = new AliasComunaDao();
    private ArchiveStore billingService2 = new ArchiveStore();
    private PdfStore pdfStore = new PdfStore();
    private ClientAreaManager cajaStore = new ClientAreaManager();
    private AreaService areas = new AreaService();
    private AttendanceService customerService = new AttendanceService();
    private UnusedPlaceholder impuestoStore = new UnusedPlaceholder();
    private TreasuryStore discountService2 = new TreasuryStore();
    private SalesChannelService ledgerService = new SalesChannelService();
    private ProductFeatureService accountService = new ProductFeatureService();
    private CargoCuentaDao voucherService = new CargoCuentaDao();
    private CargoDao cashService2 = new CargoDao();
    private CartaPresentacionDao accounts = new CartaPresentacionDao();
    private CasiDteDao branches = new CasiDteDao();
    private QuoteCategoryStore bankService2 = new QuoteCategoryStore();
    private CategoryStore contractService3 = new CategoryStore();
    private CostCenterService costCenterService = new CostCenterService();
    private CilindroDao bankService = new CilindroDao();
    private CiudadDao ciudadDao = new CiudadDao();
    private ClasificacionDao currencyService = new ClasificacionDao();
    private ClienteServicio descuentoStore = new ClienteServicio();
    private ClienteDetalleLoader archiveService = new ClienteDetalleLoader();
    private CompRemuDao exportService = new CompRemuDao();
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
    private DepositoService contratoStore = new DepositoService();
    private EmptyHolder budgetService = new EmptyHolder();
    private EmptyMarker bancoStore = new EmptyMarker();
    private EmptyBase auditService2 = new EmptyBase();
    private ObservacionHojaVidaService fileService = new ObservacionHojaVidaService();
    private AplicacionPagos arqueoStore = new AplicacionPagos();
    private PaymentApplier itemDocumentoStore = new PaymentApplier();
    private DeletedDocDao deletedDocDao = new DeletedDocDao();
    private PurchaseDocService purchaseDocService = new PurchaseDocService();
    private SalesDocService fiscalService = new SalesDocService();
    private EmpleadoDao cashService = new EmpleadoDao();
    private TransportCompanyRepository contadorStore = new TransportCompanyRepository();
    private CompanyInfoRepository companyInfoRepository = new CompanyInfoRepository();
    private ScheduledDeliveryDao batchService = new ScheduledDeliveryDao();
    private CesionService bulletinService = new CesionService();
    private ClientSender catalogService = new ClientSender();
    private SiiSender pricelistService = new SiiSender();
    private EmailReceiptProcessor documentService = new EmailReceiptProcessor();
    private EquipoDao clientService = new EquipoDao();
    private ProductoRepository assetService = new ProductoRepository();
    private EstadoEquipoRepository adjustmentService = new EstadoEquipoRepository();
    private QuoteStatusService areaService2 = new QuoteStatusService();
    private SaleNoteStatusService billingService = new SaleNoteStatusService();
    private PaymentListStatusService dispatchService = new PaymentListStatusService();
    private ItemLoader itemLoader = new ItemLoader();
    private ChequeFactoringService chequeFactoringService = new ChequeFactoringService();
    private FactoringManager factoringManager = new FactoringManager();
    private FacturaCompraService facturaCompraService = new FacturaCompraService();
    private PurchaseInvoiceDao purchaseInvoiceDao = new PurchaseInvoiceDao();
    private PurchaseInvoiceService purchaseInvoiceService = new PurchaseInvoiceService();
    private InvoiceService invoiceService = new InvoiceService();
    private DteServicio dteServicio = new DteServicio();
    private DteImporter dteImporter = new DteImporter();
    private FeriadoDao feriadoDao = new FeriadoDao();
    private FolioManager folioManager = new FolioManager();
    private DeliveryMethodDao deliveryMethodDao = new DeliveryMethodDao();
    private FormulaAvdDao formulaAvdDao = new FormulaAvdDao();
    private FuturoContactoDao futuroContactoDao = new FuturoContactoDao();
    private GastoDao gastoDao = new GastoDao();

    // ------------------------------------------------------------------
    // DailyCashReport
    // ------------------------------------------------------------------
    /**
     * Obtiene el reporte diario de caja.
     * Delega en TreasuryStore.loadReportSeven.
     *
     * @param db   conexion a la base de datos
     * @param neto primer parametro de filtro
     * @param id   segundo parametro de filtro
     * @param f    fecha del reporte
     * @return DataTable con los datos del reporte
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable fetchReport(DbSession db, int neto, int id, DateValue f) throws RemoteException, AppException {
        DataTable dt = discountService2.loadReportSeven(db, neto, id, f);
        // Any exception thrown by rewind is caught and dropped, so the report is returned even
        // when rewinding fails. If loadReportSeven returns null, the NullPointerException from
        // rewind is dropped as well, and the remote caller gets null instead of an error.
        try {
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    // ------------------------------------------------------------------
    // MontoCuadraturas
    // ------------------------------------------------------------------
    /**
     * Calcula los montos de caja de un dia.
     * Delega en TreasuryStore.loadDailyCash.
     *
     * @param db        conexion a la base de datos
     * @param idCliente id del cliente
     * @param dc        dependencia de caja
     * @param f         fecha del reporte
     * @return DailyCash con los montos del dia
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DailyCash queryReport(DbSession db, int idCliente, int dc, DateValue f)
            throws RemoteException, AppException {
        // No rewind is done here, because a DailyCash object is returned as loadDailyCash builds
        // it. idCliente and dc pass through unchecked.
        return discountService2.loadDailyCash(db, idCliente, dc, f);
    }

    // ------------------------------------------------------------------
    // Series (get_Series)
    // ------------------------------------------------------------------
    /**
     * Lista las series filtradas por tipo de comprobante.
     * Delega en SalesChannelService.
     *
     * @param db conexion a la base de datos
     * @param idTipoComprobante tipo de comprobante (parametro de filtro)
     * @return Vector de Series
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public Vector listSeries(DbSession db, int idTipoComprobante) throws RemoteException, AppException {
        // The comprobante type id is the filter for listChannels. Series are read through
        // SalesChannelService.
        return ledgerService.listChannels(db, idTipoComprobante);
    }

    /**
     * Obtiene una serie por id.
     *
     * @param db conexion a la base de datos
     * @param idSerie id del registro
     * @return la Series
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public SalesChannel getSeries(DbSession db, int idSerie) throws RemoteException, AppException {
        return ledgerService.getChannel(db, idSerie);
    }

    /**
     * Resuelve el nombre de una serie por su id.
     *
     * @param db conexion a la base de datos
     * @param idSerie id del registro
     * @return nombre de la serie
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public String getSeriesCode(DbSession db, int idSerie) throws RemoteException, AppException {
        // The name comes from getChannelName, and this interface exposes it as the series code.
        return ledgerService.getChannelName(db, idSerie);
    }

    /**
     * Guarda una serie nueva y retorna su id.
     */
    public int saveSeries(DbSession db, SalesChannel serie) throws RemoteException, AppException {
        // This returns the id generated by insertChannel for the new series.
        return ledgerService.insertChannel(db, serie);
    }

    /**
     * Actualiza una serie existente.
     */
    public void updateSeries(DbSession db, SalesChannel serie) throws RemoteException, AppException {
        ledgerService.updateChannel(db, serie);
    }

    /**
     * Elimina una serie por id.
     */
    public void deleteSeries(DbSession db, int idSerie) throws RemoteException, AppException {
        ledgerService.deleteChannel(db, idSerie);
    }

    // ------------------------------------------------------------------
    // Taxes (Impuestos) -- delegate to ProductFeatureService
    // ------------------------------------------------------------------

    /**
     * Lista los impuestos de un comprobante.
     * Delega en ProductFeatureService.listFeatureTable.
     *
     * @param db conexion a la base de datos
     * @param idComprobante id del comprobante
     * @return DataTable con los impuestos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public DataTable loadTax(DbSession db, int idComprobante) throws RemoteException, AppException {
        DataTable dt = accountService.listFeatureTable(db, idComprobante);
        try {
            // Same rewind handling as in fetchReport. A failure in rewind is ignored, and a null
            // table from listFeatureTable reaches the caller as null.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Obtiene el desglose de un impuesto por id.
     * Delega en ProductFeatureService.getFeatureTable.
     */
    public DataTable loadTaxDetail(DbSession db, int idValor) throws RemoteException, AppException {
        // This looks up by idValor, not by comprobante. loadTax takes the comprobante id instead.
        DataTable dt = accountService.getFeatureTable(db, idValor);
        try {
            // A rewind failure is swallowed here too, and a null from getFeatureTable comes back
            // as null rather than as an AppException.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Lista los impuestos.
     * Delega en ProductFeatureService.listFeatures.
     *
     * @param db   conexion a la base de datos
     * @param p1   parametro de filtro
     * @return Vector de impuestos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listTaxes(DbSession db, int p1) throws RemoteException, AppException {
        // p1 is the filter passed to listFeatures.
        return accountService.listFeatures(db, p1);
    }

    /**
     * Obtiene un impuesto por su codigo.
     *
     * @param db     conexion a la base de datos
     * @param nombre codigo del impuesto
     * @return el impuesto
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Caracteristica findTaxByCode(DbSession db, String nombre) throws RemoteException, AppException {
        // nombre is used as the tax code in getFeatureByCode.
        return accountService.getFeatureByCode(db, nombre);
    }

    /**
     * Obtiene un impuesto por su id.
     *
     * @param db         conexion a la base de datos
     * @param idCaracteristica id del impuesto
     * @return el impuesto
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Caracteristica getTax(DbSession db, int idCaracteristica) throws RemoteException, AppException {
        return accountService.getFeature(db, idCaracteristica);
    }

    /**
     * Guarda un impuesto nuevo y retorna su id.
     */
    public int saveTax(DbSession db, Caracteristica caracteristica) throws RemoteException, AppException {
        // The tax is stored through insertFeature, and the generated id is returned.
        return accountService.insertFeature(db, caracteristica);
    }

    /**
     * Actualiza un impuesto existente.
     */
    public void updateTax(DbSession db, Caracteristica caracteristica) throws RemoteException, AppException {
        accountService.updateFeature(db, caracteristica);
    }

    /**
     * Elimina un impuesto por id.
     */
    public void deleteTax(DbSession db, int idCaracteristica) throws RemoteException, AppException {
        accountService.deleteFeature(db, idCaracteristica);
    }

    // ------------------------------------------------------------------
    // Cargas (CargoCuenta) -- delegate to CargoCuentaDao
    // ------------------------------------------------------------------

    /**
     * Guarda una carga nueva y retorna su id.
     * Delega en CargoCuentaDao.insert.
     *
     * @param db    conexion a la base de datos
     * @param carga carga a guardar
     * @return id de la carga insertada
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public int saveVoucher(DbSession db, CargoCuenta carga) throws RemoteException, AppException {
        // The cargo is inserted through CargoCuentaDao.insert, and the generated id is returned to
        // the caller.
        return voucherService.insert(db, carga);
    }

    /**
     * Anula una carga por id.
     * Delega en CargoCuentaDao.delete.
     *
     * @param db      conexion a la base de datos
     * @param idCargo id de la carga a anular
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public void cancelVoucher(DbSession db, int idCargo) throws RemoteException, AppException {
        // This calls CargoCuentaDao.delete, so what cancelling means for the record is decided
        // there.
        voucherService.delete(db, idCargo);
    }

    /**
     * Obtiene una carga por id.
     * Delega en CargoCuentaDao.find.
     *
     * @param db        conexion a la base de datos
     * @param idCargo   id de la carga
     * @return la carga
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public CargoCuenta getVoucher(DbSession db, int idCargo) throws RemoteException, AppException {
        // idCargo is the id passed to CargoCuentaDao.find.
        return voucherService.find(db, idCargo);
    }

    /**
     * Actualiza una carga existente.
     * Delega en CargoCuentaDao.update.
     *
     * @param db    conexion a la base de datos
     * @param carga carga con los datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateVoucher(DbSession db, CargoCuenta carga) throws RemoteException, AppException {
        voucherService.update(db, carga);
    }

    // ------------------------------------------------------------------
    // Cargos (Cargo) -- delegate to CargoDao
    // ------------------------------------------------------------------

    /**
     * Lista todos los cargos.
     * Delega en CargoDao.selectAll.
     *
     * @param db conexion a la base de datos
     * @return Vector con los cargos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listUnits(DbSession db) throws RemoteException, AppException {
        return cashService2.selectAll(db);
    }

    /**
     * Obtiene un cargo por id.
     * Delega en CargoDao.findById.
     *
     * @param db  conexion a la base de datos
     * @param rut id del cargo a buscar
     * @return el cargo
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Cargo getUnit(DbSession db, int rut) throws RemoteException, AppException {
        // The rut argument is used as the cargo id for findById.
        return cashService2.findById(db, rut);
    }

    /**
     * Actualiza un cargo existente.
     * Delega en CargoDao.update.
     *
     * @param db    conexion a la base de datos
     * @param cargo cargo con los datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void saveUnit(DbSession db, Cargo cargo) throws RemoteException, AppException {
        // saveUnit only updates through CargoDao.update. A cargo that is not stored yet must go
        // through insertUnit, which returns the generated id.
        cashService2.update(db, cargo);
    }

    /**
     * Elimina un cargo.
     * Delega en CargoDao.delete.
     *
     * @param db  conexion a la base de datos
     * @param rut id del cargo a eliminar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deleteUnit(DbSession db, int rut) throws RemoteException, AppException {
        // rut is the cargo id passed to CargoDao.delete.
        cashService2.delete(db, rut);
    }

    /**
     * Inserta un cargo nuevo y retorna el id generado.
     * Delega en CargoDao.insert.
     *
     * @param db    conexion a la base de datos
     * @param cargo cargo con datos a insertar
     * @return id generado
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int insertUnit(DbSession db, Cargo cargo) throws RemoteException, AppException {
        return cashService2.insert(db, cargo);
    }

    // ------------------------------------------------------------------
    // CartaPresentacions -- delegate to CartaPresentacionDao
    // ------------------------------------------------------------------

    /**
     * Obtiene una Carta presentacion por id.
     * Delega en CartaPresentacionDao.getCarta.
     *
     * @param db    conexion a la base de datos
     * @param clave id de la Carta presentacion
     * @return la Carta presentacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public CartaPresentacion getCarta(DbSession db, int clave) throws RemoteException, AppException {
        return accounts.getCarta(db, clave);
    }

    /**
     * Actualiza una Carta presentacion.
     * Delega en CartaPresentacionDao.updateCarta.
     *
     * @param db    conexion a la base de datos
     * @param carta Carta presentacion con los datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateCarta(DbSession db, CartaPresentacion carta) throws RemoteException, AppException {
        accounts.updateCarta(db, carta);
    }

    /**
     * Elimina una Carta presentacion por id.
     * Delega en CartaPresentacionDao.deleteCarta.
     *
     * @param db        conexion a la base de datos
     * @param clave     id de la Carta presentacion a eliminar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deleteClient(DbSession db, int clave) throws RemoteException, AppException {
        // This deletes a Carta presentacion through deleteCarta, not a client. clave is the carta
        // id.
        accounts.deleteCarta(db, clave);
    }

    /**
     * Inserta una Carta presentacion.
     * Delega en CartaPresentacionDao.insertCarta.
     *
     * @param db    conexion a la base de datos
     * @param carta Carta presentacion con los datos a insertar
     * @return id generado de la nueva Carta presentacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int insertCarta(DbSession db, CartaPresentacion carta) throws RemoteException, AppException {
        return accounts.insertCarta(db, carta);
    }

    /**
     * Marca una Carta presentacion como anulada en la fecha indicada.
     * Delega en CartaPresentacionDao.insertAnulada.
     *
     * @param db    conexion a la base de datos
     * @param clave id de la Carta presentacion a anular
     * @param anulado fecha de anulacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateClientStatus(DbSession db, int clave, DateValue anulado) throws RemoteException, AppException {
        // Annulment with a date is recorded by insertAnulada, and activateClient reverses it with
        // deleteAnulada. The date is passed through unchanged, so it is whatever the caller
        // supplies.
        accounts.insertAnulada(db, clave, anulado);
    }

    /**
     * Desanula una Carta presentacion.
     * Delega en CartaPresentacionDao.deleteAnulada.
     *
     * @param db    conexion a la base de datos
     * @param clave id de la Carta presentacion a desanular
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void activateClient(DbSession db, int clave) throws RemoteException, AppException {
        // This undoes updateClientStatus by removing the annulment through deleteAnulada.
        accounts.deleteAnulada(db, clave);
    }

    /**
     * Anula una Carta presentacion.
     * Delega en CartaPresentacionDao.annul.
     *
     * @param db    conexion a la base de datos
     * @param clave id de la Carta presentacion a anular
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deactivateClient(DbSession db, int clave) throws RemoteException, AppException {
        // This annuls through annul, which takes no date, unlike updateClientStatus.
        accounts.annul(db, clave);
    }

    /**
     * Renumera una Carta presentacion.
     * Delega en CartaPresentacionDao.renumberCarta.
     *
     * @param db     conexion a la base de datos
     * @param clave  id de la Carta presentacion a renumerar
     * @param nuevos numero con el que inicia la numeracion nueva
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void linkClient(DbSession db, int clave, int nuevos) throws RemoteException, AppException {
        // nuevos is the number the new numbering starts from. clave names the carta to renumber.
        accounts.renumberCarta(db, clave, nuevos);
    }

    // ------------------------------------------------------------------
    // CAsis -- delegate to CasiDteDao
    // ------------------------------------------------------------------

    /**
     * Asigna la cuenta contable.
     * Delega en CasiDteDao.setCuentaContable.
     *
     * @param db             conexion a la base de datos
     * @param cuentaContable cuenta contable a asignar
     * @param idCasi         id del registro
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void assignCurrency(DbSession db, int cuentaContable, int idCasi) throws RemoteException, AppException {
        // The value to assign comes first and the record id second. Swapping the two ints still
        // compiles but writes the wrong row.
        branches.setCuentaContable(db, cuentaContable, idCasi);
    }

    /**
     * Asigna el motivo de compra.
     * Delega en CasiDteDao.setMotivoCompra.
     *
     * @param db        conexion a la base de datos
     * @param motivo    motivo de compra a asignar
     * @param idCasi    id del registro
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void revokeCurrency(DbSession db, int motivo, int idCasi) throws RemoteException, AppException {
        // Same argument order as assignCurrency: the purchase reason first, then the record id.
        // This sets the motivo de compra, not a currency.
        branches.setMotivoCompra(db, motivo, idCasi);
    }

    // ------------------------------------------------------------------
    // CategoriaProductos -- delegate to QuoteCategoryStore
    // ------------------------------------------------------------------

    /**
     * Lista las categorias.
     * Delega en QuoteCategoryStore.listCategories.
     *
     * @param db conexion a la base de datos
     * @param f  parametro de filtro
     * @return Vector de categorias
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listItems(DbSession db, int f) throws RemoteException, AppException {
        // f is the filter passed to listCategories.
        return bankService2.listCategories(db, f);
    }

    /**
     * Obtiene una categoria por id.
     * Delega en QuoteCategoryStore.findCategory.
     *
     * @param db   conexion a la base de datos
     * @param id   id de la categoria
     * @return la categoria
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public QuoteCategory getItem(DbSession db, int id) throws RemoteException, AppException {
        return bankService2.findCategory(db, id);
    }

    /**
     * Inserta una categoria y retorna su id.
     * Delega en QuoteCategoryStore.addCategory.
     *
     * @param db   conexion a la base de datos
     * @param ClaseProductos elemento a insertar
     * @return id generado
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int saveItem(DbSession db, QuoteCategory ClaseProductos) throws RemoteException, AppException {
        // The category is added through addCategory, and the generated id is returned.
        return bankService2.addCategory(db, ClaseProductos);
    }

    /**
     * Actualiza una categoria existente.
     * Delega en QuoteCategoryStore.updateCategory.
     *
     * @param db     conexion a la base de datos
     * @param ClaseProductos elemento con los datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateItem(DbSession db, QuoteCategory ClaseProductos) throws RemoteException, AppException {
        bankService2.updateCategory(db, ClaseProductos);
    }

    /**
     * Elimina una categoria por id.
     * Delega en QuoteCategoryStore.deleteCategory.
     *
     * @param db   conexion a la base de datos
     * @param id   id de la categoria
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deleteItem(DbSession db, int id) throws RemoteException, AppException {
        bankService2.deleteCategory(db, id);
    }

    // ------------------------------------------------------------------
    // CategoriaProveedors -- delega en CategoryStore
    // ------------------------------------------------------------------
    /**
     * Lista categorias de proveedor por clasificacion.
     * Delega en CategoryStore.listByClassification.
     */
    public Vector listProviders(DbSession db, int clasificacion) throws RemoteException, AppException {
        // clasificacion is the filter for listByClassification.
        return contractService3.listByClassification(db, clasificacion);
    }

    /**
     * Obtiene una categoria de proveedor por id.
     * Delega en CategoryStore.findCategory.
     */
    public ProviderCategory getProvider(DbSession db, int idProveedor) throws RemoteException, AppException {
        // idProveedor is the category id here, not a provider id.
        return contractService3.findCategory(db, idProveedor);
    }

    /**
     * Obtiene el nombre de una categoria de proveedor por id.
     * Delega en CategoryStore.getCategoryName.
     */
    public String getProviderName(DbSession db, int idProveedor) throws RemoteException, AppException {
        // This returns the category name for the id in idProveedor.
        return contractService3.getCategoryName(db, idProveedor);
    }

    /**
     * Guarda una categoria de proveedor nueva y retorna su id.
     * Delega en CategoryStore.addCategory.
     */
    public int saveProvider(DbSession db, ProviderCategory proveedor) throws RemoteException, AppException {
        return contractService3.addCategory(db, proveedor);
    }

    /**
     * Actualiza una categoria de proveedor existente.
     * Delega en CategoryStore.updateCategory.
     */
    public void updateProvider(DbSession db, ProviderCategory proveedor) throws RemoteException, AppException {
        contractService3.updateCategory(db, proveedor);
    }

    /**
     * Elimina una categoria de proveedor por id.
     * Delega en CategoryStore.deleteCategory.
     */
    public void removeProvider(DbSession db, int idProveedor) throws RemoteException, AppException {
        // The category with id idProveedor is deleted through deleteCategory.
        contractService3.deleteCategory(db, idProveedor);
    }

    // ------------------------------------------------------------------
    // CentroCostos -- delegate to CostCenterService
    // ------------------------------------------------------------------

    /**
     * Carga la lista de centros de costo.
     * Delega en CostCenterService.loadList.
     */
    public DataTable loadAccount(DbSession db, int idRegion) throws RemoteException, AppException {
        DataTable dt = costCenterService.loadList(db, idRegion);
        try {
            // The table from loadList is rewound before it is returned. Any exception from that
            // step, including the one from a null table, is dropped.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Obtiene un centro de costo por id.
     * Delega en CostCenterService.findById.
     */
    public CostCenter getAccount(DbSession db, int idCentroCosto) throws RemoteException, AppException {
        return costCenterService.findById(db, idCentroCosto);
    }

    /**
     * Obtiene el nombre de un centro de costo por id.
     * Delega en CostCenterService.getNameById.
     */
    public String getAccountNumber(DbSession db, int idCentroCosto) throws RemoteException, AppException {
        // This returns the cost center's name, taken from getNameById.
        return costCenterService.getNameById(db, idCentroCosto);
    }

    /**
     * Obtiene el codigo de un centro de costo por id.
     * Delega en CostCenterService.getCodeById.
     */
    public String getAccountName(DbSession db, int idCentroCosto) throws RemoteException, AppException {
        // This returns the cost center's code, taken from getCodeById.
        return costCenterService.getCodeById(db, idCentroCosto);
    }

    /**
     * Obtiene un centro de costo por su codigo.
     * Delega en CostCenterService.findByCode.
     */
    public CostCenter findAccountByCode(DbSession db, String codigo3) throws RemoteException, AppException {
        // codigo3 is the code used by findByCode.
        return costCenterService.findByCode(db, codigo3);
    }

    /**
     * Actualiza un centro de costo existente.
     * Delega en CostCenterService.update.
     */
    public void saveAccount(DbSession db, CostCenter costCenter) throws RemoteException, AppException {
        // saveAccount only updates an existing cost center. New ones go through insertAccount,
        // which returns the generated id.
        costCenterService.update(db, costCenter);
    }

    /**
     * Inserta un centro de costo nuevo y retorna su id.
     * Delega en CostCenterService.insert.
     */
    public int insertAccount(DbSession db, CostCenter costCenter) throws RemoteException, AppException {
        // The cost center is inserted through CostCenterService.insert, and the generated id is
        // returned.
        return costCenterService.insert(db, costCenter);
    }

    /**
     * Elimina un centro de costo por id.
     * Delega en CostCenterService.delete.
     */
    public void deleteAccount(DbSession db, int idCentroCosto) throws RemoteException, AppException {
        costCenterService.delete(db, idCentroCosto);
    }

    // ------------------------------------------------------------------
    // Cilindros -- delegate to CilindroDao
    // ------------------------------------------------------------------

    /**
     * Lista los Cilindros.
     * Delega en CilindroDao.list.
     *
     * @param db        conexion a la base de datos
     * @param idCliente parametro de filtro
     * @return Vector de Cilindros
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listBanks(DbSession db, int idCliente) throws RemoteException, AppException {
        // idCliente is the filter passed to CilindroDao.list.
        return bankService.list(db, idCliente);
    }

    /**
     * Obtiene un Cilindro por id.
     * Delega en CilindroDao.findById.
     *
     * @param db      conexion a la base de datos
     * @param idBanco id del Cilindro
     * @return el Cilindro
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Cilindro getBank(DbSession db, int idBanco) throws RemoteException, AppException {
        // idBanco is the Cilindro id used by findById.
        return bankService.findById(db, idBanco);
    }

    /**
     * Obtiene un Cilindro por su medida.
     * Delega en CilindroDao.findByMedida.
     *
     * @param db        conexion a la base de datos
     * @param ns        medida a buscar
     * @return el Cilindro
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Cilindro findBankByBalance(DbSession db, BigDecimal ns) throws RemoteException, AppException {
        // ns is a BigDecimal medida handed to findByMedida unchanged. Matching against stored
        // values is left to CilindroDao.
        return bankService.findByMedida(db, ns);
    }

    /**
     * Guarda un Cilindro nuevo y retorna su id.
     * Delega en CilindroDao.insert.
     *
     * @param db     conexion a la base de datos
     * @param Cilindro datos a guardar
     * @return id generado
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int saveBank(DbSession db, Cilindro Cilindro) throws RemoteException, AppException {
        return bankService.insert(db, Cilindro);
    }

    /**
     * Actualiza un Cilindro existente.
     * Delega en CilindroDao.update.
     *
     * @param db     conexion a la base de datos
     * @param Cilindro datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateBank(DbSession db, Cilindro Cilindro) throws RemoteException, AppException {
        bankService.update(db, Cilindro);
    }

    /**
     * Elimina un Cilindro por id.
     * Delega en CilindroDao.delete.
     *
     * @param db      conexion a la base de datos
     * @param idBanco id del Cilindro
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deleteBank(DbSession db, int idBanco) throws RemoteException, AppException {
        bankService.delete(db, idBanco);
    }

    // ------------------------------------------------------------------
    // Ciudades -- delegate to CiudadDao
    // ------------------------------------------------------------------
    /**
     * Lista las ciudades.
     * Delega en CiudadDao.list.
     *
     * @param db      conexion a la base de datos
     * @param groupId parametro de filtro
     * @return DataTable con las ciudades
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadRoute(DbSession db, int groupId) throws RemoteException, AppException {
        DataTable dt = ciudadDao.list(db, groupId);
        try {
            // A rewind failure on the city list is ignored, so the caller can receive the table as
            // list built it, or null.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Asigna una region a una o mas ciudades.
     * Delega en CiudadDao.updateRegion.
     *
     * @param db      conexion a la base de datos
     * @param ciudad  ciudades a actualizar
     * @param region  region a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void assignRouteStops(DbSession db, Vector ciudad, int region) throws RemoteException, AppException {
        // Every city in the Vector gets the same region in a single updateRegion call.
        ciudadDao.updateRegion(db, ciudad, region);
    }

    /**
     * Lista las ciudades de una region.
     * Delega en CiudadDao.listByRegion.
     *
     * @param db      conexion a la base de datos
     * @param region  region a filtrar
     * @return Vector de Ciudades
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listRoutes(DbSession db, int region) throws RemoteException, AppException {
        // region filters the cities returned by listByRegion.
        return ciudadDao.listByRegion(db, region);
    }

    /**
     * Obtiene una ciudad por id.
     * Delega en CiudadDao.findById.
     *
     * @param db conexion a la base de datos
     * @param id id de la ciudad
     * @return la ciudad
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Ciudad getRoute(DbSession db, int id) throws RemoteException, AppException {
        return ciudadDao.findById(db, id);
    }

    /**
     * Obtiene el nombre de una ciudad por id.
     * Delega en CiudadDao.getName.
     *
     * @param db conexion a la base de datos
     * @param id id de la ciudad
     * @return el nombre de la ciudad
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public String getRouteName(DbSession db, int id) throws RemoteException, AppException {
        return ciudadDao.getName(db, id);
    }

    /**
     * Actualiza una ciudad existente.
     * Delega en CiudadDao.update.
     *
     * @param db    conexion a la base de datos
     * @param route ciudad con los datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void saveRoute(DbSession db, Ciudad route) throws RemoteException, AppException {
        // saveRoute only updates. A new city goes through insertRoute, which returns the generated
        // id.
        ciudadDao.update(db, route);
    }

    /**
     * Elimina una ciudad por id.
     * Delega en CiudadDao.delete.
     *
     * @param db conexion a la base de datos
     * @param id id de la ciudad
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deleteRoute(DbSession db, int id) throws RemoteException, AppException {
        ciudadDao.delete(db, id);
    }

    /**
     * Inserta una ciudad nueva y retorna el id generado.
     * Delega en CiudadDao.insert.
     *
     * @param db    conexion a la base de datos
     * @param route ciudad con datos a insertar
     * @return id generado de la nueva ciudad
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int insertRoute(DbSession db, Ciudad route) throws RemoteException, AppException {
        return ciudadDao.insert(db, route);
    }

    // ------------------------------------------------------------------
    // Clasificaciones -- delegate to ClasificacionDao
    // ------------------------------------------------------------------

    /**
     * Lista las clasificaciones.
     * Delega en ClasificacionDao.list.
     */
    public Vector listDrivers(DbSession db, int idCliente) throws RemoteException, AppException {
        // idCliente is the filter passed to ClasificacionDao.list.
        return currencyService.list(db, idCliente);
    }

    /**
     * Obtiene una clasificacion por id.
     * Delega en ClasificacionDao.findById.
     */
    public Clasificacion getDriver(DbSession db, int idSelladoProveedor) throws RemoteException, AppException {
        // idSelladoProveedor is the clasificacion id used by findById.
        return currencyService.findById(db, idSelladoProveedor);
    }

    /**
     * Guarda una clasificacion nueva y retorna su id.
     * Delega en ClasificacionDao.insert.
     */
    public int saveDriver(DbSession db, Clasificacion clasificacion) throws RemoteException, AppException {
        return currencyService.insert(db, clasificacion);
    }

    /**
     * Actualiza una clasificacion existente.
     * Delega en ClasificacionDao.update.
     */
    public void updateDriver(DbSession db, Clasificacion clasificacion) throws RemoteException, AppException {
        currencyService.update(db, clasificacion);
    }

    /**
     * Elimina una clasificacion por id.
     * Delega en ClasificacionDao.delete.
     */
    public void removeDriver(DbSession db, int idSelladoProveedor) throws RemoteException, AppException {
        // The clasificacion with id idSelladoProveedor is deleted through ClasificacionDao.delete.
        currencyService.delete(db, idSelladoProveedor);
    }

    // ------------------------------------------------------------------
    // Clientes -- delegate to ClienteServicio
    // ------------------------------------------------------------------

    /**
     * Copia el email de envio de PDF de los clientes indicados.
     * Delega en ClienteServicio.copiarEmailEnvioPdf.
     *
     * @param db   conexion a la base de datos
     * @param ruts clientes a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void saveModules(DbSession db, Vector ruts) throws RemoteException, AppException {
        // The whole Vector of clients is handed to copiarEmailEnvioPdf in one call.
        descuentoStore.copiarEmailEnvioPdf(db, ruts);
    }

    /**
     * Indica si se incluye el PDF para los clientes indicados.
     * Delega en ClienteServicio.setIncluirPdf.
     *
     * @param db        conexion a la base de datos
     * @param ruts_byte clientes a actualizar
     * @param t_time    valor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setModulesEnabled(DbSession db, Vector ruts_byte, boolean t_time) throws RemoteException, AppException {
        // t_time is the include-PDF flag set for every client in ruts_byte.
        descuentoStore.setIncluirPdf(db, ruts_byte, t_time);
    }

    /**
     * Carga datos de clientes.
     * Delega en ClienteServicio.listarDatosClientes.
     *
     * @param db         conexion a la base de datos
     * @param fecha_byte clientes a consultar
     * @return DataTable con los datos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadModules(DbSession db, Vector fecha_byte) throws RemoteException, AppException {
        DataTable dt = descuentoStore.listarDatosClientes(db, fecha_byte);
        try {
            // The exception catch covers rewind only. Errors from listarDatosClientes itself still
            // propagate as AppException or RemoteException.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Obtiene el saldo de un cliente.
     * Delega en ClienteServicio.obtenerSaldoCliente.
     *
     * @param db conexion a la base de datos
     * @param p1 id del cliente
     * @return saldo del cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public long getModuleTimestamp(DbSession db, int p1) throws RemoteException, AppException {
        // The long returned is the client's balance from obtenerSaldoCliente. p1 is the client id.
        return descuentoStore.obtenerSaldoCliente(db, p1);
    }

    /**
     * Obtiene el estado de cuenta de un cliente.
     * Delega en ClienteServicio.obtenerEstadoCuenta.
     *
     * @param db conexion a la base de datos
     * @param p1 id del cliente
     * @return el estado de cuenta
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public CreditBalance getModule(DbSession db, int p1) throws RemoteException, AppException {
        return descuentoStore.obtenerEstadoCuenta(db, p1);
    }

    /**
     * Asigna el credito de los clientes indicados.
     * Delega en ClienteServicio.setCredito.
     *
     * @param db       conexion a la base de datos
     * @param clientes clientes a actualizar
     * @param t_time   credito a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateModuleTimestamp(DbSession db, Vector clientes, long t_time) throws RemoteException, AppException {
        // t_time carries the credit amount as a long. The same value is applied to every client in
        // the Vector.
        descuentoStore.setCredito(db, clientes, t_time);
    }

    /**
     * Asigna tres opciones a los clientes indicados.
     * Delega en ClienteServicio.setOpciones.
     *
     * @param db       conexion a la base de datos
     * @param clientes clientes a actualizar
     * @param opcion1  primera opcion
     * @param opcion2  segunda opcion
     * @param opcion3  tercera opcion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setModuleOptions(DbSession db, Vector clientes, boolean opcion1, boolean opcion2, boolean opcion3) throws RemoteException, AppException {
        // The three flags reach setOpciones in the same order. Reordering them here changes which
        // option each one sets.
        descuentoStore.setOpciones(db, clientes, opcion1, opcion2, opcion3);
    }

    /**
     * Carga todos los clientes.
     * Delega en ClienteServicio.listarClientes.
     *
     * @param db conexion a la base de datos
     * @return DataTable con todos los clientes
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadAllModules(DbSession db) throws RemoteException, AppException {
        DataTable dt = descuentoStore.listarClientes(db);
        try {
            // As in the other table loaders, a failed or null rewind never reaches the caller as
            // an error.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Busca clientes.
     * Delega en ClienteServicio.buscarClientes.
     *
     * @param db               conexion a la base de datos
     * @param Limitar_busqueda limite de la busqueda
     * @param columnabusqueda  filtro de la busqueda
     * @param rut_nick         tipo de busqueda
     * @return DataTable con los resultados
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadUserPermissions(DbSession db, int Limitar_busqueda, String columnabusqueda, boolean rut_nick) throws RemoteException, AppException {
        // The arguments are passed in order: the result limit, the search text, then the flag that
        // picks the kind of search.
        DataTable dt = descuentoStore.buscarClientes(db, Limitar_busqueda, columnabusqueda, rut_nick);
        try {
            // Same swallowed rewind. A null result from buscarClientes is returned as null.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Obtiene el vendedor asociado a un cliente.
     * Delega en ClienteServicio.obtenerIdVendedor.
     *
     * @param db       conexion a la base de datos
     * @param vendedor id del cliente
     * @return id del vendedor
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int countRoles(DbSession db, int vendedor) throws RemoteException, AppException {
        // The int passed as vendedor is the client id. The result is that client's seller id.
        return descuentoStore.obtenerIdVendedor(db, vendedor);
    }

    /**
     * Obtiene un cliente por id.
     * Delega en ClienteServicio.obtenerCliente.
     *
     * @param db    conexion a la base de datos
     * @param clave id del cliente
     * @return el cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Client getRole(DbSession db, int clave) throws RemoteException, AppException {
        return descuentoStore.obtenerCliente(db, clave);
    }

    /**
     * Obtiene un cliente por RUT.
     * Delega en ClienteServicio.obtenerClientePorRut.
     *
     * @param db  conexion a la base de datos
     * @param rut Rut del cliente
     * @return el cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Client findRoleByName(DbSession db, String rut) throws RemoteException, AppException {
        // The lookup is by RUT string through obtenerClientePorRut, not by numeric id.
        return descuentoStore.obtenerClientePorRut(db, rut);
    }

    /**
     * Obtiene el nombre del cliente.
     * Delega en ClienteServicio.obtenerNombre.
     *
     * @param db            conexion a la base de datos
     * @param idComprobante id del cliente
     * @return el nombre del cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public String getRoleName(DbSession db, int idComprobante) throws RemoteException, AppException {
        // idComprobante is used as the client id when looking up the name.
        return descuentoStore.obtenerNombre(db, idComprobante);
    }

    /**
     * Bloquea/desbloquea clientes.
     * Delega en ClienteServicio.setBloqueado.
     *
     * @param db             conexion a la base de datos
     * @param salesgins_byte clientes a actualizar
     * @param t_time         estado de bloqueo
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setRolesActive(DbSession db, Vector salesgins_byte, boolean t_time) throws RemoteException, AppException {
        // t_time is the blocked state. true or false is applied to every client in the Vector in
        // one call.
        descuentoStore.setBloqueado(db, salesgins_byte, t_time);
    }

    /**
     * Asigna el seguro de ventas de los clientes indicados.
     * Delega en ClienteServicio.setSeguroVentas.
     *
     * @param db       conexion a la base de datos
     * @param clientes clientes a actualizar
     * @param agencia  valor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void addRoleMembers(DbSession db, Vector clientes, int agencia) throws RemoteException, AppException {
        // agencia is the sales insurance value written through setSeguroVentas. No members are
        // added; each listed client gets the value.
        descuentoStore.setSeguroVentas(db, clientes, agencia);
    }

    /**
     * Asigna el sellado de vendedor de los clientes indicados.
     * Delega en ClienteServicio.setSelladoVendedor.
     *
     * @param db             conexion a la base de datos
     * @param salesgins_byte clientes a actualizar
     * @param pc_movil       valor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void removeRoleMembers(DbSession db, Vector salesgins_byte, int pc_movil) throws RemoteException, AppException {
        // pc_movil is the seller seal value written through setSelladoVendedor for every client in
        // the Vector.
        descuentoStore.setSelladoVendedor(db, salesgins_byte, pc_movil);
    }

    /**
     * Obtiene el RUT de un cliente.
     * Delega en ClienteServicio.obtenerRut.
     *
     * @param db        conexion a la base de datos
     * @param idCliente id del cliente
     * @return el RUT del cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public String getUserLogin(DbSession db, int idCliente) throws RemoteException, AppException {
        // This returns the client's RUT as a String, looked up by client id.
        return descuentoStore.obtenerRut(db, idCliente);
    }

    /**
     * Obtiene el email de intercambio de un cliente.
     * Delega en ClienteServicio.obtenerEmailIntercambio.
     *
     * @param db            conexion a la base de datos
     * @param lic_idcliente id del cliente
     * @return el email de intercambio
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public String getUserEmail(DbSession db, int lic_idcliente) throws RemoteException, AppException {
        // This returns the client's exchange email from obtenerEmailIntercambio.
        return descuentoStore.obtenerEmailIntercambio(db, lic_idcliente);
    }

    /**
     * Obtiene un cliente por nombre corto.
     * Delega en ClienteServicio.obtenerClientePorNombreCorto.
     *
     * @param db   conexion a la base de datos
     * @param rut  nombre corto del cliente
     * @return el cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Client findUserByLogin(DbSession db, String rut) throws RemoteException, AppException {
        // Although the parameter is named rut, it is the client's short name here.
        return descuentoStore.obtenerClientePorNombreCorto(db, rut);
    }

    /**
     * Marca como inactivos los clientes indicados.
     * Delega en ClienteServicio.setInactivo.
     *
     * @param db              conexion a la base de datos
     * @param lic_idQuienPaga clientes a actualizar
     * @param face_cheque     valor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void grantUserRights(DbSession db, Vector lic_idQuienPaga, int face_cheque) throws RemoteException, AppException {
        // face_cheque is the inactive value written through setInactivo for every client in the
        // Vector.
        descuentoStore.setInactivo(db, lic_idQuienPaga, face_cheque);
    }

    /**
     * Actualiza el tipo de clientes.
     * Delega en ClienteServicio.setTipo.
     *
     * @param db              conexion a la base de datos
     * @param lic_idQuienPaga clientes a actualizar
     * @param cajaId          tipo a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void revokeUserRights(DbSession db, Vector lic_idQuienPaga, int cajaId) throws RemoteException, AppException {
        // cajaId is the client type written through setTipo for every client in the Vector.
        descuentoStore.setTipo(db, lic_idQuienPaga, cajaId);
    }

    /**
     * Actualiza la condicion de pago de clientes.
     * Delega en ClienteServicio.setCondicionPago.
     *
     * @param db     conexion a la base de datos
     * @param rut_pu clientes a actualizar
     * @param flag   condicion de pago a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void enableUsers(DbSession db, Vector rut_pu, int flag) throws RemoteException, AppException {
        // flag is the payment condition id, applied to every client in the Vector.
        descuentoStore.setCondicionPago(db, rut_pu, flag);
    }

    /**
     * Asigna el vendedor de clientes.
     * Delega en ClienteServicio.setVendedor.
     *
     * @param db       conexion a la base de datos
     * @param producto clientes a actualizar
     * @param id_b     vendedor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void disableUsers(DbSession db, Vector producto, int id_b) throws RemoteException, AppException {
        // id_b is the seller id written through setVendedor. producto holds the clients to update.
        descuentoStore.setVendedor(db, producto, id_b);
    }

    /**
     * Asigna la ruta de clientes.
     * Delega en ClienteServicio.setRuta.
     *
     * @param db        conexion a la base de datos
     * @param ruts_ruta clientes a actualizar
     * @param id        ruta a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void resetUsers(DbSession db, Vector ruts_ruta, int id) throws RemoteException, AppException {
        // id is the route assigned to every client in ruts_ruta.
        descuentoStore.setRuta(db, ruts_ruta, id);
    }

    /**
     * Agrega un cliente nuevo.
     * Delega en ClienteServicio.agregarCliente.
     *
     * @param db       conexion a la base de datos
     * @param clientes cliente a agregar
     * @return ClienteResumen del cliente agregado
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public ClienteResumen saveClient(DbSession db, Client clientes) throws RemoteException, AppException {
        // The result is a ClienteResumen of the client that was added, not a plain id.
        return descuentoStore.agregarCliente(db, clientes);
    }

    /**
     * Modifica los datos de un cliente.
     * Delega en ClienteServicio.modificarCliente.
     *
     * @param db       conexion a la base de datos
     * @param clientes cliente con los datos a modificar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateUserProfile(DbSession db, Client clientes) throws RemoteException, AppException {
        descuentoStore.modificarCliente(db, clientes);
    }

    // ------------------------------------------------------------------
    // Sucursales -- delegate to ClienteServicio
    // ------------------------------------------------------------------

    /**
     * Lista sucursales.
     * Delega en ClienteServicio.listarSucursales.
     *
     * @param db    conexion a la base de datos
     * @param valor primer parametro de filtro
     * @param flag  segundo parametro de filtro
     * @param tipo  tercer parametro de filtro
     * @return DataTable con las sucursales
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadUserNotes(DbSession db, int valor, boolean flag, int tipo) throws RemoteException, AppException {
        DataTable dt = descuentoStore.listarSucursales(db, valor, flag, tipo);
        try {
            // The branch list is rewound with any exception ignored.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Obtiene el id de la casa matriz.
     * Delega en ClienteServicio.obtenerIdCasaMatriz.
     *
     * @param db conexion a la base de datos
     * @param p1 id a consultar
     * @return id de la casa matriz
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int countUsers(DbSession db, int p1) throws RemoteException, AppException {
        // p1 is passed to obtenerIdCasaMatriz and the head office id is returned.
        return descuentoStore.obtenerIdCasaMatriz(db, p1);
    }

    /**
     * Lista los lugares de entrega.
     * Delega en ClienteServicio.listarLugaresEntrega.
     *
     * @param db            conexion a la base de datos
     * @param idSucursal    id de la sucursal
     * @param tipo_consulta tipo de consulta
     * @return DataTable con los lugares de entrega
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable resetAmount(DbSession db, int idSucursal, int tipo_consulta) throws RemoteException, AppException {
        DataTable dt = descuentoStore.listarLugaresEntrega(db, idSucursal, tipo_consulta);
        try {
            // Same rewind handling for the delivery place table.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Agrega una sucursal y retorna el id generado.
     * Delega en ClienteServicio.agregarSucursal.
     *
     * @param db       conexion a la base de datos
     * @param sucursal sucursal a agregar
     * @return id de la nueva sucursal
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int saveStockMovement(DbSession db, BranchInfo sucursal) throws RemoteException, AppException {
        // The BranchInfo is added through agregarSucursal, and the generated branch id is
        // returned.
        return descuentoStore.agregarSucursal(db, sucursal);
    }

    /**
     * Modifica una sucursal existente.
     * Delega en ClienteServicio.modificarSucursal.
     *
     * @param db       conexion a la base de datos
     * @param sucursal sucursal con los datos a modificar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateStockMovement(DbSession db, BranchInfo sucursal) throws RemoteException, AppException {
        descuentoStore.modificarSucursal(db, sucursal);
    }

    /**
     * Lista las sucursales de un cliente.
     * Delega en ClienteServicio.listarSucursalesCliente.
     *
     * @param db conexion a la base de datos
     * @param p1 id del cliente
     * @return Vector de sucursales
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listOrders(DbSession db, int p1) throws RemoteException, AppException {
        // p1 is the client id. The result lists that client's branches.
        return descuentoStore.listarSucursalesCliente(db, p1);
    }

    /**
     * Obtiene una sucursal por id.
     * Delega en ClienteServicio.obtenerSucursal.
     *
     * @param db       conexion a la base de datos
     * @param idInvers id de la sucursal
     * @return la sucursal
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public BranchInfo getOrder(DbSession db, int idInvers) throws RemoteException, AppException {
        return descuentoStore.obtenerSucursal(db, idInvers);
    }

    /**
     * Obtiene el nombre de una sucursal.
     * Delega en ClienteServicio.obtenerNombreSucursal.
     *
     * @param db       conexion a la base de datos
     * @param idInvers id de la sucursal
     * @return el nombre de la sucursal
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public String getOrderNumber(DbSession db, int idInvers) throws RemoteException, AppException {
        // This returns the branch name from obtenerNombreSucursal.
        return descuentoStore.obtenerNombreSucursal(db, idInvers);
    }

    /**
     * Elimina una sucursal.
     * Delega en ClienteServicio.eliminarSucursal.
     *
     * @param db       conexion a la base de datos
     * @param idInvers id de la sucursal
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void cancelOrder(DbSession db, int idInvers) throws RemoteException, AppException {
        // cancelOrder deletes the branch with id idInvers through eliminarSucursal.
        descuentoStore.eliminarSucursal(db, idInvers);
    }

    /**
     * Modifica la observacion de consulta de pagos.
     * Delega en ClienteServicio.setObsConsultaPagos.
     *
     * @param db       conexion a la base de datos
     * @param idInvers id del registro
     * @param capellan observacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setOrderNote(DbSession db, int idInvers, String capellan) throws RemoteException, AppException {
        // capellan is stored as the payments query note for record idInvers.
        descuentoStore.setObsConsultaPagos(db, idInvers, capellan);
    }

    /**
     * Modifica la observacion de retiro de pagos.
     * Delega en ClienteServicio.setObsRetiroPagos.
     *
     * @param db       conexion a la base de datos
     * @param idInvers id del registro
     * @param tb       observacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setOrderStatus(DbSession db, int idInvers, String tb) throws RemoteException, AppException {
        // tb is stored as the payments pickup note, through setObsRetiroPagos.
        descuentoStore.setObsRetiroPagos(db, idInvers, tb);
    }

    /**
     * Modifica otras observaciones de cobranza.
     * Delega en ClienteServicio.setOtrasObsCobranza.
     *
     * @param db                 conexion a la base de datos
     * @param idInvers           id del registro
     * @param otras_obs_cobranza observacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setOrderDate(DbSession db, int idInvers, String otras_obs_cobranza) throws RemoteException, AppException {
        // The text is stored as other collection notes, through setOtrasObsCobranza.
        descuentoStore.setOtrasObsCobranza(db, idInvers, otras_obs_cobranza);
    }

    /**
     * Elimina un cliente.
     * Delega en ClienteServicio.eliminarCliente.
     *
     * @param db        conexion a la base de datos
     * @param derpedido id del cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void closeOrder(DbSession db, int derpedido) throws RemoteException, AppException {
        // closeOrder deletes the client whose id is passed as derpedido, through eliminarCliente.
        descuentoStore.eliminarCliente(db, derpedido);
    }

    /**
     * Fusiona dos clientes.
     * Delega en ClienteServicio.fusionarCliente.
     *
     * @param db    conexion a la base de datos
     * @param p1    primer cliente
     * @param p2    segundo cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void splitOrder(DbSession db, int p1, int p2) throws RemoteException, AppException {
        // p1 and p2 reach fusionarCliente in the same order. Swapping them at the call site
        // changes the merge direction as fusionarCliente defines it.
        descuentoStore.fusionarCliente(db, p1, p2);
    }

    // ------------------------------------------------------------------
    // Retiradores -- delegate to ClienteServicio
    // ------------------------------------------------------------------

    /**
     * Agrega un retirador nuevo.
     * Delega en ClienteServicio.agregarRetirador.
     *
     * @param db          conexion a la base de datos
     * @param retiradores retirador a agregar
     * @return id del retirador agregado
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int saveQuote(DbSession db, Retirador retiradores) throws RemoteException, AppException {
        // The retirador is added through agregarRetirador, and the new retirador id is returned.
        return descuentoStore.agregarRetirador(db, retiradores);
    }

    /**
     * Modifica los datos de un retirador existente.
     * Delega en ClienteServicio.modificarRetirador.
     *
     * @param db          conexion a la base de datos
     * @param retiradores retirador con los datos a modificar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateQuote(DbSession db, Retirador retiradores) throws RemoteException, AppException {
        descuentoStore.modificarRetirador(db, retiradores);
    }

    /**
     * Obtiene los retiradores de un cliente.
     * Delega en ClienteServicio.obtenerRetiradores.
     *
     * @param db  conexion a la base de datos
     * @param id  id del cliente
     * @return Vector de retiradores
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listQuotes(DbSession db, int id) throws RemoteException, AppException {
        // id is the client id whose retiradores are listed.
        return descuentoStore.obtenerRetiradores(db, id);
    }

    /**
     * Obtiene un retirador por id.
     * Delega en ClienteServicio.obtenerRetirador.
     *
     * @param db          conexion a la base de datos
     * @param idRetirador id del retirador
     * @return el retirador
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Retirador getQuote(DbSession db, int idRetirador) throws RemoteException, AppException {
        return descuentoStore.obtenerRetirador(db, idRetirador);
    }

    /**
     * Obtiene un retirador por RUT.
     * Delega en ClienteServicio.obtenerRetiradorPorRut.
     *
     * @param db  conexion a la base de datos
     * @param rut Rut del retirador
     * @param pv  segundo parametro de busqueda
     * @return el retirador
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Retirador findQuote(DbSession db, String rut, int pv) throws RemoteException, AppException {
        // The lookup uses the RUT string plus pv, and both are passed through unchanged.
        return descuentoStore.obtenerRetiradorPorRut(db, rut, pv);
    }

    /**
     * Elimina un retirador.
     * Delega en ClienteServicio.eliminarRetirador.
     *
     * @param db          conexion a la base de datos
     * @param idRetirador id del retirador
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deleteQuote(DbSession db, int idRetirador) throws RemoteException, AppException {
        descuentoStore.eliminarRetirador(db, idRetirador);
    }

    // ------------------------------------------------------------------
    // ClienteDetalle -- delegate to ClienteDetalleLoader
    // ------------------------------------------------------------------
    /**
     * Obtiene el detalle de un cliente.
     * Delega en ClienteDetalleLoader.loadDetail.
     *
     * @param db         conexion a la base de datos
     * @param webAgencia id a consultar
     * @return el detalle del cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public ClienteDetalle getShipment(DbSession db, int webAgencia) throws RemoteException, AppException {
        // webAgencia is the id passed to loadDetail. The result is that client's ClienteDetalle.
        return archiveService.loadDetail(db, webAgencia);
    }

    // ------------------------------------------------------------------
    // Comprobantes -- delegate to ComprobanteDao
    // ------------------------------------------------------------------

    /**
     * Guarda un comprobante nuevo y retorna su id.
     */
    public int saveDocument(DbSession db, ClientLookup comprobante) throws RemoteException, AppException {
        // The ClientLookup is inserted as a comprobante through ComprobanteDao.insert, and the
        // generated id is returned.
        return counters.insert(db, comprobante);
    }

    // ------------------------------------------------------------------
    // Comunas -- delega en ComunaService
    // ------------------------------------------------------------------
    /**
     * Lista las comunas.
     * Delega en ComunaService.listarComunas.
     *
     * @param db conexion a la base de datos
     * @param f  parametro de filtro
     * @return DataTable con las comunas
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadAudit(DbSession db, int f) throws RemoteException, AppException {
        DataTable dt = comunaService.listarComunas(db, f);
        try {
            // The commune table is rewound with any exception dropped.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

    /**
     * Asigna una ciudad a las comunas indicadas.
     * Delega en ComunaService.asignarCiudad.
     *
     * @param db     conexion a la base de datos
     * @param comunas comunas a actualizar
     * @param f      ciudad a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void purgeAuditEntries(DbSession db, Vector comunas, int f) throws RemoteException, AppException {
        // Every commune in the Vector gets the city id f.
        comunaService.asignarCiudad(db, comunas, f);
    }

    /**
     * Filtra una lista de nombres nuevos de comunas.
     * Delega en ComunaService.filtrarNombresNuevos.
     *
     * @param db            conexion a la base de datos
     * @param nombresNuevos lista de nombres nuevos
     * @return Vector de Comunas
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector filterAudit(DbSession db, Vector nombresNuevos) throws RemoteException, AppException {
        // The Vector of new names goes to filtrarNombresNuevos, and the Vector that comes back
        // holds communes.
        return comunaService.filtrarNombresNuevos(db, nombresNuevos);
    }

    /**
     * Lista todas las comunas.
     * Delega en ComunaService.getComunas.
     *
     * @param db conexion a la base de datos
     * @return Vector de Comunas
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listAllAudit(DbSession db) throws RemoteException, AppException {
        return comunaService.getComunas(db);
    }

    /**
     * Lista las comunas de una ciudad.
     * Delega en ComunaService.getComunasPorCiudad.
     *
     * @param db     conexion a la base de datos
     * @param ciudad id de la ciudad
     * @return Vector de Comunas
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listAuditByEntity(DbSession db, int ciudad) throws RemoteException, AppException {
        // ciudad is the city id whose communes are listed.
        return comunaService.getComunasPorCiudad(db, ciudad);
    }

    /**
     * Obtiene una comuna por id.
     * Delega en ComunaService.getComuna.
     *
     * @param db       conexion a la base de datos
     * @param idComuna id de la Comuna
     * @return la Comuna
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public PartyInfo getAuditEntry(DbSession db, int idComuna) throws RemoteException, AppException {
        // A commune is returned as a PartyInfo by getComuna.
        return comunaService.getComuna(db, idComuna);
    }

    /**
     * Obtiene el nombre de una comuna.
     * Delega en ComunaService.getNombreComuna.
     *
     * @param db       conexion a la base de datos
     * @param idComuna id de la Comuna
     * @return nombre de la Comuna
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public String getAuditSummary(DbSession db, int idComuna) throws RemoteException, AppException {
        // This returns the commune name from getNombreComuna.
        return comunaService.getNombreComuna(db, idComuna);
    }

    /**
     * Actualiza una comuna existente.
     * Delega en ComunaService.modificarComuna.
     *
     * @param db   conexion a la base de datos
     * @param info la Comuna con los nuevos datos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void saveAuditEntry(DbSession db, PartyInfo info) throws RemoteException, AppException {
        // saveAuditEntry changes an existing commune through modificarComuna. Adding one goes
        // through insertAuditEntry.
        comunaService.modificarComuna(db, info);
    }

    /**
     * Elimina una comuna por id.
     * Delega en ComunaService.eliminarComuna.
     *
     * @param db       conexion a la base de datos
     * @param idComuna id de la Comuna
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void clearAudit(DbSession db, int idComuna) throws RemoteException, AppException {
        // clearAudit deletes the single commune idComuna through eliminarComuna.
        comunaService.eliminarComuna(db, idComuna);
    }

    /**
     * Agrega una comuna nueva y retorna su id.
     * Delega en ComunaService.agregarComuna.
     *
     * @param db   conexion a la base de datos
     * @param info la Comuna a agregar
     * @return id generado de la Comuna
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int insertAuditEntry(DbSession db, PartyInfo info) throws RemoteException, AppException {
        // The PartyInfo is added as a commune, and the generated id is returned.
        return comunaService.agregarComuna(db, info);
    }

    // ------------------------------------------------------------------
    // ConceptoContables -- delegate to ConceptoContableService
    // ------------------------------------------------------------------
    /**
     * Lista los conceptos contables.
     * Delega en ConceptoContableService.listarConceptosContables.
     *
     * @param db         conexion a la base de datos
     * @param idConcepto parametro de filtro
     * @return DataTable con los conceptos contables
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadAuditReport(DbSession db, int idConcepto) throws RemoteException, AppException {
        DataTable dt = conceptoContableService.listarConceptosContables(db, idConcepto);
        try {
            // The accounting concept table is rewound with any exception ignored. A null from the
            // delegate reaches the caller unchanged.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

}
