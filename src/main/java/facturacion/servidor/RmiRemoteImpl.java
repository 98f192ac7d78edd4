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
import reutil.FileDocument;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.FileContent;
import reutil.SqlTime;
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
import reutil.BranchInfo;
import reutil.Ciudad;
import reutil.PartyInfo;
import reutil.PrintConfig;
import facturacion.ent.Category2;
import facturacion.ent.DocumentRef;
import facturacion.ent.EstadoEquipo;
import facturacion.ent.FactoringDetalle;
import facturacion.ent.FactoringOperation;
import facturacion.ent.FactoringOperation2;
import facturacion.ent.FactoringView;
import facturacion.ent.Product;
import facturacion.ent.ShiftCode;
import reutil.EmailAccount;
import reutil.PaymentListStatus;
import reutil.SpecialStatus;
import facturacion.ent.BillingSummary;
import facturacion.ent.BranchList;
import facturacion.ent.ContractItem;
import facturacion.ent.ContractSchedule;
import facturacion.ent.CustomerInfo;
import facturacion.ent.CustomerTerms;
import facturacion.ent.DetalleDocumento;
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
import facturacion.ent.UserProfile;
import facturacion.ent.UserRoles;
import facturacion.ent.UserSettings;
import facturacion.ent.VoucherType;
import reutil.TaskProgress;
import reutil.Archivo;
import facturacion.ent.BookQuery;
import facturacion.ent.Counter;
import facturacion.ent.Document2;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.Impuesto;
import facturacion.ent.Item;
import facturacion.ent.Libro;
import reutil.Attachment;
import reutil.CodImp;
import reutil.Printer;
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
import facturacion.ent.RemoteAccess;
import facturacion.ent.ResumenTotales;
import facturacion.ent.SalesBook;
import reutil.MonthPeriod;
import reutil.MensajeAviso;
import facturacion.ent.ApprovalState;
import facturacion.ent.ContactMode;
import facturacion.ent.CustomerContactMode;
import facturacion.ent.DetalleRef;
import facturacion.ent.MonthlyTarget;
import facturacion.ent.Model;
import facturacion.ent.PurchaseReason;
import facturacion.ent.SalesNote;
import reutil.PaymentListReason;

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
    private BankRepository bankRepository = new BankRepository();
    private BlockExceptionService blockExceptionService = new BlockExceptionService();
    private BodegaService bodegaService = new BodegaService();
    private WarehouseKeeperDao warehouseKeeperDao = new WarehouseKeeperDao();
    private BoletaHcService boletaHcService = new BoletaHcService();
    private BoletaService boletaService = new BoletaService();
    private CafManager cafManager = new CafManager();
    private TreasuryStore treasuryStore = new TreasuryStore();
    private ComunaService comunaService = new ComunaService();
    private PagoService pagoService = new PagoService();

    /**
     * The unqualified insert, delete, find and update belong to AbonoCuenta. insert is overloaded
     * with the Deposit variant further down, and the compile-time type of the argument picks the
     * handler.
     */
    public int insert(DbSession con, AbonoCuenta abono) throws RemoteException, AppException { return abonoCuentaDao.insert(con, abono); }

    /**
     * Deposit deletion has its own name, deleteDeposit, because Java cannot declare two methods
     * with the parameter list (DbSession, int).
     */
    public void delete(DbSession con, int id) throws RemoteException, AppException { abonoCuentaDao.delete(con, id); }

    public AbonoCuenta find(DbSession con, int id) throws RemoteException, AppException { return abonoCuentaDao.find(con, id); }

    public void update(DbSession con, AbonoCuenta abono) throws RemoteException, AppException { abonoCuentaDao.update(con, abono); }

    /**
     * DTE reception calls all route to one shared handler.
     */
    public void guardarObservaciones(DbSession con, Vector coleccionIds, String observacion) throws RemoteException, AppException { dteReceptionService.updateObservation(con, coleccionIds, observacion); }

    public Vector loadDocumentos(DbSession con, Vector coleccionIds) throws RemoteException, AppException { return dteReceptionService.loadDocuments(con, coleccionIds); }

    public TaxDocument loadDocumento(DbSession con, int id) throws RemoteException, AppException { return dteReceptionService.loadDocument(con, id); }

    public String findArchivoEnviadoName(DbSession con, int id, TaxDocument doc) throws RemoteException, AppException { return dteReceptionService.getDestination(con, id, doc); }

    public void enviarSetdeRecibos(DbSession con, AcknowledgmentResponse receipt, int idCasiDte, TaxDocument doc) throws RemoteException, AppException { dteReceptionService.sendReceipt(con, receipt, idCasiDte, doc); }

    /**
     * The two booleans are passed on in this order; swapping conEnvioXML and enviarRespuesta still compiles.
     */
    public ProcesoDteResult envioDte(DbSession con, FileContent xmlDoc, String carpetaDestino, boolean conEnvioXML, boolean enviarRespuesta) throws RemoteException, AppException { return dteReceptionService.receiveEnvio(con, xmlDoc, carpetaDestino, conEnvioXML, enviarRespuesta); }

    public ProcesoDteResult AceptacionResponse(DbSession con, int idCasiDte, TaxDocument documento, AcceptanceSet acceptance) throws RemoteException, AppException { return dteReceptionService.sendAcceptance(con, idCasiDte, documento, acceptance); }

    /**
     * This overload takes the reception pool id, while the next one takes an already built
     * TaxDocument. Both go to handler methods of the same name.
     */
    public ReceptionResult procesarDocumento(DbSession con, int poolRecepcionId) throws RemoteException, AppException { return dteReceptionService.reconcileStored(con, poolRecepcionId); }

    public ReceptionResult procesarDocumento(DbSession con, TaxDocument documento) throws RemoteException, AppException { return dteReceptionService.reconcile(con, documento); }

    /**
     * Tables are reset before they go back to the client. Any exception from reset() is swallowed,
     * so the table goes back in whatever state it had when reset failed. That includes the
     * NullPointerException raised when the handler returns null, so a null result reaches the
     * client as null. An AppException from the handler call itself sits outside the try and still
     * reaches the caller.
     */
    public DataTable listAliasComunas(DbSession con) throws RemoteException, AppException { DataTable r = aliasComunaDao.listAliasComunas(con); try { r.reset(); } catch (Exception e) {} return r; }

    public void addAlias(DbSession con, reutil.Bitacora alias) throws RemoteException, AppException { aliasComunaDao.addAlias(con, alias); }

    public void addAliases(DbSession con, Vector alias, int comunaId) throws RemoteException, AppException { aliasComunaDao.addAliases(con, alias, comunaId); }

    public void deleteAlias(DbSession con, int id) throws RemoteException, AppException { aliasComunaDao.deleteAlias(con, id); }

    public byte[] getReceivedDteByCasiTx(DbSession con, int casiTx) throws RemoteException, AppException { return archiveStore.fetchDteRecibidoCasiXml(con, casiTx); }

    public void exportPdf(DbSession con, int tipoDoc, int nDoc, FileContent pdfDoc) throws RemoteException, AppException { pdfStore.exportPdf(con, tipoDoc, nDoc, pdfDoc); }

    public FileContent loadPdf(DbSession con, int tipoDoc, int nDoc) throws RemoteException, AppException { return pdfStore.loadPdf(con, tipoDoc, nDoc); }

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

    public int addArea(DbSession con, ClientArea area) throws RemoteException, AppException { return clientAreaManager.addArea(con, area); }

    public void updateArea(DbSession con, ClientArea area) throws RemoteException, AppException { clientAreaManager.updateArea(con, area); }

    public void deleteArea(DbSession con, int id) throws RemoteException, AppException { clientAreaManager.deleteArea(con, id); }

    /**
     * From here the Area methods route to areaService instead of clientAreaManager.
     */
    public Vector listAreas(DbSession con, int statusFlag) throws RemoteException, AppException { return areaService.listAreas(con, statusFlag); }

    /**
     * The suffix is needed because getArea(DbSession, int) is already taken, and Java cannot
     * overload on return type alone.
     */
    public Area getArea2(DbSession con, int areaId) throws RemoteException, AppException { return areaService.getArea(con, areaId); }

    public void updateArea2(DbSession con, Area area) throws RemoteException, AppException { areaService.updateArea(con, area); }

    public int addArea2(DbSession con, Area area) throws RemoteException, AppException { return areaService.addArea(con, area); }

    /**
     * The int passed here is named clienteId, not an area id, and it is passed through unchanged.
     */
    public void removeArea(DbSession con, int clienteId) throws RemoteException, AppException { areaService.deleteArea(con, clienteId); }

    /**
     * setEntryTime, setExitTime and setObservation take (day, idEmp). clearTimes and
     * clearExitTime take (idEmp, day).
     */
    public void setEntryTime(DbSession con, DateValue day, int idEmp, SqlTime tmeHora) throws RemoteException, AppException { attendanceService.setEntryTime(con, day, idEmp, tmeHora); }

    public void setExitTime(DbSession con, DateValue day, int idEmp, SqlTime tmeHora) throws RemoteException, AppException { attendanceService.setExitTime(con, day, idEmp, tmeHora); }

    public void setObservation(DbSession con, DateValue day, int idEmp, String obs) throws RemoteException, AppException { attendanceService.setObservation(con, day, idEmp, obs); }

    public void clearTimes(DbSession con, int idEmp, DateValue day) throws RemoteException, AppException { attendanceService.clearTimes(con, idEmp, day); }

    public void clearExitTime(DbSession con, int idEmp, DateValue day) throws RemoteException, AppException { attendanceService.clearExitTime(con, idEmp, day); }

    /**
     * The bank list report is filtered by intTipoBanco and reset like the other tables.
     */
    public DataTable bankListReport(DbSession con, int intTipoBanco) throws RemoteException, AppException { DataTable r = bankRepository.bankListReport(con, intTipoBanco); try { r.reset(); } catch (Exception e) {} return r; }

    public BankRecord findBankById(DbSession con, int id) throws RemoteException, AppException { return bankRepository.findBankById(con, id); }

    public String bankNameById(DbSession con, int id) throws RemoteException, AppException { return bankRepository.bankNameById(con, id); }

    public String bankCodeById(DbSession con, int id) throws RemoteException, AppException { return bankRepository.bankCodeById(con, id); }

    /**
     * This is the lookup by code; findBankById takes the numeric id.
     */
    public BankRecord findBankByCode(DbSession con, String codigo) throws RemoteException, AppException { return bankRepository.findBankByCode(con, codigo); }

    public void updateBank(DbSession con, BankRecord banco) throws RemoteException, AppException { bankRepository.updateBank(con, banco); }

    public int insertBank(DbSession con, BankRecord banco) throws RemoteException, AppException { return bankRepository.insertBank(con, banco); }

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

    public Vector listBodegas(DbSession con, int tipoBodegas) throws RemoteException, AppException { return bodegaService.getBodegas(con, tipoBodegas); }

    public Bodega getBodega(DbSession con, int id) throws RemoteException, AppException { return bodegaService.getBodega(con, id); }

    public Bodega getBodegaByCodigo(DbSession con, String codigo) throws RemoteException, AppException { return bodegaService.getBodegaPorCodigo(con, codigo); }

    public Bodega getBodegaByAsignacion(DbSession con, int idUser) throws RemoteException, AppException { return bodegaService.getBodegaDeBodeguero(con, idUser); }

    public Bodega getBodegaBySucursal(DbSession con, int sucursalId) throws RemoteException, AppException { return bodegaService.getBodegaSucursal(con, sucursalId); }

    /**
     * The return warehouse is looked up by idSucursal.
     */
    public Bodega getBodegaDevolucion(DbSession con, int idSucursal) throws RemoteException, AppException { return bodegaService.getBodegaDevolucion(con, idSucursal); }

    public Vector listBodegasInternet(DbSession con, boolean loadAsignadas) throws RemoteException, AppException { return bodegaService.getBodegasInternet(con, loadAsignadas); }

    public String getNombreBodega(DbSession con, int id) throws RemoteException, AppException { return bodegaService.getNombre(con, id); }

    public String getCodigoBodega(DbSession con, int id) throws RemoteException, AppException { return bodegaService.getCodigo(con, id); }

    public void updateBodega(DbSession con, Bodega bodega) throws RemoteException, AppException { bodegaService.modificar(con, bodega); }

    public int addBodega(DbSession con, Bodega bodega) throws RemoteException, AppException { return bodegaService.agregar(con, bodega); }

    public void deleteBodega(DbSession con, int id) throws RemoteException, AppException { bodegaService.eliminar(con, id); }

    /**
     * setDefaultBodega takes the warehouse id.
     */
    public void setDefaultBodega(DbSession con, int bodegaId) throws RemoteException, AppException { bodegaService.definirPorDefecto(con, bodegaId); }

    public Vector listWarehouseKeepers(DbSession con) throws RemoteException, AppException { return warehouseKeeperDao.listWarehouseKeepers(con); }

    public WarehouseKeeper getWarehouseKeeperByRut(DbSession con, String rut) throws RemoteException, AppException { return warehouseKeeperDao.getWarehouseKeeperByRut(con, rut); }

    public WarehouseKeeper getWarehouseKeeper(DbSession con, int id) throws RemoteException, AppException { return warehouseKeeperDao.getWarehouseKeeper(con, id); }

    public void updateWarehouseKeeper(DbSession con, WarehouseKeeper bodeguero) throws RemoteException, AppException { warehouseKeeperDao.updateWarehouseKeeper(con, bodeguero); }

    public void addWarehouseKeeper(DbSession con, WarehouseKeeper bodeguero) throws RemoteException, AppException { warehouseKeeperDao.addWarehouseKeeper(con, bodeguero); }

    public void removeWarehouseKeeper(DbSession con, int id) throws RemoteException, AppException { warehouseKeeperDao.removeWarehouseKeeper(con, id); }

    /**
     * boletaHcService keys its rows by a long numero plus tipo and idProveedor.
     */
    public boolean exists(DbSession con, long numero, int tipo, int idProveedor) throws RemoteException, AppException { return boletaHcService.exists(con, numero, tipo, idProveedor); }

    public Boleta getBoleta(DbSession con, long numero, int tipo, int idProveedor) throws RemoteException, AppException { return boletaHcService.getBoleta(con, numero, tipo, idProveedor); }

    public Vector listProveedorIds(DbSession con, long numero, int tipo) throws RemoteException, AppException { return boletaHcService.listProveedorIds(con, numero, tipo); }

    public void updateBoleta(DbSession con, Boleta boleta) throws RemoteException, AppException { boletaHcService.updateBoleta(con, boleta); }

    public void deleteBoleta(DbSession con, long numero, int tipo, int idProveedor) throws RemoteException, AppException { boletaHcService.deleteBoleta(con, numero, tipo, idProveedor); }

    public void insertBoleta(DbSession con, Boleta boleta) throws RemoteException, AppException { boletaHcService.insertBoleta(con, boleta); }

    /**
     * idProveedor comes before nuevoNumero. Both are int, so swapping them compiles without a warning.
     */
    public void changeNumero(DbSession con, long numero, int tipo, int idProveedor, int nuevoNumero) throws RemoteException, AppException { boletaHcService.changeNumero(con, numero, tipo, idProveedor, nuevoNumero); }

    public void changeTipo(DbSession con, long numero, int tipo, int idProveedor, int nuevoTipo) throws RemoteException, AppException { boletaHcService.changeTipo(con, numero, tipo, idProveedor, nuevoTipo); }

    /**
     * boletaService keys documents by a long numero plus a tipo.
     */
    public DataTable buildPrintTable(DbSession con, long numero, int tipo) throws RemoteException, AppException { DataTable r = boletaService.buildPrintTable(con, numero, tipo); try { r.reset(); } catch (Exception e) {} return r; }

    public void updateSucursal(DbSession con, long numero, int tipo, int idNuevaSucursal, boolean bActualizarDirFact) throws RemoteException, AppException { boletaService.updateSucursal(con, numero, tipo, idNuevaSucursal, bActualizarDirFact); }

    public BigDecimal getMontoPagado(DbSession con, long numero, int tipo) throws RemoteException, AppException { return boletaService.getMontoPagado(con, numero, tipo); }

    /**
     * Full and basic loads both return a TaxDocument through separate handler methods.
     */
    public TaxDocument loadBoletaFull(DbSession con, long numero, int tipo) throws RemoteException, AppException { return boletaService.loadBoletaFull(con, numero, tipo); }

    public TaxDocument loadBoletaBasic(DbSession con, long numero, int tipo) throws RemoteException, AppException { return boletaService.loadBoletaBasic(con, numero, tipo); }

    public void actualizar(DbSession con, TaxDocument boleta) throws RemoteException, AppException { boletaService.actualizar(con, boleta); }

    public void eliminar(DbSession con, long numero, int tipo) throws RemoteException, AppException { boletaService.eliminar(con, numero, tipo); }

    /**
     * agregar returns the handler's CotizacionRef for the new document built from the header,
     * pagos and prenda vectors.
     */
    public CotizacionRef agregar(DbSession con, TaxDocument boleta, Vector pagos, Vector prenda) throws RemoteException, AppException { return boletaService.agregar(con, boleta, pagos, prenda); }

    /**
     * tipo and idDocRel are both int, so their order must match the handler's.
     */
    public void clearBoletaLink(DbSession con, long numero, int tipo, int idDocRel) throws RemoteException, AppException { boletaService.relacionarDocumento(con, numero, tipo, idDocRel); }

    /**
     * tipo precedes idDocRel, and both are int.
     */
    public void restoreBoleta(DbSession con, long numero, int tipo, int idDocRel) throws RemoteException, AppException { boletaService.desrelacionarDocumento(con, numero, tipo, idDocRel); }

    public void agregarBoletaVacia(DbSession con, long numero, int tipo, DateValue fecha, int forzar, int idSucursal, int macroId) throws RemoteException, AppException { boletaService.agregarBoletaVacia(con, numero, tipo, fecha, forzar, idSucursal, macroId); }

    public void anular(DbSession con, long cempresaId, int tipoId, int numero) throws RemoteException, AppException { boletaService.anular(con, cempresaId, tipoId, numero); }

    public void cambiarFolioConTipo(DbSession con, long numero, int tipoId, int nuevoNum) throws RemoteException, AppException { boletaService.cambiarFolioConTipo(con, numero, tipoId, nuevoNum); }

    /**
     * This call takes two longs, numero and nuevoNum, in that order; swapping
     * them compiles. cambiarTipo is passed straight to the handler.
     */
    public void cambiarNumero(DbSession con, long numero, int tipo, long nuevoNum, boolean cambiarTipo, int macroId) throws RemoteException, AppException { boletaService.cambiarNumero(con, numero, tipo, nuevoNum, cambiarTipo, macroId); }

    public void cambiarTipo(DbSession con, long numero, int tipoAnterior, int tipoNuevo) throws RemoteException, AppException { boletaService.cambiarTipo(con, numero, tipoAnterior, tipoNuevo); }

    /**
     * tipoActual, tipoNuevo and idSucursal are three adjacent ints, so their order is not checked by
     * the compiler. The long result is whatever the handler returns.
     */
    public long cambiarTipoYNumero(DbSession con, long numero, int tipoActual, int tipoNuevo, int idSucursal, boolean eliminarBoleta) throws RemoteException, AppException { return boletaService.cambiarTipoYNumero(con, numero, tipoActual, tipoNuevo, idSucursal, eliminarBoleta); }

    /**
     * nextFolio depends on both the document type and the branch.
     */
    public int nextFolio(DbSession con, int tipoId, int idSucursal) throws RemoteException, AppException { return boletaService.nextFolio(con, tipoId, idSucursal); }

    public void cambiarCliente(DbSession con, long numero, int tipoBol, int idCliente) throws RemoteException, AppException { boletaService.actualizarCliente(con, numero, tipoBol, idCliente); }

    /**
     * CAF lists and detail reports get the same reset treatment as other tables.
     */
    public DataTable listCafs(DbSession con) throws RemoteException, AppException { DataTable r = cafManager.listCafs(con); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable reportCafDetail(DbSession con, int order, DateRange fechas, int tipoDocId) throws RemoteException, AppException { DataTable r = cafManager.reportCafDetail(con, order, fechas, tipoDocId); try { r.reset(); } catch (Exception e) {} return r; }

    /**
     * uploadCafXml takes the XML as a String and returns nothing. importCaf below takes raw bytes
     * and returns the resulting Caf.
     */
    public void uploadCafXml(DbSession con, String xml) throws RemoteException, AppException { cafManager.uploadCafXml(con, xml); }

    public Caf importCaf(DbSession con, byte[] zip) throws RemoteException, AppException { return cafManager.importCaf(con, zip); }

    /**
     * Treasury calls route to treasuryStore, which also backs the Deposit insert and delete below.
     */
    public void moveChecksToDay(DbSession con, Vector docs, DateValue day) throws RemoteException, AppException { treasuryStore.moveChecksToDay(con, docs, day); }

    /**
     * This Deposit overload is picked when the argument's static type is Deposit.
     */
    public int insert(DbSession con, Deposit deposit) throws RemoteException, AppException { return treasuryStore.insertDeposit(con, deposit); }

    public void deleteDeposit(DbSession con, int id) throws RemoteException, AppException { treasuryStore.deleteDeposit(con, id); }

    public void save(DbSession con, DateValue dateTime, String nota) throws RemoteException, AppException { treasuryStore.saveDailyNote(con, dateTime, nota); }

    /**
     * The six report methods share one signature (defaultBranch, forma, fecha), and each maps to its own
     * handler method.
     */
    public DataTable getReportOne(DbSession con, int defaultBranch, int forma, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.loadReportOne(con, defaultBranch, forma, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportTwo(DbSession con, int defaultBranch, int forma, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.loadReportTwo(con, defaultBranch, forma, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportThree(DbSession con, int defaultBranch, int forma, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.loadReportThree(con, defaultBranch, forma, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportFour(DbSession con, int defaultBranch, int forma, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.loadReportFour(con, defaultBranch, forma, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportFive(DbSession con, int defaultBranch, int forma, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.loadReportFive(con, defaultBranch, forma, fecha); try { r.reset(); } catch (Exception e) {} return r; }

    public DataTable getReportSix(DbSession con, int defaultBranch, int forma, DateValue fecha) throws RemoteException, AppException { DataTable r = treasuryStore.loadReportSix(con, defaultBranch, forma, fecha); try { r.reset(); } catch (Exception e) {} return r; }

/**
 * Servidor RMI de facturacion.
 * Delega cada operacion remota en el objeto del paquete que atiende su dominio.
 */

    // Delegados, uno por dominio.
    /**
     * Each delegate is created once per server object, and every remote call shares it. RMI may
     * run calls on several threads at once, so a delegate must not keep per-call state in its
     * fields.
     */
    private CilindroDao cilindroDao = new CilindroDao();
    private CiudadDao ciudadDao = new CiudadDao();
    private ClasificacionDao clasificacionDao = new ClasificacionDao();
    private PurchaseInvoiceService purchaseInvoiceService = new PurchaseInvoiceService();
    private DteServicio dteServicio = new DteServicio();
    private DteImporter dteImporter = new DteImporter();

    // ------------------------------------------------------------------
    // DailyCashReport
    // ------------------------------------------------------------------
    /**
     * Obtiene el reporte diario de caja.
     * Delega en TreasuryStore.loadReportSeven.
     *
     * @param db   conexion a la base de datos
     * @param defaultBranch primer parametro de filtro
     * @param id   segundo parametro de filtro
     * @param selectedFecha fecha del reporte
     * @return DataTable con los datos del reporte
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable fetchReport(DbSession db, int defaultBranch, int id, DateValue selectedFecha) throws RemoteException, AppException {
        DataTable dt = treasuryStore.loadReportSeven(db, defaultBranch, id, selectedFecha);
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
     * @param defaultBranch sucursal por defecto
     * @param forma     forma (parametro de filtro)
     * @param selectedFecha fecha del reporte
     * @return DailyCash con los montos del dia
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DailyCash queryReport(DbSession db, int defaultBranch, int forma, DateValue selectedFecha)
            throws RemoteException, AppException {
        // No rewind is done here, because a DailyCash object is returned as loadDailyCash builds
        // it. defaultBranch and forma pass through unchecked.
        return treasuryStore.loadDailyCash(db, defaultBranch, forma, selectedFecha);
    }

    // ------------------------------------------------------------------
    // Series (get_Series)
    // ------------------------------------------------------------------
    /**
     * Lista las series filtradas por tipo de comprobante.
     * Delega en SalesChannelService.
     *
     * @param db conexion a la base de datos
     * @param activeMode parametro de filtro
     * @return Vector de Series
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public Vector listSeries(DbSession db, int activeMode) throws RemoteException, AppException {
        // activeMode is the filter for listChannels. Series are read through
        // SalesChannelService.
        return salesChannelService.listChannels(db, activeMode);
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
        return salesChannelService.getChannel(db, idSerie);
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
        return salesChannelService.getChannelName(db, idSerie);
    }

    /**
     * Guarda una serie nueva y retorna su id.
     */
    public int saveSeries(DbSession db, SalesChannel serie) throws RemoteException, AppException {
        // This returns the id generated by insertChannel for the new series.
        return salesChannelService.insertChannel(db, serie);
    }

    /**
     * Actualiza una serie existente.
     */
    public void updateSeries(DbSession db, SalesChannel serie) throws RemoteException, AppException {
        salesChannelService.updateChannel(db, serie);
    }

    /**
     * Elimina una serie por id.
     */
    public void deleteSeries(DbSession db, int idSerie) throws RemoteException, AppException {
        salesChannelService.deleteChannel(db, idSerie);
    }

    // ------------------------------------------------------------------
    // Taxes (Impuestos) -- delegate to ProductFeatureService
    // ------------------------------------------------------------------

    /**
     * Lista los impuestos de un comprobante.
     * Delega en ProductFeatureService.listFeatureTable.
     *
     * @param db conexion a la base de datos
     * @param activeMode parametro de filtro
     * @return DataTable con los impuestos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException si ocurre un error de negocio
     */
    public DataTable loadTax(DbSession db, int activeMode) throws RemoteException, AppException {
        DataTable dt = productFeatureService.listFeatureTable(db, activeMode);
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
        // This looks up by idValor, not by comprobante. loadTax takes activeMode instead.
        DataTable dt = productFeatureService.getFeatureTable(db, idValor);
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
     * @param activeMode parametro de filtro
     * @return Vector de impuestos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listTaxes(DbSession db, int activeMode) throws RemoteException, AppException {
        return productFeatureService.listFeatures(db, activeMode);
    }

    /**
     * Obtiene un impuesto por su codigo.
     *
     * @param db     conexion a la base de datos
     * @param cod codigo del impuesto
     * @return el impuesto
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Caracteristica findTaxByCode(DbSession db, String cod) throws RemoteException, AppException {
        return productFeatureService.getFeatureByCode(db, cod);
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
        return productFeatureService.getFeature(db, idCaracteristica);
    }

    /**
     * Guarda un impuesto nuevo y retorna su id.
     */
    public int saveTax(DbSession db, Caracteristica caracteristica) throws RemoteException, AppException {
        // The tax is stored through insertFeature, and the generated id is returned.
        return productFeatureService.insertFeature(db, caracteristica);
    }

    /**
     * Actualiza un impuesto existente.
     */
    public void updateTax(DbSession db, Caracteristica caracteristica) throws RemoteException, AppException {
        productFeatureService.updateFeature(db, caracteristica);
    }

    /**
     * Elimina un impuesto por id.
     */
    public void deleteTax(DbSession db, int idCaracteristica) throws RemoteException, AppException {
        productFeatureService.deleteFeature(db, idCaracteristica);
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
        return cargoCuentaDao.insert(db, carga);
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
        cargoCuentaDao.delete(db, idCargo);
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
        return cargoCuentaDao.find(db, idCargo);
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
        cargoCuentaDao.update(db, carga);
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
        return cargoDao.selectAll(db);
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
        return cargoDao.findById(db, rut);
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
        cargoDao.update(db, cargo);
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
        cargoDao.delete(db, rut);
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
        return cargoDao.insert(db, cargo);
    }

    // ------------------------------------------------------------------
    // CartaPresentacions -- delegate to CartaPresentacionDao
    // ------------------------------------------------------------------

    /**
     * Obtiene una Carta presentacion por id.
     * Delega en CartaPresentacionDao.getCarta.
     *
     * @param db    conexion a la base de datos
     * @param nDoc numero de la Carta presentacion
     * @return la Carta presentacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public CartaPresentacion getCarta(DbSession db, int nDoc) throws RemoteException, AppException {
        return cartaPresentacionDao.getCarta(db, nDoc);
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
        cartaPresentacionDao.updateCarta(db, carta);
    }

    /**
     * Elimina una Carta presentacion por id.
     * Delega en CartaPresentacionDao.deleteCarta.
     *
     * @param db        conexion a la base de datos
     * @param nDoc     numero de la Carta presentacion a eliminar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deleteClient(DbSession db, int nDoc) throws RemoteException, AppException {
        // This deletes a Carta presentacion through deleteCarta, not a client.
        cartaPresentacionDao.deleteCarta(db, nDoc);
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
        return cartaPresentacionDao.insertCarta(db, carta);
    }

    /**
     * Marca una Carta presentacion como anulada en la fecha indicada.
     * Delega en CartaPresentacionDao.insertAnulada.
     *
     * @param db    conexion a la base de datos
     * @param nDoc numero de la Carta presentacion a anular
     * @param dFch fecha de anulacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateClientStatus(DbSession db, int nDoc, DateValue dFch) throws RemoteException, AppException {
        // Annulment with a date is recorded by insertAnulada, and activateClient reverses it with
        // deleteAnulada. The date is passed through unchanged, so it is whatever the caller
        // supplies.
        cartaPresentacionDao.insertAnulada(db, nDoc, dFch);
    }

    /**
     * Desanula una Carta presentacion.
     * Delega en CartaPresentacionDao.deleteAnulada.
     *
     * @param db    conexion a la base de datos
     * @param nDoc numero de la Carta presentacion a desanular
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void activateClient(DbSession db, int nDoc) throws RemoteException, AppException {
        // This undoes updateClientStatus by removing the annulment through deleteAnulada.
        cartaPresentacionDao.deleteAnulada(db, nDoc);
    }

    /**
     * Anula una Carta presentacion.
     * Delega en CartaPresentacionDao.annul.
     *
     * @param db    conexion a la base de datos
     * @param nDoc numero de la Carta presentacion a anular
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deactivateClient(DbSession db, int nDoc) throws RemoteException, AppException {
        // This annuls through annul, which takes no date, unlike updateClientStatus.
        cartaPresentacionDao.annul(db, nDoc);
    }

    /**
     * Renumera una Carta presentacion.
     * Delega en CartaPresentacionDao.renumberCarta.
     *
     * @param db     conexion a la base de datos
     * @param nNuevoNum numero nuevo de la Carta presentacion
     * @param nNumActual numero actual de la Carta presentacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void linkClient(DbSession db, int nNuevoNum, int nNumActual) throws RemoteException, AppException {
        cartaPresentacionDao.renumberCarta(db, nNuevoNum, nNumActual);
    }

    // ------------------------------------------------------------------
    // CAsis -- delegate to CasiDteDao
    // ------------------------------------------------------------------

    /**
     * Asigna la cuenta contable.
     * Delega en CasiDteDao.setCuentaContable.
     *
     * @param db             conexion a la base de datos
     * @param idCasiDte id del registro
     * @param idCuentaContable cuenta contable a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void assignCurrency(DbSession db, int idCasiDte, int idCuentaContable) throws RemoteException, AppException {
        // The record id comes first and the value to assign second. Swapping the two ints still
        // compiles but writes the wrong row.
        casiDteDao.setCuentaContable(db, idCasiDte, idCuentaContable);
    }

    /**
     * Asigna el motivo de compra.
     * Delega en CasiDteDao.setMotivoCompra.
     *
     * @param db        conexion a la base de datos
     * @param idCasiDte id del registro
     * @param idMotivoCompra motivo de compra a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void revokeCurrency(DbSession db, int idCasiDte, int idMotivoCompra) throws RemoteException, AppException {
        // Same argument order as assignCurrency: the record id first, then the purchase reason.
        // This sets the motivo de compra, not a currency.
        casiDteDao.setMotivoCompra(db, idCasiDte, idMotivoCompra);
    }

    // ------------------------------------------------------------------
    // CategoriaProductos -- delegate to QuoteCategoryStore
    // ------------------------------------------------------------------

    /**
     * Lista las categorias.
     * Delega en QuoteCategoryStore.listCategories.
     *
     * @param db conexion a la base de datos
     * @param tipo parametro de filtro
     * @return Vector de categorias
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listItems(DbSession db, int tipo) throws RemoteException, AppException {
        return quoteCategoryStore.listCategories(db, tipo);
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
        return quoteCategoryStore.findCategory(db, id);
    }

    /**
     * Inserta una categoria y retorna su id.
     * Delega en QuoteCategoryStore.addCategory.
     *
     * @param db   conexion a la base de datos
     * @param categoria elemento a insertar
     * @return id generado
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int saveItem(DbSession db, QuoteCategory categoria) throws RemoteException, AppException {
        // The category is added through addCategory, and the generated id is returned.
        return quoteCategoryStore.addCategory(db, categoria);
    }

    /**
     * Actualiza una categoria existente.
     * Delega en QuoteCategoryStore.updateCategory.
     *
     * @param db     conexion a la base de datos
     * @param categoria elemento con los datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateItem(DbSession db, QuoteCategory categoria) throws RemoteException, AppException {
        quoteCategoryStore.updateCategory(db, categoria);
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
        quoteCategoryStore.deleteCategory(db, id);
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
        return categoryStore.listByClassification(db, clasificacion);
    }

    /**
     * Obtiene una categoria de proveedor por id.
     * Delega en CategoryStore.findCategory.
     */
    public Category2 getProvider(DbSession db, int idProveedor) throws RemoteException, AppException {
        // idProveedor is the category id here, not a provider id.
        return categoryStore.findCategory(db, idProveedor);
    }

    /**
     * Obtiene el nombre de una categoria de proveedor por id.
     * Delega en CategoryStore.getCategoryName.
     */
    public String getProviderName(DbSession db, int idProveedor) throws RemoteException, AppException {
        // This returns the category name for the id in idProveedor.
        return categoryStore.getCategoryName(db, idProveedor);
    }

    /**
     * Guarda una categoria de proveedor nueva y retorna su id.
     * Delega en CategoryStore.addCategory.
     */
    public int saveProvider(DbSession db, Category2 categoria) throws RemoteException, AppException {
        return categoryStore.addCategory(db, categoria);
    }

    /**
     * Actualiza una categoria de proveedor existente.
     * Delega en CategoryStore.updateCategory.
     */
    public void updateProvider(DbSession db, Category2 categoria) throws RemoteException, AppException {
        categoryStore.updateCategory(db, categoria);
    }

    /**
     * Elimina una categoria de proveedor por id.
     * Delega en CategoryStore.deleteCategory.
     */
    public void removeProvider(DbSession db, int idProveedor) throws RemoteException, AppException {
        // The category with id idProveedor is deleted through deleteCategory.
        categoryStore.deleteCategory(db, idProveedor);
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
    public CostCenter getCostCenter(DbSession db, int idCentroCosto) throws RemoteException, AppException {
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
    public String getCostCenterCode(DbSession db, int idCentroCosto) throws RemoteException, AppException {
        // This returns the cost center's code, taken from getCodeById.
        return costCenterService.getCodeById(db, idCentroCosto);
    }

    /**
     * Obtiene un centro de costo por su codigo.
     * Delega en CostCenterService.findByCode.
     */
    public CostCenter findAccountByCode(DbSession db, String code) throws RemoteException, AppException {
        return costCenterService.findByCode(db, code);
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
        return cilindroDao.list(db, idCliente);
    }

    /**
     * Obtiene un Cilindro por id.
     * Delega en CilindroDao.findById.
     *
     * @param db      conexion a la base de datos
     * @param cilindroId id del Cilindro
     * @return el Cilindro
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Cilindro getBank(DbSession db, int cilindroId) throws RemoteException, AppException {
        return cilindroDao.findById(db, cilindroId);
    }

    /**
     * Obtiene un Cilindro por su medida.
     * Delega en CilindroDao.findByMedida.
     *
     * @param db        conexion a la base de datos
     * @param medida    medida a buscar
     * @return el Cilindro
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Cilindro findBankByBalance(DbSession db, BigDecimal medida) throws RemoteException, AppException {
        // medida is handed to findByMedida unchanged. Matching against stored
        // values is left to CilindroDao.
        return cilindroDao.findByMedida(db, medida);
    }

    /**
     * Guarda un Cilindro nuevo y retorna su id.
     * Delega en CilindroDao.insert.
     *
     * @param db     conexion a la base de datos
     * @param cilindro datos a guardar
     * @return id generado
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int saveBank(DbSession db, Cilindro cilindro) throws RemoteException, AppException {
        return cilindroDao.insert(db, cilindro);
    }

    /**
     * Actualiza un Cilindro existente.
     * Delega en CilindroDao.update.
     *
     * @param db     conexion a la base de datos
     * @param cilindro datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateBank(DbSession db, Cilindro cilindro) throws RemoteException, AppException {
        cilindroDao.update(db, cilindro);
    }

    /**
     * Elimina un Cilindro por id.
     * Delega en CilindroDao.delete.
     *
     * @param db      conexion a la base de datos
     * @param cilindroId id del Cilindro
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void deleteCilindro(DbSession db, int cilindroId) throws RemoteException, AppException {
        cilindroDao.delete(db, cilindroId);
    }

    // ------------------------------------------------------------------
    // Ciudades -- delegate to CiudadDao
    // ------------------------------------------------------------------
    /**
     * Lista las ciudades.
     * Delega en CiudadDao.list.
     *
     * @param db      conexion a la base de datos
     * @param regionId parametro de filtro
     * @return DataTable con las ciudades
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadRoute(DbSession db, int regionId) throws RemoteException, AppException {
        DataTable dt = ciudadDao.list(db, regionId);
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
     * @param ciudad ciudad con los datos a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void saveRoute(DbSession db, Ciudad ciudad) throws RemoteException, AppException {
        // saveRoute only updates. A new city goes through insertRoute, which returns the generated
        // id.
        ciudadDao.update(db, ciudad);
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
     * @param ciudad ciudad con datos a insertar
     * @return id generado de la nueva ciudad
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int insertRoute(DbSession db, Ciudad ciudad) throws RemoteException, AppException {
        return ciudadDao.insert(db, ciudad);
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
        return clasificacionDao.list(db, idCliente);
    }

    /**
     * Obtiene una clasificacion por id.
     * Delega en ClasificacionDao.findById.
     */
    public Clasificacion getDriver(DbSession db, int clasificacionId) throws RemoteException, AppException {
        return clasificacionDao.findById(db, clasificacionId);
    }

    /**
     * Guarda una clasificacion nueva y retorna su id.
     * Delega en ClasificacionDao.insert.
     */
    public int saveDriver(DbSession db, Clasificacion clasificacion) throws RemoteException, AppException {
        return clasificacionDao.insert(db, clasificacion);
    }

    /**
     * Actualiza una clasificacion existente.
     * Delega en ClasificacionDao.update.
     */
    public void updateDriver(DbSession db, Clasificacion clasificacion) throws RemoteException, AppException {
        clasificacionDao.update(db, clasificacion);
    }

    /**
     * Elimina una clasificacion por id.
     * Delega en ClasificacionDao.delete.
     */
    public void removeDriver(DbSession db, int idSelladoProveedor) throws RemoteException, AppException {
        // The clasificacion with id idSelladoProveedor is deleted through ClasificacionDao.delete.
        clasificacionDao.delete(db, idSelladoProveedor);
    }

    // ------------------------------------------------------------------
    // Clientes -- delegate to ClienteServicio
    // ------------------------------------------------------------------

    /**
     * Copia el email de envio de PDF de los clientes indicados.
     * Delega en ClienteServicio.copiarEmailEnvioPdf.
     *
     * @param db   conexion a la base de datos
     * @param ids clientes a actualizar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void saveModules(DbSession db, Vector ids) throws RemoteException, AppException {
        // The whole Vector of clients is handed to copiarEmailEnvioPdf in one call.
        clienteServicio.copiarEmailEnvioPdf(db, ids);
    }

    /**
     * Indica si se incluye el PDF para los clientes indicados.
     * Delega en ClienteServicio.setIncluirPdf.
     *
     * @param db        conexion a la base de datos
     * @param ids clientes a actualizar
     * @param incluir   valor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setModulesEnabled(DbSession db, Vector ids, boolean incluir) throws RemoteException, AppException {
        // incluir is the include-PDF flag set for every client in ids.
        clienteServicio.setIncluirPdf(db, ids, incluir);
    }

    /**
     * Carga datos de clientes.
     * Delega en ClienteServicio.listarDatosClientes.
     *
     * @param db         conexion a la base de datos
     * @param ids clientes a consultar
     * @return DataTable con los datos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadModules(DbSession db, Vector ids) throws RemoteException, AppException {
        DataTable dt = clienteServicio.listarDatosClientes(db, ids);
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
     * @param id id del cliente
     * @return saldo del cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public long getModuleTimestamp(DbSession db, int id) throws RemoteException, AppException {
        // The long returned is the client's balance from obtenerSaldoCliente. id is the client id.
        return clienteServicio.obtenerSaldoCliente(db, id);
    }

    /**
     * Obtiene el estado de cuenta de un cliente.
     * Delega en ClienteServicio.obtenerEstadoCuenta.
     *
     * @param db conexion a la base de datos
     * @param id id del cliente
     * @return el estado de cuenta
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public CreditBalance getModule(DbSession db, int id) throws RemoteException, AppException {
        return clienteServicio.obtenerEstadoCuenta(db, id);
    }

    /**
     * Asigna el credito de los clientes indicados.
     * Delega en ClienteServicio.setCredito.
     *
     * @param db       conexion a la base de datos
     * @param clientes clientes a actualizar
     * @param credito  credito a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateModuleTimestamp(DbSession db, Vector clientes, long credito) throws RemoteException, AppException {
        // credito carries the credit amount as a long. The same value is applied to every client in
        // the Vector.
        clienteServicio.setCredito(db, clientes, credito);
    }

    /**
     * Importa los clientes indicados; las tres opciones son actualizarDatos, actualizarSaldos y sóloNoExistentes.
     * Delega en ClienteServicio.importarClientes.
     *
     * @param db       conexion a la base de datos
     * @param clientes clientes a actualizar
     * @param actualizarDatos primera opcion
     * @param actualizarSaldos segunda opcion
     * @param soloNoExistentes tercera opcion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setModuleOptions(DbSession db, Vector clientes, boolean actualizarDatos, boolean actualizarSaldos, boolean soloNoExistentes) throws RemoteException, AppException {
        // The three flags reach importarClientes in the same order. Reordering them here changes which
        // option each one sets.
        clienteServicio.importarClientes(db, clientes, actualizarDatos, actualizarSaldos, soloNoExistentes);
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
        DataTable dt = clienteServicio.listarClientes(db);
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
     * @param estado estado de los clientes
     * @param rut    rut a buscar
     * @param incluirCasaMatriz incluir la casa matriz
     * @return DataTable con los resultados
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadUserPermissions(DbSession db, int estado, String rut, boolean incluirCasaMatriz) throws RemoteException, AppException {
        // The arguments are passed in order: estado, rut, then incluirCasaMatriz.
        DataTable dt = clienteServicio.buscarClientes(db, estado, rut, incluirCasaMatriz);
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
     * @param idCliente id del cliente
     * @return id del vendedor
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int countRoles(DbSession db, int idCliente) throws RemoteException, AppException {
        return clienteServicio.obtenerIdVendedor(db, idCliente);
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
        return clienteServicio.obtenerCliente(db, clave);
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
        return clienteServicio.obtenerClientePorRut(db, rut);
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
        return clienteServicio.obtenerNombre(db, idComprobante);
    }

    /**
     * Bloquea/desbloquea clientes.
     * Delega en ClienteServicio.setBloqueado.
     *
     * @param db             conexion a la base de datos
     * @param ids clientes a actualizar
     * @param estado         estado de bloqueo
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setRolesActive(DbSession db, Vector ids, boolean estado) throws RemoteException, AppException {
        // estado is the blocked state. true or false is applied to every client in the Vector in
        // one call.
        clienteServicio.setBloqueado(db, ids, estado);
    }

    /**
     * Asigna el seguro de ventas de los clientes indicados.
     * Delega en ClienteServicio.setSeguroVentas.
     *
     * @param db       conexion a la base de datos
     * @param clientes clientes a actualizar
     * @param idSeguroVentas valor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void addRoleMembers(DbSession db, Vector clientes, int idSeguroVentas) throws RemoteException, AppException {
        // idSeguroVentas is the sales insurance value written through setSeguroVentas. No members are
        // added; each listed client gets the value.
        clienteServicio.setSeguroVentas(db, clientes, idSeguroVentas);
    }

    /**
     * Asigna el sellado de vendedor de los clientes indicados.
     * Delega en ClienteServicio.setSelladoVendedor.
     *
     * @param db             conexion a la base de datos
     * @param ids clientes a actualizar
     * @param selladoAVendedor valor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void removeRoleMembers(DbSession db, Vector ids, int selladoAVendedor) throws RemoteException, AppException {
        // selladoAVendedor is the seller seal value written through setSelladoVendedor for every client in
        // the Vector.
        clienteServicio.setSelladoVendedor(db, ids, selladoAVendedor);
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
        return clienteServicio.obtenerRut(db, idCliente);
    }

    /**
     * Obtiene el email de intercambio de un cliente.
     * Delega en ClienteServicio.obtenerEmailIntercambio.
     *
     * @param db            conexion a la base de datos
     * @param idCliente id del cliente
     * @return el email de intercambio
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public String getUserEmail(DbSession db, int idCliente) throws RemoteException, AppException {
        // This returns the client's exchange email from obtenerEmailIntercambio.
        return clienteServicio.obtenerEmailIntercambio(db, idCliente);
    }

    /**
     * Obtiene un cliente por nombre corto.
     * Delega en ClienteServicio.obtenerClientePorNombreCorto.
     *
     * @param db   conexion a la base de datos
     * @param nombreCorto nombre corto del cliente
     * @return el cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Client findUserByLogin(DbSession db, String nombreCorto) throws RemoteException, AppException {
        return clienteServicio.obtenerClientePorNombreCorto(db, nombreCorto);
    }

    /**
     * Marca como inactivos los clientes indicados.
     * Delega en ClienteServicio.setInactivo.
     *
     * @param db              conexion a la base de datos
     * @param ids clientes a actualizar
     * @param inactivo        valor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void grantUserRights(DbSession db, Vector ids, int inactivo) throws RemoteException, AppException {
        // inactivo is the inactive value written through setInactivo for every client in the
        // Vector.
        clienteServicio.setInactivo(db, ids, inactivo);
    }

    /**
     * Actualiza el tipo de clientes.
     * Delega en ClienteServicio.setTipo.
     *
     * @param db              conexion a la base de datos
     * @param ids clientes a actualizar
     * @param idtipo          tipo a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void revokeUserRights(DbSession db, Vector ids, int idtipo) throws RemoteException, AppException {
        // idtipo is the client type written through setTipo for every client in the Vector.
        clienteServicio.setTipo(db, ids, idtipo);
    }

    /**
     * Actualiza la condicion de pago de clientes.
     * Delega en ClienteServicio.setCondicionPago.
     *
     * @param db     conexion a la base de datos
     * @param ids clientes a actualizar
     * @param idcondicionpago condicion de pago a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void enableUsers(DbSession db, Vector ids, int idcondicionpago) throws RemoteException, AppException {
        // idcondicionpago is applied to every client in the Vector.
        clienteServicio.setCondicionPago(db, ids, idcondicionpago);
    }

    /**
     * Asigna el vendedor de clientes.
     * Delega en ClienteServicio.setVendedor.
     *
     * @param db       conexion a la base de datos
     * @param ids clientes a actualizar
     * @param idVendedor vendedor a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void disableUsers(DbSession db, Vector ids, int idVendedor) throws RemoteException, AppException {
        // idVendedor is written through setVendedor. ids holds the clients to update.
        clienteServicio.setVendedor(db, ids, idVendedor);
    }

    /**
     * Asigna la ruta de clientes.
     * Delega en ClienteServicio.setRuta.
     *
     * @param db        conexion a la base de datos
     * @param ids clientes a actualizar
     * @param idRuta    ruta a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void resetUsers(DbSession db, Vector ids, int idRuta) throws RemoteException, AppException {
        // idRuta is assigned to every client in ids.
        clienteServicio.setRuta(db, ids, idRuta);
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
        return clienteServicio.agregarCliente(db, clientes);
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
        clienteServicio.modificarCliente(db, clientes);
    }

    // ------------------------------------------------------------------
    // Sucursales -- delegate to ClienteServicio
    // ------------------------------------------------------------------

    /**
     * Lista sucursales.
     * Delega en ClienteServicio.listarSucursales.
     *
     * @param db    conexion a la base de datos
     * @param idCliente primer parametro de filtro
     * @param soloLugarEntrega segundo parametro de filtro
     * @param estado tercer parametro de filtro
     * @return DataTable con las sucursales
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadUserNotes(DbSession db, int idCliente, boolean soloLugarEntrega, int estado) throws RemoteException, AppException {
        DataTable dt = clienteServicio.listarSucursales(db, idCliente, soloLugarEntrega, estado);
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
     * @param idCliente id a consultar
     * @return id de la casa matriz
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int countUsers(DbSession db, int idCliente) throws RemoteException, AppException {
        // idCliente is passed to obtenerIdCasaMatriz and the head office id is returned.
        return clienteServicio.obtenerIdCasaMatriz(db, idCliente);
    }

    /**
     * Lista los lugares de entrega.
     * Delega en ClienteServicio.listarLugaresEntrega.
     *
     * @param db            conexion a la base de datos
     * @param idCliente     id del cliente
     * @param estado        estado a consultar
     * @return DataTable con los lugares de entrega
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable resetAmount(DbSession db, int idCliente, int estado) throws RemoteException, AppException {
        DataTable dt = clienteServicio.listarLugaresEntrega(db, idCliente, estado);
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
        return clienteServicio.agregarSucursal(db, sucursal);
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
        clienteServicio.modificarSucursal(db, sucursal);
    }

    /**
     * Lista las sucursales de un cliente.
     * Delega en ClienteServicio.listarSucursalesCliente.
     *
     * @param db conexion a la base de datos
     * @param idcliente id del cliente
     * @return Vector de sucursales
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Vector listOrders(DbSession db, int idcliente) throws RemoteException, AppException {
        // The result lists that client's branches.
        return clienteServicio.listarSucursalesCliente(db, idcliente);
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
        return clienteServicio.obtenerSucursal(db, idInvers);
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
        return clienteServicio.obtenerNombreSucursal(db, idInvers);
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
        clienteServicio.eliminarSucursal(db, idInvers);
    }

    /**
     * Modifica la observacion de consulta de pagos.
     * Delega en ClienteServicio.setObsConsultaPagos.
     *
     * @param db       conexion a la base de datos
     * @param idCliente id del cliente
     * @param texto    observacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setOrderNote(DbSession db, int idCliente, String texto) throws RemoteException, AppException {
        // texto is stored as the payments query note for client idCliente.
        clienteServicio.setObsConsultaPagos(db, idCliente, texto);
    }

    /**
     * Modifica la observacion de retiro de pagos.
     * Delega en ClienteServicio.setObsRetiroPagos.
     *
     * @param db       conexion a la base de datos
     * @param idCliente id del cliente
     * @param texto    observacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setOrderStatus(DbSession db, int idCliente, String texto) throws RemoteException, AppException {
        // texto is stored as the payments pickup note, through setObsRetiroPagos.
        clienteServicio.setObsRetiroPagos(db, idCliente, texto);
    }

    /**
     * Modifica otras observaciones de cobranza.
     * Delega en ClienteServicio.setOtrasObsCobranza.
     *
     * @param db                 conexion a la base de datos
     * @param idCliente          id del cliente
     * @param otras_obs_cobranza observacion
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void setOrderDate(DbSession db, int idCliente, String otras_obs_cobranza) throws RemoteException, AppException {
        // The text is stored as other collection notes, through setOtrasObsCobranza.
        clienteServicio.setOtrasObsCobranza(db, idCliente, otras_obs_cobranza);
    }

    /**
     * Elimina un cliente.
     * Delega en ClienteServicio.eliminarCliente.
     *
     * @param db        conexion a la base de datos
     * @param id        id del cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void closeOrder(DbSession db, int id) throws RemoteException, AppException {
        // closeOrder deletes the client through eliminarCliente.
        clienteServicio.eliminarCliente(db, id);
    }

    /**
     * Fusiona dos clientes.
     * Delega en ClienteServicio.fusionarCliente.
     *
     * @param db    conexion a la base de datos
     * @param idDesde primer cliente
     * @param idHasta segundo cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void splitOrder(DbSession db, int idDesde, int idHasta) throws RemoteException, AppException {
        // idDesde and idHasta reach fusionarCliente in the same order. Swapping them at the call site
        // changes the merge direction as fusionarCliente defines it.
        clienteServicio.fusionarCliente(db, idDesde, idHasta);
    }

    // ------------------------------------------------------------------
    // Retiradores -- delegate to ClienteServicio
    // ------------------------------------------------------------------

    /**
     * Agrega un retirador nuevo.
     * Delega en ClienteServicio.agregarRetirador.
     *
     * @param db          conexion a la base de datos
     * @param retirador   retirador a agregar
     * @return id del retirador agregado
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int saveQuote(DbSession db, Retirador retirador) throws RemoteException, AppException {
        // The retirador is added through agregarRetirador, and the new retirador id is returned.
        return clienteServicio.agregarRetirador(db, retirador);
    }

    /**
     * Modifica los datos de un retirador existente.
     * Delega en ClienteServicio.modificarRetirador.
     *
     * @param db          conexion a la base de datos
     * @param retirador   retirador con los datos a modificar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void updateQuote(DbSession db, Retirador retirador) throws RemoteException, AppException {
        clienteServicio.modificarRetirador(db, retirador);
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
        return clienteServicio.obtenerRetiradores(db, id);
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
        return clienteServicio.obtenerRetirador(db, idRetirador);
    }

    /**
     * Obtiene un retirador por RUT.
     * Delega en ClienteServicio.obtenerRetiradorPorRut.
     *
     * @param db  conexion a la base de datos
     * @param rut Rut del retirador
     * @param idCliente id del cliente
     * @return el retirador
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public Retirador findQuote(DbSession db, String rut, int idCliente) throws RemoteException, AppException {
        // The lookup uses the RUT string plus idCliente, and both are passed through unchanged.
        return clienteServicio.obtenerRetiradorPorRut(db, rut, idCliente);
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
        clienteServicio.eliminarRetirador(db, idRetirador);
    }

    // ------------------------------------------------------------------
    // ClienteDetalle -- delegate to ClienteDetalleLoader
    // ------------------------------------------------------------------
    /**
     * Obtiene el detalle de un cliente.
     * Delega en ClienteDetalleLoader.loadDetail.
     *
     * @param db         conexion a la base de datos
     * @param idCliente  id a consultar
     * @return el detalle del cliente
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public ClienteDetalle getShipment(DbSession db, int idCliente) throws RemoteException, AppException {
        // The result is that client's ClienteDetalle.
        return clienteDetalleLoader.loadDetail(db, idCliente);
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
        return comprobanteDao.insert(db, comprobante);
    }

    // ------------------------------------------------------------------
    // Comunas -- delega en ComunaService
    // ------------------------------------------------------------------
    /**
     * Lista las comunas.
     * Delega en ComunaService.listarComunas.
     *
     * @param db conexion a la base de datos
     * @param tipoLista parametro de filtro
     * @return DataTable con las comunas
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadAudit(DbSession db, int tipoLista) throws RemoteException, AppException {
        DataTable dt = comunaService.listarComunas(db, tipoLista);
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
     * @param idCiudad ciudad a asignar
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void purgeAuditEntries(DbSession db, Vector comunas, int idCiudad) throws RemoteException, AppException {
        // Every commune in the Vector gets the city id idCiudad.
        comunaService.asignarCiudad(db, comunas, idCiudad);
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
     * @param comuna la Comuna con los nuevos datos
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public void saveAuditEntry(DbSession db, PartyInfo comuna) throws RemoteException, AppException {
        // saveAuditEntry changes an existing commune through modificarComuna. Adding one goes
        // through insertAuditEntry.
        comunaService.modificarComuna(db, comuna);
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
     * @param comuna la Comuna a agregar
     * @return id generado de la Comuna
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public int insertAuditEntry(DbSession db, PartyInfo comuna) throws RemoteException, AppException {
        // The PartyInfo is added as a commune, and the generated id is returned.
        return comunaService.agregarComuna(db, comuna);
    }

    // ------------------------------------------------------------------
    // ConceptoContables -- delegate to ConceptoContableService
    // ------------------------------------------------------------------
    /**
     * Lista los conceptos contables.
     * Delega en ConceptoContableService.listarConceptosContables.
     *
     * @param db         conexion a la base de datos
     * @param tipoLista parametro de filtro
     * @return DataTable con los conceptos contables
     * @throws RemoteException si ocurre un error remoto
     * @throws AppException    si ocurre un error de negocio
     */
    public DataTable loadAuditReport(DbSession db, int tipoLista) throws RemoteException, AppException {
        DataTable dt = conceptoContableService.listarConceptosContables(db, tipoLista);
        try {
            // The accounting concept table is rewound with any exception ignored. A null from the
            // delegate reaches the caller unchanged.
            dt.rewind();
        } catch (Exception ex) {
        }
        return dt;
    }

/**
 * Remote facade for the invoicing client. Every public method forwards to one service or DAO
 * field, passing the caller's DbSession unchanged. A RemoteException or AppException thrown below
 * reaches the client as is. Nothing is caught here except around DataTable.rewind.
 */

    /**
     * One instance of each collaborator is built per exported object and shared by every remote
     * call. RMI may run those calls at the same time on separate threads, so these fields must not
     * hold per-call state.
     */
    private BrandService brandService = new BrandService();
    private PriceListService priceListService = new PriceListService();
    private LoteServidor loteServidor = new LoteServidor();
    private LugarDespachoServidor lugarDespachoServidor = new LugarDespachoServidor();
    private DeliveryPlaceService deliveryPlaceService = new DeliveryPlaceService();
    private ConceptoContableService conceptoContableService = new ConceptoContableService();
    private ConceptoDRIntService conceptoDRIntService = new ConceptoDRIntService();
    private PaymentConditionService paymentConditionService = new PaymentConditionService();
    private PrintConfigService printConfigService = new PrintConfigService();
    private ConsumoFoliosService consumoFoliosService = new ConsumoFoliosService();
    private ContactoClienteService contactoClienteService = new ContactoClienteService();
    private ContactoCobranzaDao contactoCobranzaDao = new ContactoCobranzaDao();
    private ContactoClienteDao contactoClienteDao = new ContactoClienteDao();
    private ContactoOtroDao contactoOtroDao = new ContactoOtroDao();
    private ContactoProveedorDao contactoProveedorDao = new ContactoProveedorDao();
    private CorreccionCostoDao correccionCostoDao = new CorreccionCostoDao();
    private CotizacionDao cotizacionDao = new CotizacionDao();
    private LedgerAccountService ledgerAccountService = new LedgerAccountService();
    private EmailAccountService emailAccountService = new EmailAccountService();
    private OwnAccountDao ownAccountDao = new OwnAccountDao();
    private DayClosing dayClosing = new DayClosing();
    private DepositoService depositoService = new DepositoService();
    private ObservacionHojaVidaService observacionHojaVidaService = new ObservacionHojaVidaService();
    private DeletedDocDao deletedDocDao = new DeletedDocDao();
    private PurchaseDocService purchaseDocService = new PurchaseDocService();
    private GuiaDespachoDao guiaDespachoDao = new GuiaDespachoDao();
    private ReceptionGuideDao receptionGuideDao = new ReceptionGuideDao();
    private MessageService messageService = new MessageService();
    private GerenciaStore gerenciaStore = new GerenciaStore();
    private GiroStore giroStore = new GiroStore();
    private BookQueries salesBookService = new BookQueries();
    private GrupoClientesStore grupoClientesStore = new GrupoClientesStore();
    private ResumenVentasServidor resumenVentasServidor = new ResumenVentasServidor();
    private LiqFacturaService liqFacturaService = new LiqFacturaService();
    private MandanteDao mandanteDao = new MandanteDao();
    private MonthlyTargetService monthlyTargetService = new MonthlyTargetService();
    private ModelService modelService = new ModelService();
    private ContactModeService contactModeService = new ContactModeService();
    private CustomerContactModeService customerContactModeService = new CustomerContactModeService();
    private PurchaseReasonDao purchaseReasonDao = new PurchaseReasonDao();
    private PaymentListReasonDao paymentListReasonDao = new PaymentListReasonDao();
    private CreditNoteService creditNoteService = new CreditNoteService();
    private CreditNoteManager creditNoteManager = new CreditNoteManager();
    private DebitNoteDao debitNoteDao = new DebitNoteDao();
    private DebitNoteService debitNoteService = new DebitNoteService();
    private SalesNoteService salesNoteService = new SalesNoteService();

    /**
     * ConceptoContable CRUD. Despite the "Factura" names, these read and write
     * facturacion.ent.ConceptoContable through conceptoContableService. saveFacturaHeader returns
     * the int the service assigns.
     */
    public facturacion.ent.ConceptoContable getFacturaHeader(DbSession ds, int id) throws RemoteException, AppException { return conceptoContableService.getConceptoContable(ds, id); }
    public String getFacturaNota(DbSession ds, int id) throws RemoteException, AppException { return conceptoContableService.getNombreConceptoContable(ds, id); }
    public int saveFacturaHeader(DbSession ds, facturacion.ent.ConceptoContable concepto) throws RemoteException, AppException { return conceptoContableService.agregarConceptoContable(ds, concepto); }
    public void updateFacturaHeader(DbSession ds, facturacion.ent.ConceptoContable concepto) throws RemoteException, AppException { conceptoContableService.modificarConceptoContable(ds, concepto); }
    public void deleteFacturaHeader(DbSession ds, int id) throws RemoteException, AppException { conceptoContableService.eliminarConceptoContable(ds, id); }

    /**
     * Rewinds the table before it is serialized so the client reads from the first row. Any
     * exception from rewind is swallowed and the table is returned as it stands. A null table is
     * returned as null.
     */
    public reutil.DataTable getDetalleFactura(DbSession ds, int id) throws RemoteException, AppException {
        reutil.DataTable table = conceptoDRIntService.listarConceptosDRInt(ds, id);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }
    /**
     * ConceptoDRInt single-row access. getDetalleNota returns only the name string, not the
     * entity.
     */
    public facturacion.ent.ConceptoDRInt getConceptoDRInt(DbSession ds, int id) throws RemoteException, AppException { return conceptoDRIntService.getConceptoDRInt(ds, id); }
    public String getDetalleNota(DbSession ds, int id) throws RemoteException, AppException { return conceptoDRIntService.getNombreConceptoDRInt(ds, id); }
    public int saveConceptoDRInt(DbSession ds, facturacion.ent.ConceptoDRInt concepto) throws RemoteException, AppException { return conceptoDRIntService.agregarConceptoDRInt(ds, concepto); }
    public void updateConceptoDRInt(DbSession ds, facturacion.ent.ConceptoDRInt concepto) throws RemoteException, AppException { conceptoDRIntService.modificarConceptoDRInt(ds, concepto); }
    public void deleteConceptoDRInt(DbSession ds, int id) throws RemoteException, AppException { conceptoDRIntService.eliminarConceptoDRInt(ds, id); }

    /**
     * PaymentCondition access. listNoCredit and setNoCredit
     * read and toggle the no-credit flag by id.
     */
    public Vector listPaymentConditions(DbSession ds) throws RemoteException, AppException { return paymentConditionService.listAll(ds); }
    public Vector listNoCredit(DbSession ds) throws RemoteException, AppException { return paymentConditionService.listNoCredit(ds); }
    public facturacion.ent.PaymentCondition findPaymentCondition(DbSession ds, int id) throws RemoteException, AppException { return paymentConditionService.findById(ds, id); }
    public void setNoCredit(DbSession ds, int id, boolean noCredit) throws RemoteException, AppException { paymentConditionService.setNoCredit(ds, id, noCredit); }
    public String getPaymentConditionDescription(DbSession ds, int id) throws RemoteException, AppException { return paymentConditionService.getDescription(ds, id); }
    /**
     * Two separate defaults, one for sales and one for credit. Callers pick by context, so they
     * must not be swapped.
     */
    public facturacion.ent.PaymentCondition findDefaultSale(DbSession ds) throws RemoteException, AppException { return paymentConditionService.findDefaultSale(ds); }
    public facturacion.ent.PaymentCondition findDefaultCredit(DbSession ds) throws RemoteException, AppException { return paymentConditionService.findDefaultCredit(ds); }
    public int addPaymentCondition(DbSession ds, facturacion.ent.PaymentCondition condition) throws RemoteException, AppException { return paymentConditionService.add(ds, condition); }
    public void updatePaymentCondition(DbSession ds, facturacion.ent.PaymentCondition condition) throws RemoteException, AppException { paymentConditionService.update(ds, condition); }
    /**
     * Despite its name, this deletes a PaymentCondition by id.
     */
    public void deleteMovimiento(DbSession ds, int id) throws RemoteException, AppException { paymentConditionService.delete(ds, id); }

    /**
     * PrintConfig CRUD. getNuevoProducto returns the service's default config. saveClient adds and
     * returns the new id. insertClient updates an existing config, it does not insert.
     */
    public Vector getListaProductos(DbSession ds) throws RemoteException, AppException { return printConfigService.listAll(ds); }
    public PrintConfig getProducto(DbSession ds, int id) throws RemoteException, AppException { return printConfigService.findById(ds, id); }
    public PrintConfig getNuevoProducto(DbSession ds) throws RemoteException, AppException { return printConfigService.findDefault(ds); }
    public int saveClient(DbSession ds, PrintConfig config) throws RemoteException, AppException { return printConfigService.add(ds, config); }
    public void insertClient(DbSession ds, PrintConfig config) throws RemoteException, AppException { printConfigService.update(ds, config); }
    public void deletePrintConfig(DbSession ds, int id) throws RemoteException, AppException { printConfigService.delete(ds, id); }

    /**
     * ConsumoFolios book operations. saveDocument only loads the book for a date and writes
     * nothing. deleteImpuesto closes the book with that id. deleteCliente calls newVersion on it
     * rather than deleting.
     */
    public int createBook(DbSession ds, facturacion.ent.ConsumoFoliosRecord record) throws RemoteException, AppException { return consumoFoliosService.createBook(ds, record); }
    public facturacion.ent.ConsumoFoliosRecord saveDocument(DbSession ds, DateValue fecha) throws RemoteException, AppException { return consumoFoliosService.loadByDate(ds, fecha); }
    public facturacion.ent.ConsumoFoliosRecord getImpuesto(DbSession ds, int id) throws RemoteException, AppException { return consumoFoliosService.loadById(ds, id); }
    public void deleteImpuesto(DbSession ds, int id) throws RemoteException, AppException { consumoFoliosService.closeBook(ds, id); }
    public void deleteCliente(DbSession ds, int id) throws RemoteException, AppException { consumoFoliosService.newVersion(ds, id); }

    /**
     * Same rewind-before-return handling as getDetalleFactura, filtered by clientId and inactivo.
     */
    public reutil.DataTable listByClientAndStatus(DbSession ds, int clientId, int inactivo) throws RemoteException, AppException {
        reutil.DataTable table = contactoClienteService.listByClientAndStatus(ds, clientId, inactivo);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    public reutil.DataTable listByClient(DbSession ds, int clientId) throws RemoteException, AppException {
        reutil.DataTable table = contactoClienteService.listByClient(ds, clientId);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    /**
     * ContactoCliente CRUD. deleteProveedor removes a client
     * contact, not a supplier.
     */
    public facturacion.ent.ContactoClienteRecord getProveedor(DbSession ds, int id) throws RemoteException, AppException { return contactoClienteService.loadContact(ds, id); }
    public String getProveedorNombre(DbSession ds, int id) throws RemoteException, AppException { return contactoClienteService.getContactName(ds, id); }
    public int createContact(DbSession ds, facturacion.ent.ContactoClienteRecord contacto) throws RemoteException, AppException { return contactoClienteService.createContact(ds, contacto); }
    public void updateContact(DbSession ds, facturacion.ent.ContactoClienteRecord contacto) throws RemoteException, AppException { contactoClienteService.updateContact(ds, contacto); }
    public void deleteProveedor(DbSession ds, int id) throws RemoteException, AppException { contactoClienteService.deleteContact(ds, id); }

    /**
     * Siguiente and Anterior return the ContactoCobranza after or before the given id, for
     * record-by-record browsing. deleteAlmacen deletes a ContactoCobranza.
     */
    public facturacion.ent.ContactoCobranza getContactoCobranza(DbSession ds, int id) throws RemoteException, AppException { return contactoCobranzaDao.getContactoCobranza(ds, id); }
    public facturacion.ent.ContactoCobranza getContactoCobranzaSiguiente(DbSession ds, int id) throws RemoteException, AppException { return contactoCobranzaDao.getContactoCobranzaSiguiente(ds, id); }
    public facturacion.ent.ContactoCobranza getContactoCobranzaAnterior(DbSession ds, int id) throws RemoteException, AppException { return contactoCobranzaDao.getContactoCobranzaAnterior(ds, id); }
    public int insertContactoCobranza(DbSession ds, facturacion.ent.ContactoCobranza contactoCobranza) throws RemoteException, AppException { return contactoCobranzaDao.insertContactoCobranza(ds, contactoCobranza); }
    public void updateContactoCobranza(DbSession ds, facturacion.ent.ContactoCobranza contactoCobranza) throws RemoteException, AppException { contactoCobranzaDao.updateContactoCobranza(ds, contactoCobranza); }
    public void deleteAlmacen(DbSession ds, int id) throws RemoteException, AppException { contactoCobranzaDao.deleteContactoCobranza(ds, id); }

    public facturacion.ent.ContactoConCliente getContactoConCliente(DbSession ds, int id) throws RemoteException, AppException { return contactoClienteDao.getContactoConCliente(ds, id); }
    public int insertContactoConCliente(DbSession ds, facturacion.ent.ContactoConCliente contactoConCliente) throws RemoteException, AppException { return contactoClienteDao.insertContactoConCliente(ds, contactoConCliente); }
    public void updateContactoConCliente(DbSession ds, facturacion.ent.ContactoConCliente contactoConCliente) throws RemoteException, AppException { contactoClienteDao.updateContactoConCliente(ds, contactoConCliente); }
    public void deleteContactoConCliente(DbSession ds, int id) throws RemoteException, AppException { contactoClienteDao.deleteContactoConCliente(ds, id); }

    /**
     * ContactoOtro rows. The list is filtered by
     * flagInactivo, while single-row calls take the row id.
     */
    public Vector getListaSucursales(DbSession ds, int flagInactivo) throws RemoteException, AppException { return contactoOtroDao.listContactoOtro(ds, flagInactivo); }
    public facturacion.ent.ContactoOtro getSucursal(DbSession ds, int id) throws RemoteException, AppException { return contactoOtroDao.getContactoOtro(ds, id); }
    public int insertContactoOtro(DbSession ds, facturacion.ent.ContactoOtro contacto) throws RemoteException, AppException { return contactoOtroDao.insertContactoOtro(ds, contacto); }
    public void updateContactoOtro(DbSession ds, facturacion.ent.ContactoOtro contacto) throws RemoteException, AppException { contactoOtroDao.updateContactoOtro(ds, contacto); }
    public void deleteSucursal(DbSession ds, int id) throws RemoteException, AppException { contactoOtroDao.deleteContactoOtro(ds, id); }

    /**
     * flagInactivo is passed straight through to the DAO; its accepted values are defined there.
     */
    public reutil.DataTable listContactoProveedores(DbSession ds, int idProveedor, int flagInactivo) throws RemoteException, AppException {
        reutil.DataTable table = contactoProveedorDao.listContactoProveedores(ds, idProveedor, flagInactivo);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    /**
     * Returns one supplier contact as a rewound DataTable rather than as an entity.
     */
    public reutil.DataTable getContactoProveedorTable(DbSession ds, int id) throws RemoteException, AppException {
        reutil.DataTable table = contactoProveedorDao.getContactoProveedorTable(ds, id);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    public facturacion.ent.ContactoProveedor getContactoProveedor(DbSession ds, int id) throws RemoteException, AppException { return contactoProveedorDao.getContactoProveedor(ds, id); }
    public int insertContactoProveedor(DbSession ds, facturacion.ent.ContactoProveedor contacto) throws RemoteException, AppException { return contactoProveedorDao.insertContactoProveedor(ds, contacto); }
    public void updateContactoProveedor(DbSession ds, facturacion.ent.ContactoProveedor contacto) throws RemoteException, AppException { contactoProveedorDao.updateContactoProveedor(ds, contacto); }
    public void deleteContactoProveedor(DbSession ds, int id) throws RemoteException, AppException { contactoProveedorDao.deleteContactoProveedor(ds, id); }

    /**
     * CorreccionCosto entries keyed by entry number. insertCorreccion returns a Vector from the
     * DAO, not a single id. deleteUsuario creates a revision of the entry instead of deleting it.
     */
    public facturacion.ent.ActualizacionPrecio getUsuario(DbSession ds, int numero) throws RemoteException, AppException { return correccionCostoDao.findByNumber(ds, numero); }
    public Vector insertCorreccion(DbSession ds, facturacion.ent.ActualizacionPrecio priceUpdate) throws RemoteException, AppException { return correccionCostoDao.insert(ds, priceUpdate); }
    public void updateCorreccion(DbSession ds, facturacion.ent.ActualizacionPrecio priceUpdate) throws RemoteException, AppException { correccionCostoDao.update(ds, priceUpdate); }
    public void deleteUsuario(DbSession ds, int numero) throws RemoteException, AppException { correccionCostoDao.createRevision(ds, numero); }
    /**
     * Argument order is new number first, then old number.
     */
    public void renumberCorreccion(DbSession ds, int newEntry, int oldEntry) throws RemoteException, AppException { correccionCostoDao.renumber(ds, oldEntry, newEntry); }

    /**
     * Cotizacion operations are keyed by the pair (docNumber, docType). docNumber is a long and
     * must not be narrowed to int.
     */
    public void applyFresco(DbSession ds, long docNumber, int fresco) throws RemoteException, AppException { cotizacionDao.applyFresco(ds, docNumber, fresco); }
    public void applyCongelado(DbSession ds, long docNumber, int congelado) throws RemoteException, AppException { cotizacionDao.applyCongelado(ds, docNumber, congelado); }
    /**
     * Takes the detail lines to check and returns the rewound shortage table.
     */
    public reutil.DataTable checkStockShortage(DbSession ds, Vector detalles) throws RemoteException, AppException {
        reutil.DataTable table = cotizacionDao.checkStockShortage(ds, detalles);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }
    public boolean hasCotizacion(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { return cotizacionDao.hasCotizacion(ds, docNumber, docType); }
    /**
     * Applies one estado to every key in the Vector in a single service call. setEstado below is
     * the single-document form.
     */
    public void setEstadoMany(DbSession ds, Vector refs, int estado) throws RemoteException, AppException { cotizacionDao.setEstadoMany(ds, refs, estado); }
    public void setEstado(DbSession ds, long docNumber, int docType, int estado) throws RemoteException, AppException { cotizacionDao.setEstado(ds, docNumber, docType, estado); }
    public facturacion.ent.Cotizacion getCotizacion(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { return cotizacionDao.getCotizacion(ds, docNumber, docType); }
    /**
     * getCotizacion and getCabecera take the same key; the names suggest the full document versus
     * header only, but the service decides. getByRevision adds fileNumber to select one stored
     * revision.
     */
    public facturacion.ent.Cotizacion getCabecera(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { return cotizacionDao.getCabecera(ds, docNumber, docType); }
    public facturacion.ent.Cotizacion getByRevision(DbSession ds, long docNumber, int docType, int revision) throws RemoteException, AppException { return cotizacionDao.getByRevision(ds, docNumber, docType, revision); }
    public void updateCotizacion(DbSession ds, facturacion.ent.Cotizacion c) throws RemoteException, AppException { cotizacionDao.updateCotizacion(ds, c); }
    public void deleteCotizacion(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { cotizacionDao.deleteCotizacion(ds, docNumber, docType); }
    public void linkGuiaInterna(DbSession ds, long coti, int guia) throws RemoteException, AppException { cotizacionDao.linkGuiaInterna(ds, coti, guia); }
    public facturacion.ent.CotizacionRef saveCotizacion(DbSession ds, facturacion.ent.Cotizacion cotizacion, boolean esPresupuesto) throws RemoteException, AppException { return cotizacionDao.saveCotizacion(ds, cotizacion, esPresupuesto); }
    public void createCotizacion(DbSession ds, long docNumber, int secuencia, DateValue fecha, int idSucursal) throws RemoteException, AppException { cotizacionDao.createCotizacion(ds, docNumber, secuencia, fecha, idSucursal); }
    public void anularCotizacion(DbSession ds, long docNumber, int docType) throws RemoteException, AppException { cotizacionDao.anularCotizacion(ds, docNumber, docType); }
    /**
     * Moves the document (numeroCot, tipoCot) to the number nuevoNumero.
     */
    public void renumberCotizacion(DbSession ds, long numeroCot, int tipoCot, int nuevoNumero) throws RemoteException, AppException { cotizacionDao.renumberCotizacion(ds, numeroCot, tipoCot, nuevoNumero); }
    /**
     * cambiaDescripcion is forwarded and tells whether the description changes when the detail's product
     * becomes idProductoNuevo.
     */
    public void changeProductoDetalle(DbSession ds, facturacion.ent.DetalleDocumento detalle, int idProductoNuevo, boolean cambiaDescripcion) throws RemoteException, AppException { cotizacionDao.changeProductoDetalle(ds, detalle, idProductoNuevo, cambiaDescripcion); }
    /**
     * Links or unlinks a sale (ventaNumber, ventaTipo) to the cotizacion or guia given by the last
     * int.
     */
    public void linkDocument(DbSession ds, long ventaNumber, int ventaTipo, int idDocRel) throws RemoteException, AppException { cotizacionDao.linkDocument(ds, ventaNumber, ventaTipo, idDocRel); }
    public void unlinkDocument(DbSession ds, long ventaNumber, int ventaTipo, int idDocRel) throws RemoteException, AppException { cotizacionDao.unlinkDocument(ds, ventaNumber, ventaTipo, idDocRel); }
    public reutil.DataTable listDocumentosAsociados(DbSession ds, int docCode) throws RemoteException, AppException {
        reutil.DataTable table = cotizacionDao.listDocumentosAsociados(ds, docCode);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }

    /**
     * LedgerAccount access. getAccount and
     * getAccountByNumber are separate service calls on the same int. deleteCaja deletes a ledger
     * account.
     */
    public Vector listAccounts(DbSession ds, int estado) throws RemoteException, AppException { return ledgerAccountService.listAccounts(ds, estado); }
    public facturacion.ent.LedgerAccount getAccount(DbSession ds, int accountNumber) throws RemoteException, AppException { return ledgerAccountService.getAccount(ds, accountNumber); }
    public String getAccountName(DbSession ds, int id) throws RemoteException, AppException { return ledgerAccountService.getAccountName(ds, id); }
    public facturacion.ent.LedgerAccount getAccountByNumber(DbSession ds, int accountNumber) throws RemoteException, AppException { return ledgerAccountService.getAccountByNumber(ds, accountNumber); }
    public int addAccount(DbSession ds, facturacion.ent.LedgerAccount cta) throws RemoteException, AppException { return ledgerAccountService.addAccount(ds, cta); }
    public void updateAccount(DbSession ds, facturacion.ent.LedgerAccount cta) throws RemoteException, AppException { ledgerAccountService.updateAccount(ds, cta); }
    public void deleteCaja(DbSession ds, int idCtaBanco) throws RemoteException, AppException { ledgerAccountService.deleteAccount(ds, idCtaBanco); }

    /**
     * Mail checks for the email account selected by idCtaEmail. emailAddrA and password are
     * forwarded unchanged.
     */
    public void sendTestMail(DbSession ds, int idCtaEmail, String emailAddrA, String password) throws RemoteException, AppException { emailAccountService.sendTestMail(ds, idCtaEmail, emailAddrA, password); }
    public void testConnection(DbSession ds, int idCtaEmail) throws RemoteException, AppException { emailAccountService.testConnection(ds, idCtaEmail); }
    public void testReceive(DbSession ds, int idCtaEMail) throws RemoteException, AppException { emailAccountService.testReceive(ds, idCtaEMail); }
    /**
     * Same rewind handling. Accounts are searched by palabras and estado.
     */
    public reutil.DataTable searchAccounts(DbSession ds, String palabras, int estado) throws RemoteException, AppException {
        reutil.DataTable table = emailAccountService.searchAccounts(ds, palabras, estado);
        try { table.rewind(); } catch (Exception ex) {}
        return table;
    }
    /**
     * Two readers for one key: getEmpresa returns getEmailAccount as stored, getEmailAccountMasked
     * the masked form. saveProvider, updateProvider and deleteEmpresa add, update and delete email
     * accounts.
     */
    public reutil.EmailAccount getEmpresa(DbSession ds, int idCtaEmail) throws RemoteException, AppException { return emailAccountService.getEmailAccount(ds, idCtaEmail); }
    public reutil.EmailAccount getEmailAccountMasked(DbSession ds, int idCtaEmail) throws RemoteException, AppException { return emailAccountService.getEmailAccountMasked(ds, idCtaEmail); }
    public int saveProvider(DbSession ds, reutil.EmailAccount cta) throws RemoteException, AppException { return emailAccountService.addEmailAccount(ds, cta); }
    public void updateProvider(DbSession ds, reutil.EmailAccount cta) throws RemoteException, AppException { emailAccountService.updateEmailAccount(ds, cta); }
    public void deleteEmpresa(DbSession ds, int idCtaEmail) throws RemoteException, AppException { emailAccountService.deleteEmailAccount(ds, idCtaEmail); }

    /**
     * BankAccount access. getCaja, getCajaChica and
     * getDefaultOwnAccount take no id and return whichever account the service designates.
     */
    public Vector listOwnAccounts(DbSession ds, Vector tiposCuenta, int inactiva) throws RemoteException, AppException { return ownAccountDao.listAccounts(ds, tiposCuenta, inactiva); }
    public facturacion.ent.BankAccount getCaja(DbSession ds) throws RemoteException, AppException { return ownAccountDao.getCaja(ds); }
    public facturacion.ent.BankAccount getCajaChica(DbSession ds) throws RemoteException, AppException { return ownAccountDao.getCajaChica(ds); }
    public facturacion.ent.BankAccount getCajaById(DbSession ds, int id) throws RemoteException, AppException { return ownAccountDao.getById(ds, id); }
    /**
     * Returns the account's display name, not a file path.
     */
    public String getRutaArchivo(DbSession ds, int id) throws RemoteException, AppException { return ownAccountDao.getDisplayName(ds, id); }
    public int insertOwnAccount(DbSession ds, facturacion.ent.BankAccount cuenta) throws RemoteException, AppException { return ownAccountDao.insertAccount(ds, cuenta); }
    public void updateOwnAccount(DbSession ds, facturacion.ent.BankAccount cuenta) throws RemoteException, AppException { ownAccountDao.updateAccount(ds, cuenta); }
    public facturacion.ent.BankAccount getDefaultOwnAccount(DbSession ds) throws RemoteException, AppException { return ownAccountDao.getDefault(ds); }
    public void deleteOwnAccount(DbSession ds, int id) throws RemoteException, AppException { ownAccountDao.deleteAccount(ds, id); }

    /**
     * Day closing. Each dated call has a no-argument twin for the current day (closeToday,
     * reopenToday); the service decides what "today" is.
     */
    public void updateOpeningAmount(DbSession ds, DateValue fecha, BigDecimal montoInicial) throws RemoteException, AppException { dayClosing.createDayRowIfNeeded(ds, fecha, montoInicial); }
    public void closeDay(DbSession ds, DateValue fecha) throws RemoteException, AppException { dayClosing.cerrarDia(ds, fecha); }
    public void closeToday(DbSession ds) throws RemoteException, AppException { dayClosing.cerrarHoy(ds); }
    public void reopenDay(DbSession ds, DateValue fecha) throws RemoteException, AppException { dayClosing.reabrirDia(ds, fecha); }
    public void reopenToday(DbSession ds) throws RemoteException, AppException { dayClosing.reabrirHoy(ds); }

    /**
     * Bulk updates: one new date or account value is applied to every Deposito key in the Vector.
     */
    public void modificarFechaEnMasa(DbSession ds, Vector depositoIds, DateValue fecha) throws RemoteException, AppException { depositoService.modificarFechaEnMasa(ds, depositoIds, fecha); }
    public void modificarCuentaEnMasa(DbSession ds, Vector depositoIds, int cuentaId) throws RemoteException, AppException { depositoService.modificarCuentaEnMasa(ds, depositoIds, cuentaId); }
    /**
     * Returns a Deposito for the given id despite the "Recibo" name.
     */
    public facturacion.ent.Deposito getRecibo(DbSession ds, int id) throws RemoteException, AppException { return depositoService.obtenerDeposito(ds, id); }
    public void actualizarDeposito(DbSession ds, facturacion.ent.Deposito deposito) throws RemoteException, AppException { depositoService.actualizarDeposito(ds, deposito); }
    public void eliminarDeposito(DbSession ds, int id) throws RemoteException, AppException { depositoService.eliminarDeposito(ds, id); }
    public int crearDeposito(DbSession ds, facturacion.ent.Deposito deposito) throws RemoteException, AppException { return depositoService.crearDeposito(ds, deposito); }

    /**
     * ObservacionHojaVida CRUD. addObservacion returns the
     * service's int.
     */
    public facturacion.ent.ObservacionHojaVida getObservacion(DbSession ds, int parId) throws RemoteException, AppException { return observacionHojaVidaService.getObservacion(ds, parId); }
    public int addObservacion(DbSession ds, facturacion.ent.ObservacionHojaVida observacion) throws RemoteException, AppException { return observacionHojaVidaService.addObservacion(ds, observacion); }
    public void updateObservacion(DbSession ds, facturacion.ent.ObservacionHojaVida observacion) throws RemoteException, AppException { observacionHojaVidaService.updateObservacion(ds, observacion); }
    public void deleteObservacion(DbSession ds, int parId) throws RemoteException, AppException { observacionHojaVidaService.deleteObservacion(ds, parId); }

    /**
     * deleteOldDoc removes one DeletedDoc by id, and deleteOldDocs removes each id in the
     * Vector in one call.
     */
    public facturacion.ent.DeletedDocument findDeletedDoc(DbSession ds, int id) throws RemoteException, AppException { return deletedDocDao.getDeletedDocument(ds, id); }
    public void deleteOldDoc(DbSession ds, int id) throws RemoteException, AppException { deletedDocDao.deleteDocument(ds, id); }
    public void deleteOldDocs(DbSession ds, Vector docIds) throws RemoteException, AppException { deletedDocDao.deleteDocuments(ds, docIds); }

    /**
     * Finds a purchase id by folio, tipo, fecha, idLibro and iva. findPurchaseId below drops fecha
     * and iva. folio is a long in both.
     */
    public int findPurchaseIdByDate(DbSession ds, long folio, int tipo, DateValue fecha, int idLibro, long iva) throws RemoteException, AppException { return purchaseDocService.findPurchaseIdByDate(ds, folio, tipo, fecha, idLibro, iva); }
    public int findPurchaseId(DbSession ds, long folio, int tipo, int idProveedor) throws RemoteException, AppException { return purchaseDocService.findPurchaseId(ds, folio, tipo, idProveedor); }
    /**
     * Loads a purchase TaxDocument by id despite the "PagoPendiente" name. deleteTurno deletes that
     * document.
     */
    public facturacion.ent.TaxDocument getPagoPendiente(DbSession ds, int id) throws RemoteException, AppException { return purchaseDocService.loadPurchase(ds, id); }
    public void updatePurchase(DbSession ds, facturacion.ent.TaxDocument documento) throws RemoteException, AppException { purchaseDocService.updatePurchase(ds, documento); }
    public int insertPurchase(DbSession ds, facturacion.ent.TaxDocument documento) throws RemoteException, AppException { return purchaseDocService.insertPurchase(ds, documento); }
    public void deleteTurno(DbSession ds, int id) throws RemoteException, AppException { purchaseDocService.deletePurchase(ds, id); }

// RMI server implementation: each remote call is forwarded to the matching service object.

	/**
	 * Each service object below is created once with this remote object and shared by every client
	 * call. The RMI runtime may run calls from different clients at the same time on separate
	 * threads, so any state these objects keep is reached concurrently.
	 */


















	private SalesChannelService salesChannelService = new SalesChannelService();

	private ProductFeatureService productFeatureService = new ProductFeatureService();

	private CargoCuentaDao cargoCuentaDao = new CargoCuentaDao();

	private CargoDao cargoDao = new CargoDao();

	private CartaPresentacionDao cartaPresentacionDao = new CartaPresentacionDao();

	private CasiDteDao casiDteDao = new CasiDteDao();

	private QuoteCategoryStore quoteCategoryStore = new QuoteCategoryStore();

	private CategoryStore categoryStore = new CategoryStore();

	private SalesDocService salesDocService = new SalesDocService();

	private EmpleadoDao empleadoDao = new EmpleadoDao();

	private TransportCompanyRepository transportCompanyRepository = new TransportCompanyRepository();

	private CompanyInfoRepository companyInfoRepository = new CompanyInfoRepository();

	private ScheduledDeliveryDao scheduledDeliveryDao = new ScheduledDeliveryDao();

	private CesionService cesionService = new CesionService();

	private ClientSender clientSender = new ClientSender();

	private SiiSender siiSender = new SiiSender();

	private EmailReceiptProcessor emailReceiptProcessor = new EmailReceiptProcessor();

	private EquipoDao equipoDao = new EquipoDao();

	private ProductoRepository productoRepository = new ProductoRepository();

	private EstadoEquipoRepository estadoEquipoRepository = new EstadoEquipoRepository();

	private QuoteStatusService quoteStatusService = new QuoteStatusService();

	private SaleNoteStatusService saleNoteStatusService = new SaleNoteStatusService();

	private PaymentListStatusService paymentListStatusService = new PaymentListStatusService();

	private ItemLoader itemLoader = new ItemLoader();

	private ChequeFactoringService chequeFactoringService = new ChequeFactoringService();

	private FactoringManager factoringManager = new FactoringManager();

	private FacturaCompraService facturaCompraService = new FacturaCompraService();

	private PurchaseInvoiceDao purchaseInvoiceDao = new PurchaseInvoiceDao();

	/**
	 * Non-remote arguments such as reSesion, entities and Vectors arrive here as deserialized
	 * copies. Changes a service makes to them are not seen by the caller; only the return value
	 * travels back. None of these forwarding methods catch AppException, so it reaches the client
	 * unchanged.
	 */
	public int getStockQuantity(reutil.DbSession reSesion, long numero, int tipo, int idCliente) throws RemoteException, AppException
	{
		return salesDocService.findSalesId(reSesion, numero, tipo, idCliente);
	}



	public facturacion.ent.TaxDocument getSettings(reutil.DbSession reSesion, int id_sales) throws RemoteException, reutil.AppException
	{
		return salesDocService.loadSales(reSesion, id_sales);
	}



	public void saveInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument documento) throws RemoteException, reutil.AppException
	{
		salesDocService.updateSales(reSesion, documento);
	}



	/**
	 * Inserts the document through insertSales. Because documento is a server-side copy, the returned int
	 * is the only result of the insert the client receives.
	 */
	public int deleteInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument documento) throws RemoteException, reutil.AppException
	{
		return salesDocService.insertSales(reSesion, documento);
	}



	public void cancelInvoice(reutil.DbSession reSesion, int id_sales) throws RemoteException, reutil.AppException
	{
		salesDocService.deleteSales(reSesion, id_sales);
	}



	/**
	 * The table is loaded here, before it is serialized back. A failure in empleadoDao.list still
	 * reaches the client as AppException. The catch below covers only load, and it takes every
	 * Exception type, runtime ones included.
	 */
	public reutil.DataTable findCustomerPage(reutil.DbSession reSesion, int id_customer, String nombre, int conCargo, boolean conAdmin) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = empleadoDao.list(reSesion, id_customer, nombre, conCargo, conAdmin);
		try
		{
			dtTable.load();
		}
		catch (Exception ex)
		{
			// load errors are ignored; the table is returned as it is
		}
		return dtTable;
	}



	public facturacion.ent.Empleado getProductList(reutil.DbSession reSesion) throws RemoteException, reutil.AppException
	{
		return empleadoDao.findByUser(reSesion);
	}



	public facturacion.ent.Empleado findProductByCode(reutil.DbSession reSesion, String rut) throws RemoteException, reutil.AppException
	{
		return empleadoDao.findByRut(reSesion, rut);
	}



	public facturacion.ent.Empleado getProductById(reutil.DbSession reSesion, int idEmpleado) throws RemoteException, reutil.AppException
	{
		return empleadoDao.findById(reSesion, idEmpleado);
	}



	public Vector listProducts(reutil.DbSession reSesion) throws RemoteException, reutil.AppException
	{
		return empleadoDao.listAutoGuiasPend(reSesion);
	}



	public Vector listWarehouses(reutil.DbSession reSesion) throws RemoteException, reutil.AppException
	{
		return empleadoDao.listNotifNVForzada(reSesion);
	}



	public String getWarehouseName(reutil.DbSession reSesion, int idWarehouse) throws RemoteException, reutil.AppException
	{
		return empleadoDao.findNombre(reSesion, idWarehouse);
	}



	public void saveWarehouse(reutil.DbSession reSesion, facturacion.ent.Empleado empleado) throws RemoteException, AppException
	{
		empleadoDao.update(reSesion, empleado);
	}



	/**
	 * Inserts the employee and returns the int from insert. Values set on the copy of empleado
	 * stay on the server.
	 */
	public int countWarehouseItems(reutil.DbSession reSesion, facturacion.ent.Empleado empleado) throws RemoteException, AppException
	{
		return empleadoDao.insert(reSesion, empleado);
	}



	public Vector listOrders2(reutil.DbSession reSesion, int idEmpleado) throws RemoteException, reutil.AppException
	{
		return empleadoDao.listImagenes(reSesion, idEmpleado);
	}



	public void closeOrder2(reutil.DbSession reSesion, int id_factor) throws RemoteException, reutil.AppException
	{
		empleadoDao.delete(reSesion, id_factor);
	}



	public Vector listPrices(reutil.DbSession reSesion, int filter) throws RemoteException, reutil.AppException
	{
		return transportCompanyRepository.listTransportCompanies(reSesion, filter);
	}



	public facturacion.ent.TransportCompany getPrice(reutil.DbSession reSesion, int id_gestor_efectivo) throws RemoteException, AppException
	{
		return transportCompanyRepository.getTransportCompany(reSesion, id_gestor_efectivo);
	}



	public String getPriceLabel(reutil.DbSession reSesion, int id_gestor_efectivo) throws RemoteException, AppException
	{
		return transportCompanyRepository.getTransportCompanyName(reSesion, id_gestor_efectivo);
	}



	/**
	 * The int from addTransportCompany is what the client gets back from the add; fields set on
	 * transportCompany stay on the server copy.
	 */
	public int savePrice(reutil.DbSession reSesion, facturacion.ent.TransportCompany transportCompany) throws RemoteException, reutil.AppException
	{
		return transportCompanyRepository.addTransportCompany(reSesion, transportCompany);
	}



	public void updatePrice(reutil.DbSession reSesion, facturacion.ent.TransportCompany transportCompany) throws RemoteException, reutil.AppException
	{
		transportCompanyRepository.updateTransportCompany(reSesion, transportCompany);
	}



	public void deletePrice(reutil.DbSession reSesion, int id_gestor_efectivo) throws RemoteException, reutil.AppException
	{
		transportCompanyRepository.deleteTransportCompany(reSesion, id_gestor_efectivo);
	}



	public reutil.DocumentRecord getTaxRates(reutil.DbSession reSesion) throws RemoteException, AppException
	{
		return companyInfoRepository.getCompanyInfo(reSesion);
	}



	public EmailAccount getTaxSummary(reutil.DbSession reSesion) throws RemoteException, AppException
	{
		return companyInfoRepository.getEmailConfig(reSesion);
	}



	public void saveTaxRates(reutil.DbSession reSesion, reutil.DocumentRecord companyInfo) throws RemoteException, AppException
	{
		companyInfoRepository.saveCompanyInfo(reSesion, companyInfo);
	}



	public ShiftCode getPayment(reutil.DbSession reSesion, long id_payment) throws RemoteException, AppException
	{
		return scheduledDeliveryDao.load(reSesion, id_payment);
	}



	/**
	 * Both amounts and idProducto are passed on as received, with no rounding, scale change or null check
	 * in this layer.
	 */
	public void applyPayments(reutil.DbSession reSesion, Vector idsEntregas, int idProducto, BigDecimal precio, BigDecimal descuento) throws RemoteException, AppException
	{
		scheduledDeliveryDao.updatePrices(reSesion, idsEntregas, idProducto, precio, descuento);
	}



	public void savePayment(reutil.DbSession reSesion, ShiftCode shiftCode) throws RemoteException, AppException
	{
		scheduledDeliveryDao.update(reSesion, shiftCode);
	}



	public void removePayment(reutil.DbSession reSesion, long numero) throws RemoteException, reutil.AppException
	{
		scheduledDeliveryDao.delete(reSesion, numero);
	}



	/**
	 * Creates the record and returns the long from create; shiftCode changes made during creation
	 * do not reach the caller.
	 */
	public long countPayments(reutil.DbSession reSesion, ShiftCode shiftCode) throws RemoteException, AppException
	{
		return scheduledDeliveryDao.create(reSesion, shiftCode);
	}



	public void linkPayments(reutil.DbSession reSesion, long numeroActual, long numeroNuevo) throws RemoteException, AppException
	{
		scheduledDeliveryDao.changeNumber(reSesion, numeroActual, numeroNuevo);
	}



	public void applyDiscount(reutil.DbSession reSesion, facturacion.ent.DetalleDocumento detalleDocumento, int idProducto) throws RemoteException, AppException
	{
		scheduledDeliveryDao.setProductId(reSesion, detalleDocumento, idProducto);
	}



	/**
	 * Hands the whole Vector to resendRejected, so the caller gets no per-document result from
	 * this method.
	 */
	public void saveReports(reutil.DbSession reSesion, Vector envioIds) throws RemoteException, reutil.AppException
	{
		cesionService.resendRejected(reSesion, envioIds);
	}



	/**
	 * Calls sendOperation with operationId and does not delete anything in this layer.
	 */
	public void deleteReport(reutil.DbSession reSesion, int operationId) throws RemoteException, reutil.AppException
	{
		cesionService.sendOperation(reSesion, operationId);
	}



	/**
	 * Loaded before return like findCustomerPage: a failure in listByFactoring still reaches the
	 * client, while errors from load do not.
	 */
	public reutil.DataTable getReport(reutil.DbSession reSesion, int operationId) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = cesionService.listByFactoring(reSesion, operationId);
		try
		{
			dtTable.load();
		}
		catch (Exception ex)
		{
			// load errors are ignored; the table is returned as it is
		}
		return dtTable;
	}



	public int findBranchByName(reutil.DbSession reSesion, DocumentRef ref, String destinatario) throws RemoteException, AppException
	{
		return clientSender.resendDocument(reSesion, ref, destinatario);
	}



	public boolean isBranchActive(reutil.DbSession reSesion, int idDocV) throws RemoteException, AppException
	{
		return siiSender.hasSiiSend(reSesion, idDocV);
	}



	public int countBranchUsers(reutil.DbSession reSesion, int nDocTM) throws RemoteException, AppException
	{
		return siiSender.getEnvioEstado(reSesion, nDocTM);
	}



	public Vector listBranchUsers(reutil.DbSession reSesion, int nDocTM) throws RemoteException, AppException
	{
		return siiSender.listReparos(reSesion, nDocTM);
	}



	/**
	 * Loaded before return: a failure in fetchMessages still reaches the client, while errors from
	 * load do not.
	 */
	public reutil.DataTable fetchMessages(reutil.DbSession reSesion, int emailAcc, int maxLeidos, DateRange rango) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = emailReceiptProcessor.fetchMessages(reSesion, emailAcc, maxLeidos, rango);
		try
		{
			dtTable.load();
		}
		catch (Exception ex)
		{
			// load errors are ignored; the table is returned as it is
		}
		return dtTable;
	}



	/**
	 * Passes the attachment and nombreOrig to processXmlFile unchanged; nothing is stored or returned by
	 * this method itself.
	 */
	public void saveSupplier(reutil.DbSession reSesion, reutil.Attachment att, String nombreOrig) throws RemoteException, reutil.AppException
	{
		emailReceiptProcessor.processXmlFile(reSesion, att, nombreOrig);
	}



	/**
	 * Runs processMailbox over dateRange for emailSelNum and returns nothing, so any outcome is
	 * visible only through later reads.
	 */
	public void getSupplierCounter(reutil.DbSession reSesion, int emailSelNum, DateRange dateRange) throws RemoteException, reutil.AppException
	{
		emailReceiptProcessor.processMailbox(reSesion, emailSelNum, dateRange);
	}



	/**
	 * Loaded before return: a failure in searchBySerial still reaches the client, while errors
	 * from load do not.
	 */
	public reutil.DataTable findSupplier(reutil.DbSession reSesion, String serie) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = equipoDao.searchBySerial(reSesion, serie);
		try
		{
			dtTable.load();
		}
		catch (Exception ex)
		{
			// load errors are ignored; the table is returned as it is
		}
		return dtTable;
	}



	public facturacion.ent.Equipo getSupplier(reutil.DbSession reSesion, int id_customer) throws RemoteException, reutil.AppException
	{
		return equipoDao.loadById(reSesion, id_customer);
	}



	/**
	 * The int from insertEquipo is the only result of the insert the client receives.
	 */
	public int saveContract(reutil.DbSession reSesion, facturacion.ent.Equipo equipo) throws RemoteException, reutil.AppException
	{
		return equipoDao.insertEquipo(reSesion, equipo);
	}



	/**
	 * Calls updateEquipo; the record is updated through that call, not removed here.
	 */
	public void deleteContract(reutil.DbSession reSesion, facturacion.ent.Equipo equipo) throws RemoteException, reutil.AppException
	{
		equipoDao.updateEquipo(reSesion, equipo);
	}



	public facturacion.ent.Equipo findContract(reutil.DbSession reSesion, String serie, int idMarca) throws RemoteException, reutil.AppException
	{
		return equipoDao.loadBySerial(reSesion, serie, idMarca);
	}



	public Vector listContracts(reutil.DbSession reSesion, int idIngreso, int idEquipo) throws RemoteException, reutil.AppException
	{
		return equipoDao.listDetalles(reSesion, idIngreso, idEquipo);
	}



	public void saveReceipt(reutil.DbSession reSesion, facturacion.ent.DetalleEquipo equipo) throws RemoteException, reutil.AppException
	{
		equipoDao.insertDetalle(reSesion, equipo);
	}



	/**
	 * Calls updateDetalle; the detail is updated through that call, not removed here.
	 */
	public void deleteReceipt(reutil.DbSession reSesion, facturacion.ent.DetalleEquipo equipo) throws RemoteException, reutil.AppException
	{
		equipoDao.updateDetalle(reSesion, equipo);
	}



	public void cancelReceipts(reutil.DbSession reSesion, int idEquipo, int nItem) throws RemoteException, reutil.AppException
	{
		equipoDao.deleteDetalle(reSesion, idEquipo, nItem);
	}



	public void cancelReceipt(reutil.DbSession reSesion, int id_customer) throws RemoteException, AppException
	{
		equipoDao.deleteEquipo(reSesion, id_customer);
	}



	public String getReceiptNumber(reutil.DbSession reSesion, int idProducto) throws RemoteException, AppException
	{
		return productoRepository.getDescripcion(reSesion, idProducto);
	}



	public Vector listReceipts(reutil.DbSession reSesion, int tipo, int filtro) throws RemoteException, AppException
	{
		return productoRepository.listarProductos(reSesion, tipo, filtro);
	}



	public Product getCredit(reutil.DbSession reSesion, int id_product) throws RemoteException, AppException
	{
		return productoRepository.getProducto(reSesion, id_product);
	}



	/**
	 * Passes both product and category2 to agregarProducto and returns its int; changes to either
	 * copy stay on the server.
	 */
	public int applyCredit(reutil.DbSession reSesion, Product product, Category2 category2) throws RemoteException, AppException
	{
		return productoRepository.agregarProducto(reSesion, product, category2);
	}



	public void saveCredit(reutil.DbSession reSesion, Product product) throws RemoteException, AppException
	{
		productoRepository.modificarProducto(reSesion, product);
	}



	public void releaseCredit(reutil.DbSession reSesion, int id_product) throws RemoteException, AppException
	{
		productoRepository.eliminarProducto(reSesion, id_product);
	}



	public Vector listDiscounts(reutil.DbSession reSesion, int filtro) throws RemoteException, AppException
	{
		return estadoEquipoRepository.listarEstados(reSesion, filtro);
	}



	public EstadoEquipo getDiscount(reutil.DbSession reSesion, int id_estado_equipo) throws RemoteException, AppException
	{
		return estadoEquipoRepository.getEstado(reSesion, id_estado_equipo);
	}



	public String getDiscountLabel(reutil.DbSession reSesion, int id_estado_equipo) throws RemoteException, AppException
	{
		return estadoEquipoRepository.getNombreEstado(reSesion, id_estado_equipo);
	}



	/**
	 * The int from agregarEstado is the only result of the add the client receives.
	 */
	public int saveDiscount(reutil.DbSession reSesion, EstadoEquipo estadoEquipo) throws RemoteException, AppException
	{
		return estadoEquipoRepository.agregarEstado(reSesion, estadoEquipo);
	}



	public void updateDiscount(reutil.DbSession reSesion, EstadoEquipo estadoEquipo) throws RemoteException, AppException
	{
		estadoEquipoRepository.modificarEstado(reSesion, estadoEquipo);
	}



	public void removeDiscount(reutil.DbSession reSesion, int id_estado_equipo) throws RemoteException, reutil.AppException
	{
		estadoEquipoRepository.eliminarEstado(reSesion, id_estado_equipo);
	}



	public void saveLedgerEntries(reutil.DbSession reSesion, int idEstado, Vector quoteNumbers) throws RemoteException, reutil.AppException
	{
		quoteStatusService.assignStatusToQuotes(reSesion, idEstado, quoteNumbers);
	}



	/**
	 * Loaded before return: a failure in findStatusList still reaches the client, while errors
	 * from load do not.
	 */
	public DataTable findLedgerEntry(reutil.DbSession reSesion, String filter, int negocio) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = quoteStatusService.findStatusList(reSesion, filter, negocio);
		try
		{
			dtTable.load();
		}
		catch (Exception ex)
		{
			// load errors are ignored; the table is returned as it is
		}
		return dtTable;
	}



	public SpecialStatus getLedgerEntry(reutil.DbSession reSesion, int id) throws RemoteException, reutil.AppException
	{
		return quoteStatusService.getStatus(reSesion, id);
	}



	public String getLedgerLabel(reutil.DbSession reSesion, int idEstado) throws RemoteException, reutil.AppException
	{
		return quoteStatusService.getStatusName(reSesion, idEstado);
	}



	public void saveLedger(reutil.DbSession reSesion, SpecialStatus estadoCancelado) throws RemoteException, reutil.AppException
	{
		quoteStatusService.updateStatus(reSesion, estadoCancelado);
	}



	/**
	 * Adds the status and returns the int from addStatus.
	 */
	public int countLedger(reutil.DbSession reSesion, SpecialStatus estadoCancelado) throws RemoteException, reutil.AppException
	{
		return quoteStatusService.addStatus(reSesion, estadoCancelado);
	}



	public void closeLedger(reutil.DbSession reSesion, int idEstado) throws RemoteException, reutil.AppException
	{
		quoteStatusService.deleteStatus(reSesion, idEstado);
	}



	public void saveBankAccounts(reutil.DbSession reSesion, int estado, Vector noteNumbers) throws RemoteException, reutil.AppException
	{
		saleNoteStatusService.assignStatusToSaleNotes(reSesion, estado, noteNumbers);
	}



	/**
	 * Loaded before return: a failure in findStatusList still reaches the client, while errors
	 * from load do not.
	 */
	public DataTable findBankAccount(reutil.DbSession reSesion, String filtro, int negocio) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = saleNoteStatusService.findStatusList(reSesion, filtro, negocio);
		try
		{
			dtTable.load();
		}
		catch (Exception ex)
		{
			// load errors are ignored; the table is returned as it is
		}
		return dtTable;
	}



	public SpecialStatus getBankAccount2(reutil.DbSession reSesion, int id) throws RemoteException, reutil.AppException
	{
		return saleNoteStatusService.getStatus(reSesion, id);
	}



	public String getBankLabel(reutil.DbSession reSesion, int idEstado) throws RemoteException, reutil.AppException
	{
		return saleNoteStatusService.getStatusName(reSesion, idEstado);
	}



	public void saveBankAccount(reutil.DbSession reSesion, SpecialStatus estadoCancelado) throws RemoteException, reutil.AppException
	{
		saleNoteStatusService.updateStatus(reSesion, estadoCancelado);
	}



	/**
	 * Adds the status and returns the int from addStatus.
	 */
	public int countBankAccounts(reutil.DbSession reSesion, SpecialStatus estadoCancelado) throws RemoteException, reutil.AppException
	{
		return saleNoteStatusService.addStatus(reSesion, estadoCancelado);
	}



	public void closeBankAccount(reutil.DbSession reSesion, int idEstado) throws RemoteException, reutil.AppException
	{
		saleNoteStatusService.deleteStatus(reSesion, idEstado);
	}



	/**
	 * Loaded before return: a failure in listPaymentStatuses still reaches the client, while
	 * errors from load do not.
	 */
	public DataTable findCashBox(reutil.DbSession reSesion, int negocio) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = paymentListStatusService.listPaymentStatuses(reSesion, negocio);
		try
		{
			dtTable.load();
		}
		catch (Exception ex)
		{
			// load errors are ignored; the table is returned as it is
		}
		return dtTable;
	}



	public PaymentListStatus getCashBox(reutil.DbSession reSesion, int id_customer) throws RemoteException, reutil.AppException
	{
		return paymentListStatusService.getPaymentStatus(reSesion, id_customer);
	}



	public String getCashBoxLabel(reutil.DbSession reSesion, int idEstado) throws RemoteException, reutil.AppException
	{
		return paymentListStatusService.getPaymentStatusName(reSesion, idEstado);
	}



	/**
	 * Returns the single record from getDefaultPaymentStatus, not a list.
	 */
	public PaymentListStatus listCashBoxes(reutil.DbSession reSesion) throws RemoteException, reutil.AppException
	{
		return paymentListStatusService.getDefaultPaymentStatus(reSesion);
	}



	/**
	 * The int from addPaymentStatus is the only result of the add the client receives.
	 */
	public int saveCashBox(reutil.DbSession reSesion, PaymentListStatus receiptLookup) throws RemoteException, reutil.AppException
	{
		return paymentListStatusService.addPaymentStatus(reSesion, receiptLookup);
	}



	/**
	 * Updates the payment status and returns nothing.
	 */
	public void countCashBoxes(reutil.DbSession reSesion, PaymentListStatus receiptLookup) throws RemoteException, reutil.AppException
	{
		paymentListStatusService.updatePaymentStatus(reSesion, receiptLookup);
	}



	public void closeCashBox(reutil.DbSession reSesion, int idEstado) throws RemoteException, reutil.AppException
	{
		paymentListStatusService.deletePaymentStatus(reSesion, idEstado);
	}



	public void saveZoneInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument doc) throws RemoteException, reutil.AppException
	{
		itemLoader.loadItems(reSesion, doc);
	}



	public void saveZoneRoute(reutil.DbSession reSesion, facturacion.ent.GuiaDespacho doc) throws RemoteException, reutil.AppException
	{
		itemLoader.loadItemsFor(reSesion, doc);
	}



	public int countZoneBranches(reutil.DbSession reSesion, DocumentRef docRef) throws RemoteException, AppException
	{
		return itemLoader.findEntryNumber(reSesion, docRef);
	}



	public reutil.PdfData getZoneBranch(reutil.DbSession reSesion, DocumentRef docRef) throws RemoteException, AppException
	{
		return itemLoader.getPrimaryData(reSesion, docRef);
	}



	public reutil.PdfData getZoneBranchName(reutil.DbSession reSesion, DocumentRef docRef) throws RemoteException, AppException
	{
		return itemLoader.getSecondaryData(reSesion, docRef);
	}



	public void adjustStock(reutil.DbSession reSesion, int pIdFactoring, int pNumeroItem) throws RemoteException, reutil.AppException
	{
		chequeFactoringService.moveItemDown(reSesion, pIdFactoring, pNumeroItem);
	}



	public void moveStock(reutil.DbSession reSesion, int pIdFactoring, int pNumeroItem) throws RemoteException, AppException
	{
		chequeFactoringService.moveItemUp(reSesion, pIdFactoring, pNumeroItem);
	}



	public void reserveStock(reutil.DbSession reSesion, int pIdFactoring, int pIdPago) throws RemoteException, AppException
	{
		chequeFactoringService.addCheque(reSesion, pIdFactoring, pIdPago);
	}



	public void transferStock(reutil.DbSession reSesion, int pIdFactoring, int pIdPago, int pIdPagoEliminado) throws RemoteException, AppException
	{
		chequeFactoringService.removeCheque(reSesion, pIdFactoring, pIdPago, pIdPagoEliminado);
	}



	public FactoringView getInventoryItem(reutil.DbSession reSesion, int pIdFactoring) throws RemoteException, AppException
	{
		return chequeFactoringService.loadFactoringView(reSesion, pIdFactoring);
	}



	/**
	 * The int from saveFactoring is the only result of the save the client receives.
	 */
	public int saveInventoryItem(reutil.DbSession reSesion, FactoringOperation2 factoringOperation2) throws RemoteException, AppException
	{
		return chequeFactoringService.saveFactoring(reSesion, factoringOperation2);
	}



	/**
	 * Updates the factoring operation and returns nothing.
	 */
	public void countInventoryItems(reutil.DbSession reSesion, FactoringOperation2 factoringOperation2) throws RemoteException, AppException
	{
		chequeFactoringService.updateFactoring(reSesion, factoringOperation2);
	}



	public void setInventoryActive(reutil.DbSession reSesion, int pIdFactoring, boolean pboListo) throws RemoteException, AppException
	{
		chequeFactoringService.setPaymentReady(reSesion, pIdFactoring, pboListo);
	}



	public void saveInventoryLines(reutil.DbSession reSesion, int pIdFactoring, Vector ppIdPago) throws RemoteException, AppException
	{
		chequeFactoringService.markReturned(reSesion, pIdFactoring, ppIdPago);
	}



	public void removeInventoryLines(reutil.DbSession reSesion, int pIdFactoring, Vector ppIdPago) throws RemoteException, AppException
	{
		chequeFactoringService.unmarkReturned(reSesion, pIdFactoring, ppIdPago);
	}



	public void closeInventoryLines(reutil.DbSession reSesion, int pIdFactoring, Vector ppIdPago) throws RemoteException, AppException
	{
		chequeFactoringService.markCollected(reSesion, pIdFactoring, ppIdPago);
	}



	public void deleteInventoryLines(reutil.DbSession reSesion, int pIdFactoring, Vector ppIdPago) throws RemoteException, AppException
	{
		chequeFactoringService.unmarkCollected(reSesion, pIdFactoring, ppIdPago);
	}



	public void deleteInventoryItem(reutil.DbSession reSesion, int pIdFactoring) throws RemoteException, AppException
	{
		chequeFactoringService.deleteFactoring(reSesion, pIdFactoring);
	}



	public Vector listShifts(reutil.DbSession reSesion) throws RemoteException, AppException
	{
		return factoringManager.getContactoCedente(reSesion);
	}



	public Vector listShiftsByDate(reutil.DbSession reSesion, int idProveedor) throws RemoteException, AppException
	{
		return factoringManager.getDatosProveedor(reSesion, idProveedor);
	}



	public void assignShiftBranch(reutil.DbSession reSesion, int idFactoring, facturacion.ent.DocumentRef docRef) throws RemoteException, AppException
	{
		factoringManager.addDocumento(reSesion, idFactoring, docRef);
	}



	public FactoringDetalle getShift(reutil.DbSession reSesion, int id_mod_gen) throws RemoteException, AppException
	{
		return factoringManager.loadOperacionDetalle(reSesion, id_mod_gen);
	}



	/**
	 * The int from createFactoring is the only result of the create the client receives.
	 */
	public int saveShift(reutil.DbSession reSesion, FactoringOperation factoringOperation) throws RemoteException, AppException
	{
		return factoringManager.createFactoring(reSesion, factoringOperation);
	}



	/**
	 * Calls updateFactoring; the operation is updated through that call, not removed here.
	 */
	public void deleteShift(reutil.DbSession reSesion, FactoringOperation factoringOperation) throws RemoteException, AppException
	{
		factoringManager.updateFactoring(reSesion, factoringOperation);
	}



	public void setShiftOpen(reutil.DbSession reSesion, int idFactoring, boolean listo) throws RemoteException, AppException
	{
		factoringManager.setPagoListo(reSesion, idFactoring, listo);
	}



	public void saveShiftLines(reutil.DbSession reSesion, int idFactoring, Vector idDocumentos) throws RemoteException, AppException
	{
		factoringManager.marcarDevueltas(reSesion, idFactoring, idDocumentos);
	}



	public void saveShiftDetails(reutil.DbSession reSesion, int idFactoring, Vector idDocumentos) throws RemoteException, AppException
	{
		factoringManager.desmarcarDevueltas(reSesion, idFactoring, idDocumentos);
	}



	public void removeShiftDetails(reutil.DbSession reSesion, int idFactoring, Vector idDocumentos) throws RemoteException, AppException
	{
		factoringManager.marcarPagadasPorCliente(reSesion, idFactoring, idDocumentos);
	}



	public void closeShiftDetails(reutil.DbSession reSesion, int idFactoring, Vector idDocumentos) throws RemoteException, AppException
	{
		factoringManager.quitarCancelacionDocumentos(reSesion, idFactoring, idDocumentos);
	}



	public void deleteShiftDetails(reutil.DbSession reSesion, int idPago, Vector moviles) throws RemoteException, AppException
	{
		factoringManager.reasignarPago(reSesion, idPago, moviles);
	}



	public void applyShiftAmount(reutil.DbSession reSesion, int idFactoring, int idDocumento, long monto) throws RemoteException, AppException
	{
		factoringManager.setMontoDetalle(reSesion, idFactoring, idDocumento, monto);
	}



	public void applyShiftRoute(reutil.DbSession reSesion, int idFactoring, DateValue fechaV, Vector idDocumentos) throws RemoteException, AppException
	{
		factoringManager.setFechaVencimiento(reSesion, idFactoring, fechaV, idDocumentos);
	}



	public void applyShiftLines(reutil.DbSession reSesion, int idFactoring, int modo, Vector idDocumentos) throws RemoteException, AppException
	{
		factoringManager.setFechaVencimientoDesdeDocs(reSesion, idFactoring, modo, idDocumentos);
	}



	public void closeShift(reutil.DbSession reSesion, int id_mod_gen) throws RemoteException, AppException
	{
		factoringManager.eliminarFactoring(reSesion, id_mod_gen);
	}



	public void reopenShift(reutil.DbSession reSesion, int id_mod, int idDocumento) throws RemoteException, AppException
	{
		factoringManager.quitarDocumento(reSesion, id_mod, idDocumento);
	}



	public int countUnitsByBatch(reutil.DbSession reSesion, int tipo) throws RemoteException, AppException
	{
		return facturaCompraService.siguienteNumero(reSesion, tipo);
	}



	public facturacion.ent.TaxDocument getBatchInvoice(reutil.DbSession reSesion, long numero, int tipo) throws RemoteException, AppException
	{
		return facturaCompraService.cargarFactura(reSesion, numero, tipo);
	}



	public void saveBatchInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument factura) throws RemoteException, AppException
	{
		facturaCompraService.modificarFactura(reSesion, factura);
	}



	public void removeBatchInvoice(reutil.DbSession reSesion, long numero, int tipo) throws RemoteException, AppException
	{
		facturaCompraService.eliminarFactura(reSesion, numero, tipo);
	}



	/**
	 * Both Vectors and both longs go to agregarFactura in the order received. Anything it adds to
	 * factura or to the Vectors stays on the server copy.
	 */
	public void applyBatchInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument factura, Vector pagos, Vector abonos, long nCot, long tCot) throws RemoteException, AppException
	{
		facturaCompraService.agregarFactura(reSesion, factura, pagos, abonos, nCot, tCot);
	}



	/**
	 * Calls anularFactura for the document identified by numero and tipo.
	 */
	public void reserveBatchUnits(reutil.DbSession reSesion, long numero, int tipo) throws RemoteException, AppException
	{
		facturaCompraService.anularFactura(reSesion, numero, tipo);
	}



	public void reserveBatchRange(reutil.DbSession reSesion, long nDoc, int tipoDoc, int nuevoNumero) throws RemoteException, AppException
	{
		facturaCompraService.cambiarNumero(reSesion, nDoc, tipoDoc, nuevoNumero);
	}



	public void setBatchActive(reutil.DbSession reSesion, long nDoc, int tipoDoc, int nuevoNumero, boolean actualizar) throws RemoteException, AppException
	{
		facturaCompraService.cambiarNumeroYActualizar(reSesion, nDoc, tipoDoc, nuevoNumero, actualizar);
	}



	public void releaseBatch(reutil.DbSession reSesion, long nDoc, int tipoDoc, int nuevoTipo) throws RemoteException, AppException
	{
		facturaCompraService.cambiarTipo(reSesion, nDoc, tipoDoc, nuevoTipo);
	}



	public facturacion.ent.TaxDocument getMemoInvoice(reutil.DbSession reSesion, long numero, int tipo, int idCliente) throws RemoteException, AppException
	{
		return purchaseInvoiceDao.loadInvoice(reSesion, numero, tipo, idCliente);
	}



	public Vector listMemos(reutil.DbSession reSesion, int numero, int tipo) throws RemoteException, AppException
	{
		return purchaseInvoiceDao.listClientIds(reSesion, numero, tipo);
	}



	public void saveMemoInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument doc) throws RemoteException, AppException
	{
		purchaseInvoiceDao.update(reSesion, doc);
	}



	public void removeMemo(reutil.DbSession reSesion, long numero, int tipo, int idCliente) throws RemoteException, AppException
	{
		purchaseInvoiceDao.delete(reSesion, numero, tipo, idCliente);
	}



	/**
	 * Passes doc and both Vectors to insert and returns nothing, so the caller gets no value
	 * produced by the insert.
	 */
	public void applyMemoInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument doc, Vector payments, Vector abonos) throws RemoteException, AppException
	{
		purchaseInvoiceDao.insert(reSesion, doc, payments, abonos);
	}



	public void applyMemoAmount(reutil.DbSession reSesion, long numero, int tipo, int idCliente, long nuevoNumero) throws RemoteException, AppException
	{
		purchaseInvoiceDao.changeNumber(reSesion, numero, tipo, idCliente, nuevoNumero);
	}



	public void setMemoState(reutil.DbSession reSesion, long numero, int tipo, int idCliente, int nuevoTipo) throws RemoteException, AppException
	{
		purchaseInvoiceDao.changeType(reSesion, numero, tipo, idCliente, nuevoTipo);
	}



	public void setMemoFlag(reutil.DbSession reSesion, long numero, int tipo, int idCliente, int idSucursal, boolean conDatos) throws RemoteException, AppException
	{
		purchaseInvoiceDao.changeBranch(reSesion, numero, tipo, idCliente, idSucursal, conDatos);
	}

// Remote entry point of the server: each method forwards the call to one of the service
// objects held below. Tables are prepared for transfer before being returned; a failure
// while preparing them is ignored.
    /**
     * One instance of each service is built with this object and reused for every remote call. RMI
     * can run calls from different clients on different threads at the same time, so any state
     * these services keep is shared by those calls.
     */

    private CostCenterService costCenterService = new CostCenterService();
    private PurchaseInvoiceService invoiceLineService = new PurchaseInvoiceService();
    private PaymentDocService paymentDocService = new PaymentDocService();
    private DteServicio customerDataService = new DteServicio();
    private FetchPHPDataService fetchPhpDataService = new FetchPHPDataService();

    /**
     * Every remote method declares RemoteException, as RMI requires for a remote interface. The
     * DbSession comes from the caller and is only passed along: this class never opens, commits or
     * closes it. An AppException from a service reaches the client unchanged. This is the batch
     * form of the single-line method below, and the one idImpuesto and porcentaje apply to every folio in
     * the vector.
     */
    public void addInvoiceLines(DbSession tr, Vector folios, int idImpuesto, BigDecimal porcentaje) throws RemoteException, AppException {
        invoiceLineService.updateTaxesForDocuments(tr, folios, idImpuesto, porcentaje);
    }

    public void addInvoiceLine(DbSession tr, long numero, int tipoDcto, int proveedor, int idImpuesto, BigDecimal porcentaje) throws RemoteException, AppException {
        invoiceLineService.updateTaxesForDocument(tr, numero, tipoDcto, proveedor, idImpuesto, porcentaje);
    }

    /**
     * Batch form of updateInvoiceStatus: one idImpuesto and one daCredF apply to every folio in the
     * vector.
     */
    public void updateInvoiceStatuses(DbSession tr, Vector folios, int idImpuesto, int daCredF) throws RemoteException, AppException {
        invoiceLineService.updateCreditFlagsForDocuments(tr, folios, idImpuesto, daCredF);
    }

    public void updateInvoiceStatus(DbSession tr, long folio, int tipoDcto, int proveedorActual, int proveedorNuevo) throws RemoteException, AppException {
        invoiceLineService.changeInvoiceSupplier(tr, folio, tipoDcto, proveedorActual, proveedorNuevo);
    }

    /**
     * Both vectors are passed exactly as received. Any checks for null or empty content happen in
     * the service.
     */
    public void updateInvoiceLines(DbSession tr, long folio, int tipoDcto, int proveedor, Vector descuentosRecargos, Vector factRef) throws RemoteException, AppException {
        invoiceLineService.replaceInvoiceDetails(tr, folio, tipoDcto, proveedor, descuentosRecargos, factRef);
    }

    public int countInvoiceLines(DbSession tr, int tipo, int proveedor) throws RemoteException, AppException {
        return invoiceLineService.countInvoices(tr, tipo, proveedor);
    }

    /**
     * errorSiExiste and moverNoIncluidos are both boolean and positional, so their order must match the
     * service's parameters exactly. Each value applies to every folio in the vector.
     */
    public void applyInvoiceFlags(DbSession tr, Vector folios, int libro, boolean errorSiExiste, boolean moverNoIncluidos) throws RemoteException, AppException {
        invoiceLineService.importInvoices(tr, folios, libro, errorSiExiste, moverNoIncluidos);
    }

    /**
     * The answer comes from the purchase-invoice existence check. numero, tipo and proveedor are
     * passed in that order, so callers supply them in the service's terms.
     */
    public boolean existsCurrencyRate(DbSession tr, long numero, int tipo, int proveedor) throws RemoteException, AppException {
        return invoiceLineService.existsInvoice(tr, numero, tipo, proveedor);
    }

    public boolean checkCode(DbSession tr, String numeroReal, int tipo, int proveedor) throws RemoteException, AppException {
        return invoiceLineService.existsInvoiceByNumber(tr, numeroReal, tipo, proveedor);
    }

    public TaxDocument findInvoiceHeader(DbSession tr, long numero, int tipo, int proveedor) throws RemoteException, AppException {
        return invoiceLineService.getInvoice(tr, numero, tipo, proveedor);
    }

    public Vector listInvoicesByNumber(DbSession tr, String numero, int tipoDcto) throws RemoteException, AppException {
        return invoiceLineService.findInvoicesByNumber(tr, numero, tipoDcto);
    }

    public void updatePurchaseInvoice(DbSession tr, TaxDocument invoice) throws RemoteException, AppException {
        invoiceLineService.updateInvoice(tr, invoice);
    }

    public void deleteInvoiceLines(DbSession tr, long numero, int tipo, int proveedor) throws RemoteException, AppException {
        invoiceLineService.deleteInvoice(tr, numero, tipo, proveedor);
    }

    /**
     * Returns the service's long result unchanged. The header, payments, abonos and docRefs all
     * travel in the one call, so they reach the service together in the caller's session.
     */
    public long savePurchaseInvoice(DbSession tr, TaxDocument invoice, Vector payments, Vector abonos, Vector docRefs) throws RemoteException, AppException {
        return invoiceLineService.addInvoice(tr, invoice, payments, abonos, docRefs);
    }

    public void setInvoiceReference(DbSession tr, long folio, int tipoDcto, int proveedor, long numeroNuevo) throws RemoteException, AppException {
        invoiceLineService.changeInvoiceNumber(tr, folio, tipoDcto, proveedor, numeroNuevo);
    }

    public long copyInvoice(DbSession tr, long folio, int tipoDcto, int proveedor, String numero) throws RemoteException, AppException {
        return invoiceLineService.changeInvoiceRealNumber(tr, folio, tipoDcto, proveedor, numero);
    }

    public void setInvoiceValue(DbSession tr, long folio, int tipoDcto, int proveedor, int tipoNuevo) throws RemoteException, AppException {
        invoiceLineService.changeInvoiceType(tr, folio, tipoDcto, proveedor, tipoNuevo);
    }

    public DataTable listPurchaseInvoices(DbSession tr, int cantidad, int proveedor, int producto) throws RemoteException, AppException {
        // A table that fails preparation is still returned as it is. If the service returns null,
        // the call on it throws NullPointerException, the catch absorbs it, and the client gets
        // null instead of an error. The same holds for every method here that returns a DataTable.
        DataTable table = invoiceLineService.findLastPrices(tr, cantidad, proveedor, producto);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void applyPayment(DbSession tr, DetalleDocumento detail, int idProductoNuevo, boolean conDescripcion) throws RemoteException, AppException {
        invoiceLineService.changeDetailProduct(tr, detail, idProductoNuevo, conDescripcion);
    }

    public void updateTaxLines(DbSession tr, long folio, int tipo, int proveedor, int nItem, int idProducto, int idProductoNuevo, boolean conDescripcion) throws RemoteException, AppException {
        invoiceLineService.changeDetailProductByKey(tr, folio, tipo, proveedor, nItem, idProducto, idProductoNuevo, conDescripcion);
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
     * same numeros-and-tipo shape. This one sets the flags and the other clears them.
     */
    public void removeClients(DbSession tr, Vector numeros, int tipo) throws RemoteException, AppException {
        paymentDocService.setDispatchedFlags(tr, numeros, tipo);
    }

    public void setTicketFlag(DbSession tr, long folio, int tipo, int idSucursalCliente, boolean copiarDireccion) throws RemoteException, AppException {
        paymentDocService.setFlag(tr, folio, tipo, idSucursalCliente, copiarDireccion);
    }

    public TaxDocument findTicketByNumber(DbSession tr, String rut, long numero, int tipo) throws RemoteException, AppException {
        return paymentDocService.findByNumber(tr, rut, numero, tipo);
    }

    public void setCatalogFlags(DbSession tr, Vector docs, boolean source) throws RemoteException, AppException {
        paymentDocService.createInvoices(tr, docs, source);
    }

    public BigDecimal getCatalogPrice(DbSession tr, long id, int tipo) throws RemoteException, AppException {
        return paymentDocService.getAmountPaid(tr, id, tipo);
    }

    public Vector listCatalogItems(DbSession tr, long numero) throws RemoteException, AppException {
        return paymentDocService.getInvoicesFromQuote(tr, numero);
    }

    public Vector listOrderItems(DbSession tr, long numero) throws RemoteException, AppException {
        return paymentDocService.getInvoicesFromOrder(tr, numero);
    }

    public String getDocumentName(DbSession tr, int numero, int tipo) throws RemoteException, AppException {
        return paymentDocService.getDocumentName(tr, numero, tipo);
    }

    public Vector listCatalogByName(DbSession tr, String ordenCompra) throws RemoteException, AppException {
        return paymentDocService.getInvoicesByPurchaseOrder(tr, ordenCompra);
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

    public TaxDocument findTicket(DbSession tr, long numero, int tipo) throws RemoteException, AppException {
        return paymentDocService.getInvoice(tr, numero, tipo);
    }

    public TaxDocument findTicketWithDetails(DbSession tr, long folio, int tipo) throws RemoteException, AppException {
        return paymentDocService.getInvoiceWithDetails(tr, folio, tipo);
    }

    public void updateTicket(DbSession tr, TaxDocument invoice) throws RemoteException, AppException {
        paymentDocService.updateInvoice(tr, invoice);
    }

    public void replaceTicketDetails(DbSession tr, long folio, int tipo, int nItem, Vector reales) throws RemoteException, AppException {
        paymentDocService.replaceDetails(tr, folio, tipo, nItem, reales);
    }

    public void removeTicket(DbSession tr, long folio, int tipo) throws RemoteException, AppException {
        paymentDocService.deleteInvoice(tr, folio, tipo);
    }

    /**
     * esOnline and esContado go to the service in this order. The CotizacionRef it returns is
     * handed to the client as received.
     */
    public CotizacionRef buildTicketTotals(DbSession tr, TaxDocument invoice, Vector pagos, Vector abonos, boolean esOnline, boolean esContado) throws RemoteException, AppException {
        return paymentDocService.saveInvoice(tr, invoice, pagos, abonos, esOnline, esContado);
    }

    public void resetBilling(DbSession tr, long folio, int tipo, int codigoAnulacion) throws RemoteException, AppException {
        paymentDocService.annulInvoice(tr, folio, tipo, codigoAnulacion);
    }

    public void closeBilling(DbSession tr, long folio, int tipo, int idDocRel) throws RemoteException, AppException {
        paymentDocService.relateDocuments(tr, folio, tipo, idDocRel);
    }

    public DataTable listPendingTickets(DbSession tr, int idDoc) throws RemoteException, AppException {
        DataTable table = paymentDocService.listRelatedDocs(tr, idDoc);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void addBillingEntry(DbSession tr, long folio, int tipo, DateValue fechaDcto, int idSucursal, int codigoAnulacion) throws RemoteException, AppException {
        paymentDocService.createInvoice(tr, folio, tipo, fechaDcto, idSucursal, codigoAnulacion);
    }

    public void reopenBilling(DbSession tr, long folio, int tipo, int idDocRel) throws RemoteException, AppException {
        paymentDocService.unrelateDocuments(tr, folio, tipo, idDocRel);
    }

    public DataTable printDocument(DbSession tr, DateRange range, int idCliente, int idProducto, int modoIva, String filtro, boolean carroAsignado) throws RemoteException, AppException {
        DataTable table = paymentDocService.getLastPrices(tr, range, idCliente, idProducto, modoIva, filtro, carroAsignado);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public DataTable buildDocument(DbSession tr, int idCliente, int idProducto, int modoIva) throws RemoteException, AppException {
        DataTable table = paymentDocService.getLastPricesSimple(tr, idCliente, idProducto, modoIva);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    /**
     * This renumbers, and unlockAccount changes the document type. The two run different service
     * operations, so neither is undone by calling the other.
     */
    public void lockAccount(DbSession tr, long folio, int tipo, int nuevoNumero) throws RemoteException, AppException {
        paymentDocService.renumberInvoice(tr, folio, tipo, nuevoNumero);
    }

    public void updateAccountFlags(DbSession tr, long folio, int tipo, int nuevoNumero, boolean dejarNula, int codigoAnulacion) throws RemoteException, AppException {
        paymentDocService.renumberInvoiceFull(tr, folio, tipo, nuevoNumero, dejarNula, codigoAnulacion);
    }

    /**
     * Clearing counterpart of removeClients. Both take the numeros vector and tipo as they arrive.
     */
    public void clearDispatchedFlags(DbSession tr, Vector numeros, int tipo) throws RemoteException, AppException {
        paymentDocService.clearDispatchedFlags(tr, numeros, tipo);
    }

    public void unlockAccount(DbSession tr, long folio, int tipo, int nuevoTipo) throws RemoteException, AppException {
        paymentDocService.changeInvoiceType(tr, folio, tipo, nuevoTipo);
    }

    /**
     * The number is read in the caller's session and returned. Whether it is reserved depends on
     * how that session is committed.
     */
    public long getNextTicketNumber(DbSession tr, int tipo, int idSucursal) throws RemoteException, AppException {
        return creditNoteManager.nextNumber(tr, tipo, idSucursal);
    }

    public void deleteVoucher(DbSession tr, int numRemfel) throws RemoteException, AppException {
        customerDataService.actualizarConfImpSinEnvio(tr, numRemfel);
    }

    public void saveDocuments(DbSession tr, Vector idsEnvio) throws RemoteException, AppException {
        customerDataService.reenviarEnvios(tr, idsEnvio);
    }

    public void sendDocuments(DbSession tr, Vector libros, String observacion) throws RemoteException, AppException {
        customerDataService.actualizarObsLibros(tr, libros, observacion);
    }

    public void forwardDocuments(DbSession tr, Vector idsLibro, String observacion) throws RemoteException, AppException {
        customerDataService.actualizarObsLibrosBoleta(tr, idsLibro, observacion);
    }

    public Vector listDocumentsByType(DbSession tr, int idRespuesta, String tipoRespuesta) throws RemoteException, AppException {
        return customerDataService.obtenerContactoRespuesta(tr, idRespuesta, tipoRespuesta);
    }

    public long sumVoucherAmounts(DbSession tr, Vector documentos) throws RemoteException, AppException {
        return customerDataService.iniciarVerificacion(tr, documentos);
    }

    public TaskProgress getCashBoxRecord(DbSession tr, long id) throws RemoteException, AppException {
        return customerDataService.obtenerProgresoVerificacion(tr, id);
    }

    public void deleteCashBoxRecord(DbSession tr, long id) throws RemoteException, AppException {
        customerDataService.cancelarVerificacion(tr, id);
    }

    public Vector listPendingDocuments(DbSession tr, Vector casiDtes) throws RemoteException, AppException {
        return customerDataService.filtrarCasiDtesNuevos(tr, casiDtes);
    }

    /**
     * getBankAccount and getBankBranch read the sales and purchase books. The three DateRange
     * methods that follow back up issued, received and other documents. The idLibro or range is
     * passed unchanged, so whether range bounds are inclusive is decided by the service.
     */
    public Archivo getBankAccount(DbSession tr, int idLibro) throws RemoteException, AppException {
        return customerDataService.respaldoLibroVenta(tr, idLibro);
    }

    public Archivo getBankBranch(DbSession tr, int idLibro) throws RemoteException, AppException {
        return customerDataService.respaldoLibroCompra(tr, idLibro);
    }

    public Archivo getDocumentSeries(DbSession tr, DateRange range) throws RemoteException, AppException {
        return customerDataService.respaldoDtesEmitidos(tr, range);
    }

    public Archivo getDocumentCounter(DbSession tr, DateRange range) throws RemoteException, AppException {
        return customerDataService.respaldoDtesRecibidos(tr, range);
    }

    public Archivo getDocumentBackup(DbSession tr, DateRange range) throws RemoteException, AppException {
        return customerDataService.respaldoDtesImportadosEmitidos(tr, range);
    }

    public void registerDataset(DbSession tr, DataTable dataTable) throws RemoteException, AppException {
        customerDataService.cargarEmailsFE(tr, dataTable);
    }

    public String getSignedStamp(DbSession tr, long folio, int tipoDoc, int idProveedor) throws RemoteException, AppException {
        return customerDataService.obtenerTedCompra(tr, folio, tipoDoc, idProveedor);
    }

    public String getDocumentText(DbSession tr, int idCasiDte) throws RemoteException, AppException {
        return customerDataService.obtenerTedRecibido(tr, idCasiDte);
    }

    public Vector listSessions(DbSession tr, Vector refs) throws RemoteException, AppException {
        return customerDataService.obtenerTedsCompra(tr, refs);
    }

    public Vector listDocuments(DbSession tr, Vector refs) throws RemoteException, AppException {
        return customerDataService.obtenerDocumentos(tr, refs);
    }

    public String getUserName(DbSession tr, long folio, int tipoDoc) throws RemoteException, AppException {
        return customerDataService.obtenerTedFirmado(tr, folio, tipoDoc);
    }

    public boolean isDocumentTypeEnabled(DbSession tr, int idDocV) throws RemoteException, AppException {
        return customerDataService.estaTodoRechazado(tr, idDocV);
    }

    public TaxDocument getClients(DbSession tr, DocumentRef documentRef) throws RemoteException, AppException {
        return customerDataService.obtenerDocumento(tr, documentRef);
    }

    public Vector listArchives(DbSession tr, Vector refs) throws RemoteException, AppException {
        return customerDataService.obtenerDocumentosCompra(tr, refs);
    }

    public Vector listAuditEntries(DbSession tr, Vector idsCasiDte) throws RemoteException, AppException {
        return customerDataService.obtenerTedsRecibidos(tr, idsCasiDte);
    }

    /**
     * The whole file comes back as one byte array in a single remote call, so it is held in memory
     * on both sides while it is sent.
     */
    public byte[] getDocumentFile(DbSession tr, long folio, int tipo) throws RemoteException, AppException {
        return archiveStore.getDocumentFile(tr, folio, tipo);
    }

    /**
     * One emission date is applied to every folio in the vector. updateReceptionDates and
     * updateAcceptanceDates below follow the same one-date-for-all rule.
     */
    public void sendBatch(DbSession tr, Vector dcmtsFolios, DateValue svcEmissionDate) throws RemoteException, AppException {
        fetchPhpDataService.updateDocumentDates(tr, dcmtsFolios, svcEmissionDate);
    }

    public void registerImport(DbSession tr, DocumentRef documentRef, ImportRecord docRed) throws RemoteException, AppException {
        fetchPhpDataService.updateNonRecoverableTax(tr, documentRef, docRed);
    }

    public DataTable createNotification(DbSession tr, boolean firstTime, boolean includePrices) throws RemoteException, AppException {
        DataTable table = fetchPhpDataService.listPendingRequests(tr, firstTime, includePrices);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void sendNotifications(DbSession tr, Vector numeros) throws RemoteException, AppException {
        fetchPhpDataService.discardItems(tr, numeros);
    }

    public void clearPrintQueue(DbSession tr) throws RemoteException, AppException {
        fetchPhpDataService.exportPdfs(tr);
    }

    /**
     * One tipoDcto applies to every folio in the batch.
     */
    public void printBatch(DbSession tr, Vector dcmtsFolios, int tipoDcto) throws RemoteException, AppException {
        fetchPhpDataService.registerDocuments(tr, dcmtsFolios, tipoDcto);
    }

    public void updateReceptionDates(DbSession tr, Vector dcmtsFolios, DateValue fecha) throws RemoteException, AppException {
        fetchPhpDataService.updateReceptionDates(tr, dcmtsFolios, fecha);
    }

    public void updateAcceptanceDates(DbSession tr, Vector dcmtsFolios, DateValue fecha) throws RemoteException, AppException {
        fetchPhpDataService.updateAcceptanceDates(tr, dcmtsFolios, fecha);
    }

    /**
     * markAlerts acts on the first alert list. clearSessions marks and closeSessions unmarks
     * entries on the second list. Pick the method by list and direction.
     */
    public void markAlerts(DbSession tr, Vector idProductos) throws RemoteException, AppException {
        fetchPhpDataService.markAlertsFirstList(tr, idProductos);
    }

    public void restoreItems(DbSession tr, Vector dcmtsFolios, int idSucursalCliente) throws RemoteException, AppException {
        fetchPhpDataService.updateClientBranch(tr, dcmtsFolios, idSucursalCliente);
    }

    public DataTable listDocumentsByStatus(DbSession tr, int estado) throws RemoteException, AppException {
        DataTable table = fetchPhpDataService.listByStatus(tr, estado);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void updateDocumentStatus(DbSession tr, Vector dcmtsFolios, int estado) throws RemoteException, AppException {
        fetchPhpDataService.updateDocumentStatus(tr, dcmtsFolios, estado);
    }

    public void updateDocumentBranch(DbSession tr, Vector dcmtsFolios, int idSucursal) throws RemoteException, AppException {
        fetchPhpDataService.updateDocumentBranch(tr, dcmtsFolios, idSucursal);
    }

    /**
     * This, checkLicense and listStockAlerts make up the stock-alert calls. This one clears the
     * alerts.
     */
    public void resetSession(DbSession tr) throws RemoteException, AppException {
        fetchPhpDataService.clearStockAlerts(tr);
    }

    /**
     * Reports whether stock alerts exist. Pass the same utilizadaWeb value as to listStockAlerts
     * so the check and the listing describe the same set.
     */
    public boolean checkLicense(DbSession tr, boolean utilizadaWeb) throws RemoteException, AppException {
        return fetchPhpDataService.hasStockAlerts(tr, utilizadaWeb);
    }

    public DataTable listStockAlerts(DbSession tr, boolean utilizadaWeb) throws RemoteException, AppException {
        DataTable table = fetchPhpDataService.listStockAlerts(tr, utilizadaWeb);
        try {
            table.prepareForTransfer();
        } catch (Exception ignored) {}
        return table;
    }

    public void clearSessions(DbSession tr, Vector idProductos) throws RemoteException, AppException {
        fetchPhpDataService.markAlertsSecondList(tr, idProductos);
    }

    public void closeSessions(DbSession tr, Vector idProductos) throws RemoteException, AppException {
        fetchPhpDataService.unmarkAlertsSecondList(tr, idProductos);
    }

    /**
     * The date is read through the server-side session, so it reflects the server and not the
     * clock of the calling machine.
     */
    public DateValue getServerInfo(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.getCurrentDate(tr);
    }

    public boolean isBackupEnabled(DbSession tr, int tipoDcto) throws RemoteException, AppException {
        return fetchPhpDataService.isSiiAccepted(tr, tipoDcto);
    }

    public DocumentRef getTaxRate(DbSession tr, int idDoc) throws RemoteException, AppException {
        return dteImporter.findPurchaseDocument(tr, idDoc);
    }

    public DocumentRef getCurrencyRateByDate(DbSession tr, long nDoc, int tipo) throws RemoteException, AppException {
        return dteImporter.findInvoice(tr, nDoc, tipo);
    }

    public Vector filterDocuments(DbSession tr, Vector casiDtes) throws RemoteException, AppException {
        return dteServicio.filtrarCasiDtesNuevos(tr, casiDtes);
    }

    public int getExchangeValue(DbSession tr, long nDoc, int tipo) throws RemoteException, AppException {
        return dteImporter.findDocumentId(tr, nDoc, tipo);
    }

    public int countDocuments(DbSession tr, long rut, int dv, int tipo) throws RemoteException, AppException {
        return fetchPhpDataService.countDocuments(tr, rut, dv, tipo);
    }

    public DocumentRef getSalesDocumentRef(DbSession tr, int idDoc) throws RemoteException, AppException {
        return dteImporter.findSalesDocument(tr, idDoc);
    }

    public DocumentRef getDiscountRate(DbSession tr, long nDoc, int tipo, int idProveedor) throws RemoteException, AppException {
        return dteImporter.findPurchaseDocumentByNumber(tr, nDoc, tipo, idProveedor);
    }

    public PriceList getPriceList(DbSession tr, int listaPrecio) throws RemoteException, AppException {
        return fetchPhpDataService.getClientRequirements(tr, listaPrecio);
    }

    public SalesOptions getSalesOptionsOne(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.getSalesOptionsOne(tr);
    }

    /**
     * The five SalesOptions getters map one-to-one onto the service's five loaders. The second
     * loader is exposed under this name, the others under matching ordinal names.
     */
    public SalesOptions getDefaultSeries(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.getSalesOptionsTwo(tr);
    }

    public SalesOptions getSalesOptionsThree(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.getSalesOptionsThree(tr);
    }

    public SalesOptions getSalesOptionsFour(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.getSalesOptionsFour(tr);
    }

    public SalesOptions getSalesOptionsFive(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.getSalesOptionsFive(tr);
    }

    public StockLevel getStockLevel(DbSession tr, int idPc) throws RemoteException, AppException {
        return fetchPhpDataService.getPosConfiguration(tr, idPc);
    }

    public SupplierTerms getSupplierTerms(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return fetchPhpDataService.getDispatchDetail(tr, rut, dv);
    }

    public SupplierAddress getSupplierAddress(DbSession tr, long rut, int digVer) throws RemoteException, AppException {
        return fetchPhpDataService.getDocumentLine(tr, rut, digVer);
    }

    public CustomerTerms getCustomerTerms(DbSession tr, long rut, int digVer) throws RemoteException, AppException {
        return fetchPhpDataService.getDebitNoteDetail(tr, rut, digVer);
    }

    public SupplierInfo getSupplierInfo(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return fetchPhpDataService.getProductDetail(tr, rut, dv);
    }

    public SupplierContact getSupplierContact(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return fetchPhpDataService.getReceiptDetail(tr, rut, dv);
    }

    public SupplierBank getSupplierBank(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return fetchPhpDataService.getBankDetail(tr, rut, dv);
    }

    public CustomerInfo getCustomerInfo(DbSession tr, long rut, int dv) throws RemoteException, AppException {
        return fetchPhpDataService.getCustomerDetail(tr, rut, dv);
    }

    public ShipmentInfo getShipmentInfo(DbSession tr, int tipoDcto) throws RemoteException, AppException {
        return fetchPhpDataService.loadConfigDocVenta(tr, tipoDcto);
    }

    public LicenseInfo getLicenseInfo(DbSession tr, int tipoDcto) throws RemoteException, AppException {
        return fetchPhpDataService.loadLicenseInfo(tr, tipoDcto);
    }

    public UserRoles getUserRoles(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.loadPagosCompraConfig(tr);
    }

    public BranchList getBranchList(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.loadConfigOrdenTrabajo(tr);
    }

    public UserProfile getUserProfile(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.loadUserProfile(tr);
    }

    public VoucherType getVoucherType(DbSession tr, int tipoDcto) throws RemoteException, AppException {
        return fetchPhpDataService.loadVoucherType(tr, tipoDcto);
    }

    public UserSettings getUserSettings(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.loadUserSettings(tr);
    }

    public ContractItem getContractTerms(DbSession tr, long rutCtte, int dv, int idDoc) throws RemoteException, AppException {
        return fetchPhpDataService.loadComprobanteVentaB(tr, rutCtte, dv, idDoc);
    }

    /**
     * Contract lookups map to the service loaders by letter: getContractItem to A,
     * getContractTerms to B, getContractPrices to C, getContractDetails to D and
     * getContractSchedule to E. Only A takes no voucher id.
     */
    public ContractItem getContractItem(DbSession tr, long rutCtte, int dv) throws RemoteException, AppException {
        return fetchPhpDataService.loadComprobanteVentaA(tr, rutCtte, dv);
    }

    public ContractItem getContractPrices(DbSession tr, long rutCtte, int dv, int idDoc) throws RemoteException, AppException {
        return fetchPhpDataService.loadComprobanteVentaC(tr, rutCtte, dv, idDoc);
    }

    public ContractItem getContractDetails(DbSession tr, long rutCtte, int dv, int idDoc) throws RemoteException, AppException {
        return fetchPhpDataService.loadComprobanteVentaD(tr, rutCtte, dv, idDoc);
    }

    public ContractSchedule getContractSchedule(DbSession tr, long folioContrato, int tipo, int idCliente) throws RemoteException, AppException {
        return fetchPhpDataService.loadComprobanteVentaE(tr, folioContrato, tipo, idCliente);
    }

    public OrderLineList getOrderLineList(DbSession tr) throws RemoteException, AppException {
        return fetchPhpDataService.loadOrderLineList(tr);
    }

/**
 * RMI entry point for billing. Each method forwards to one delegate field and adds no logic of its
 * own, so validation and error handling live in the delegates. Extending UnicastRemoteObject
 * exports the instance when it is constructed. Every method takes the caller's DbSession because
 * this class holds no session of its own. An AppException from a delegate reaches the client
 * unchanged.
 */
/**
 * All delegates are created once per service instance and shared by every remote call. RMI may run
 * calls on separate threads at the same time, so any state a delegate keeps is seen by concurrent
 * callers.
 */
private CesionGenerator cesionGenerator = new CesionGenerator();
/**
 * Every configuration, pricing and lookup call from getConfigCompraSimple through
 * buildDocumentRefLabel goes through this one DteImporter.
 */
private FeriadoDao feriadoDao = new FeriadoDao();
private FolioManager folioManager = new FolioManager();
private DeliveryMethodDao deliveryMethodDao = new DeliveryMethodDao();
private FormulaAvdDao formulaAvdDao = new FormulaAvdDao();
private FuturoContactoDao futuroContactoDao = new FuturoContactoDao();
private GastoDao gastoDao = new GastoDao();
/**
 * Second dispatch-guide DAO. Calls routed here key a guide by (number, id) or (number, id, id2).
 * Calls to guiaDespachoDao use the full triple.
 */
    public facturacion.ent.ConfigCompraSimple getConfigCompraSimple(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadConfigCompraSimple(db);
    }   
    public facturacion.ent.ConfigNotaCredito getConfigNotaCredito(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadConfigNotaCredito(db);
    }   
    public facturacion.ent.ConfigNotaDebito getConfigNotaDebito(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadConfigNotaDebito(db);
    }   
    public facturacion.ent.ConfigMoneda getConfigMoneda(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadConfigMoneda(db);
    }   
    public reutil.PropertyBag getPurchaseSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return codigoSecuencia.getPropiedadesCompra(db);
    }   
    public facturacion.ent.InvoiceSettings getInvoiceSettings(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return dteImporter.loadInvoiceSettings(db,id);
    }   
    public facturacion.ent.ShippingSettings getShippingSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadShippingSettings(db);
    }   
    public facturacion.ent.CreditNoteSettings getCreditNoteSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadCreditNoteSettings(db);
    }   
    public facturacion.ent.NoteDocSettings getNoteDocSettings(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return dteImporter.loadCreditNoteDocSettings(db,id);
    }   
    /**
     * Same return type and arguments as getNoteDocSettings. The two differ only in the delegate:
     * loadDebitNoteDocSettings here, loadCreditNoteDocSettings there.
     */
    public facturacion.ent.NoteDocSettings getNoteDocSettingsByIndex(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return dteImporter.loadDebitNoteDocSettings(db,id);
    }   
    public facturacion.ent.SaleOrderSettings getSaleOrderSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadSaleOrderSettings(db);
    }   
    public facturacion.ent.QuoteSettings getQuoteSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadQuoteSettings(db);
    }   
    public facturacion.ent.PriceSettings getPriceSettings(reutil.DbSession db,int idListaPrecios,int idProducto)throws RemoteException,reutil.AppException{
      return dteImporter.loadPriceSettings(db,idListaPrecios,idProducto);
    }   
    public facturacion.ent.ClientProductPrice getClientProductPrice(reutil.DbSession db,int idCliente,int idProducto)throws RemoteException,reutil.AppException{
      return dteImporter.loadClientProductPrice(db,idCliente,idProducto);
    }   
    public facturacion.ent.ProductDetail getProductDetail(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return dteImporter.loadProductDetail(db,id);
    }   
    public facturacion.ent.ProductOptionSettings getProductOptionSettings(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadProductOptionSettings(db);
    }   
    public facturacion.ent.ClientSaleData getClientSaleData(reutil.DbSession db,int nDoc,int tipo,int idCliente)throws RemoteException,reutil.AppException{
      return dteImporter.loadClientSaleData(db,nDoc,tipo,idCliente);
    }   
    public facturacion.ent.DocumentContext getDocumentContext(reutil.DbSession db,int nDoc,int tipo)throws RemoteException,reutil.AppException{
      return dteImporter.loadDocumentContext(db,nDoc,tipo);
    }   
    public int getPatente(reutil.DbSession db,int nDoc,int tipo,int idCliente)throws RemoteException,reutil.AppException{
      try { return dteImporter.loadPatente(db,nDoc,tipo,idCliente); } catch (java.sql.SQLException e) { throw reutil.DbHelper.toAppException(db, e); }
    }   
    public facturacion.ent.NotaVenta getNotaVenta(reutil.DbSession db,long numero,int tipo,int idCliente)throws RemoteException,reutil.AppException{
      return dteImporter.loadNotaVenta(db,numero,tipo,idCliente);
    }   
    public facturacion.ent.Documento getDocumento(reutil.DbSession db,long nDoc,int id)throws RemoteException,reutil.AppException{
      return dteImporter.loadDocumento(db,nDoc,id);
    }   
    public facturacion.ent.UserCategory getUserCategory(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadUserCategory(db);
    }   
    public facturacion.ent.PricingInfo getPricingInfo(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return dteImporter.loadPricingInfo(db, id);
    }   
    public facturacion.ent.DocumentLookup getDocumentLookup(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      // Goes to loadPricingContext, not a method named after DocumentLookup.
      return dteImporter.loadPricingContext(db, id);
    }   
    public facturacion.ent.PricingDefaults getPricingDefaults(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return dteImporter.loadPricingDefaults(db);
    }   
    public reutil.PropertyBag getClientRequirements(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return codigoSecuencia.getPropiedadesCliente(db);
    }   
    public facturacion.ent.Client getClientData(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return clienteServicio.obtenerCliente(db, id);
    }   
    public facturacion.ent.Supplier getSupplierData(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return proveedorDao.getProveedor(db, id);
    }   
    public facturacion.ent.Product getProductData(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return productoDao.getProducto(db, id);
    }   
    /**
     * Differs from buildDocumentRefLabel only in the delegate, updateDetailProduct rather than
     * updateDetailProduct2. The ids and both flags pass through unchanged, and the returned text
     * is whatever the delegate builds.
     */
    public java.lang.String buildDocumentRefText(reutil.DbSession db,facturacion.ent.DocumentRef documentRef,int id,int id2,boolean flag,boolean flag2)throws RemoteException,reutil.AppException{
      return dteImporter.updateDetailProduct(db, documentRef, id, id2, flag, flag2);
    }   
    public java.lang.String buildDocumentRefLabel(reutil.DbSession db,facturacion.ent.DocumentRef documentRef,int id,int id2,boolean flag,boolean flag2)throws RemoteException,reutil.AppException{
      return dteImporter.updateDetailProduct2(db, documentRef, id, id2, flag, flag2);
    }   
    public java.util.Vector listVector(reutil.DbSession db)throws RemoteException,reutil.AppException{
      return feriadoDao.listFeriados(db);
    }   
    public facturacion.ent.Feriado getFeriado(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return feriadoDao.getFeriado(db, id);
    }   
    /**
     * Feriados, delivery methods, FormulaAvd, future contacts, gerencias, giros and client groups
     * follow one mapping. save* forwards to the delegate's update method. count* forwards to its
     * insert method and returns that int. delete* takes the row id.
     */
    public void saveFeriado(reutil.DbSession db,facturacion.ent.Feriado feriado)throws RemoteException,reutil.AppException{
      feriadoDao.updateFeriado(db, feriado);
    }   
    public int countFeriado(reutil.DbSession db,facturacion.ent.Feriado feriado)throws RemoteException,reutil.AppException{
      // Returns the int produced by insertFeriado, passed back as is.
      return feriadoDao.insertFeriado(db, feriado);
    }   
    public void deleteFeriado(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      feriadoDao.deleteFeriado(db, id);
    }   
    // best-effort rewind of the table; errors are ignored
    public reutil.DataTable fetchFolioRanges(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{DataTable stmTable=folioManager.listFoliosBySucursal(db, id);try{stmTable.rewind();}catch(Exception ignored){}return stmTable;
    }   
    /**
     * Same rewind as fetchFolioRanges, but over listFolioRanges instead of listFoliosBySucursal. A
     * null table makes rewind throw NullPointerException. The catch swallows it, so null goes back
     * to the client as is.
     */
    public reutil.DataTable fetchFolioRangesAlt(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{DataTable stmTable=folioManager.listFolioRanges(db, id);try{stmTable.rewind();}catch(Exception ignored){}return stmTable;
    }   
    public void saveFolioRange(reutil.DbSession db,facturacion.ent.FolioRange2 folioRange)throws RemoteException,reutil.AppException{
      folioManager.addFolioRange(db, folioRange);
    }   
    public void updateFolioRange(reutil.DbSession db,facturacion.ent.FolioRange2 folioRange)throws RemoteException,reutil.AppException{
      // Routes to removeFolioRange with the whole FolioRange2. No update method is called from
      // here.
      folioManager.removeFolioRange(db, folioRange);
    }   
    public void saveFolioRangeList(reutil.DbSession db,int id,java.util.Vector desdeNumeros)throws RemoteException,reutil.AppException{
      // Routes to removeFolioNumbers with id and the Vector unchanged. An empty or null Vector is
      // not checked here.
      folioManager.removeFolioNumbers(db, id, desdeNumeros);
    }   
    public java.util.Vector listDeliveryMethods(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return deliveryMethodDao.listDeliveryMethods(db, id);
    }   
    public facturacion.ent.DeliveryMethod getDeliveryMethod(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return deliveryMethodDao.getDeliveryMethod(db, id);
    }   
    public void saveDeliveryMethod(reutil.DbSession db,facturacion.ent.DeliveryMethod deliveryMethod)throws RemoteException,reutil.AppException{
      deliveryMethodDao.updateDeliveryMethod(db, deliveryMethod);
    }   
    public int countDeliveryMethod(reutil.DbSession db,facturacion.ent.DeliveryMethod deliveryMethod)throws RemoteException,reutil.AppException{
      return deliveryMethodDao.insertDeliveryMethod(db, deliveryMethod);
    }   
    public void deleteDeliveryMethod(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      deliveryMethodDao.deleteDeliveryMethod(db, id);
    }   
    public facturacion.ent.FormulaAvd getFormulaAvd(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return formulaAvdDao.getFormulaAvd(db, id);
    }   
    public int countFormulaAvd(reutil.DbSession db,facturacion.ent.FormulaAvd formulaAvd)throws RemoteException,reutil.AppException{
      return formulaAvdDao.insertFormulaAvd(db, formulaAvd);
    }   
    public void saveFormulaAvd(reutil.DbSession db,facturacion.ent.FormulaAvd formulaAvd)throws RemoteException,reutil.AppException{
      formulaAvdDao.updateFormulaAvd(db, formulaAvd);
    }   
    public void deleteFormulaAvd(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      formulaAvdDao.deleteFormulaAvd(db, id);
    }   
    public java.util.Vector listFuturoContacto(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return futuroContactoDao.listContactosCliente(db, id);
    }   
    public facturacion.ent.FuturoContacto getFuturoContacto(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return futuroContactoDao.getFuturoContacto(db, id);
    }   
    public int countFuturoContacto(reutil.DbSession db,facturacion.ent.FuturoContacto futuroContacto)throws RemoteException,reutil.AppException{
      return futuroContactoDao.insertFuturoContacto(db, futuroContacto);
    }   
    public void saveFuturoContacto(reutil.DbSession db,facturacion.ent.FuturoContacto futuroContacto)throws RemoteException,reutil.AppException{
      futuroContactoDao.updateFuturoContacto(db, futuroContacto);
    }   
    public void deleteFuturoContacto(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      futuroContactoDao.deleteFuturoContacto(db, id);
    }   
    public java.util.Vector listGastoByPayment(reutil.DbSession db,facturacion.ent.Gasto gasto,facturacion.ent.Payment payment)throws RemoteException,reutil.AppException{
      // Forwards the expense together with its payment to registerGasto and returns the Vector
      // that call yields.
      return gastoDao.registerGasto(db, gasto, payment);
    }   
    public void deleteGastoAt(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      gastoDao.deleteGasto(db, id);
    }   
    public facturacion.ent.Gasto getGasto(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return gastoDao.getGasto(db, id);
    }   
    public void saveGastoWithPayment(reutil.DbSession db,facturacion.ent.Gasto gasto,facturacion.ent.Payment payment)throws RemoteException,reutil.AppException{
      // The payment travels with the expense on update as well, matching listGastoByPayment.
      gastoDao.updateGasto(db, gasto, payment);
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
      // Reads through get. The other giro calls use update, delete and insert.
      return giroStore.get(db, id);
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
      // Takes no id and returns getPorDefecto's group. getGrupoClientesAt fetches by id.
      return grupoClientesStore.getPorDefecto(db);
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
    public void saveGuiaLists(reutil.DbSession db,long nroGuia,int tipoDocGuia,int idProveedor,java.util.Vector vecDr,java.util.Vector vecDetalles)throws RemoteException,reutil.AppException{
      guiaDespachoDao.actualizarDescuentosRecargos(db, nroGuia, tipoDocGuia, idProveedor, vecDr, vecDetalles);
    }   
    /**
     * guiaDespachoDao addresses a guide by (nroGuia, tipoDocGuia, idProveedor). The same triple selects it in
     * getGuia, getDocumentRef and deleteGuiaAt.
     */
    public boolean checkGuia(reutil.DbSession db,long nroGuia,int tipoDocGuia,int idProveedor)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.existeGuia(db, nroGuia, tipoDocGuia, idProveedor);
    }   
    public facturacion.ent.GuiaDespacho getGuia(reutil.DbSession db,long nroGuia,int tipoDocGuia,int idProveedor)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getGuia(db, nroGuia, tipoDocGuia, idProveedor);
    }   
    public facturacion.ent.DocumentRef getDocumentRef(reutil.DbSession db,long nroGuia,int tipoDocGuia,int idProveedor)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getGuiaResumen(db, nroGuia, tipoDocGuia, idProveedor);
    }   
    /**
     * Only nroGuia and id here. Suppliers are looked up without idProveedor.
     */
    public java.util.Vector listVectorByLong(reutil.DbSession db,long nroGuia,int id)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getProveedores(db, nroGuia, id);
    }   
    public void saveGuia(reutil.DbSession db,facturacion.ent.GuiaDespacho guia)throws RemoteException,reutil.AppException{
      guiaDespachoDao.modificarGuia(db, guia);
    }   
    public void deleteGuiaAt(reutil.DbSession db,long nroGuia,int tipoDocGuia,int idProveedor)throws RemoteException,reutil.AppException{
      guiaDespachoDao.eliminarGuia(db, nroGuia, tipoDocGuia, idProveedor);
    }   
    /**
     * Takes two Vectors, passed to registrarGuia in the order given. buildCotizacionRefFromVector
     * is the single-Vector form on the other DAO.
     */
    public facturacion.ent.CotizacionRef buildCotizacionRef(reutil.DbSession db,facturacion.ent.GuiaDespacho guia,java.util.Vector listNotasE,java.util.Vector vecDocsOC)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.registrarGuia(db, guia, listNotasE, vecDocsOC);
    }   
    public void applyGuia(reutil.DbSession db,long nroGuia,int tipoDoc,int idProveedor,int idDoc)throws RemoteException,reutil.AppException{
      // applyGuia and applyGuiaAlt take identical arguments and differ only in the delegate:
      // relacionarDocumento here, desrelacionarDocumento there.
      guiaDespachoDao.relacionarDocumento(db, nroGuia, tipoDoc, idProveedor, idDoc);
    }   
    public void applyGuiaAlt(reutil.DbSession db,long nroGuia,int tipoDoc,int idProveedor,int idDocRel)throws RemoteException,reutil.AppException{
      guiaDespachoDao.desrelacionarDocumento(db, nroGuia, tipoDoc, idProveedor, idDocRel);
    }   
    public java.util.Vector listVectorByInt(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getGuiasPendientes(db, id);
    }   
    public java.util.Vector listForDocumentRef(reutil.DbSession db,facturacion.ent.DocumentRef documentRef)throws RemoteException,reutil.AppException{
      return guiaDespachoDao.getGuiasRelacionadas(db, documentRef);
    }   
    public void revertGuia(reutil.DbSession db,long nroGuia,int tipoDocGuia,int idProveedor,int nuevoNum)throws RemoteException,reutil.AppException{
      // Routes to cambiarNumero. nuevoNum comes after the guide key (nroGuia, tipoDocGuia, idProveedor).
      guiaDespachoDao.cambiarNumero(db, nroGuia, tipoDocGuia, idProveedor, nuevoNum);
    }   
    public void finishGuia(reutil.DbSession db,long nroGuia,int tipoDocGuia,int idProveedor,int nuevoTipoGuia)throws RemoteException,reutil.AppException{
      // Routes to cambiarTipo with the same argument layout as revertGuia.
      guiaDespachoDao.cambiarTipo(db, nroGuia, tipoDocGuia, idProveedor, nuevoTipoGuia);
    }   
    public void applyDetalleDocumento(reutil.DbSession db,facturacion.ent.DetalleDocumento detalle,int id,boolean cambiarDescripcion)throws RemoteException,reutil.AppException{
      // cambiarDescripcion and id go unchanged to cambiarProducto along with the detail.
      guiaDespachoDao.cambiarProducto(db, detalle, id, cambiarDescripcion);
    }   
    public void closeGuia(reutil.DbSession db,long nroGuia,int tipoDocGuia,int idProveedor,int facturada)throws RemoteException,reutil.AppException{
      // Routes to setFacturada with the guide key followed by facturada.
      guiaDespachoDao.setFacturada(db, nroGuia, tipoDocGuia, idProveedor, facturada);
    }   
    /**
     * Reception-guide calls share the key (guideNumber, guideType). This one calls markWorked.
     */
    public void applyAmount(reutil.DbSession db,int guideNumber,int guideType,int worked)throws RemoteException,reutil.AppException{
      receptionGuideDao.markWorked(db, guideNumber, guideType, worked);
    }   
    /**
     * addAmount, subtractAmount and setAmount forward the quantity untouched, with no null, sign or
     * scale check here. Their delegates are updateReprocessQuantity, updateDetailQuantity and
     * addDetail respectively.
     */
    public void addAmount(reutil.DbSession db,int guideNumber,int guideType,int itemNumber,java.math.BigDecimal newQty)throws RemoteException,reutil.AppException{
      receptionGuideDao.updateReprocessQuantity(db, guideNumber, guideType, itemNumber, newQty);
    }   
    public void subtractAmount(reutil.DbSession db,int guideNumber,int guideType,int itemNumber,java.math.BigDecimal newQty)throws RemoteException,reutil.AppException{
      receptionGuideDao.updateDetailQuantity(db, guideNumber, guideType, itemNumber, newQty);
    }   
    public void setAmount(reutil.DbSession db,int guideNumber,int guideType,int productId,java.math.BigDecimal qty)throws RemoteException,reutil.AppException{
      receptionGuideDao.addDetail(db, guideNumber, guideType, productId, qty);
    }   
    public void resetAmount(reutil.DbSession db,int guideNumber,int guideType,int itemNumber)throws RemoteException,reutil.AppException{
      // Calls deleteDetail for the same (guideNumber, guideType, itemNumber) key used by the amount methods.
      receptionGuideDao.deleteDetail(db, guideNumber, guideType, itemNumber);
    }   
    public int countAmounts(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      // Returns nextNumber's value for id.
      return receptionGuideDao.nextNumber(db, id);
    }   
    public facturacion.ent.ReceptionGuide getReceptionGuide(reutil.DbSession db,int guideNumber,int guideType)throws RemoteException,reutil.AppException{
      return receptionGuideDao.getGuide(db, guideNumber, guideType);
    }   
    public int countReceptionGuide(reutil.DbSession db,int guideNumber,int guideType)throws RemoteException,reutil.AppException{
      // Returns getClientArea's int for the (guideNumber, guideType) guide.
      return receptionGuideDao.getClientArea(db, guideNumber, guideType);
    }   
    public java.util.Vector listReceptionGuides(reutil.DbSession db,int id)throws RemoteException,reutil.AppException{
      return receptionGuideDao.getAvailableDetails(db, id);
    }   
    public void saveReceptionGuide(reutil.DbSession db,facturacion.ent.ReceptionGuide receptionGuide)throws RemoteException,reutil.AppException{
      // Calls addGuide. updateReceptionGuide is the path to updateGuide.
      receptionGuideDao.addGuide(db, receptionGuide);
    }   
    public void deleteReceptionGuideAt(reutil.DbSession db,int guideNumber,int guideType)throws RemoteException,reutil.AppException{
      // Calls annulGuide. finishReceptionGuide is the method that calls deleteGuide.
      receptionGuideDao.annulGuide(db, guideNumber, guideType);
    }   
    public void applyReceptionGuideWith(reutil.DbSession db,int number,int guideType,reutil.DateValue fechaEmision)throws RemoteException,reutil.AppException{
      // Pairs with resetReceptionGuide, which calls deleteAnnulledGuide with the same number and guideType.
      // fechaEmision is forwarded without a check.
      receptionGuideDao.addAnnulledGuide(db, number, guideType, fechaEmision);
    }   
    public void resetReceptionGuide(reutil.DbSession db,int number,int guideType)throws RemoteException,reutil.AppException{
      receptionGuideDao.deleteAnnulledGuide(db, number, guideType);
    }   
    public void updateReceptionGuide(reutil.DbSession db,facturacion.ent.ReceptionGuide receptionGuide)throws RemoteException,reutil.AppException{
      receptionGuideDao.updateGuide(db, receptionGuide);
    }   
    public void saveCruceGuiaRecepcion(reutil.DbSession db,facturacion.ent.CruceGuiaRecepcion cruce)throws RemoteException,reutil.AppException{
      receptionGuideDao.assignDelivery(db, cruce);
    }   
    public void applyReceptionGuideAlt(reutil.DbSession db,int oldNum,int tipoDoc,int newNum)throws RemoteException,reutil.AppException{
      // Calls changeNumber. newNum follows the (oldNum, tipoDoc) guide key.
      receptionGuideDao.changeNumber(db, oldNum, tipoDoc, newNum);
    }   
    public void finishReceptionGuide(reutil.DbSession db,int guideNumber,int guideType)throws RemoteException,reutil.AppException{
      receptionGuideDao.deleteGuide(db, guideNumber, guideType);
    }   
    public long getLong(reutil.DbSession db, int id)throws RemoteException,reutil.AppException{
      // Returns obtenerMontoNoFacturado's long for id.
      return guiaDespachoDao2.obtenerMontoNoFacturado(db,id);
    }   
    public void applyLongAmount(reutil.DbSession db,long numero,int tipo,int nItem,java.math.BigDecimal cantEntregada)throws RemoteException,reutil.AppException{
      // Guide key (numero, tipo, nItem) with the delivered amount forwarded untouched.
      guiaDespachoDao2.actualizarCantidadEntregada(db, numero, tipo, nItem, cantEntregada);
    }   
    public java.lang.String getText(reutil.DbSession db,int idDocVta,int maxCaracteres)throws RemoteException,reutil.AppException{
      return guiaDespachoDao2.getNumerosDocumento(db, idDocVta, maxCaracteres);
    }   
    public void applyVector(reutil.DbSession db,java.util.Vector docs,int id)throws RemoteException,reutil.AppException{
      // Calls cambiarModalidad with the Vector and id as given.
      guiaDespachoDao2.cambiarModalidad(db, docs, id);
    }   
    public void applyLong(reutil.DbSession db,long numGD,int tipoGD,int idCliente)throws RemoteException,reutil.AppException{
      // Calls cambiarCliente. idCliente follows the (numGD, tipoGD) guide key.
      guiaDespachoDao2.cambiarCliente(db, numGD, tipoGD, idCliente);
    }   
    public void transferDetalleRef(reutil.DbSession db,facturacion.ent.DetalleRef referencia,facturacion.ent.DetalleRef referenciado,java.math.BigDecimal cantRelacionada)throws RemoteException,reutil.AppException{
      // transferDetalleRef and reverseDetalleRef take identical arguments and differ only in the
      // delegate: relacionarCantidad here, relacionarCantidadDoc there. referencia and referenciado
      // keep the order the caller gives.
      guiaDespachoDao2.relacionarCantidad(db, referencia, referenciado, cantRelacionada);
    }   
    public void reverseDetalleRef(reutil.DbSession db,facturacion.ent.DetalleRef referencia,facturacion.ent.DetalleRef referenciado,java.math.BigDecimal cantRelacionada)throws RemoteException,reutil.AppException{
      guiaDespachoDao2.relacionarCantidadDoc(db, referencia, referenciado, cantRelacionada);
    }   
    public void applyDetalleRef(reutil.DbSession db,facturacion.ent.DetalleRef detalleRef,java.math.BigDecimal cantRelacionada)throws RemoteException,reutil.AppException{
      // One detail and one amount. processVector is the Vector form that calls cuadrarDetalles.
      guiaDespachoDao2.cuadrarDetalle(db, detalleRef, cantRelacionada);
    }   
    public void processVector(reutil.DbSession db,java.util.Vector detsGD)throws RemoteException,reutil.AppException{
      // processVector and processVectorAlt pass the same Vector to cuadrarDetalles and
      // descuadrarDetalles respectively.
      guiaDespachoDao2.cuadrarDetalles(db, detsGD);
    }   
    public void processVectorAlt(reutil.DbSession db,java.util.Vector detsGD)throws RemoteException,reutil.AppException{
      guiaDespachoDao2.descuadrarDetalles(db, detsGD);
    }   
    public void processVectorThird(reutil.DbSession db,java.util.Vector relaciones)throws RemoteException,reutil.AppException{
      // Calls eliminarRelaciones with the Vector as given.
      guiaDespachoDao2.eliminarRelaciones(db, relaciones);
    }   
    public long getLongByPair(reutil.DbSession db,int tipoFolio,int idSuc)throws RemoteException,reutil.AppException{
      // Returns the long from generarFolio for (tipoFolio, idSuc).
      return guiaDespachoDao2.generarFolio(db, tipoFolio, idSuc);
    }   
    public reutil.OrdenCompraInfo getRecordSet(reutil.DbSession db,java.util.Vector docsGD)throws RemoteException,reutil.AppException{
      // The RecordSet comes from getOrdenCompra for the given Vector.
      return guiaDespachoDao2.getOrdenCompra(db, docsGD);
    }   
    public facturacion.ent.GuiaDespacho getGuiaByLong(reutil.DbSession db,long numGD,int id)throws RemoteException,reutil.AppException{
      return guiaDespachoDao2.obtenerGuia(db, numGD, id);
    }   
    public facturacion.ent.GuiaDespacho getGuiaAlt(reutil.DbSession db,long numGD,int id)throws RemoteException,reutil.AppException{
      // getGuiaByLong and getGuiaAlt share the (numGD, id) key. This one calls obtenerEncabezado,
      // the other obtenerGuia.
      return guiaDespachoDao2.obtenerEncabezado(db, numGD, id);
    }   
    public void updateGuiaAlt(reutil.DbSession db,facturacion.ent.GuiaDespacho guia)throws RemoteException,reutil.AppException{
      guiaDespachoDao2.actualizarGuia(db, guia);
    }   
    public void applyGuiaList(reutil.DbSession db,long nGD,int tipoGD,int nItem,java.util.Vector series)throws RemoteException,reutil.AppException{
      // Calls actualizarSeries with the Vector for the guide (nGD, tipoGD, nItem).
      guiaDespachoDao2.actualizarSeries(db, nGD, tipoGD, nItem, series);
    }   
    /**
     * Only two keys (numGD, id), routed to guiaDespachoDao2. deleteGuiaAt needs three and goes to
     * guiaDespachoDao.
     */
    public void finishLong(reutil.DbSession db,long numGD,int id)throws RemoteException,reutil.AppException{
      guiaDespachoDao2.eliminarGuia(db, numGD, id);
    }   
    /**
     * Single-Vector form of buildCotizacionRef, routed to guiaDespachoDao2.registrarGuia instead of
     * guiaDespachoDao.
     */
    public facturacion.ent.CotizacionRef buildCotizacionRefFromVector(reutil.DbSession db,facturacion.ent.GuiaDespacho guia,java.util.Vector abonos)throws RemoteException,reutil.AppException{
      return guiaDespachoDao2.registrarGuia(db, guia, abonos);
    }   
    public void resetLong(reutil.DbSession db,long nGD,int tipoGD,int idGD)throws RemoteException,reutil.AppException{
      // Calls relacionarDoc on guiaDespachoDao2 with three keys. applyGuia calls the guiaDespachoDao
      // method relacionarDocumento with four.
      guiaDespachoDao2.relacionarDoc(db, nGD, tipoGD, idGD);
    }   
    public void applyVectorFlag(reutil.DbSession db,java.util.Vector docs,int id,boolean marcar)throws RemoteException,reutil.AppException{
      // Calls relacionarDocs with the Vector, id and marcar as given.
      guiaDespachoDao2.relacionarDocs(db, docs, id, marcar);
    }   
    public void applyLongFlag(reutil.DbSession db,long nGD,int tipoGD,int idSucursal,boolean refresarSucursal)throws RemoteException,reutil.AppException{
      // Calls cambiarSucursalCliente with the guide key and refresarSucursal unchanged.
      guiaDespachoDao2.cambiarSucursalCliente(db, nGD, tipoGD, idSucursal, refresarSucursal);
    }

// Remote implementation: each method forwards the remote call to the service or DAO field that owns the work.

    /**
     * Every collaborator is built once, together with this remote object, and every remote call
     * shares it. RMI can run calls from several clients on separate threads at the same time, so
     * any state kept inside these objects is reached concurrently.
     */
    private UnusedPlaceholder impuestoStore = new UnusedPlaceholder();
    private ClienteDetalleLoader clienteDetalleLoader = new ClienteDetalleLoader();
    private CompRemuDao compRemuDao = new CompRemuDao();
    private ComprobanteDao comprobanteDao = new ComprobanteDao();
    private EmptyHolder budgetService = new EmptyHolder();
    private EmptyMarker bancoStore = new EmptyMarker();
    private GuiaDespachoDao2 guiaDespachoDao2 = new GuiaDespachoDao2();
    private HerramientaStore herramientaStore = new HerramientaStore();
    private ImageStore imageStore = new ImageStore();
    private PrintQueue printQueue = new PrintQueue();
    private PrinterDao printerDao = new PrinterDao();
    private TaxDataAccess taxDataAccess = new TaxDataAccess();
    private IngresoEquipoDao ingresoEquipoDao = new IngresoEquipoDao();
    private InvoiceRepository invoiceRepository = new InvoiceRepository();
    private LibroBoletaService libroBoletaService = new LibroBoletaService();
    private LibroCompraDb libroCompraDb = new LibroCompraDb();
    private GuiaBookService guiaBookService = new GuiaBookService();
    private BookQueries bookQueries = new BookQueries();

    /* ***************************************
     * ******************   Clase: GuiaDespachoDao2
     * *************************************************/
    public void saveDetailTotals(DbSession conn, long nGD, int tipoGD, int idDocRel) 
	throws RemoteException, AppException {
	// The remote name and the delegated call differ: what runs is desrelacionarDoc, with the
	// same arguments in the same order. No method in this class opens, commits or closes the
	// DbSession, so the caller owns the work done on the session it passes in.
	this.guiaDespachoDao2.desrelacionarDoc(conn,nGD,tipoGD,idDocRel);
    }

    public void pushLineBatch(DbSession conn, Vector docs, int ctaCte, boolean marcar)  
	throws RemoteException, AppException  {
	// The whole docs Vector goes to desrelacionarDocs in one call, so nothing here splits it
	// per document. marcar is forwarded untouched.
	this.guiaDespachoDao2.desrelacionarDocs(conn,docs,ctaCte,marcar);
    }
 
    public DataTable getLineSafe(DbSession conn, int idDocVta) 
	throws RemoteException, AppException {
	// If getTablaDocsAsociados returns null, rewind throws a NullPointerException. The empty
	// catch absorbs it, so null reaches the caller unchanged.
	DataTable dtLocal=this.guiaDespachoDao2.getTablaDocsAsociados(conn,idDocVta);
	// the table is rewound before it is returned; a failure there is ignored
	try {
	    dtLocal.rewind();
	} catch (Exception e) {}
	return dtLocal;
    }

    public void setFacturada(DbSession conn, long id, int tipoGD, int facturada) 
	throws RemoteException, AppException {
	this.guiaDespachoDao2.setFacturada(conn,id,tipoGD,facturada);
    }

    public void cancelLine(DbSession conn, long numero, int tipo, int tbPublicas) 
	throws RemoteException, AppException {
	// cancelLine runs anularGuia, and removeLine below runs desanularGuia. The remote names do not
	// mirror those two calls.
	this.guiaDespachoDao2.anularGuia(conn,numero,tipo,tbPublicas);
    }

    public void removeLine(DbSession conn, long nGD, int tipoGD) 
	throws RemoteException, AppException {
	this.guiaDespachoDao2.desanularGuia(conn,nGD,tipoGD);
    }

    public void addLine(DbSession conn, long nGD, int tipoGD, 
			DateValue fecha, int idSuc, int idCli)  
	throws RemoteException, AppException  {
	// This runs registrarNula. fecha and idSuc are forwarded exactly as given.
	this.guiaDespachoDao2.registrarNula(conn,nGD,tipoGD,fecha,idSuc,idCli);
    }

    public Vector listLines(DbSession conn, int idCli)  
	throws RemoteException, AppException  {
	return this.guiaDespachoDao2.getGuiasPorFacturar(conn,idCli);
    }

    public boolean checkLine(DbSession conn, GuiaDespacho guia, long nCot, int tipoDoc)
	throws RemoteException, AppException {
	// The boolean from verificarCantidades is returned as is. This method only reports it and does not
	// act on a false answer.
	return this.guiaDespachoDao2.verificarCantidades(conn,guia,nCot,tipoDoc);
    }

    public Vector findByQuery(DbSession conn, DocumentRef docRef) 
	throws RemoteException, AppException {
	return this.guiaDespachoDao2.getRefsGuias(conn,docRef);
    }

    public void lockLine(DbSession conn, long nGD, int tipoGD, int nuevoN) 
	throws RemoteException, AppException {
	// This takes the same parameters as saveDetailTotals, but it calls cambiarNumero, while
	// saveDetailTotals calls desrelacionarDoc. Swapping the two changes which DAO operation
	// runs.
	this.guiaDespachoDao2.cambiarNumero(conn,nGD,tipoGD,nuevoN);
    }

    public void adjustLine(DbSession conn, long nGD, int tipoGD, int nuevo, 
			   boolean dejarNula, int idCliente) 
	throws RemoteException, AppException {
	// nuevo and dejarNula reach cambiarNumeroDejandoNula unchanged, together with idCliente.
	this.guiaDespachoDao2.cambiarNumeroDejandoNula(conn,nGD,tipoGD,nuevo,dejarNula,idCliente);
    }

    public void deleteLineRow(DbSession conn, long nGD, int tipoGD, int nuevo) 
	throws RemoteException, AppException {
	// deleteLineRow runs cambiarTipo, not a row deletion. nuevo is passed in the position that
	// call takes after tipoGD.
	this.guiaDespachoDao2.cambiarTipo(conn,nGD,tipoGD,nuevo);
    }

    public Vector searchQuery(DbSession conn, DocumentRef fact, boolean pagadoA) 
	throws RemoteException, AppException  {
	return this.guiaDespachoDao2.getDetallesPendientesGuia(conn,fact,pagadoA);
    }

    /* ***************************************
     * ******************   Clase: HerramientaStore
     * *************************************************/
    public DataTable getHeader(DbSession conn, int estado, int tipo) 
	throws RemoteException, AppException {
	// This is the same rewind-and-return pattern as getLineSafe. A null table comes back as null,
	// and any other failure in rewind is dropped without a second attempt.
	DataTable data=this.herramientaStore.list(conn,estado,tipo);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public facturacion.ent.Herramienta getHeaderById(DbSession conn, int id)
	throws RemoteException, AppException {
	return this.herramientaStore.get(conn,id);
    }

    public void saveDocument(DbSession conn, facturacion.ent.Herramienta herramienta) 
	throws RemoteException, AppException  {
	this.herramientaStore.update(conn,herramienta);
    }

    public int insertDocument(DbSession conn, facturacion.ent.Herramienta herramienta) 
	throws RemoteException, AppException  {
	return this.herramientaStore.insert(conn,herramienta);
    }

    public void deleteDocument2(DbSession conn, int id) 
	throws RemoteException, AppException  {
	this.herramientaStore.delete(conn,id);
    }

    /* *************************************** 
     * ******************   clase  :
     * ImageStore(firmas e imagenes de producto) 
     * **************************************************
     */
    public FileDocument getRecord (DbSession con,long id) 
	throws RemoteException, AppException {
	// The signature methods and both image sections below all go through the same ImageStore
	// instance.
	return this.imageStore.getSignature(con,id);
    }

    public long createRecord(DbSession con, int idEmpleado, FileDocument firmaDoc)
	throws RemoteException, AppException  {
	return this.imageStore.saveSignature(con,idEmpleado,firmaDoc);
    }

    public void removeRecord(DbSession con, int idEmpleado)
	throws RemoteException, AppException  {
	this.imageStore.deleteSignature(con,idEmpleado);
    }

    public FileDocument getRecordByKey(DbSession con,long id) 
	throws RemoteException, AppException {
	return this.imageStore.getProductImage(con,id);
    }

    public FileDocument getRecordByRef(DbSession con,long codProducto) 
	throws RemoteException, AppException {
	return this.imageStore.getProductMiniImage(con,codProducto);
    }

    public void updateRecord(DbSession con, int idProducto, FileDocument productImage)
	throws RemoteException, AppException {
	// updateRecord calls addProductImage, with idProducto as the key argument.
	this.imageStore.addProductImage(con,idProducto,productImage);
    }

    public void saveRecords(DbSession con, Vector codigosProd, FileDocument productImage)
	throws RemoteException, AppException  {
	// One productImage record is passed together with the whole codigosProd Vector, in a single
	// addProductImages call.
	this.imageStore.addProductImages(con,codigosProd,productImage);
    }

    public void resetRecord(DbSession con, int idProducto, int numero) 
	throws RemoteException, AppException {
	this.imageStore.deleteProductImage(con,idProducto,numero);
    }

    /* *************************************** 
     * ******************   clase  :
     * ImageStore(empleadoImage) 
     * **************************************************
     */
    public FileDocument getRecordAlt(DbSession con,long idEmpleado) 
	throws RemoteException, AppException {
	// idEmpleado is handed to getEmployeeImage, so this lookup reads the
	// employee-image side of the store.
	return this.imageStore.getEmployeeImage(con,idEmpleado);
    }

    public FileDocument getRecordLatest(DbSession con,long idEmpleado) 
	throws RemoteException, AppException {
	return this.imageStore.getEmployeeMiniImage(con,idEmpleado);
    }

    public void setRecord(DbSession con, int idEmpleado, FileDocument empImage)
	throws RemoteException, AppException {
	this.imageStore.addEmployeeImage(con,idEmpleado,empImage);
    }
    
    public void clearRecord(DbSession con, int idEmpleado, int numero)
	throws RemoteException, AppException {
	this.imageStore.deleteEmployeeImage(con,idEmpleado,numero);
    }

    /* ***************************************
     * ******************  Clase 
     * :PrintQueue 
     * *************************************************
     */
    public void saveItem(DbSession con, Item itemImpresionPendiente)  
	throws RemoteException, AppException  {
	// The Item is queued through insertPendingPrint. loadItemsFor below takes from that same
	// pending queue.
	this.printQueue.insertPendingPrint(con,itemImpresionPendiente);
    }

    public Item loadItemsFor(DbSession con, Vector imprimirEn) 
	throws RemoteException, AppException  {
	// The imprimirEn Vector goes in and a single Item comes back, whatever takePendingPrint returns for
	// it.
	return this.printQueue.takePendingPrint(con,imprimirEn);
    }


    /* ***************************************
     * ******************  Clase 
     * :PrinterDao 
     * *************************************************
     */
    public Vector listAllEntries(DbSession con)
	throws RemoteException, AppException {
	// One PrinterDao serves both the printer entries here and the code entries in the next block.
	// The two sets use separate DAO methods.
	return this.printerDao.listPrinters(con);
    }

    public Printer getEntry (DbSession con, int prtId)  
	throws RemoteException, AppException {
	return this.printerDao.getPrinter(con,prtId);
    }

    public String getEntryName (DbSession con, int prtId)  
	throws RemoteException, AppException {
	return this.printerDao.getPrinterName(con,prtId);
    }

    public int addEntry(DbSession con, Printer printer)  
	throws RemoteException, AppException {
	return this.printerDao.addPrinter(con,printer);
    }

    public void updateEntry(DbSession con, Printer printer)  
	throws RemoteException, AppException {
	this.printerDao.updatePrinter(con,printer);
    }

    public void removeEntry(DbSession con, int prtId)  
	throws RemoteException, AppException {
	this.printerDao.deletePrinter(con,prtId);
    }

    /* ***************************************
     * ******************  Clase 
     * :PrinterDao (codigos)
     * *************************************************
     */
    public Vector listEntries(DbSession con)
	throws RemoteException, AppException {
	return this.printerDao.listCodes(con);
    }

    public CodImp getEntryDetail(DbSession con, int cdId)  
	throws RemoteException, AppException {
	return this.printerDao.getCode(con,cdId);
    }

    public int addEntryDetail(DbSession con, CodImp cod)  
	throws RemoteException, AppException {
	return this.printerDao.addCode(con,cod);
    }

    public void updateEntryDetail(DbSession con, CodImp cod)  
	throws RemoteException, AppException {
	this.printerDao.updateCode(con,cod);
    }

    public void removeEntryDetail(DbSession con, int cdId) 
	throws RemoteException, AppException {
	this.printerDao.deleteCode(con,cdId);
    }

   /* ***************************************
     * ******************  Clase 
     * :TaxDataAccess
     * *************************************************
     */
    public DataTable prepareBatch(DbSession conn, int usadoEn, int tipo)
	throws RemoteException, AppException {
	// Rewind failures are swallowed here as in getLineSafe, and a null table from listTaxes is
	// returned as null.
	DataTable data=this.taxDataAccess.listTaxes(conn,usadoEn,tipo);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public Impuesto getLabel(DbSession con, int codImpuesto) 
	throws RemoteException, AppException {
	return this.taxDataAccess.getTax(con,codImpuesto);
    }

    public String getLabelText(DbSession con, int codImpuesto) 
	throws RemoteException, AppException {
	return this.taxDataAccess.getTaxName(con,codImpuesto);
    }

    /**
     * This is the only tax lookup keyed by a String code; the others take an int codImpuesto.
     */
    public String findLabelByCode(DbSession con, String codImpuesto) 
	throws RemoteException, AppException {
	return this.taxDataAccess.getTaxDescriptionByCode(con,codImpuesto);
    }

    public String getLabelDescription(DbSession con, int codImpuesto) 
	throws RemoteException, AppException {
	return this.taxDataAccess.getTaxDescription(con,codImpuesto);
    }

    public int addTax(DbSession con, Impuesto impuesto) 
	throws RemoteException, AppException {
	return this.taxDataAccess.addTax(con,impuesto);
    }

    public void updateLabel(DbSession con, Impuesto impuesto) 
	throws RemoteException, AppException {
	this.taxDataAccess.updateTax(con,impuesto);
    }

    public void removeLabel(DbSession con, int codigoImpuesto) 
	throws RemoteException, AppException {
	this.taxDataAccess.removeTax(con,codigoImpuesto);
    }

   /* ***************************************
     * ******************  Clase :TaxDataAccess (valores)
     * *************************************************
     */
    public facturacion.ent.StatusRecord getStatus(DbSession con, int idImpuesto, DateValue fechaDesde) 
	throws RemoteException, AppException {
	// idImpuesto and fechaDesde are the lookup pair handed to getTaxValue.
	return this.taxDataAccess.getTaxValue(con,idImpuesto,fechaDesde);
    }

    public DataTable initStatus(DbSession con) 
	throws RemoteException, AppException {
	// Rewind failures are swallowed, so a null result from listTaxValues reaches the caller as
	// null.
	DataTable dt =this.taxDataAccess.listTaxValues(con);
	try {
	    dt.rewind();
	} catch (Exception e) {}
	return dt;
    }

    public void addStatus(DbSession con, facturacion.ent.StatusRecord taxValue) 
	throws RemoteException, AppException {
	this.taxDataAccess.addTaxValue(con,taxValue);
    }

    public void updateStatus(DbSession con, facturacion.ent.StatusRecord taxValue) 
	throws RemoteException, AppException {
	this.taxDataAccess.updateTaxValue(con,taxValue);
    }


    /* ***************************************
     * ******************  Clase :IngresoEquipoDao
     * *************************************************
     */
    public void resetCounter(DbSession conn, int numero, int tpmh) 
	throws RemoteException, AppException {
	// resetCounter runs setTpmh with numero and tpmh.
	this.ingresoEquipoDao.setTpmh(conn,numero,tpmh);
    }

    public DataTable openCounter(DbSession conn, int codEquipo) 
	throws RemoteException, AppException  {
	// A null table from listIngresosByEquipo passes through; the NullPointerException from rewind
	// lands in the empty catch.
	DataTable data=this.ingresoEquipoDao.listIngresosByEquipo(conn,codEquipo);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }
    
    public DataTable closeCounter(DbSession conn, int codEquipo)
	throws RemoteException, AppException  {
	// The reportHistorial result is rewound the same way, and null is passed back unchanged.
	DataTable data=this.ingresoEquipoDao.reportHistorial(conn,codEquipo);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public Counter getCounter(DbSession con, int numero) 
	throws RemoteException, AppException {
	return this.ingresoEquipoDao.findIngreso(con,numero);
    }

    public void setCounterValue(DbSession con, int numero, DateValue fecha) 
	throws RemoteException, AppException {
	// setCounterValue runs anularPorNumero with the given fecha.
	this.ingresoEquipoDao.anularPorNumero(con,numero,fecha);
    }

    public void deleteCounter(DbSession con, int numero) 
	throws RemoteException, AppException {
	// deleteCounter runs desanular.
	this.ingresoEquipoDao.desanular(con,numero);
    }

     public void moveCounter(DbSession conn, int numeroNuevo, int numeroAnterior)
	throws RemoteException, AppException {
	// moveCounter runs renumber with numeroNuevo and numeroAnterior.
	this.ingresoEquipoDao.renumber(conn,numeroNuevo,numeroAnterior);
    }

    public int addCounter(DbSession con, Counter ingresoEquipo) 
	throws RemoteException, AppException {
	return this.ingresoEquipoDao.insertIngreso(con,ingresoEquipo);
    }

    public void updateCounter(DbSession con, Counter ingresoEquipo) 
	throws RemoteException, AppException {
	this.ingresoEquipoDao.updateIngreso(con,ingresoEquipo);
    }

    public void activateCounter(DbSession con, int numero) 
	throws RemoteException, AppException {
	// activateCounter runs deleteIngreso. The remote name and the DAO call differ here as well.
	this.ingresoEquipoDao.deleteIngreso(con,numero);
    }

    /* ********************************************************
     * ******************  Clase :InvoiceRepository
     * *********************************************************/
    public void saveBatchLines(DbSession con, long nInvoice, int tipoDoc, 
			       int idProveedor, Vector conceptosDoc, Vector detalles)
	throws RemoteException, AppException  {
	// conceptosDoc and detalles go together to replaceInvoiceDetails, keyed by nInvoice, tipoDoc and idProveedor.
	this.invoiceRepository.replaceInvoiceDetails(con,nInvoice,tipoDoc,idProveedor,conceptosDoc,detalles);
    }

    public void applyAmount(DbSession conn, long nInvoice, int tipoDoc, int idProveedor, 
			    BigDecimal factorConv)
	throws RemoteException, AppException  {
	// factorConv is passed to setConversionFactor unchanged.
	this.invoiceRepository.setConversionFactor(conn,nInvoice,tipoDoc,idProveedor,factorConv);
    }

    public void setFlag(DbSession conn, long nInvoice, int tipoDoc, boolean llego)
	throws RemoteException, AppException  {
	// llego is forwarded to setArrived.
	this.invoiceRepository.setArrived(conn,nInvoice,tipoDoc,llego);
    }

    public void toggleFlag(DbSession conn, long nInvoice, int tipoDoc, boolean embarcada)
	throws RemoteException, AppException  {
	// embarcada is forwarded to setShipped.
	this.invoiceRepository.setShipped(conn,nInvoice,tipoDoc,embarcada);
    }

    
    public boolean verifyCode(DbSession con, String numeroRef, int tipoDoc, int idProveedor) 
	throws RemoteException, AppException {
	// This returns hasReference's answer for numeroRef, tipoDoc and idProveedor.
	return this.invoiceRepository.existsByReference(con,numeroRef,tipoDoc,idProveedor);
    }

    public TaxDocument getVoucher (DbSession con, long numero, int tipo)
	throws RemoteException, AppException {
	return this.invoiceRepository.findInvoice(con,numero,tipo);
    }

    public TaxDocument getVoucherById (DbSession con, int id)
	throws RemoteException, AppException {
	return this.invoiceRepository.findInvoiceById(con,id);
    }

    public Vector findVouchers(DbSession con, String numero, int codTipoDoc)  
	throws RemoteException, AppException  {
	return this.invoiceRepository.listProviderIds(con,numero,codTipoDoc);
    }
    
    public DocumentRef findVoucherFilter(DbSession conn,String numeroRef, int tipo, int idProveedor)
	throws RemoteException, AppException{
	return this.invoiceRepository.findInvoiceByReference(conn,numeroRef,tipo,idProveedor);
    }
	
    public int countVouchers (DbSession con, long numero, int tipo)
	throws RemoteException, AppException {
	// The int comes from findInvoiceId for the numero and tipo pair. Nothing is counted here.
	return this.invoiceRepository.findInvoiceId(con,numero,tipo);
    }

    public void saveVoucher (DbSession con, TaxDocument edited) 
	throws RemoteException, AppException {
	this.invoiceRepository.updateInvoice(con,edited);
    }

    public void cancelVoucher(DbSession con, long numero, int tipo)  
	throws RemoteException, AppException  {
	this.invoiceRepository.deleteInvoice(con,numero,tipo);
    }

    public long postVoucher(DbSession con, TaxDocument invoice, Vector payments, 
			    Vector pasDoc, Vector documentosEx)
	throws RemoteException, AppException {
	// The header and the three detail Vectors go to addInvoice in one call. The returned long is
	// that call's result.
	return this.invoiceRepository.addInvoice(con,invoice,payments,pasDoc,documentosEx);
    }

    public void setVoucherLong(DbSession conn, long numero, int tipo, long nuevoNumero)
	throws RemoteException, AppException {
	// nuevoNumero is passed to renumberInvoice as its last argument.
	this.invoiceRepository.renumberInvoice(conn,numero,tipo,nuevoNumero);
    }
    
    public void setVoucherText(DbSession conn, long numero, int tipo, String numeroRefNuevo)
	throws RemoteException, AppException {
	// numeroRefNuevo is passed to updateReference as its last argument.
	this.invoiceRepository.updateReference(conn,numero,tipo,numeroRefNuevo);
    }

    public void setEntryFlag(DbSession conn, DetalleDocumento labraDetalle, int folio, 
			     boolean bInsertarAreaNegocio)
	throws RemoteException, AppException {
	// bInsertarAreaNegocio is forwarded to updateDetail along with the folio.
	this.invoiceRepository.updateDetail(conn,labraDetalle,folio,bInsertarAreaNegocio);
    }

    public void updateTotalsFlag(DbSession con, long nInvoice, int tipoDoc, int nItem, int numeroViejo, 
				 int numeroNuevo, boolean insertar)   
	throws RemoteException, AppException {
	// nItem, numeroViejo, numeroNuevo and insertar are passed to updateDetailProduct in that order.
	this.invoiceRepository.updateDetailProduct(con,nInvoice,tipoDoc,nItem,numeroViejo,numeroNuevo,insertar);
    }

    /* ********************************************************
     * ******************  Clase :LibroBoletaService
     * *********************************************************/
    public void removeSeries(DbSession conn, int docCompra)
	throws RemoteException, AppException {
	// removeSeries runs reset on the boleta book service, with docCompra as the key.
	this.libroBoletaService.reset(conn,docCompra);
    }

    public void setBoletaBookText(DbSession conn, int codLibro, String codAut)
	throws RemoteException, AppException {
	this.libroBoletaService.setAuthCode(conn,codLibro,codAut);
    }

    public void closeBoletaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroBoletaService.closeBook(conn,codLibro);
    }

    public void addBoletaBookDocuments(DbSession conn, Vector documentos, int codLibro)
	throws RemoteException, AppException {
	this.libroBoletaService.assignDocuments(conn,documentos,codLibro);
    }

    public void reopenBoletaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroBoletaService.declareBook(conn,codLibro);
    }

    public void sendBoletaBook(DbSession conn, int codLibro, boolean fromSent, 
			       String codAut, boolean fromCancelled)
	throws RemoteException, AppException {
	// fromSent, codAut and fromCancelled are forwarded unchanged. The compra, guia and query
	// books below take the same three options in the same order.
	this.libroBoletaService.setRectification(conn,codLibro,fromSent,codAut,fromCancelled);
    }

    public DataTable listBoletaBooks(DbSession conn, boolean includeUnassigned, boolean includeAnnulled)
	throws RemoteException, AppException {
	// A null result from list is returned as null; rewind errors are not reported.
	DataTable data=this.libroBoletaService.listBooks(conn,includeUnassigned,includeAnnulled);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public SalesBook getBoletaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.libroBoletaService.getBook(conn,codLibro);
    }

    public void generateBoletaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroBoletaService.cancelRectification(conn,codLibro);
    }

    public byte[] getBoletaBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.libroBoletaService.getBookBytes(conn,codLibro);
    }

    public int addBoletaBookFile(DbSession conn, reutil.Periodo period)
	throws RemoteException, AppException {
	// A book is created for a period and its id comes back, while deleteBoletaBookFile is
	// keyed by codLibro. The compra and guia books follow the same pairing.
	return this.libroBoletaService.createBook(conn,period);
    }

    public void deleteBoletaBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroBoletaService.deleteBook(conn,codLibro);
    }

    /* ********************************************************
     * ******************  Clase :LibroCompraDb
     * *********************************************************/
    public void addCompraBooks(DbSession conn, Vector docRefs)
	throws RemoteException, AppException {
	// The whole docRefs Vector goes to registerDocuments in a single call.
	this.libroCompraDb.registerDocuments(conn,docRefs);
    }

    public void addCompraBookLines(DbSession conn, int codLibro, Vector docRefs)
	throws RemoteException, AppException {
	this.libroCompraDb.registerDocumentsInBook(conn,codLibro,docRefs);
    }

    public void removeCompraBookLines(DbSession conn, int codLibro, Vector docRefs)
	throws RemoteException, AppException {
	// The docRefs Vector is handed to importDocuments as is, with codLibro.
	this.libroCompraDb.importDocuments(conn,codLibro,docRefs);
    }

    public DataTable listCompraBookLines(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	// A null result from listUnregisteredDocuments is returned as null; rewind errors are not reported.
	DataTable data=this.libroCompraDb.listUnregisteredDocuments(conn,codLibro);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public void closeCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroCompraDb.cancelRectification(conn,codLibro);
    }

    public void reopenCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroCompraDb.ignoreBook(conn,codLibro);
    }

    public void setCompraBookText(DbSession conn, int codLibro, String codigo)
	throws RemoteException, AppException {
	this.libroCompraDb.setAuthorizationCode(conn,codLibro,codigo);
    }

    public void resetCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroCompraDb.declareBook(conn,codLibro);
    }

    public void addCompraBookDocuments(DbSession conn, Vector documentos, int codLibro)
	throws RemoteException, AppException {
	this.libroCompraDb.moveDocumentsToBook(conn,documentos,codLibro);
    }

    public void generateCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroCompraDb.closeBook(conn,codLibro);
    }

    public void sendCompraBook(DbSession conn, int codLibro, boolean isRectifica, 
			       String codAutRectifica, boolean isCancelarRectificacion)
	throws RemoteException, AppException {
	this.libroCompraDb.reopenBook(conn,codLibro,isRectifica,codAutRectifica,isCancelarRectificacion);
    }

    public DataTable listCompraBooks(DbSession conn, boolean incluirNoAsignados, boolean softIncludeClosed)
	throws RemoteException, AppException {
	// A null result from listBooks is returned as null; rewind errors are not reported.
	DataTable data=this.libroCompraDb.listBooks(conn,incluirNoAsignados,softIncludeClosed);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public SalesBook getCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.libroCompraDb.getBook(conn,codLibro);
    }

    public byte[] getCompraBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.libroCompraDb.getBookBytes(conn,codLibro);
    }

    public int addCompraBookFile(DbSession conn, reutil.Periodo periodo)
	throws RemoteException, AppException {
	return this.libroCompraDb.createBookForPeriod(conn,periodo);
    }

    public void deleteCompraBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.libroCompraDb.deleteBook(conn,codLibro);
    }

    /* ********************************************************
     * ******************  Clase :GuiaBookService
     * *********************************************************/
    public void resetGuiaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.guiaBookService.checkBook(conn,codLibro);
    }

    public void closeGuiaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.guiaBookService.close(conn,codLibro);
    }

    public void addGuiaBookDocuments(DbSession conn, Vector documentos, int codLibro)
	throws RemoteException, AppException {
	this.guiaBookService.assignDocuments(conn,documentos,codLibro);
    }

    public void reopenGuiaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.guiaBookService.declare(conn,codLibro);
    }

    public void sendGuiaBook(DbSession conn, int codLibro, boolean conAutorizacion, 
			     String codAutRec, boolean soloReemplazo)
	throws RemoteException, AppException {
	this.guiaBookService.reopen(conn,codLibro,conAutorizacion,codAutRec,soloReemplazo);
    }

    public DataTable listGuiaBooks(DbSession conn, boolean asignado, boolean anulado)
	throws RemoteException, AppException {
	// A null result from list is returned as null; rewind errors are not reported.
	DataTable data=this.guiaBookService.listBooks(conn,asignado,anulado);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public SalesBook getGuiaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.guiaBookService.getBook(conn,codLibro);
    }

    public int addGuiaBookFile(DbSession conn, reutil.Periodo fecha)
	throws RemoteException, AppException {
	return this.guiaBookService.create(conn,fecha);
    }

    public void deleteGuiaBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.guiaBookService.delete(conn,codLibro);
    }

    public reutil.XmlFile buildGuiaBook(DbSession conn, SalesBook libro, Vector infos, 
				    int mesRectifica, Vector contenidos)
	throws RemoteException, AppException {
	// generateXml returns the XML file made from the libro, infos, mesRectifica and contenidos. This
	// guia block has no getFile method.
	return this.guiaBookService.generateXml(conn,libro,infos,mesRectifica,contenidos);
    }

    /* ********************************************************
     * ******************  Clase :BookQueries
     * *********************************************************/
    public void clearBookQueries(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	// The BookQueries block repeats the book lifecycle calls and adds get and remove for a single
	// tipoDoc.
	this.bookQueries.reserve(conn,codLibro);
    }

    public facturacion.ent.DocumentTypeTotals getBookQuery(DbSession conn, int codLibro, int tipoDoc)
	throws RemoteException, AppException {
	// codLibro and tipoDoc together pick out one document type's totals.
	return this.bookQueries.getResumen(conn,codLibro,tipoDoc);
    }

    public Vector listBookQueries(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.bookQueries.getResumenes(conn,codLibro);
    }

    public Vector listBookQueryDetails(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.bookQueries.computeResumenes(conn,codLibro);
    }

    public void removeBookQuery(DbSession conn, int codLibro, int tipoDoc)
	throws RemoteException, AppException {
	this.bookQueries.deleteResumen(conn,codLibro,tipoDoc);
    }

    public void saveBookQuery(DbSession conn, facturacion.ent.DocumentTypeTotals toSave)
	throws RemoteException, AppException {
	// The totals carry their own keys, so no codLibro is passed alongside it.
	this.bookQueries.saveResumen(conn,toSave);
    }

    public void setBookQueryText(DbSession conn, int codLibro, String codigoAutorizacion)
	throws RemoteException, AppException {
	this.bookQueries.setCodigoAutorizacionRectifica(conn,codLibro,codigoAutorizacion);
    }

    public void closeBookQuery(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.bookQueries.declare(conn,codLibro);
    }

    public void addBookQueryDocuments(DbSession conn, Vector documentos, int codLibro)
	throws RemoteException, AppException {
	this.bookQueries.assignDocumentos(conn,documentos,codLibro);
    }

    public void reopenBookQuery(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.bookQueries.closeLibro(conn,codLibro);
    }

    public void sendBookQuery(DbSession conn, int codLibro, boolean rectifica, 
			      String codAutRec, boolean reemplazo)
	throws RemoteException, AppException {
	this.bookQueries.reopenLibro(conn,codLibro,rectifica,codAutRec,reemplazo);
    }

/**
 * Remote facade for InvoicingService. Each method hands its call, with the same DbSession and
 * arguments, to one of the per-area objects held in the fields below. RemoteException and
 * AppException from a delegate reach the client unchanged. The only exceptions this class absorbs
 * are those thrown by DataTable.prepare.
 */

    /**
     * Each delegate is created once with this object and is shared by every remote call. RMI may
     * run calls from different clients on different threads at the same time, so any state a
     * delegate keeps in its own fields is visible to all of them.
     */
    private CommissionListStore commissionListStore = new CommissionListStore();
    private ListaPagosServidor listaPagosServidor = new ListaPagosServidor();

    /**
     * Every sales-book call, including rectification cancelling, goes to the BookQueries held
     * in salesBookService.
     */
    @Override
    public void cancelRectificacion(DbSession s, int idLibro) throws RemoteException, AppException {
        this.salesBookService.cancelRectificacion(s, idLibro);
    }

    /**
     * Tables are prepared here on the server, before RMI serializes the return value for the
     * client. If the delegate returns null, dt.prepare() throws a NullPointerException. The catch
     * below absorbs it, so the client receives null rather than an error.
     */
    @Override
    public DataTable listLibros(DbSession s, boolean mostrarNoAsignado, boolean mostrarAnulado) throws RemoteException, AppException {
        DataTable dt = this.salesBookService.listLibros(s, mostrarNoAsignado, mostrarAnulado);
        // a failure while preparing the table is ignored; the table is returned as is
        try {
            dt.prepare();
        } catch (Exception e) {
        }
        return dt;
    }

    @Override
    public SalesBook getLibro(DbSession s, int id) throws RemoteException, AppException {
        return this.salesBookService.getLibro(s, id);
    }

    @Override
    public byte[] getLibroXml(DbSession s, int idLibro) throws RemoteException, AppException {
        return this.salesBookService.getLibroXml(s, idLibro);
    }

    @Override
    public int createLibro(DbSession s, MonthPeriod periodo) throws RemoteException, AppException {
        return this.salesBookService.createLibro(s, periodo);
    }

    @Override
    public void deleteLibro(DbSession s, int idLibro) throws RemoteException, AppException {
        this.salesBookService.deleteLibro(s, idLibro);
    }

    @Override
    public DataTable resumenBoletas(DbSession s, int idPeriodo) throws RemoteException, AppException {
        DataTable dt = this.resumenVentasServidor.resumenBoletas(s, idPeriodo);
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
    public void insertAnulada(DbSession s, long number, int tipoDoc, DateValue date, int idSuc)
            throws RemoteException, AppException {
        this.liqFacturaService.insertAnulada(s, number, tipoDoc, date, idSuc);
    }

    @Override
    public void deleteAnulada(DbSession s, long number, int tipoDoc)
            throws RemoteException, AppException {
        this.liqFacturaService.deleteAnulada(s, number, tipoDoc);
    }

    @Override
    public void anularFactura(DbSession s, long docFolio, int tipoDoc)
            throws RemoteException, AppException {
        this.liqFacturaService.anularFactura(s, docFolio, tipoDoc);
    }

    @Override
    public void renumber(DbSession s, long oldNumber, int tipoDoc, long newFolio)
            throws RemoteException, AppException {
        this.liqFacturaService.renumber(s, oldNumber, tipoDoc, newFolio);
    }

    /**
     * Same arguments as renumber plus the flag createAnulada, which is forwarded without being read here.
     */
    @Override
    public void renumberFactura(DbSession s, long oldNumber, int tipoDoc, long newFolio, boolean createAnulada)
            throws RemoteException, AppException {
        this.liqFacturaService.renumberFactura(s, oldNumber, tipoDoc, newFolio, createAnulada);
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
    public int insert(DbSession s, CommissionList lista) throws RemoteException, AppException {
        return this.commissionListStore.insert(s, lista);
    }

    @Override
    public void update(DbSession s, CommissionList lista) throws RemoteException, AppException {
        this.commissionListStore.update(s, lista);
    }

    @Override
    public void setManualCommission(DbSession s, long docFolio, int tipoDoc, int nItem, long monto)
            throws RemoteException, AppException {
        this.commissionListStore.setManualCommission(s, docFolio, tipoDoc, nItem, monto);
    }

    @Override
    public void resetAutoCommission(DbSession s, long nDoc, int tipoDoc, int nItem)
            throws RemoteException, AppException {
        this.commissionListStore.resetAutoCommission(s, nDoc, tipoDoc, nItem);
    }

    @Override
    public void applyCommissionPercent(DbSession s, Vector refs, BigDecimal percent)
            throws RemoteException, AppException {
        this.commissionListStore.applyCommissionPercent(s, refs, percent);
    }

    @Override
    public void setCommissionObservation(DbSession s, Vector refs, String obs)
            throws RemoteException, AppException {
        this.commissionListStore.setCommissionObservation(s, refs, obs);
    }

    @Override
    public void updateAutoCommission(DbSession s, Vector refs) throws RemoteException, AppException {
        this.commissionListStore.updateAutoCommission(s, refs);
    }

    @Override
    public void updateDiscountAutoCommission(DbSession s, Vector refs)
            throws RemoteException, AppException {
        this.commissionListStore.updateDiscountAutoCommission(s, refs);
    }

    @Override
    public void assignMarginRule(DbSession s, int listId, Vector productIds, int ruleId)
            throws RemoteException, AppException {
        this.commissionListStore.assignMarginRule(s, listId, productIds, ruleId);
    }

    @Override
    public void assignDiscountRule(DbSession s, int listId, Vector productIds, int ruleId)
            throws RemoteException, AppException {
        this.commissionListStore.assignDiscountRule(s, listId, productIds, ruleId);
    }

    /**
     * This delete(DbSession, int) removes a commission list. The CostCorreccion delete has the
     * same parameter types, so it cannot share this name and is exposed as deleteCostCorreccion.
     */
    @Override
    public void deleteCommissionList(DbSession s, int id) throws RemoteException, AppException {
        this.commissionListStore.delete(s, id);
    }

    @Override
    public Payment obtenerPagoDeLista(DbSession s, int idLista) throws RemoteException, AppException {
        return this.listaPagosServidor.obtenerPagoDeLista(s, idLista);
    }

    @Override
    public ListaPagos getListaPagos(DbSession s, int id) throws RemoteException, AppException {
        return this.listaPagosServidor.getListaPagos(s, id);
    }

    @Override
    public int guardarListaPagos(DbSession s, ListaPagos doc) throws RemoteException, AppException {
        return this.listaPagosServidor.guardarListaPagos(s, doc);
    }

    @Override
    public void actualizarListaPagos(DbSession s, ListaPagos doc)
            throws RemoteException, AppException {
        this.listaPagosServidor.actualizarListaPagos(s, doc);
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
     * Source branch, target list idListaDestino, products and the three flags reach priceListService in the
     * same order. Only the last flag, copiarQuienManda, sets this call apart from copyPricesToList.
     */
    @Override
    public void copyDetailsToList(DbSession s, int sucursalOrigen, int idListaDestino, Vector productos,
                                   boolean copiarPrecios, boolean copiarPorcMaxDescuento, boolean copiarQuienManda)
            throws RemoteException, AppException {
        this.priceListService.copyDetailsToList(s, sucursalOrigen, idListaDestino, productos, copiarPrecios, copiarPorcMaxDescuento, copiarQuienManda);
    }

    @Override
    public void copyPricesToList(DbSession s, int sucursalOrigen, int idListaDestino, Vector productos,
                                  boolean copiarPorcMaxDescuento, boolean copiarQuienManda)
            throws RemoteException, AppException {
        this.priceListService.copyPricesToList(s, sucursalOrigen, idListaDestino, productos, copiarPorcMaxDescuento, copiarQuienManda);
    }

    @Override
    public void applyDetailsSource(DbSession s, Vector entregaUno, int idLista, int opcion)
            throws RemoteException, AppException {
        this.priceListService.setDetailsSource(s, entregaUno, idLista, opcion);
    }

    @Override
    public void setProductsOnOffer(DbSession s, int idLista, Vector detalles)
            throws RemoteException, AppException {
        this.priceListService.setProductsOnOffer(s, idLista, detalles);
    }

    @Override
    public void clearProductsOnOffer(DbSession s, int idLista, Vector detalles)
            throws RemoteException, AppException {
        this.priceListService.clearProductsOnOffer(s, idLista, detalles);
    }

    @Override
    public void addClientPrice(DbSession s, int idCliente, int idProducto, BigDecimal precio, BigDecimal precioIVA)
            throws RemoteException, AppException {
        this.priceListService.addClientPrice(s, idCliente, idProducto, precio, precioIVA);
    }

    @Override
    public void updateClientPrice(DbSession s, int idCliente, int idProducto, BigDecimal precio, BigDecimal precioIVA)
            throws RemoteException, AppException {
        this.priceListService.updateClientPrice(s, idCliente, idProducto, precio, precioIVA);
    }

    @Override
    public void removeClientPrice(DbSession s, int idCliente, int idProducto)
            throws RemoteException, AppException {
        this.priceListService.removeClientPrice(s, idCliente, idProducto);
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
    public PriceList getDefaultPriceList(DbSession s, boolean conDetalles)
            throws RemoteException, AppException {
        return this.priceListService.getDefaultPriceList(s, conDetalles);
    }

    @Override
    public PriceList getPriceListById(DbSession s, int listaPrecio, boolean conDetalles)
            throws RemoteException, AppException {
        return this.priceListService.getPriceListById(s, listaPrecio, conDetalles);
    }

    @Override
    public FormatoValor getDetail(DbSession s, int listaPrecio, int id)
            throws RemoteException, AppException {
        return this.priceListService.getDetail(s, listaPrecio, id);
    }

    @Override
    public FormatoValor loadDetail(DbSession s, int listaPrecio, int id)
            throws RemoteException, AppException {
        return this.priceListService.getDetail(s, listaPrecio, id);
    }

    @Override
    public String getPriceListName(DbSession s, int listaPrecio)
            throws RemoteException, AppException {
        return this.priceListService.getPriceListName(s, listaPrecio);
    }

    @Override
    public CostoProveedor getPriceQuote(DbSession s, int tipoDoc,
                                         int idCliente, int idProducto, int modoIva,
                                         BigDecimal margIni, boolean conPonderamiento)
            throws RemoteException, AppException {
        return this.priceListService.getPriceQuote(s, tipoDoc, idCliente, idProducto,
                modoIva, margIni, conPonderamiento);
    }

    @Override
    public CostoProveedor calculateSale(DbSession s, int tipoDoc, int idCliente,
                                         int idProducto, int idListaBP, int esp, int modoIva,
                                         BigDecimal margIni, boolean conPonderamiento)
            throws RemoteException, AppException {
        return this.priceListService.getSalePrice(s, tipoDoc, idCliente, idProducto,
                idListaBP, esp, modoIva, margIni, conPonderamiento);
    }

    @Override
    public CostoProveedor calculateSaleWithRange(DbSession s, int tipoDoc,
                                                  int idCliente, int idProducto,
                                                  int idListaBP, int esp, int modoIva,
                                                  BigDecimal margIni, boolean conPonderamiento,
                                                  boolean laUltimaVale)
            throws RemoteException, AppException {
        return this.priceListService.getSalePriceEx(s, tipoDoc, idCliente,
                idProducto, idListaBP, esp, modoIva, margIni, conPonderamiento, laUltimaVale);
    }

    @Override
    public void setMarginForDetails(DbSession s, Vector detalles, int idLista,
                                     BigDecimal margen, int quienManda)
            throws RemoteException, AppException {
        this.priceListService.setMarginForDetails(s, detalles, idLista, margen, quienManda);
    }

    @Override
    public void applyExtraValue(DbSession s, Vector vectorDetalles, int idLista, BigDecimal valorExtra)
            throws RemoteException, AppException {
        this.priceListService.setExtraValueForDetails(s, vectorDetalles, idLista, valorExtra);
    }

    @Override
    public void setMarginForDetailsChecked(DbSession s, Vector detalles, int idLista,
                                            BigDecimal margen, int quienManda)
            throws RemoteException, AppException {
        this.priceListService.setMarginForDetailsChecked(s, detalles, idLista, margen, quienManda);
    }

    @Override
    public void setPricesForDetails(DbSession s, Vector detalles, int idLista,
                                     BigDecimal precioNEX, BigDecimal precioBruto, int opcion)
            throws RemoteException, AppException {
        this.priceListService.setPricesForDetails(s, detalles, idLista, precioNEX, precioBruto, opcion);
    }

    @Override
    public void applyMarginToDetails(DbSession s, Vector entregaUno, int idLista,
                                      BigDecimal margen, int quienManda)
            throws RemoteException, AppException {
        this.priceListService.setMarginForDetails(s, entregaUno, idLista, margen, quienManda);
    }

    @Override
    public void assignListToClients(DbSession s, int idLista, Vector idsClientes)
            throws RemoteException, AppException {
        this.priceListService.assignListToClients(s, idLista, idsClientes);
    }

    @Override
    public void removeDetailsFromList(DbSession s, int idLista, Vector detalles)
            throws RemoteException, AppException {
        this.priceListService.removeDetailsFromList(s, idLista, detalles);
    }

    @Override
    public void clearSpecialListOfClients(DbSession s, Vector idsClientes)
            throws RemoteException, AppException {
        this.priceListService.clearSpecialListOfClients(s, idsClientes);
    }

    @Override
    public int createPriceList(DbSession s, PriceList lista)
            throws RemoteException, AppException {
        return this.priceListService.createPriceList(s, lista);
    }

    @Override
    public void insertPriceList(DbSession s, PriceList lista)
            throws RemoteException, AppException {
        this.priceListService.createPriceList(s, lista);
    }

    @Override
    public void deletePriceList(DbSession s, int idLista)
            throws RemoteException, AppException {
        this.priceListService.deletePriceList(s, idLista);
    }

    @Override
    public Vector getRemoteAccesses(DbSession s) throws RemoteException, AppException {
        return this.priceListService.getRemoteAccesses(s);
    }

    @Override
    public void addRemoteAccess(DbSession s, facturacion.ent.AccesoRemoto remoteAccess)
            throws RemoteException, AppException {
        this.priceListService.addRemoteAccess(s, remoteAccess);
    }

    @Override
    public void removeRemoteAccess(DbSession s, int idOtraEmpresa, int idLista)
            throws RemoteException, AppException {
        this.priceListService.removeRemoteAccess(s, idOtraEmpresa, idLista);
    }

    @Override
    public void setDefaultLists(DbSession s, int idListaFacturas, int idListaBoletas, int idListaInformes)
            throws RemoteException, AppException {
        this.priceListService.setDefaultLists(s, idListaFacturas, idListaBoletas, idListaInformes);
    }

    @Override
    public PriceList getDefaultPriceListForSale(DbSession s)
            throws RemoteException, AppException {
        return this.priceListService.getInvoiceDefaultList(s);
    }

    @Override
    public PriceList getReceiptPriceList(DbSession s) throws RemoteException, AppException {
        return this.priceListService.getReceiptDefaultList(s);
    }

    @Override
    public PriceList getReportPriceList(DbSession s) throws RemoteException, AppException {
        return this.priceListService.getReportDefaultList(s);
    }

    @Override
    public void setMaxDiscountForDetails(DbSession s, int idLista, Vector detalles, BigDecimal porcMaxDescuento)
            throws RemoteException, AppException {
        this.priceListService.setMaxDiscountForDetails(s, idLista, detalles, porcMaxDescuento);
    }

    @Override
    public ResumenTotales calculateSaleTotals(DbSession s, int tipoDoc, int idCliente, int idSucursal, Vector prods,
                                               int idListaBP, int idListaEsp, int modoIva, BigDecimal porcDesc)
            throws RemoteException, AppException {
        return this.priceListService.calculateSale(s, tipoDoc, idCliente, idSucursal, prods, idListaBP, idListaEsp, modoIva, porcDesc);
    }

    @Override
    public ResumenTotales calculateSaleForClient(DbSession s, int tipoDoc, int idCliente, Vector prods,
                                                  int idTipoPrecio, int modoIva, BigDecimal porcDesc)
            throws RemoteException, AppException {
        return this.priceListService.calculateSaleForClient(s, tipoDoc, idCliente, prods, idTipoPrecio, modoIva, porcDesc);
    }

    @Override
    public ResumenTotales calculateSaleRange(DbSession s, int tipoDoc, int idCliente,
                                              Vector prods, int idTipoPrecio, int modoIva,
                                              BigDecimal porcDesc, BigDecimal porcMaxRango)
            throws RemoteException, AppException {
        return this.priceListService.calculateSaleWithRange(s, tipoDoc, idCliente,
                prods, idTipoPrecio, modoIva, porcDesc, porcMaxRango);
    }

    @Override
    public DataTable listarLotesProducto(DbSession s, int producto, String suc)
            throws RemoteException, AppException {
        DataTable d=this.loteServidor.listarLotesProducto(s, producto, suc);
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
    public int registrarLote(DbSession s, Lote doc) throws RemoteException, AppException {
        return this.loteServidor.registrarLote(s, doc);
    }

    @Override
    public void procesarLote(DbSession s, int id) throws RemoteException, AppException {
        this.loteServidor.procesarLote(s, id);
    }

    @Override
    public void actualizarObservacionLote(DbSession s, Lote doc) throws RemoteException, AppException {
        this.loteServidor.actualizarObservacionLote(s, doc);
    }

    @Override
    public Vector asignarLotesVenta(DbSession s, Vector deudores)
            throws RemoteException, AppException {
        return this.loteServidor.asignarLotesVenta(s, deudores);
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
    public int crearLugarDespacho(DbSession s, LugarDespacho lugar)
            throws RemoteException, AppException {
        return this.lugarDespachoServidor.crearLugarDespacho(s, lugar);
    }

    @Override
    public void actualizarLugarDespacho(DbSession s, LugarDespacho lugar)
            throws RemoteException, AppException {
        this.lugarDespachoServidor.actualizarLugarDespacho(s, lugar);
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
    public int create(DbSession s, facturacion.ent.DeliveryPlace deliveryPlace) throws RemoteException, AppException {
        return this.deliveryPlaceService.create(s, deliveryPlace);
    }

    @Override
    public void insert(DbSession s, facturacion.ent.DeliveryPlace deliveryPlace) throws RemoteException, AppException {
        this.deliveryPlaceService.create(s, deliveryPlace);
    }

    @Override
    public DataTable listByClient(DbSession s, int id, int estado)
            throws RemoteException, AppException {
        DataTable dt = this.deliveryPlaceService.listByClient(s, id, estado);
        // As in listLibros, a prepare failure or a null table is swallowed, and the delegate's
        // value is returned.
        try {
            dt.prepare();
        } catch (Exception e) {
        }
        return dt;
    }

    @Override
    public facturacion.ent.DeliveryPlace findCostCorreccion(DbSession s, int id) throws RemoteException, AppException {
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
    public Vector listMandantes(DbSession s, int estado)
            throws RemoteException, AppException {
        return this.mandanteDao.listMandantes(s, estado);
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
    public Vector listMandantesConFacturasPendientes(DbSession s, int estado)
            throws RemoteException, AppException {
        return this.mandanteDao.listMandantesConDetallePendiente(s, estado);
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
    public void deleteMandanteSucursal(DbSession s, int id)
            throws RemoteException, AppException {
        this.mandanteDao.deleteSucursal(s, id);
    }

    /**
     * addDepto and updateDepto each have two overloads, taking BranchInfo or DeptoMandante, and
     * both go to mandanteDao. The static argument type decides which one runs, and a bare null
     * argument would be ambiguous and fail to compile.
     */
    @Override
    public int addDepto(DbSession s, BranchInfo sucursal)
            throws RemoteException, AppException {
        return this.mandanteDao.addSucursal(s, sucursal);
    }

    @Override
    public void updateDepto(DbSession s, BranchInfo sucursal)
            throws RemoteException, AppException {
        this.mandanteDao.updateSucursal(s, sucursal);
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
     * codigoLMActual travels as a separate argument next to the LocalMandante. It is not read from
     * the object here.
     */
    @Override
    public void updateLocal(DbSession s, LocalMandante local, String codigoLMActual)
            throws RemoteException, AppException {
        this.mandanteDao.updateLocal(s, local, codigoLMActual);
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
    public Vector listBrands(DbSession s, int estado)
            throws RemoteException, AppException {
        return this.brandService.list(s, estado);
    }

    @Override
    public facturacion.ent.Marca getBrand(DbSession s, int brandId)
            throws RemoteException, AppException {
        return this.brandService.get(s, brandId);
    }

    @Override
    public String getBrandName(DbSession s, int brandId)
            throws RemoteException, AppException {
        return this.brandService.getName(s, brandId);
    }

    @Override
    public void updateBrand(DbSession s, facturacion.ent.Marca marca)
            throws RemoteException, AppException {
        this.brandService.update(s, marca);
    }

    @Override
    public void deleteBrand(DbSession s, int brandId)
            throws RemoteException, AppException {
        this.brandService.delete(s, brandId);
    }

    @Override
    public int createBrand(DbSession s, facturacion.ent.Marca marca)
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
    public int createMessage(DbSession s, MensajeAviso msg)
            throws RemoteException, AppException {
        return this.messageService.create(s, msg);
    }

    @Override
    public void deleteMessage(DbSession s, int messageId)
            throws RemoteException, AppException {
        this.messageService.delete(s, messageId);
    }

    /**
     * The vector ids is forwarded as received. Whether it is empty or null is left to
     * messageService.deleteAll.
     */
    @Override
    public void deleteAllMessages(DbSession s, Vector ids)
            throws RemoteException, AppException {
        this.messageService.deleteAll(s, ids);
    }

/**
 * Remote entry point for invoicing: every method passes the caller's DbSession straight to one
 * service or DAO field and returns its result, with no checks or transactions added here. RMI may
 * run calls from several clients at once on different threads, so the single set of fields created
 * with this object is shared by all of them.
 */
  private ClienteServicio clienteServicio = new ClienteServicio();
  private InventoryCrossing inventoryCrossing = new InventoryCrossing();
  private EmptyBase auditService2 = new EmptyBase();
  private PaymentApplier paymentApplier = new PaymentApplier();

  public void addMonthlyTarget(DbSession session, MonthlyTarget target) throws RemoteException, AppException {
    monthlyTargetService.addTarget(session, target);
  }

  public void updateMonthlyTarget(DbSession session, MonthlyTarget monthlyIncentive) throws RemoteException, AppException {
    monthlyTargetService.updateTarget(session, monthlyIncentive);
  }

  /**
   * Rebuilds the targets for the whole year/month through rebuildMonth; no single status value is
   * set.
   */
  public void setStatus(DbSession session,int month, int year) throws RemoteException, AppException {
    monthlyTargetService.rebuildMonth(session, month, year);
  }

  /**
   * Deletes the monthly target keyed by id, year and vendedor; no quantity is changed.
   */
  public void updateQuantity(DbSession session,int id, int year, int vendedor) throws RemoteException, AppException {
    monthlyTargetService.deleteTarget(session, id, year, vendedor);
  }


  public Vector listItems(DbSession session, int idMarca, int inactivo) throws RemoteException, AppException {
    return modelService.listModels(session, idMarca, inactivo);
  }

  public Model getItem2(DbSession session, int id) throws RemoteException, AppException {
    return modelService.getModel(session, id);
  }

  public String getItemName(DbSession session, int id) throws RemoteException, AppException {
    return modelService.getModelName(session, id);
  }

  public int addModel(DbSession session, Model model) throws RemoteException, AppException {
    return modelService.addModel(session, model);
  }

  public void updateModel(DbSession session, Model model) throws RemoteException, AppException {
    modelService.updateModel(session, model);
  }

  public void deleteModel(DbSession session, int id) throws RemoteException, AppException {
    modelService.deleteModel(session, id);
  }

  public Vector listContactModes(DbSession session, int onlyActive) throws RemoteException, AppException {
    return contactModeService.listContactModes(session, onlyActive);
  }

  public ContactMode getContactMode(DbSession session, int id) throws RemoteException, AppException {
    return contactModeService.getContactMode(session, id);
  }

  public String getContactModeName(DbSession session, int id) throws RemoteException, AppException {
    return contactModeService.getContactModeShortName(session, id);
  }

  public int addContactMode(DbSession session, ContactMode contactMode) throws RemoteException, AppException {
    return contactModeService.addContactMode(session, contactMode);
  }

  public void updateContactMode(DbSession session, ContactMode contactMode) throws RemoteException, AppException {
    contactModeService.updateContactMode(session, contactMode);
  }

  public void deleteContactMode(DbSession session, int id) throws RemoteException, AppException {
    contactModeService.deleteContactMode(session, id);
  }

  public Vector listCustomerContactModes(DbSession session, int estado) throws RemoteException, AppException {
    return customerContactModeService.listCustomerContactModes(session, estado);
  }

  public CustomerContactMode getCustomerContactMode(DbSession session, int id) throws RemoteException, AppException {
    return customerContactModeService.getCustomerContactMode(session, id);
  }

  public String getCustomerContactModeName(DbSession session, int id) throws RemoteException, AppException {
    return customerContactModeService.getCustomerContactModeName(session, id);
  }

  public void updateCustomerContactMode(DbSession session, CustomerContactMode contactMode) throws RemoteException, AppException {
    customerContactModeService.updateCustomerContactMode(session, contactMode);
  }

  public int addCustomerContactMode(DbSession session, CustomerContactMode contactMode) throws RemoteException, AppException {
    return customerContactModeService.addCustomerContactMode(session, contactMode);
  }

  public void deleteCustomerContactMode(DbSession session, int id) throws RemoteException, AppException {
    customerContactModeService.deleteCustomerContactMode(session, id);
  }

  public Vector listPurchaseReasons(DbSession session, int quienList) throws RemoteException, AppException {
    return purchaseReasonDao.listPurchaseReasons(session, quienList);
  }

  public PurchaseReason getPurchaseReason(DbSession session, int id) throws RemoteException, AppException {
    return purchaseReasonDao.getPurchaseReason(session, id);
  }

  public String getPurchaseReasonName(DbSession session, int id) throws RemoteException, AppException {
    return purchaseReasonDao.getPurchaseReasonName(session, id);
  }

  public int addPurchaseReason(DbSession session, PurchaseReason mot) throws RemoteException, AppException {
    return purchaseReasonDao.addPurchaseReason(session, mot);
  }

  public void updatePurchaseReason(DbSession session, PurchaseReason mot) throws RemoteException, AppException {
    purchaseReasonDao.updatePurchaseReason(session, mot);
  }

  public void deletePurchaseReason(DbSession session, int id) throws RemoteException, AppException {
    purchaseReasonDao.deletePurchaseReason(session, id);
  }

  /**
   * Every DataTable-returning method here ignores any exception from prepare() and returns the
   * table unprepared. If the DAO returns null, the resulting NullPointerException is swallowed
   * too, and the client receives null rather than an error. Only RemoteException and AppException
   * thrown by the DAO call itself reach the caller.
   */
  public DataTable loadItemResult(DbSession session, int quienList) throws RemoteException, AppException {
    DataTable resultado = paymentListReasonDao.getPaymentListReasonBundle(session, quienList);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  public PaymentListReason getResult(DbSession session, int id) throws RemoteException, AppException {
    return paymentListReasonDao.getPaymentListReason(session, id);
  }

  public String getResultName(DbSession session, int id) throws RemoteException, AppException {
    return paymentListReasonDao.getPaymentListReasonName(session, id);
  }

  public PaymentListReason getDefaultResult(DbSession session) throws RemoteException, AppException {
    return paymentListReasonDao.getDefaultPaymentListReason(session);
  }

  /**
   * Adds a payment-list reason and returns whatever addPaymentListReason returns; this is not a
   * count of existing rows.
   */
  public int countResult(DbSession session, PaymentListReason mot) throws RemoteException, AppException {
    return paymentListReasonDao.addPaymentListReason(session, mot);
  }

  public void saveResult(DbSession session, PaymentListReason mot) throws RemoteException, AppException {
    paymentListReasonDao.updatePaymentListReason(session, mot);
  }

  public void removeResult(DbSession session, int id) throws RemoteException, AppException {
    paymentListReasonDao.deletePaymentListReason(session, id);
  }

  /**
   * Credit notes are keyed by numero together with tipo and idProveedor.
   */
  public boolean checkEntry(DbSession session, long numero, int tipo, int idProveedor) throws RemoteException, AppException {
    return creditNoteService.existsCreditNote(session, numero, tipo, idProveedor);
  }

  public TaxDocument getEntry(DbSession session, long numero, int tipo, int idProveedor) throws RemoteException, AppException {
    return creditNoteService.getCreditNote(session, numero, tipo, idProveedor);
  }

  public Vector listEntries(DbSession session, long numero, int tipo) throws RemoteException, AppException {
    return creditNoteService.getSupplierIds(session, numero, tipo);
  }

  public void saveEntry(DbSession session, TaxDocument nota) throws RemoteException, AppException {
    creditNoteService.updateCreditNote(session, nota);
  }

  /**
   * Deletes the credit note for numero/tipo/idProveedor.
   */
  public void fixEntry(DbSession session, long numero, int tipo, int idProveedor) throws RemoteException, AppException {
    creditNoteService.deleteCreditNote(session, numero, tipo, idProveedor);
  }

  public void applyEntry(DbSession session, DetalleDocumento detalle, int idProducto, boolean actualizar) throws RemoteException, AppException {
    creditNoteService.changeDetailProduct(session, detalle, idProducto, actualizar);
  }

  public void saveEntryLines(DbSession session, TaxDocument nota, Vector detalleList) throws RemoteException, AppException {
    creditNoteService.insertCreditNote(session, nota, detalleList);
  }

  /**
   * Moves the note at numero/tipo/idProveedor to number nuevoNumero; the old key stops addressing it.
   */
  public void updateEntryA(DbSession session, long numero, int tipo, int idProveedor, int nuevoNumero) throws RemoteException, AppException {
    creditNoteService.changeCreditNoteNumber(session, numero, tipo, idProveedor, nuevoNumero);
  }

  public void updateEntryB(DbSession session, long numero, int tipo, int idProveedor, int nuevoTipo) throws RemoteException, AppException {
    creditNoteService.changeCreditNoteType(session, numero, tipo, idProveedor, nuevoTipo);
  }

  public void setEntryFlag(DbSession session, long id, int tipo, boolean quitar) throws RemoteException, AppException {
    creditNoteManager.setIvaFueraPlazo(session, id, tipo, quitar);
  }

  public void resetEntry(DbSession session, long numero, int tipo, int idDocRel) throws RemoteException, AppException {
    creditNoteManager.relateDocument(session, numero, tipo, idDocRel);
  }

  public void clearEntry(DbSession session, long numero, int tipo, int idDocRel) throws RemoteException, AppException {
    creditNoteManager.unrelateDocument(session, numero, tipo, idDocRel);
  }

  /**
   * Returns the number produced by assignNumber for tipo and idSucursal, not a sum of amounts.
   */
  public long sumEntries(DbSession session, int tipo, int idSucursal) throws RemoteException, AppException {
    return creditNoteManager.nextNumber(session, tipo, idSucursal);
  }

  /**
   * These three lookups are keyed by id and tipo only. Each reads through a
   * different manager method: full note, header only, or by reference.
   */
  public TaxDocument getEntryById(DbSession session, long id, int tipo) throws RemoteException, AppException {
    return creditNoteManager.getCreditNote(session, id, tipo);
  }

  public TaxDocument getEntryByKey(DbSession session, long id, int tipo) throws RemoteException, AppException {
    return creditNoteManager.getCreditNoteHeader(session, id, tipo);
  }

  public TaxDocument getEntryByRef(DbSession session, long id, int tipo) throws RemoteException, AppException {
    return creditNoteManager.getCreditNoteWithCuadres(session, id, tipo);
  }

  /**
   * Writes nota back through updateNote; nothing is deleted.
   */
  public void deleteEntry(DbSession session, TaxDocument nota) throws RemoteException, AppException {
    creditNoteManager.updateNote(session, nota);
  }

  /**
   * This is the call that deletes the note identified by id and tipo.
   */
  public void closeEntry(DbSession session, long id, int tipo) throws RemoteException, AppException {
    creditNoteManager.deleteNote(session, id, tipo);
  }

  public DataTable loadEntryResult(DbSession session, int idDoc) throws RemoteException, AppException {
    DataTable resultado = creditNoteManager.getAssociatedDocs(session, idDoc);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  public CotizacionRef buildEntry(DbSession session, TaxDocument nota, Vector detalleList) throws RemoteException, AppException {
    return creditNoteManager.registerNote(session, nota, detalleList);
  }

  /**
   * Both idSucursal and codigoAnulacion are passed on to createNote; fecha is the date given to the created note.
   */
  public void postEntry(DbSession session, long numero, int tipo, DateValue fecha, int idSucursal, int codigoAnulacion) throws RemoteException, AppException {
    creditNoteManager.registerAnnulledNote(session, numero, tipo, fecha, idSucursal, codigoAnulacion);
  }

  public void reverseEntry(DbSession session, long id, int tipo) throws RemoteException, AppException {
    creditNoteManager.purgeNote(session, id, tipo);
  }

  /**
   * Cancels the note; it does not lock it.
   */
  public void lockEntry(DbSession session, long id, int tipo, int codigoAnulacion) throws RemoteException, AppException {
    creditNoteManager.annulNote(session, id, tipo, codigoAnulacion);
  }

  /**
   * Renumbers the note; it does not unlock it.
   */
  public void unlockEntry(DbSession session, long id, int tipoDoc, int nuevoNumero) throws RemoteException, AppException {
    creditNoteManager.renumber(session, id, tipoDoc, nuevoNumero);
  }

  public void updateEntryFlags(DbSession session, long id, int tipoDoc, int nuevoNumero, boolean manualFolio, int codigoAnulacion) throws RemoteException, AppException {
    creditNoteManager.renumberFull(session, id, tipoDoc, nuevoNumero, manualFolio, codigoAnulacion);
  }

  public void archiveEntry(DbSession session, long id, int prevTipo, int nuevoTipo) throws RemoteException, AppException {
    creditNoteManager.changeNoteType(session, id, prevTipo, nuevoTipo);
  }

  /**
   * Debit-note operations below mirror the credit-note ones but are split between debitNoteDao,
   * keyed by tipo and idProveedor, and debitNoteService, mostly keyed by tipoDoc.
   */
  public boolean checkArchive(DbSession session, long numero, int tipo, int idProveedor) throws RemoteException, AppException {
    return debitNoteDao.checkExists(session, numero, tipo, idProveedor);
  }

  public TaxDocument getArchive(DbSession session, long numero, int tipo, int idProveedor) throws RemoteException, AppException {
    return debitNoteDao.getDebitNote(session, numero, tipo, idProveedor);
  }

  public Vector listArchive(DbSession session, long id, int tipo) throws RemoteException, AppException {
    return debitNoteDao.getSupplierIds(session, id, tipo);
  }

  /**
   * Modifies the stored debit note from doc; nothing is removed.
   */
  public void removeArchive(DbSession session, TaxDocument doc) throws RemoteException, AppException {
    debitNoteDao.modify(session, doc);
  }

  /**
   * Deletes the debit note at numero/tipo/idProveedor; nothing is restored.
   */
  public void restoreArchive(DbSession session, long numero, int tipo, int idProveedor) throws RemoteException, AppException {
    debitNoteDao.delete(session, numero, tipo, idProveedor);
  }

  public void attachLines(DbSession session, TaxDocument doc, Vector abonos) throws RemoteException, AppException {
    debitNoteDao.add(session, doc, abonos);
  }

  /**
   * Renumbers the debit note to nuevoNumero, as updateEntryA does for credit notes.
   */
  public void adjustA(DbSession session, long numero, int tipo, int idProveedor, int nuevoNumero) throws RemoteException, AppException {
    debitNoteDao.renumber(session, numero, tipo, idProveedor, nuevoNumero);
  }

  public void adjustB(DbSession session, long numero, int tipo, int idProveedor, int nuevoTipo) throws RemoteException, AppException {
    debitNoteDao.changeType(session, numero, tipo, idProveedor, nuevoTipo);
  }

  public void applyAdjust(DbSession session, DetalleDocumento detalle, int idProducto, boolean updateDescription) throws RemoteException, AppException {
    debitNoteDao.updateProduct(session, detalle, idProducto, updateDescription);
  }

  /**
   * Relates the document to the debit note; no payment state is written here.
   */
  public void markPaid(DbSession session, long numero, int tipo, int idDocRelacionado) throws RemoteException, AppException {
    debitNoteService.relateDocument(session, numero, tipo, idDocRelacionado);
  }

  public void markUnpaid(DbSession session, long numero, int tipo, int idDocRelacionado) throws RemoteException, AppException {
    debitNoteService.unrelateDocument(session, numero, tipo, idDocRelacionado);
  }

  public DataTable loadPaidResult(DbSession session, int idDoc) throws RemoteException, AppException {
    DataTable resultado = debitNoteService.listAssociatedDocs(session, idDoc);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  public long sumPaid(DbSession session, int tipoDoc, int idSucursal) throws RemoteException, AppException {
    return debitNoteService.assignNumber(session, tipoDoc, idSucursal);
  }

  public TaxDocument getPaid(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    return debitNoteService.getNote(session, id, tipoDoc);
  }

  public TaxDocument getPending(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    return debitNoteService.getNoteHeader(session, id, tipoDoc);
  }

  /**
   * Updates the note from nota; nothing is removed.
   */
  public void removePending(DbSession session, TaxDocument nota) throws RemoteException, AppException {
    debitNoteService.updateNote(session, nota);
  }

  /**
   * Deletes the note for id and tipoDoc.
   */
  public void cancelPending(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    debitNoteService.deleteNote(session, id, tipoDoc);
  }

  public CotizacionRef buildPending(DbSession session, TaxDocument nota, Vector abonos) throws RemoteException, AppException {
    return debitNoteService.registerNote(session, nota, abonos);
  }

  public void postPending(DbSession session, long nDoc, int tipoDoc, DateValue fecha, int idSucursal, int idSucursalAnt) throws RemoteException, AppException {
    debitNoteService.createNote(session, nDoc, tipoDoc, fecha, idSucursal, idSucursalAnt);
  }

  /**
   * Cancels the note at nDoc/tipoDoc.
   */
  public void voidPending(DbSession session, long nDoc, int tipoDoc, int idSucursalAnt) throws RemoteException, AppException {
    debitNoteService.cancelNote(session, nDoc, tipoDoc, idSucursalAnt);
  }

  /**
   * Renumbers the note; the result is not a finalized state.
   */
  public void finalizePending(DbSession session, long id, int tipoDoc, int nuevoNumero) throws RemoteException, AppException {
    debitNoteService.renumberNote(session, id, tipoDoc, nuevoNumero);
  }

  public void updatePendingFlags(DbSession session, long nDoc, int tipoDoc, int nuevoNumero, boolean regenerarNota, int idSucursalAnt) throws RemoteException, AppException {
    debitNoteService.changeNumber(session, nDoc, tipoDoc, nuevoNumero, regenerarNota, idSucursalAnt);
  }

  public void reopenPending(DbSession session, long id, int tipoDoc, int nuevoTipoDoc) throws RemoteException, AppException {
    debitNoteService.changeNoteType(session, id, tipoDoc, nuevoTipoDoc);
  }

  public DataTable loadFinalResult(DbSession session, int idDoc) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.getRelatedDocs(session, idDoc);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Updates the shipping branch of the sales note; nothing is voided.
   */
  public void applyVoid(DbSession session, long numero, int tipo, int idSucursal) throws RemoteException, AppException {
    salesNoteService.updateShippingBranch(session, numero, tipo, idSucursal);
  }

  /**
   * Writes obs as the detail note of the sales document at id/tipoDoc/nItem.
   */
  public void applyNamedVoid(DbSession session, long id, int tipoDoc, int nItem, String obs) throws RemoteException, AppException {
    salesNoteService.updateDetailNote(session, id, tipoDoc, nItem, obs);
  }

  /**
   * Filters by orden, idCliente, range, idVendedor, numero and obs together; how empty or zero
   * filters behave is decided by buildPendingNotesReport.
   */
  public DataTable loadPendingNotesReport(DbSession session, int orden, int idCliente, DateRange range, int idVendedor, long numero, String obs) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.buildPendingNotesReport(session, orden, idCliente, range, idVendedor, numero, obs);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * The next three methods reach different shortage lists. This one works on a
   * vdetalles list for the warehouse idBodega; getTodos is passed through unchanged.
   */
  public DataTable batchCheck(DbSession session, Vector vdetalles, int idBodega, boolean getTodos) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.listShortagesByWarehouse(session, vdetalles, idBodega, getTodos);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Same report without a warehouse; getTodos is passed through unchanged.
   */
  public DataTable batchVerify(DbSession session, Vector vdetalles, boolean getTodos) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.listShortages(session, vdetalles, getTodos);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Builds the shortage report from vdetalles excluding vdocumentados.
   */
  public DataTable batchCompare(DbSession session, Vector vdetalles, Vector vdocumentados, boolean getTodos) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.listShortagesExcluding(session, vdetalles, vdocumentados, getTodos);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Builds the shortage report for the advances in vabonoAsociado.
   */
  public DataTable batchLoad(DbSession session, Vector vabonoAsociado) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.listShortagesForAdvances(session, vabonoAsociado);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Deletes the detail rows at id/tipoDoc/nItem; nothing is un-voided.
   */
  public void unapplyVoid(DbSession session, long id, int tipoDoc, int nItem) throws RemoteException, AppException {
    salesNoteService.deleteDetail(session, id, tipoDoc, nItem);
  }

  public void insertDetail(DbSession session, DetalleDocumento detalle) throws RemoteException, AppException {
    salesNoteService.addDetail(session, detalle);
  }

  /**
   * Sets the detail quantity, not a money amount.
   */
  public void setAmount(DbSession session, long id, int tipoDoc, int nItem, BigDecimal cantidad) throws RemoteException, AppException {
    salesNoteService.changeQuantity(session, id, tipoDoc, nItem, cantidad);
  }

  /**
   * precio and porcDescuento are passed in this order to changePrice; both are BigDecimal, so
   * swapping them compiles.
   */
  public void setAmounts(DbSession session, long id, int tipoDoc, int nItem, BigDecimal precio, BigDecimal porcDescuento) throws RemoteException, AppException {
    salesNoteService.changePrice(session, id, tipoDoc, nItem, precio, porcDescuento);
  }

  /**
   * Both refs and the cantidad go to replaceSaleLink. setTaxTotals uses addSaleLink with the same
   * arguments, and adjustTotals and adjustTaxes use the purchase-order variants.
   */
  public void setTotals(DbSession session, DetalleRef detalleNota, DetalleRef detalleDestino, BigDecimal cantidad) throws RemoteException, AppException {
    salesNoteService.replaceSaleLink(session, detalleNota, detalleDestino, cantidad);
  }

  public void setTaxTotals(DbSession session, DetalleRef detalleNota, DetalleRef detalleDestino, BigDecimal cantidad) throws RemoteException, AppException {
    salesNoteService.addSaleLink(session, detalleNota, detalleDestino, cantidad);
  }

  public void setBalance(DbSession session, DetalleRef ref, BigDecimal cantidad) throws RemoteException, AppException {
    salesNoteService.squareQuantity(session, ref, cantidad);
  }

  /**
   * Reconciles every detail in detallesNota; nothing is removed.
   */
  public void removeBatch(DbSession session, Vector detallesNota) throws RemoteException, AppException {
    salesNoteService.squareDetails(session, detallesNota);
  }

  /**
   * Reverses reconciliation for every detail in detallesNota.
   */
  public void reviewBatch(DbSession session, Vector detallesNota) throws RemoteException, AppException {
    salesNoteService.unsquareDetails(session, detallesNota);
  }

  /**
   * This removes the relation between the two documents; no amount is moved.
   */
  public void transferAmount(DbSession session, long ndoc, int tdoc, int nitem, long nDocDest, int ndocDestTipoDoc, int nDocDestItem) throws RemoteException, AppException {
    salesNoteService.removeSaleLink(session, ndoc, tdoc, nitem, nDocDest, ndocDestTipoDoc, nDocDestItem);
  }

  public void adjustTotals(DbSession session, DetalleRef detalleNota, DetalleRef detalleOrden, BigDecimal cantidad) throws RemoteException, AppException {
    salesNoteService.replacePurchaseLink(session, detalleNota, detalleOrden, cantidad);
  }

  public void adjustTaxes(DbSession session, DetalleRef detalleNota, DetalleRef detalleOrden, BigDecimal cantidad) throws RemoteException, AppException {
    salesNoteService.addPurchaseLink(session, detalleNota, detalleOrden, cantidad);
  }

  /**
   * Removes the purchase relation between the two documents.
   */
  public void transferBack(DbSession session, long ndoc, int tdoc, int nitem, long nDocDest, int ndocDestTipoDoc, int nDocDestItem) throws RemoteException, AppException {
    salesNoteService.removePurchaseLink(session, ndoc, tdoc, nitem, nDocDest, ndocDestTipoDoc, nDocDestItem);
  }

  /**
   * obs is passed to setApproval as the approval input.
   */
  public void setNote(DbSession session, long id, int tdoc, int estado, String obs) throws RemoteException, AppException {
    salesNoteService.setApproval(session, id, tdoc, estado, obs);
  }

  /**
   * Returns the approval info for nota and tipoNota; no ledger is read.
   */
  public ApprovalState getLedger(DbSession session, long nota, int tipoNota) throws RemoteException, AppException {
    return salesNoteService.getApproval(session, nota, tipoNota);
  }

  /**
   * Loads the sales note for id and tipoDoc through getNote. getOpenBalance loads the same key
   * through getHeader.
   */
  public SalesNote getBalance(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    return salesNoteService.getNote(session, id, tipoDoc);
  }

  public SalesNote getOpenBalance(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    return salesNoteService.getHeader(session, id, tipoDoc);
  }

  public void updateSalesNote(DbSession session, SalesNote nota) throws RemoteException, AppException {
    salesNoteService.update(session, nota);
  }

  public void deleteSalesNote(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    salesNoteService.delete(session, id, tipoDoc);
  }

  /**
   * Deletes every note whose number is in notas, in one delegated call.
   */
  public void deleteSalesNotes(DbSession session, Vector notas) throws RemoteException, AppException {
    salesNoteService.deleteNotes(session, notas);
  }

  /**
   * With backup set, the flag goes to save unchanged; what is stored in that case is decided
   * there.
   */
  public CotizacionRef saveSalesNote(DbSession session, SalesNote nota, boolean backup) throws RemoteException, AppException {
    return salesNoteService.save(session, nota, backup);
  }

  public void postSimple(DbSession session, long numero, int tipoDoc, DateValue fecha, int idSucursal) throws RemoteException, AppException {
    salesNoteService.registerVoided(session, numero, tipoDoc, fecha, idSucursal);
  }

  /**
   * Annuls the note rather than deleting it.
   */
  public void voidSimple(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    salesNoteService.voidNote(session, id, tipoDoc);
  }

  /**
   * Renumbers the note at id/tipoDoc to nuevoNumero.
   */
  public void lockSimple(DbSession session, long id, int tipoDoc, int nuevoNumero) throws RemoteException, AppException {
    salesNoteService.renumber(session, id, tipoDoc, nuevoNumero);
  }

  /**
   * Lists details not yet dispatched.
   */
  public Vector listSimple(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    return salesNoteService.getPendingDetails(session, id, tipoDoc);
  }

  /**
   * Lists details not yet ordered, keyed by id and tipoDoc like listSimple.
   */
  public Vector listOpen(DbSession session, long id, int tipoDoc) throws RemoteException, AppException {
    return salesNoteService.getPendingPurchaseDetails(session, id, tipoDoc);
  }

  /**
   * Attaches the document idDocRel to the sales note numero/tipoDoc.
   */
  public void unlockSimple(DbSession session, long numero, int tipoDoc, int idDocRel) throws RemoteException, AppException {
    salesNoteService.relate(session, numero, tipoDoc, idDocRel);
  }

  /**
   * Detaches the document; the reverse of unlockSimple.
   */
  public void reopenSimple(DbSession session, long numero, int tipoDoc, int idDocRel) throws RemoteException, AppException {
    salesNoteService.unrelate(session, numero, tipoDoc, idDocRel);
  }

  public DataTable loadVoidResult(DbSession session, int limite) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.listRecentNotes(session, limite);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  public void applyFinal(DbSession session, DetalleDocumento detalle, int nuevoIdProducto, boolean actualizar) throws RemoteException, AppException {
    salesNoteService.changeProduct(session, detalle, nuevoIdProducto, actualizar);
  }

  /**
   * Changes the client of the note at nota/tipo; no detail is cleared.
   */
  public void clearFinal(DbSession session, long nota, int tipo, int idCliente) throws RemoteException, AppException {
    salesNoteService.changeClient(session, nota, tipo, idCliente);
  }
    /** Settings, supplier and product loaders behind getPurchaseSettings, getClientRequirements, getSupplierData and getProductData. */
    private CodigoSecuencia codigoSecuencia = new CodigoSecuencia();
    private ProveedorDao proveedorDao = new ProveedorDao();
    private ProductoDao productoDao = new ProductoDao();
}
