package facturacion.servidor;

import facturacion.ent.AbonoCuenta;
import facturacion.ent.AcceptanceSet;
import facturacion.ent.AcknowledgmentResponse;
import facturacion.ent.Area;
import facturacion.ent.BankRecord;
import facturacion.ent.BlockException;
import facturacion.ent.Bodega;
import facturacion.ent.Boleta;
import facturacion.ent.Caf;
import facturacion.ent.ClientArea;
import facturacion.ent.CotizacionRef;
import facturacion.ent.Deposit;
import facturacion.ent.ProcesoDteResult;
import facturacion.ent.ReceptionResult;
import facturacion.ent.TaxDocument;
import facturacion.ent.WarehouseKeeper;
import facturacion.remoto.InvoicingService;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import reutil.AppException;
import reutil.DataRecord;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.FileContent;
import reutil.SqlTime;

/*
 * Remote server object. Each remote call is passed on to the server-side
 * handler that does the work; returned tables are reset before they go back,
 * and a failure while resetting is ignored.
 */
public class RmiRemoteImpl extends UnicastRemoteObject implements InvoicingService {

    /**
     * The superclass constructor exports this object on the given port, and a failed export
     * surfaces as RemoteException. Port 0 lets the RMI runtime choose a free port.
     */
    public RmiRemoteImpl(int port) throws RemoteException {
        super(port);
    }

    /**
     * Each handler is created once per server object and shared by every client. RMI may run calls
     * on several threads at once, so any state a handler keeps is seen by all callers
     * concurrently. Handlers get no session of their own; every method hands on the caller's
     * DbSession as its first argument.
     */
    private AbonoCuentaDao abonoCuentaDao = new AbonoCuentaDao();
    private AccountActivityDao accountActivityDao = new AccountActivityDao();
    private DteReceptionService dteReceptionService = new DteReceptionService();
    private AliasComunaDao aliasComunaDao = new AliasComunaDao();
    private ArchiveStore archiveStore = new ArchiveStore();
    private PdfStore pdfStore = new PdfStore();
    private ClientAreaManager clientAreaManager = new ClientAreaManager();
    private AreaService areaService = new AreaService();
    private AttendanceService attendanceService = new AttendanceService();
    private AuditoriaService auditoriaService = new AuditoriaService();
    private BankRepository bankRepository = new BankRepository();
    private BlockExceptionService blockExceptionService = new BlockExceptionService();
    private BodegaService bodegaService = new BodegaService();
    private WarehouseKeeperDao warehouseKeeperDao = new WarehouseKeeperDao();
    private BoletaHcService boletaHcService = new BoletaHcService();
    private BoletaService boletaService = new BoletaService();
    private CafManager cafManager = new CafManager();
    private TreasuryStore treasuryStore = new TreasuryStore();
    private CajaService cajaService = new CajaService();
    private CambioMonedaService cambioMonedaService = new CambioMonedaService();
    private CargoService cargoService = new CargoService();
    private CartolaService cartolaService = new CartolaService();
    private CentroCostoService centroCostoService = new CentroCostoService();
    private ChequeService chequeService = new ChequeService();
    private CiudadService ciudadService = new CiudadService();
    private ClienteService clienteService = new ClienteService();
    private CobranzaService cobranzaService = new CobranzaService();
    private CodigoBarraService codigoBarraService = new CodigoBarraService();
    private ComisionService comisionService = new ComisionService();
    private CompraService compraService = new CompraService();
    private ComunaService comunaService = new ComunaService();
    private ConceptoService conceptoService = new ConceptoService();
    private CondicionPagoService condicionPagoService = new CondicionPagoService();
    private ConfiguracionService configuracionService = new ConfiguracionService();
    private ConsignacionService consignacionService = new ConsignacionService();
    private ContactoService contactoService = new ContactoService();
    private ContabilidadService contabilidadService = new ContabilidadService();
    private ContratoService contratoService = new ContratoService();
    private ConvenioService convenioService = new ConvenioService();
    private CorrelativoService correlativoService = new CorrelativoService();
    private CostoService costoService = new CostoService();
    private CotizacionService cotizacionService = new CotizacionService();
    private CreditoService creditoService = new CreditoService();
    private CuentaContableService cuentaContableService = new CuentaContableService();
    private CuentaCorrienteService cuentaCorrienteService = new CuentaCorrienteService();
    private CuotaService cuotaService = new CuotaService();
    private DescuentoService descuentoService = new DescuentoService();
    private DespachoService despachoService = new DespachoService();
    private DetalleService detalleService = new DetalleService();
    private DevolucionService devolucionService = new DevolucionService();
    private DireccionService direccionService = new DireccionService();
    private DistribuidorService distribuidorService = new DistribuidorService();
    private DivisaService divisaService = new DivisaService();
    private DocumentoService documentoService = new DocumentoService();
    private EmpresaService empresaService = new EmpresaService();
    private EncargadoService encargadoService = new EncargadoService();
    private EnvioService envioService = new EnvioService();
    private EstadoService estadoService = new EstadoService();
    private EtiquetaService etiquetaService = new EtiquetaService();
    private ExistenciaService existenciaService = new ExistenciaService();
    private ExportacionService exportacionService = new ExportacionService();
    private FamiliaService familiaService = new FamiliaService();
    private FeriadoService feriadoService = new FeriadoService();
    private FolioService folioService = new FolioService();
    private FormaPagoService formaPagoService = new FormaPagoService();
    private FuncionarioService funcionarioService = new FuncionarioService();
    private GiroService giroService = new GiroService();
    private GuiaDespachoService guiaDespachoService = new GuiaDespachoService();
    private HistorialService historialService = new HistorialService();
    private HonorarioService honorarioService = new HonorarioService();
    private ImportacionService importacionService = new ImportacionService();
    private ImpuestoService impuestoService = new ImpuestoService();
    private IndicadorService indicadorService = new IndicadorService();
    private InventarioService inventarioService = new InventarioService();
    private LibroCompraService libroCompraService = new LibroCompraService();
    private LibroVentaService libroVentaService = new LibroVentaService();
    private ListaPrecioService listaPrecioService = new ListaPrecioService();
    private LocalService localService = new LocalService();
    private LoteService loteService = new LoteService();
    private MacrozonaService macrozonaService = new MacrozonaService();
    private MandanteService mandanteService = new MandanteService();
    private MarcaService marcaService = new MarcaService();
    private MedioPagoService medioPagoService = new MedioPagoService();
    private MensajeService mensajeService = new MensajeService();
    private MonedaService monedaService = new MonedaService();
    private MovimientoService movimientoService = new MovimientoService();
    private NotaCreditoService notaCreditoService = new NotaCreditoService();
    private NotaDebitoService notaDebitoService = new NotaDebitoService();
    private OrdenCompraService ordenCompraService = new OrdenCompraService();
    private PagoService pagoService = new PagoService();
    private PaisService paisService = new PaisService();
    private ParametroService parametroService = new ParametroService();
    private PedidoService pedidoService = new PedidoService();
    private PerfilService perfilService = new PerfilService();
    private PeriodoService periodoService = new PeriodoService();
    private PermisoService permisoService = new PermisoService();
    private PlanillaService planillaService = new PlanillaService();
    private PrecioService precioService = new PrecioService();
    private ProductoService productoService = new ProductoService();
    private ProgramaService programaService = new ProgramaService();
    private PromocionService promocionService = new PromocionService();
    private ProveedorService proveedorService = new ProveedorService();
    private ProvinciaService provinciaService = new ProvinciaService();
    private RecaudacionService recaudacionService = new RecaudacionService();
    private RegionService regionService = new RegionService();
    private ReporteService reporteService = new ReporteService();
    private RetencionService retencionService = new RetencionService();
    private RutaService rutaService = new RutaService();
    private SaldoService saldoService = new SaldoService();
    private SeccionService seccionService = new SeccionService();
    private SeguimientoService seguimientoService = new SeguimientoService();
    private SerieService serieService = new SerieService();
    private StockService stockService = new StockService();
    private SucursalService sucursalService = new SucursalService();
    private TarifaService tarifaService = new TarifaService();
    private TarjetaService tarjetaService = new TarjetaService();
    private TasaService tasaService = new TasaService();
    private TipoCambioService tipoCambioService = new TipoCambioService();
    private TipoDocumentoService tipoDocumentoService = new TipoDocumentoService();
    private TrasladoService trasladoService = new TrasladoService();
    private TransportistaService transportistaService = new TransportistaService();
    private TurnoService turnoService = new TurnoService();
    private UbicacionService ubicacionService = new UbicacionService();
    private UnidadService unidadService = new UnidadService();
    private UsuarioService usuarioService = new UsuarioService();
    private VendedorService vendedorService = new VendedorService();
    private VentaService ventaService = new VentaService();
    private VehiculoService vehiculoService = new VehiculoService();
    private VisitaService visitaService = new VisitaService();
    private ZonaService zonaService = new ZonaService();
    private ZonaDespachoService zonaDespachoService = new ZonaDespachoService();
    private ZonaVentaService zonaVentaService = new ZonaVentaService();
    private ValeService valeService = new ValeService();
    private VoucherService voucherService = new VoucherService();

    /**
     * The unqualified insert, delete, find and update belong to AbonoCuenta. insert is overloaded
     * with the Deposit variant further down, and the compile-time type of the argument picks the
     * handler.
     */
    public int insert(DbSession con, AbonoCuenta e) throws RemoteException, AppException { return abonoCuentaDao.insert(con, e); }

    /**
     * Deposit deletion has its own name, deleteDeposit, because Java cannot declare two methods
     * with the parameter list (DbSession, int).
     */
    public void delete(DbSession con, int id) throws RemoteException, AppException { abonoCuentaDao.delete(con, id); }

    public AbonoCuenta find(DbSession con, int id) throws RemoteException, AppException { return abonoCuentaDao.find(con, id); }

    public void update(DbSession con, AbonoCuenta e) throws RemoteException, AppException { abonoCuentaDao.update(con, e); }

    /**
     * DTE reception calls all route to one shared handler.
     */
    public void guardarObservaciones(DbSession con, Vector items, String s) throws RemoteException, AppException { dteReceptionService.guardarObservaciones(con, items, s); }

    public Vector loadDocumentos(DbSession con, Vector ids) throws RemoteException, AppException { return dteReceptionService.loadDocumentos(con, ids); }

    public TaxDocument loadDocumento(DbSession con, int id) throws RemoteException, AppException { return dteReceptionService.loadDocumento(con, id); }

    public String findArchivoEnviadoName(DbSession con, int id, TaxDocument d) throws RemoteException, AppException { return dteReceptionService.findArchivoEnviadoName(con, id, d); }

    public void enviarSetdeRecibos(DbSession con, AcknowledgmentResponse ir, int mandanteId, TaxDocument d) throws RemoteException, AppException { dteReceptionService.enviarSetdeRecibos(con, ir, mandanteId, d); }

    /**
     * The two booleans are passed on in this order; swapping flag and b still compiles.
     */
    public ProcesoDteResult envioDte(DbSession con, FileContent xmlDoc, String to, boolean flag, boolean b) throws RemoteException, AppException { return dteReceptionService.envioDte(con, xmlDoc, to, flag, b); }

    public ProcesoDteResult AceptacionResponse(DbSession con, int mandanteId, TaxDocument documento, AcceptanceSet d) throws RemoteException, AppException { return dteReceptionService.AceptacionResponse(con, mandanteId, documento, d); }

    /**
     * This overload takes the reception pool id, while the next one takes an already built
     * TaxDocument. Both go to handler methods of the same name.
     */
    public ReceptionResult procesarDocumento(DbSession con, int poolRecepcionId) throws RemoteException, AppException { return dteReceptionService.procesarDocumento(con, poolRecepcionId); }

    public ReceptionResult procesarDocumento(DbSession con, TaxDocument documento) throws RemoteException, AppException { return dteReceptionService.procesarDocumento(con, documento); }

    /**
     * Tables are reset before they go back to the client. Any exception from reset() is swallowed,
     * so the table goes back in whatever state it had when reset failed. That includes the
     * NullPointerException raised when the handler returns null, so a null result reaches the
     * client as null. An AppException from the handler call itself sits outside the try and still
     * reaches the caller.
     */
    public DataTable listAliasComunas(DbSession con) throws RemoteException, AppException { DataTable r = aliasComunaDao.listAliasComunas(con); try { r.reset(); } catch (Exception e) {} return r; }

    public void addAlias(DbSession con, DataRecord record) throws RemoteException, AppException { aliasComunaDao.addAlias(con, record); }

    public void addAliases(DbSession con, Vector alias, int comunaId) throws RemoteException, AppException { aliasComunaDao.addAliases(con, alias, comunaId); }

    public void deleteAlias(DbSession con, int id) throws RemoteException, AppException { aliasComunaDao.deleteAlias(con, id); }

    public byte[] getReceivedDteByCasiTx(DbSession con, int casiTx) throws RemoteException, AppException { return archiveStore.getReceivedDteByCasiTx(con, casiTx); }

    public void exportPdf(DbSession con, int tipoDoc, int ft, FileContent content) throws RemoteException, AppException { pdfStore.exportPdf(con, tipoDoc, ft, content); }

    public FileContent loadPdf(DbSession con, int tipoDoc, int ft) throws RemoteException, AppException { return pdfStore.loadPdf(con, tipoDoc, ft); }

    /**
     * This three-argument listAreas returns a DataTable from clientAreaManager. The two-argument
     * form below returns a Vector from areaService. Argument count alone decides which one runs.
     */
    public DataTable listAreas(DbSession con, int clienteId, int verArea) throws RemoteException, AppException { DataTable r = clientAreaManager.listAreas(con, clienteId, verArea); try { r.reset(); } catch (Exception e) {} return r; }

    /**
     * getArea and findArea both return ClientArea from clientAreaManager; findArea looks the area
     * up by client and glosa instead of by id.
     */
    public ClientArea getArea(DbSession con, int areaId) throws RemoteException, AppException { return clientAreaManager.getArea(con, areaId); }

    public ClientArea findArea(DbSession con, int clienteId, String glosa) throws RemoteException, AppException { return clientAreaManager.findArea(con, clienteId, glosa); }

    public String getAreaName(DbSession con, int id) throws RemoteException, AppException { return clientAreaManager.getAreaName(con, id); }

    public int addArea(DbSession con, ClientArea a) throws RemoteException, AppException { return clientAreaManager.addArea(con, a); }

    public void updateArea(DbSession con, ClientArea a) throws RemoteException, AppException { clientAreaManager.updateArea(con, a); }

    public void deleteArea(DbSession con, int id) throws RemoteException, AppException { clientAreaManager.deleteArea(con, id); }

    /**
     * From here the Area methods route to areaService instead of clientAreaManager.
     */
    public Vector listAreas(DbSession con, int clienteId) throws RemoteException, AppException { return areaService.listAreas(con, clienteId); }

    /**
     * The suffix is needed because getArea(DbSession, int) is already taken, and Java cannot
     * overload on return type alone.
     */
    public Area getArea2(DbSession con, int areaId) throws RemoteException, AppException { return areaService.getArea(con, areaId); }

    public void updateArea2(DbSession con, Area a) throws RemoteException, AppException { areaService.updateArea(con, a); }

    public int addArea2(DbSession con, Area a) throws RemoteException, AppException { return areaService.addArea(con, a); }

    /**
     * The int passed here is named clienteId, not an area id, and it is passed through unchanged.
     */
    public void removeArea(DbSession con, int clienteId) throws RemoteException, AppException { areaService.removeArea(con, clienteId); }

    /**
     * setEntryTime, setExitTime and setObservation take (day, realId). clearTimes and
     * clearExitTime take (realId, day).
     */
    public void setEntryTime(DbSession con, DateValue day, int realId, SqlTime t) throws RemoteException, AppException { attendanceService.setEntryTime(con, day, realId, t); }

    public void setExitTime(DbSession con, DateValue day, int realId, SqlTime t) throws RemoteException, AppException { attendanceService.setExitTime(con, day, realId, t); }

    public void setObservation(DbSession con, DateValue day, int realId, String obs) throws RemoteException, AppException { attendanceService.setObservation(con, day, realId, obs); }

    public void clearTimes(DbSession con, int realId, DateValue day) throws RemoteException, AppException { attendanceService.clearTimes(con, realId, day); }

    public void clearExitTime(DbSession con, int realId, DateValue day) throws RemoteException, AppException { attendanceService.clearExitTime(con, realId, day); }

    /**
     * The bank list report is filtered by paisId and reset like the other tables.
     */
    public DataTable bankListReport(DbSession con, int paisId) throws RemoteException, AppException { DataTable r = bankRepository.bankListReport(con, paisId); try { r.reset(); } catch (Exception e) {} return r; }

    public BankRecord findBankById(DbSession con, int id) throws RemoteException, AppException { return bankRepository.findBankById(con, id); }

    public String bankNameById(DbSession con, int id) throws RemoteException, AppException { return bankRepository.bankNameById(con, id); }

    public String bankCodeById(DbSession con, int id) throws RemoteException, AppException { return bankRepository.bankCodeById(con, id); }

    /**
     * This is the lookup by code; findBankById takes the numeric id.
     */
    public BankRecord findBankByCode(DbSession con, String codigo) throws RemoteException, AppException { return bankRepository.findBankByCode(con, codigo); }

    public void updateBank(DbSession con, BankRecord b) throws RemoteException, AppException { bankRepository.updateBank(con, b); }

    public int insertBank(DbSession con, BankRecord b) throws RemoteException, AppException { return bankRepository.insertBank(con, b); }

    public void deleteBank(DbSession con, int id) throws RemoteException, AppException { bankRepository.deleteBank(con, id); }

    public DataTable getDocumentBlocks(DbSession con) throws RemoteException, AppException { DataTable r = blockExceptionService.getDocumentBlocks(con); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getBlockExceptions(DbSession con) throws RemoteException, AppException { DataTable r = blockExceptionService.getBlockExceptions(con); try { r.reset(); } catch (Exception e) {} return r; }

    /**
     * updateDocumentBlocks applies one new break date to every block in the docBreaks vector.
     */
    public void updateDocumentBlocks(DbSession con, Vector docBreaks, DateValue newBreakDate) throws RemoteException, AppException { blockExceptionService.updateDocumentBlocks(con, docBreaks, newBreakDate); }

    public BlockException getBlockException(DbSession con, int id) throws RemoteException, AppException { return blockExceptionService.getBlockException(con, id); }

    public int addBlockException(DbSession con, BlockException item) throws RemoteException, AppException { return blockExceptionService.addBlockException(con, item); }

    public void updateBlockException(DbSession con, BlockException item) throws RemoteException, AppException { blockExceptionService.updateBlockException(con, item); }

    /**
     * Exceptions are deleted in bulk from a vector of ids; single-item calls use an int id.
     */
    public void deleteBlockExceptions(DbSession con, Vector excepIds) throws RemoteException, AppException { blockExceptionService.deleteBlockExceptions(con, excepIds); }

    public Vector listBodegas(DbSession con, int paisId) throws RemoteException, AppException { return bodegaService.listBodegas(con, paisId); }

    public Bodega getBodega(DbSession con, int id) throws RemoteException, AppException { return bodegaService.getBodega(con, id); }

    public Bodega getBodegaByCodigo(DbSession con, String codigo) throws RemoteException, AppException { return bodegaService.getBodegaByCodigo(con, codigo); }

    public Bodega getBodegaByAsignacion(DbSession con, int asignacionId) throws RemoteException, AppException { return bodegaService.getBodegaByAsignacion(con, asignacionId); }

    public Bodega getBodegaBySucursal(DbSession con, int sucursalId) throws RemoteException, AppException { return bodegaService.getBodegaBySucursal(con, sucursalId); }

    /**
     * The return warehouse is looked up by empresaId, not by sucursal.
     */
    public Bodega getBodegaDevolucion(DbSession con, int empresaId) throws RemoteException, AppException { return bodegaService.getBodegaDevolucion(con, empresaId); }

    public Vector listBodegasInternet(DbSession con, boolean fnac) throws RemoteException, AppException { return bodegaService.listBodegasInternet(con, fnac); }

    public String getNombreBodega(DbSession con, int id) throws RemoteException, AppException { return bodegaService.getNombreBodega(con, id); }

    public String getCodigoBodega(DbSession con, int id) throws RemoteException, AppException { return bodegaService.getCodigoBodega(con, id); }

    public void updateBodega(DbSession con, Bodega b) throws RemoteException, AppException { bodegaService.updateBodega(con, b); }

    public int addBodega(DbSession con, Bodega b) throws RemoteException, AppException { return bodegaService.addBodega(con, b); }

    public void deleteBodega(DbSession con, int id) throws RemoteException, AppException { bodegaService.deleteBodega(con, id); }

    /**
     * setDefaultBodega takes the warehouse id.
     */
    public void setDefaultBodega(DbSession con, int bodegaId) throws RemoteException, AppException { bodegaService.setDefaultBodega(con, bodegaId); }

    public Vector listWarehouseKeepers(DbSession con) throws RemoteException, AppException { return warehouseKeeperDao.listWarehouseKeepers(con); }

    public WarehouseKeeper getWarehouseKeeperByRut(DbSession con, String rut) throws RemoteException, AppException { return warehouseKeeperDao.getWarehouseKeeperByRut(con, rut); }

    public WarehouseKeeper getWarehouseKeeper(DbSession con, int id) throws RemoteException, AppException { return warehouseKeeperDao.getWarehouseKeeper(con, id); }

    public void updateWarehouseKeeper(DbSession con, WarehouseKeeper bc) throws RemoteException, AppException { warehouseKeeperDao.updateWarehouseKeeper(con, bc); }

    public void addWarehouseKeeper(DbSession con, WarehouseKeeper bc) throws RemoteException, AppException { warehouseKeeperDao.addWarehouseKeeper(con, bc); }

    public void removeWarehouseKeeper(DbSession con, int id) throws RemoteException, AppException { warehouseKeeperDao.removeWarehouseKeeper(con, id); }

    /**
     * boletaHcService keys its rows by a long documentoFiscalId plus sucursalId. The third int has
     * a different meaning in each call: tipoDocId here, boletaCant in getBoleta.
     */
    public boolean exists(DbSession con, long documentoFiscalId, int sucursalId, int tipoDocId) throws RemoteException, AppException { return boletaHcService.exists(con, documentoFiscalId, sucursalId, tipoDocId); }

    public Boleta getBoleta(DbSession con, long documentoFiscalId, int sucursalId, int boletaCant) throws RemoteException, AppException { return boletaHcService.getBoleta(con, documentoFiscalId, sucursalId, boletaCant); }

    public Vector listProveedorIds(DbSession con, long documentoFiscalId, int sucursalId) throws RemoteException, AppException { return boletaHcService.listProveedorIds(con, documentoFiscalId, sucursalId); }

    public void updateBoleta(DbSession con, Boleta boleta) throws RemoteException, AppException { boletaHcService.updateBoleta(con, boleta); }

    /**
     * The first key is named cempresaId here but follows the same long-plus-sucursal pattern. The
     * last int is a clienteId.
     */
    public void deleteBoleta(DbSession con, long cempresaId, int sucursalId, int clienteId) throws RemoteException, AppException { boletaHcService.deleteBoleta(con, cempresaId, sucursalId, clienteId); }

    public void insertBoleta(DbSession con, Boleta boleta) throws RemoteException, AppException { boletaHcService.insertBoleta(con, boleta); }

    /**
     * newNumero comes before oldNumero. Both are int, so swapping them compiles without a warning.
     */
    public void changeNumero(DbSession con, long cempresaId, int sucursalId, int newNumero, int oldNumero) throws RemoteException, AppException { boletaHcService.changeNumero(con, cempresaId, sucursalId, newNumero, oldNumero); }

    public void changeTipo(DbSession con, long cempresaId, int sucursalId, int numero, int tipoDoc) throws RemoteException, AppException { boletaHcService.changeTipo(con, cempresaId, sucursalId, numero, tipoDoc); }

    /**
     * boletaService keys documents by a long cempresaId plus a numero.
     */
    public DataTable buildPrintTable(DbSession con, long cempresaId, int numero) throws RemoteException, AppException { DataTable r = boletaService.buildPrintTable(con, cempresaId, numero); try { r.reset(); } catch (Exception e) {} return r; }

    public void updateSucursal(DbSession con, long cempresaId, int numero, int clienteId, boolean fnac) throws RemoteException, AppException { boletaService.updateSucursal(con, cempresaId, numero, clienteId, fnac); }

    public BigDecimal getMontoPagado(DbSession con, long cempresaId, int sucursalId) throws RemoteException, AppException { return boletaService.getMontoPagado(con, cempresaId, sucursalId); }

    /**
     * Full and basic loads both return a TaxDocument through separate handler methods.
     */
    public TaxDocument loadBoletaFull(DbSession con, long cempresaId, int numero) throws RemoteException, AppException { return boletaService.loadBoletaFull(con, cempresaId, numero); }

    public TaxDocument loadBoletaBasic(DbSession con, long cempresaId, int numero) throws RemoteException, AppException { return boletaService.loadBoletaBasic(con, cempresaId, numero); }

    public void actualizar(DbSession con, TaxDocument doc) throws RemoteException, AppException { boletaService.actualizar(con, doc); }

    public void eliminar(DbSession con, long cempresaId, int numero) throws RemoteException, AppException { boletaService.eliminar(con, cempresaId, numero); }

    /**
     * agregar returns the handler's CotizacionRef for the new document built from the header,
     * detail and set vectors.
     */
    public CotizacionRef agregar(DbSession con, TaxDocument hc, Vector detalles, Vector sets) throws RemoteException, AppException { return boletaService.agregar(con, hc, detalles, sets); }

    /**
     * numero and boletaNro are both int, so their order must match the handler's.
     */
    public void clearBoletaLink(DbSession con, long cempresaId, int numero, int boletaNro) throws RemoteException, AppException { boletaService.clearBoletaLink(con, cempresaId, numero, boletaNro); }

    /**
     * tipoIdNuevo precedes numero, and both are int.
     */
    public void restoreBoleta(DbSession con, long cempresaId, int tipoIdNuevo, int numero) throws RemoteException, AppException { boletaService.restoreBoleta(con, cempresaId, tipoIdNuevo, numero); }

    /**
     * Unlike the calls around it, the company key here is named oldEmpresaId.
     */
    public void agregarBoletaVacia(DbSession con, long oldEmpresaId, int numero, DateValue fecha, int usuarioId, int programaId, int macroId) throws RemoteException, AppException { boletaService.agregarBoletaVacia(con, oldEmpresaId, numero, fecha, usuarioId, programaId, macroId); }

    public void anular(DbSession con, long cempresaId, int tipoId, int numero) throws RemoteException, AppException { boletaService.anular(con, cempresaId, tipoId, numero); }

    public void cambiarFolioConTipo(DbSession con, long cempresaId, int tipoId, int folio) throws RemoteException, AppException { boletaService.cambiarFolioConTipo(con, cempresaId, tipoId, folio); }

    /**
     * This call takes two long company keys, cempresaId and cempresaId2, in that order; swapping
     * them compiles. forzar is passed straight to the handler.
     */
    public void cambiarNumero(DbSession con, long cempresaId, int nuevoNumero, long cempresaId2, boolean forzar, int macroId) throws RemoteException, AppException { boletaService.cambiarNumero(con, cempresaId, nuevoNumero, cempresaId2, forzar, macroId); }

    public void cambiarTipo(DbSession con, long cempresaId, int numero, int tipoNuevo) throws RemoteException, AppException { boletaService.cambiarTipo(con, cempresaId, numero, tipoNuevo); }

    /**
     * tipoActual, tipoNuevo and numero are three adjacent ints, so their order is not checked by
     * the compiler. The long result is whatever the handler returns.
     */
    public long cambiarTipoYNumero(DbSession con, long cempresaId, int tipoActual, int tipoNuevo, int numero, boolean forzar) throws RemoteException, AppException { return boletaService.cambiarTipoYNumero(con, cempresaId, tipoActual, tipoNuevo, numero, forzar); }

    /**
     * nextFolio depends on both the document type and the macrozone.
     */
    public int nextFolio(DbSession con, int tipoId, int macrozonaId) throws RemoteException, AppException { return boletaService.nextFolio(con, tipoId, macrozonaId); }

    /**
     * The new client is passed as areaNew.
     */
    public void cambiarCliente(DbSession con, long cempresaId, int numero, int areaNew) throws RemoteException, AppException { boletaService.cambiarCliente(con, cempresaId, numero, areaNew); }

    /**
     * CAF lists and detail reports get the same reset treatment as other tables.
     */
    public DataTable listCafs(DbSession con) throws RemoteException, AppException { DataTable r = cafManager.listCafs(con); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable reportCafDetail(DbSession con, int id, DateRange fechas, int tipoDocId) throws RemoteException, AppException { DataTable r = cafManager.reportCafDetail(con, id, fechas, tipoDocId); try { r.reset(); } catch (Exception e) {} return r; }

    /**
     * uploadCafXml takes the XML as a String and returns nothing. importCaf below takes raw bytes
     * and returns the resulting Caf.
     */
    public void uploadCafXml(DbSession con, String f) throws RemoteException, AppException { cafManager.uploadCafXml(con, f); }

    public Caf importCaf(DbSession con, byte[] xml) throws RemoteException, AppException { return cafManager.importCaf(con, xml); }

    /**
     * Treasury calls route to treasuryStore, which also backs the Deposit insert and delete below.
     */
    public void moveChecksToDay(DbSession con, Vector docs, DateValue day) throws RemoteException, AppException { treasuryStore.moveChecksToDay(con, docs, day); }

    /**
     * This Deposit overload is picked when the argument's static type is Deposit.
     */
    public int insert(DbSession con, Deposit a) throws RemoteException, AppException { return treasuryStore.insert(con, a); }

    public void deleteDeposit(DbSession con, int id) throws RemoteException, AppException { treasuryStore.delete(con, id); }

    public void save(DbSession con, DateValue dateTime, String nota) throws RemoteException, AppException { treasuryStore.save(con, dateTime, nota); }

    /**
     * The six report methods share one signature (id, userId, fecha), and each maps to its own
     * handler method.
     */
    public DataTable getReportOne(DbSession con, int id, int userId, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.getReportOne(con, id, userId, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportTwo(DbSession con, int id, int userId, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.getReportTwo(con, id, userId, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportThree(DbSession con, int id, int userId, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.getReportThree(con, id, userId, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportFour(DbSession con, int id, int userId, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.getReportFour(con, id, userId, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportFive(DbSession con, int id, int userId, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.getReportFive(con, id, userId, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportSix(DbSession con, int id, int userId, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.getReportSix(con, id, userId, fecha); try { r.reset(); } catch (Exception e) {} return r; }

}
