package facturacion.servidor;

import facturacion.ent.ClienteResumen;
import facturacion.ent.CommissionList;
import facturacion.ent.CostCorreccion;
import facturacion.ent.CostoProveedor;
import facturacion.ent.DeclaracionItem;
import facturacion.ent.DeptoMandante;
import facturacion.ent.FormatoValor;
import facturacion.ent.ListaPagos;
import facturacion.ent.LocalMandante;
import facturacion.ent.Lote;
import facturacion.ent.LugarDespacho;
import facturacion.ent.Mandante;
import facturacion.ent.Payment;
import facturacion.ent.PriceList;
import facturacion.ent.RemoteAccess;
import facturacion.ent.ResumenTotales;
import facturacion.ent.SalesBook;
import facturacion.ent.TaxDocument;
import facturacion.ent.CotizacionRef;
import facturacion.remoto.InvoicingService;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import reutil.AppException;
import reutil.BookRecord;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;
import reutil.MensajeAviso;

/**
 * Remote facade for InvoicingService. Each method hands its call, with the same DbSession and
 * arguments, to one of the per-area objects held in the fields below. RemoteException and
 * AppException from a delegate reach the client unchanged. The only exceptions this class absorbs
 * are those thrown by DataTable.prepare.
 */
public class BillingRemoteService extends UnicastRemoteObject
        implements InvoicingService {

    /**
     * Each delegate is created once with this object and is shared by every remote call. RMI may
     * run calls from different clients on different threads at the same time, so any state a
     * delegate keeps in its own fields is visible to all of them. Field names often do not match
     * the type they hold: for example, employees is the SalesBookService and currencies is a
     * ContactoClienteService. Trace a call by the field's type, not its name.
     */
    private AbonoCuentaDao abonoCuentaDao = new AbonoCuentaDao();
    private AccountActivityDao accountActivityDao = new AccountActivityDao();
    private DteReceptionService branchService = new DteReceptionService();
    private AliasComunaDao aliasComunaDao = new AliasComunaDao();
    private ArchiveStore billingService2 = new ArchiveStore();
    private PdfStore pdfStore = new PdfStore();
    private AttendanceService customerService = new AttendanceService();
    private BodegaService branchService2 = new BodegaService();
    private WarehouseKeeperDao supplierService = new WarehouseKeeperDao();
    private BoletaHcService contractService2 = new BoletaHcService();
    private BoletaService discountService = new BoletaService();
    private CafManager creditService = new CafManager();
    private TreasuryStore discountService2 = new TreasuryStore();
    private CostCenterService costCenterService = new CostCenterService();
    private CesionGenerator auditService = new CesionGenerator();
    private CilindroDao bankService = new CilindroDao();
    private CiudadDao ciudadDao = new CiudadDao();
    private ClasificacionDao currencyService = new ClasificacionDao();
    private ConsumoFoliosService contractService = new ConsumoFoliosService();
    private ContactoClienteService currencies = new ContactoClienteService();
    private ContactoCobranzaDao catalogs = new ContactoCobranzaDao();
    private ContactoClienteDao contactoClienteDao = new ContactoClienteDao();
    private ContactoOtroDao measureService = new ContactoOtroDao();
    private ContactoProveedorDao colorService = new ContactoProveedorDao();
    private CorreccionCostoDao entryTypes = new CorreccionCostoDao();
    private CotizacionDao cityService = new CotizacionDao();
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
    private SalesBookService employees = new SalesBookService();
    private ResumenVentasServidor resumenVentasServidor = new ResumenVentasServidor();
    private LiqFacturaService liqFacturaService = new LiqFacturaService();
    private CommissionListStore commissionListStore = new CommissionListStore();
    private ListaPagosServidor listaPagosServidor = new ListaPagosServidor();
    private PriceListService priceListService = new PriceListService();
    private LoteServidor loteServidor=new LoteServidor();
    private LugarDespachoServidor lugarDespachoServidor=new LugarDespachoServidor();
    private DeliveryPlaceService deliveryPlaceService = new DeliveryPlaceService();
    private MandanteDao mandanteDao = new MandanteDao();
    private BrandService brandService = new BrandService();
    private MessageService messageService = new MessageService();

    /**
     * Every sales-book call, including rectification cancelling, goes to the SalesBookService held
     * in employees.
     */
    @Override
    public void cancelRectificacion(DbSession s, int plomo) throws RemoteException, AppException {
        this.employees.cancelRectificacion(s, plomo);
    }

    /**
     * Tables are prepared here on the server, before RMI serializes the return value for the
     * client. If the delegate returns null, dt.prepare() throws a NullPointerException. The catch
     * below absorbs it, so the client receives null rather than an error.
     */
    @Override
    public DataTable listLibros(DbSession s, boolean ho, boolean INT) throws RemoteException, AppException {
        DataTable dt = this.employees.listLibros(s, ho, INT);
        // a failure while preparing the table is ignored; the table is returned as is
        try {
            dt.prepare();
        } catch (Exception e) {
        }
        return dt;
    }

    @Override
    public SalesBook getLibro(DbSession s, int g) throws RemoteException, AppException {
        return this.employees.getLibro(s, g);
    }

    @Override
    public byte[] getLibroXml(DbSession s, int xml) throws RemoteException, AppException {
        return this.employees.getLibroXml(s, xml);
    }

    @Override
    public int createLibro(DbSession s, BookRecord d) throws RemoteException, AppException {
        return this.employees.createLibro(s, d);
    }

    @Override
    public void deleteLibro(DbSession s, int plomo) throws RemoteException, AppException {
        this.employees.deleteLibro(s, plomo);
    }

    @Override
    public DataTable resumenBoletas(DbSession s, int i) throws RemoteException, AppException {
        DataTable dt = this.resumenVentasServidor.resumenBoletas(s, i);
        // As in listLibros, any failure in prepare, including the one from a null table, is
        // swallowed, and the delegate's table is returned as is.
        try {
            dt.prepare();
        } catch (Exception e) {
        }
        return dt;
    }

    /**
     * Every factura call passes the folio together with tipoDoc, so liqFacturaService never
     * receives a folio on its own.
     */
    @Override
    public TaxDocument findFactura(DbSession s, long docFolio, int tipoDoc)
            throws RemoteException, AppException {
        return this.liqFacturaService.findFactura(s, docFolio, tipoDoc);
    }

    @Override
    public void updateFactura(DbSession s, TaxDocument docFactura)
            throws RemoteException, AppException {
        this.liqFacturaService.updateFactura(s, docFactura);
    }

    @Override
    public void deleteFactura(DbSession s, long docFolio, int tipoDoc)
            throws RemoteException, AppException {
        this.liqFacturaService.deleteFactura(s, docFolio, tipoDoc);
    }

    @Override
    public CotizacionRef registerFactura(DbSession s, TaxDocument docFactura)
            throws RemoteException, AppException {
        return this.liqFacturaService.registerFactura(s, docFactura);
    }

    @Override
    public void insertAnulada(DbSession s, long l, int tipoDoc, DateValue p, int i)
            throws RemoteException, AppException {
        this.liqFacturaService.insertAnulada(s, l, tipoDoc, p, i);
    }

    @Override
    public void deleteAnulada(DbSession s, long l, int tipoDoc)
            throws RemoteException, AppException {
        this.liqFacturaService.deleteAnulada(s, l, tipoDoc);
    }

    @Override
    public void anularFactura(DbSession s, long docFolio, int tipoDoc)
            throws RemoteException, AppException {
        this.liqFacturaService.anularFactura(s, docFolio, tipoDoc);
    }

    @Override
    public void renumber(DbSession s, long l, int tipoDoc, long newFolio)
            throws RemoteException, AppException {
        this.liqFacturaService.renumber(s, l, tipoDoc, newFolio);
    }

    /**
     * Same arguments as renumber plus the flag i, which is forwarded without being read here.
     */
    @Override
    public void renumberFactura(DbSession s, long l, int tipoDoc, long newFolio, boolean i)
            throws RemoteException, AppException {
        this.liqFacturaService.renumberFactura(s, l, tipoDoc, newFolio, i);
    }

    @Override
    public int nextNumero(DbSession s, int tipoDoc) throws RemoteException, AppException {
        return this.liqFacturaService.nextNumero(s, tipoDoc);
    }

    /**
     * The generically named findAll, findById, getName, insert, update and delete all work on
     * commission lists in commissionListStore.
     */
    @Override
    public Vector findAll(DbSession s) throws RemoteException, AppException {
        return this.commissionListStore.findAll(s);
    }

    @Override
    public CommissionList findById(DbSession s, int id) throws RemoteException, AppException {
        return this.commissionListStore.findById(s, id);
    }

    @Override
    public String getName(DbSession s, int id) throws RemoteException, AppException {
        return this.commissionListStore.getName(s, id);
    }

    /**
     * This insert is overloaded with insert(DbSession, CostCorreccion). Java picks the overload at
     * compile time from the argument's static type, so a caller passing a bare null must cast it
     * to choose one.
     */
    @Override
    public int insert(DbSession s, CommissionList d) throws RemoteException, AppException {
        return this.commissionListStore.insert(s, d);
    }

    @Override
    public void update(DbSession s, CommissionList d) throws RemoteException, AppException {
        this.commissionListStore.update(s, d);
    }

    @Override
    public void setManualCommission(DbSession s, long docFolio, int tipoDoc, int h, long al)
            throws RemoteException, AppException {
        this.commissionListStore.setManualCommission(s, docFolio, tipoDoc, h, al);
    }

    @Override
    public void resetAutoCommission(DbSession s, long l, int tipoDoc, int h)
            throws RemoteException, AppException {
        this.commissionListStore.resetAutoCommission(s, l, tipoDoc, h);
    }

    @Override
    public void applyCommissionPercent(DbSession s, Vector v, BigDecimal percent)
            throws RemoteException, AppException {
        this.commissionListStore.applyCommissionPercent(s, v, percent);
    }

    @Override
    public void setCommissionObservation(DbSession s, Vector v, String obs)
            throws RemoteException, AppException {
        this.commissionListStore.setCommissionObservation(s, v, obs);
    }

    @Override
    public void updateAutoCommission(DbSession s, Vector v) throws RemoteException, AppException {
        this.commissionListStore.updateAutoCommission(s, v);
    }

    @Override
    public void updateDiscountAutoCommission(DbSession s, Vector v)
            throws RemoteException, AppException {
        this.commissionListStore.updateDiscountAutoCommission(s, v);
    }

    @Override
    public void assignMarginRule(DbSession s, int state, Vector entregaUno, int granDescuento)
            throws RemoteException, AppException {
        this.commissionListStore.assignMarginRule(s, state, entregaUno, granDescuento);
    }

    @Override
    public void assignDiscountRule(DbSession s, int state, Vector entregaUno, int granDescuento)
            throws RemoteException, AppException {
        this.commissionListStore.assignDiscountRule(s, state, entregaUno, granDescuento);
    }

    /**
     * This delete(DbSession, int) removes a commission list. The CostCorreccion delete has the
     * same parameter types, so it cannot share this name and is exposed as deleteCostCorreccion.
     */
    @Override
    public void delete(DbSession s, int id) throws RemoteException, AppException {
        this.commissionListStore.delete(s, id);
    }

    @Override
    public Payment obtenerPagoDeLista(DbSession s, int code) throws RemoteException, AppException {
        return this.listaPagosServidor.obtenerPagoDeLista(s, code);
    }

    @Override
    public ListaPagos getListaPagos(DbSession s, int id) throws RemoteException, AppException {
        return this.listaPagosServidor.getListaPagos(s, id);
    }

    @Override
    public int guardarListaPagos(DbSession s, ListaPagos l) throws RemoteException, AppException {
        return this.listaPagosServidor.guardarListaPagos(s, l);
    }

    @Override
    public void actualizarListaPagos(DbSession s, ListaPagos l)
            throws RemoteException, AppException {
        this.listaPagosServidor.actualizarListaPagos(s, l);
    }

    @Override
    public void eliminarListaPagos(DbSession s, int id) throws RemoteException, AppException {
        this.listaPagosServidor.eliminarListaPagos(s, id);
    }

    @Override
    public DataTable getExportableLists(DbSession s) throws RemoteException, AppException {
        DataTable dt = this.priceListService.getExportableLists(s);
        // As in listLibros, a prepare failure or a null table is swallowed, and the delegate's
        // value is returned.
        try {
            dt.prepare();
        } catch (Exception e) {
        }
        return dt;
    }

    /**
     * Source branch, target list h, products and the three flags reach priceListService in the
     * same order. Only the last flag, H2, sets this call apart from copyPricesToList.
     */
    @Override
    public void copyDetailsToList(DbSession s, int sucursalOrigen, int h, Vector productos,
                                   boolean efectuarMovimiento, boolean aumentarValor, boolean H2)
            throws RemoteException, AppException {
        this.priceListService.copyDetailsToList(s, sucursalOrigen, h, productos, efectuarMovimiento, aumentarValor, H2);
    }

    @Override
    public void copyPricesToList(DbSession s, int sucursalOrigen, int h, Vector productos,
                                  boolean efectuarMovimiento, boolean aumentarVenta)
            throws RemoteException, AppException {
        this.priceListService.copyPricesToList(s, sucursalOrigen, h, productos, efectuarMovimiento, aumentarVenta);
    }

    @Override
    public void applyDetailsSource(DbSession s, Vector entregaUno, int h, int entregaDos)
            throws RemoteException, AppException {
        this.priceListService.applyDetailsSource(s, entregaUno, h, entregaDos);
    }

    @Override
    public void setProductsOnOffer(DbSession s, int txt, Vector detalles)
            throws RemoteException, AppException {
        this.priceListService.setProductsOnOffer(s, txt, detalles);
    }

    @Override
    public void clearProductsOnOffer(DbSession s, int txt, Vector detalles)
            throws RemoteException, AppException {
        this.priceListService.clearProductsOnOffer(s, txt, detalles);
    }

    @Override
    public void addClientPrice(DbSession s, int h, int i, BigDecimal precio, BigDecimal percent)
            throws RemoteException, AppException {
        this.priceListService.addClientPrice(s, h, i, precio, percent);
    }

    @Override
    public void updateClientPrice(DbSession s, int h, int i, BigDecimal precio, BigDecimal percent)
            throws RemoteException, AppException {
        this.priceListService.updateClientPrice(s, h, i, precio, percent);
    }

    @Override
    public void removeClientPrice(DbSession s, int h, int i)
            throws RemoteException, AppException {
        this.priceListService.removeClientPrice(s, h, i);
    }

    @Override
    public Vector getAllPriceLists(DbSession s) throws RemoteException, AppException {
        return this.priceListService.getAllPriceLists(s);
    }

    @Override
    public Vector getPriceListsForRut(DbSession s, String rut)
            throws RemoteException, AppException {
        return this.priceListService.getPriceListsForRut(s, rut);
    }

    @Override
    public PriceList getDefaultPriceList(DbSession s, boolean default_)
            throws RemoteException, AppException {
        return this.priceListService.getDefaultPriceList(s, default_);
    }

    @Override
    public PriceList getPriceListById(DbSession s, int listaPrecio, boolean default_)
            throws RemoteException, AppException {
        return this.priceListService.getPriceListById(s, listaPrecio, default_);
    }

    @Override
    public FormatoValor getDetail(DbSession s, int listaPrecio, int id)
            throws RemoteException, AppException {
        return this.priceListService.getDetail(s, listaPrecio, id);
    }

    @Override
    public FormatoValor loadDetail(DbSession s, int listaPrecio, int id)
            throws RemoteException, AppException {
        return this.priceListService.loadDetail(s, listaPrecio, id);
    }

    @Override
    public String getPriceListName(DbSession s, int listaPrecio)
            throws RemoteException, AppException {
        return this.priceListService.getPriceListName(s, listaPrecio);
    }

    @Override
    public CostoProveedor getPriceQuote(DbSession s, int contactoVendedor,
                                         int tipoPrecioLista, int i, int purchaseQty,
                                         BigDecimal montoExento, boolean incluirIva)
            throws RemoteException, AppException {
        return this.priceListService.getPriceQuote(s, contactoVendedor, tipoPrecioLista, i,
                purchaseQty, montoExento, incluirIva);
    }

    @Override
    public CostoProveedor calculateSale(DbSession s, int contactoVendedor, int tipoPrecioLista,
                                         int i, int purchaseQty, int saleQty, int zoneId,
                                         BigDecimal montoExento, boolean incluirIva)
            throws RemoteException, AppException {
        return this.priceListService.calculateSale(s, contactoVendedor, tipoPrecioLista, i,
                purchaseQty, saleQty, zoneId, montoExento, incluirIva);
    }

    @Override
    public CostoProveedor calculateSaleWithRange(DbSession s, int contactoVendedor,
                                                  int tipoPrecioLista, int purchaseQty,
                                                  int costUnidad, int saleQty, int zoneId,
                                                  BigDecimal montoExento, boolean incluirIva,
                                                  boolean forzarPrecioMinimo)
            throws RemoteException, AppException {
        return this.priceListService.calculateSaleWithRange(s, contactoVendedor, tipoPrecioLista,
                purchaseQty, costUnidad, saleQty, zoneId, montoExento, incluirIva, forzarPrecioMinimo);
    }

    @Override
    public void setMarginForDetails(DbSession s, Vector detalles, int h,
                                     BigDecimal pidioMonto, int tipoPrecio)
            throws RemoteException, AppException {
        this.priceListService.setMarginForDetails(s, detalles, h, pidioMonto, tipoPrecio);
    }

    @Override
    public void applyExtraValue(DbSession s, Vector vectorDetalles, int h, BigDecimal p)
            throws RemoteException, AppException {
        this.priceListService.applyExtraValue(s, vectorDetalles, h, p);
    }

    @Override
    public void setMarginForDetailsChecked(DbSession s, Vector detalles, int h,
                                            BigDecimal entregaTres, int usarMargenMayorizar)
            throws RemoteException, AppException {
        this.priceListService.setMarginForDetailsChecked(s, detalles, h, entregaTres, usarMargenMayorizar);
    }

    @Override
    public void setPricesForDetails(DbSession s, Vector detalles, int h,
                                     BigDecimal entregaTres, BigDecimal txt, int tipoPrecio)
            throws RemoteException, AppException {
        this.priceListService.setPricesForDetails(s, detalles, h, entregaTres, txt, tipoPrecio);
    }

    @Override
    public void applyMarginToDetails(DbSession s, Vector entregaUno, int entregaDos,
                                      BigDecimal entregaTres, int dCantidad)
            throws RemoteException, AppException {
        this.priceListService.applyMarginToDetails(s, entregaUno, entregaDos, entregaTres, dCantidad);
    }

    @Override
    public void assignListToClients(DbSession s, int h, Vector entregaUno)
            throws RemoteException, AppException {
        this.priceListService.assignListToClients(s, h, entregaUno);
    }

    @Override
    public void removeDetailsFromList(DbSession s, int txt, Vector detalles)
            throws RemoteException, AppException {
        this.priceListService.removeDetailsFromList(s, txt, detalles);
    }

    @Override
    public void clearSpecialListOfClients(DbSession s, Vector entregaUno)
            throws RemoteException, AppException {
        this.priceListService.clearSpecialListOfClients(s, entregaUno);
    }

    @Override
    public int createPriceList(DbSession s, PriceList lista)
            throws RemoteException, AppException {
        return this.priceListService.createPriceList(s, lista);
    }

    @Override
    public void insertPriceList(DbSession s, PriceList lista)
            throws RemoteException, AppException {
        this.priceListService.insertPriceList(s, lista);
    }

    @Override
    public void deletePriceList(DbSession s, int listaNueva)
            throws RemoteException, AppException {
        this.priceListService.deletePriceList(s, listaNueva);
    }

    @Override
    public Vector getRemoteAccesses(DbSession s) throws RemoteException, AppException {
        return this.priceListService.getRemoteAccesses(s);
    }

    @Override
    public void addRemoteAccess(DbSession s, RemoteAccess remoteAccess)
            throws RemoteException, AppException {
        this.priceListService.addRemoteAccess(s, remoteAccess);
    }

    @Override
    public void removeRemoteAccess(DbSession s, int listaPrecio, int contactoVendedor)
            throws RemoteException, AppException {
        this.priceListService.removeRemoteAccess(s, listaPrecio, contactoVendedor);
    }

    @Override
    public void setDefaultLists(DbSession s, int entregaUno, int h, int packsQty)
            throws RemoteException, AppException {
        this.priceListService.setDefaultLists(s, entregaUno, h, packsQty);
    }

    @Override
    public PriceList getDefaultPriceListForSale(DbSession s)
            throws RemoteException, AppException {
        return this.priceListService.getDefaultPriceListForSale(s);
    }

    @Override
    public PriceList getReceiptPriceList(DbSession s) throws RemoteException, AppException {
        return this.priceListService.getReceiptPriceList(s);
    }

    @Override
    public PriceList getReportPriceList(DbSession s) throws RemoteException, AppException {
        return this.priceListService.getReportPriceList(s);
    }

    @Override
    public void setMaxDiscountForDetails(DbSession s, int txt, Vector detalles, BigDecimal max)
            throws RemoteException, AppException {
        this.priceListService.setMaxDiscountForDetails(s, txt, detalles, max);
    }

    @Override
    public ResumenTotales calculateSaleTotals(DbSession s, int i, int h, int j, Vector productos,
                                               int zoneId, int kZoneId, int l, BigDecimal descuentoEspecial)
            throws RemoteException, AppException {
        return this.priceListService.calculateSaleTotals(s, i, h, j, productos, zoneId, kZoneId, l, descuentoEspecial);
    }

    @Override
    public ResumenTotales calculateSaleForClient(DbSession s, int h, int i, Vector vectorDetalles,
                                                  int p7, int kZoneId, BigDecimal descuentoEspecial)
            throws RemoteException, AppException {
        return this.priceListService.calculateSaleForClient(s, h, i, vectorDetalles, p7, kZoneId, descuentoEspecial);
    }

    @Override
    public ResumenTotales calculateSaleRange(DbSession s, int contactoVendedor, int tipoPrecioLista,
                                              Vector vectorDetalles, int p7, int kZoneId,
                                              BigDecimal descuentoEspecial, BigDecimal montoExento)
            throws RemoteException, AppException {
        return this.priceListService.calculateSaleRange(s, contactoVendedor, tipoPrecioLista,
                vectorDetalles, p7, kZoneId, descuentoEspecial, montoExento);
    }

    @Override
    public DataTable listarLotesProducto(DbSession s, int producto, String proveedor)
            throws RemoteException, AppException {
        DataTable d=this.loteServidor.listarLotesProducto(s, producto, proveedor);
        // As in listLibros, a prepare failure or a null table is swallowed, and the delegate's
        // value is returned.
        try {
            d.prepare();
        } catch (Exception e) {
        }
        return d;
    }

    @Override
    public DateValue obtenerFechaLote(DbSession s, int id) throws RemoteException, AppException {
        return this.loteServidor.obtenerFechaLote(s, id);
    }

    @Override
    public Lote obtenerLote(DbSession s, int id) throws RemoteException, AppException {
        return this.loteServidor.obtenerLote(s, id);
    }

    @Override
    public int registrarLote(DbSession s, Lote l) throws RemoteException, AppException {
        return this.loteServidor.registrarLote(s, l);
    }

    @Override
    public void procesarLote(DbSession s, int id) throws RemoteException, AppException {
        this.loteServidor.procesarLote(s, id);
    }

    @Override
    public void actualizarObservacionLote(DbSession s, Lote l) throws RemoteException, AppException {
        this.loteServidor.actualizarObservacionLote(s, l);
    }

    @Override
    public Vector asignarLotesVenta(DbSession s, Vector detalles)
            throws RemoteException, AppException {
        return this.loteServidor.asignarLotesVenta(s, detalles);
    }

    @Override
    public Vector listarLugaresDespacho(DbSession s)
            throws RemoteException, AppException {
        return this.lugarDespachoServidor.listarLugaresDespacho(s);
    }

    @Override
    public LugarDespacho obtenerLugarDespacho(DbSession s, int id)
            throws RemoteException, AppException {
        return this.lugarDespachoServidor.obtenerLugarDespacho(s, id);
    }

    @Override
    public int crearLugarDespacho(DbSession s, LugarDespacho l)
            throws RemoteException, AppException {
        return this.lugarDespachoServidor.crearLugarDespacho(s, l);
    }

    @Override
    public void actualizarLugarDespacho(DbSession s, LugarDespacho l)
            throws RemoteException, AppException {
        this.lugarDespachoServidor.actualizarLugarDespacho(s, l);
    }

    @Override
    public void eliminarLugarDespacho(DbSession s, int id)
            throws RemoteException, AppException {
        this.lugarDespachoServidor.eliminarLugarDespacho(s, id);
    }

    /**
     * CostCorreccion operations go to deliveryPlaceService, not to lugarDespachoServidor, which
     * serves only the LugarDespacho methods above.
     */
    @Override
    public int create(DbSession s, CostCorreccion c) throws RemoteException, AppException {
        return this.deliveryPlaceService.create(s, c);
    }

    @Override
    public void insert(DbSession s, CostCorreccion c) throws RemoteException, AppException {
        this.deliveryPlaceService.insert(s, c);
    }

    @Override
    public DataTable listByClient(DbSession s, int id, int code)
            throws RemoteException, AppException {
        DataTable dt = this.deliveryPlaceService.listByClient(s, id, code);
        // As in listLibros, a prepare failure or a null table is swallowed, and the delegate's
        // value is returned.
        try {
            dt.prepare();
        } catch (Exception e) {
        }
        return dt;
    }

    @Override
    public CostCorreccion find(DbSession s, int id) throws RemoteException, AppException {
        return this.deliveryPlaceService.find(s, id);
    }

    /**
     * This is exposed under a longer name because getName(DbSession, int) is already taken by
     * commission lists. It calls the delegate's plain getName.
     */
    @Override
    public String getCostCorreccionName(DbSession s, int id)
            throws RemoteException, AppException {
        return this.deliveryPlaceService.getName(s, id);
    }

    @Override
    public void deleteCostCorreccion(DbSession s, int id)
            throws RemoteException, AppException {
        this.deliveryPlaceService.delete(s, id);
    }

    @Override
    public Vector listMandantes(DbSession s, int state)
            throws RemoteException, AppException {
        return this.mandanteDao.listMandantes(s, state);
    }

    @Override
    public String getNombreMandante(DbSession s, int id)
            throws RemoteException, AppException {
        return this.mandanteDao.getNombreMandante(s, id);
    }

    @Override
    public String getEmailIntercambioXML(DbSession s, int id)
            throws RemoteException, AppException {
        return this.mandanteDao.getEmailIntercambioXML(s, id);
    }

    @Override
    public Vector listMandantesConFacturasPendientes(DbSession s, int state)
            throws RemoteException, AppException {
        return this.mandanteDao.listMandantesConFacturasPendientes(s, state);
    }

    @Override
    public Mandante getMandante(DbSession s, int id)
            throws RemoteException, AppException {
        return this.mandanteDao.getMandante(s, id);
    }

    @Override
    public Mandante getMandanteByCodigo(DbSession s, String id)
            throws RemoteException, AppException {
        return this.mandanteDao.getMandanteByCodigo(s, id);
    }

    @Override
    public Mandante getMandanteByRut(DbSession s, String rut)
            throws RemoteException, AppException {
        return this.mandanteDao.getMandanteByRut(s, rut);
    }

    @Override
    public ClienteResumen addMandante(DbSession s, Mandante d)
            throws RemoteException, AppException {
        return this.mandanteDao.addMandante(s, d);
    }

    @Override
    public void updateMandante(DbSession s, Mandante d)
            throws RemoteException, AppException {
        this.mandanteDao.updateMandante(s, d);
    }

    @Override
    public void deleteMandante(DbSession s, int id)
            throws RemoteException, AppException {
        this.mandanteDao.deleteMandante(s, id);
    }

    @Override
    public void deleteSucursal(DbSession s, int id)
            throws RemoteException, AppException {
        this.mandanteDao.deleteSucursal(s, id);
    }

    /**
     * addDepto and updateDepto each have two overloads, taking BranchInfo or DeptoMandante, and
     * both go to mandanteDao. The static argument type decides which one runs, and a bare null
     * argument would be ambiguous and fail to compile.
     */
    @Override
    public int addDepto(DbSession s, BranchInfo d)
            throws RemoteException, AppException {
        return this.mandanteDao.addDepto(s, d);
    }

    @Override
    public void updateDepto(DbSession s, BranchInfo d)
            throws RemoteException, AppException {
        this.mandanteDao.updateDepto(s, d);
    }

    @Override
    public Vector listSucursales(DbSession s, int id)
            throws RemoteException, AppException {
        return this.mandanteDao.listSucursales(s, id);
    }

    @Override
    public Vector listLocales(DbSession s, int id)
            throws RemoteException, AppException {
        return this.mandanteDao.listLocales(s, id);
    }

    @Override
    public int addLocal(DbSession s, LocalMandante local)
            throws RemoteException, AppException {
        return this.mandanteDao.addLocal(s, local);
    }

    /**
     * The new name travels as a separate argument next to the LocalMandante. It is not read from
     * the object here.
     */
    @Override
    public void updateLocal(DbSession s, LocalMandante local, String nombre)
            throws RemoteException, AppException {
        this.mandanteDao.updateLocal(s, local, nombre);
    }

    @Override
    public void deleteLocal(DbSession s, int id)
            throws RemoteException, AppException {
        this.mandanteDao.deleteLocal(s, id);
    }

    @Override
    public Vector listDeptos(DbSession s, int id)
            throws RemoteException, AppException {
        return this.mandanteDao.listDeptos(s, id);
    }

    @Override
    public DeptoMandante getDepto(DbSession s, int id)
            throws RemoteException, AppException {
        return this.mandanteDao.getDepto(s, id);
    }

    @Override
    public int addDepto(DbSession s, DeptoMandante depto)
            throws RemoteException, AppException {
        return this.mandanteDao.addDepto(s, depto);
    }

    @Override
    public void updateDepto(DbSession s, DeptoMandante depto)
            throws RemoteException, AppException {
        this.mandanteDao.updateDepto(s, depto);
    }

    @Override
    public void deleteDepto(DbSession s, int id)
            throws RemoteException, AppException {
        this.mandanteDao.deleteDepto(s, id);
    }

    /**
     * brandService uses plain names (list, get, getName, update, delete, create). Here they carry
     * a Brand suffix because getName(DbSession, int) and delete(DbSession, int) already belong to
     * commission lists.
     */
    @Override
    public Vector listBrands(DbSession s, int group)
            throws RemoteException, AppException {
        return this.brandService.list(s, group);
    }

    @Override
    public DeclaracionItem getBrand(DbSession s, int calle)
            throws RemoteException, AppException {
        return this.brandService.get(s, calle);
    }

    @Override
    public String getBrandName(DbSession s, int calle)
            throws RemoteException, AppException {
        return this.brandService.getName(s, calle);
    }

    @Override
    public void updateBrand(DbSession s, DeclaracionItem marca)
            throws RemoteException, AppException {
        this.brandService.update(s, marca);
    }

    @Override
    public void deleteBrand(DbSession s, int calle)
            throws RemoteException, AppException {
        this.brandService.delete(s, calle);
    }

    @Override
    public int createBrand(DbSession s, DeclaracionItem marca)
            throws RemoteException, AppException {
        return this.brandService.create(s, marca);
    }

    /**
     * The unread count and fetch take nothing but the session. Whatever limits them to a
     * particular reader has to come from the DbSession inside messageService.
     */
    @Override
    public int countUnread(DbSession s) throws RemoteException, AppException {
        return this.messageService.countUnread(s);
    }

    @Override
    public Vector fetchUnread(DbSession s) throws RemoteException, AppException {
        return this.messageService.fetchUnread(s);
    }

    @Override
    public MensajeAviso getMessage(DbSession s, int messageId)
            throws RemoteException, AppException {
        return this.messageService.get(s, messageId);
    }

    @Override
    public int createMessage(DbSession s, MensajeAviso m)
            throws RemoteException, AppException {
        return this.messageService.create(s, m);
    }

    @Override
    public void deleteMessage(DbSession s, int messageId)
            throws RemoteException, AppException {
        this.messageService.delete(s, messageId);
    }

    /**
     * The vector g is forwarded as received. Whether it is empty or null is left to
     * messageService.deleteAll.
     */
    @Override
    public void deleteAllMessages(DbSession s, Vector g)
            throws RemoteException, AppException {
        this.messageService.deleteAll(s, g);
    }
}
