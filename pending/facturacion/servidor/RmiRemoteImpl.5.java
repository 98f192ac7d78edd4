package facturacion.servidor;

import facturacion.api.InvoicingService;
import facturacion.ent.BookQuery;
import facturacion.ent.Counter;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.Document2;
import facturacion.ent.DocumentRef;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.Impuesto;
import facturacion.ent.Item;
import facturacion.ent.Libro;
import facturacion.ent.StatusRecord;
import facturacion.ent.TaxDocument;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import reutil.AppException;
import reutil.Attachment;
import reutil.DataRecord;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;
import reutil.EntryRecord;
import reutil.ItemRecord;

// Remote implementation: each method forwards the remote call to the service or DAO field that owns the work.
public class RmiRemoteImpl extends UnicastRemoteObject implements InvoicingService {

    /**
     * Every collaborator is built once, together with this remote object, and every remote call
     * shares it. RMI can run calls from several clients on separate threads at the same time, so
     * any state kept inside these objects is reached concurrently. Field names do not follow their
     * types. The banner above each block names the type that block uses, and the field's declared
     * type is what counts.
     */
    private AbonoCuentaDao abonoCuentaDao = new AbonoCuentaDao();
    private AccountActivityDao accountActivityDao = new AccountActivityDao();
    private DteReceptionService branchService = new DteReceptionService();
    private AliasComunaDao aliasComunaDao = new AliasComunaDao();
    private ArchiveStore billingService2 = new ArchiveStore();
    private PdfStore pdfStore = new PdfStore();
    private ClientAreaManager cajaStore = new ClientAreaManager();
    private AreaService areaService = new AreaService();
    private AttendanceService customerService = new AttendanceService();
    private UnusedPlaceholder impuestoStore = new UnusedPlaceholder();
    private BankRepository almacenStore = new BankRepository();
    private BlockExceptionService userService = new BlockExceptionService();
    private BodegaService branchService2 = new BodegaService();
    private WarehouseKeeperDao supplierService = new WarehouseKeeperDao();
    private CargoCuentaDao voucherService = new CargoCuentaDao();
    private CargoDao cashService2 = new CargoDao();
    private CartaPresentacionDao accounts = new CartaPresentacionDao();
    private CasiDteDao branches = new CasiDteDao();
    private QuoteCategoryStore bankService2 = new QuoteCategoryStore();
    private CategoryStore contractService3 = new CategoryStore();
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
    private DepositoService contratoStore = new DepositoService();
    private EmptyHolder budgetService = new EmptyHolder();
    private EmptyMarker bancoStore = new EmptyMarker();
    private GuiaDespachoDao2 lines = new GuiaDespachoDao2();
    private HerramientaStore invoices = new HerramientaStore();
    private ImageStore receiptSeries = new ImageStore();
    private PrintQueue vouchers = new PrintQueue();
    private PrinterDao units = new PrinterDao();
    private TaxDataAccess priceLists = new TaxDataAccess();
    private IngresoEquipoDao promotions = new IngresoEquipoDao();
    private InvoiceRepository rebates = new InvoiceRepository();
    private LibroBoletaService credits = new LibroBoletaService();
    private LibroCompraDb debits = new LibroCompraDb();
    private GuiaBookService suppliers = new GuiaBookService();
    private BookQueries employees = new BookQueries();

    /* ***************************************
     * ******************   Clase: GuiaDespachoDao2
     * *************************************************/
    public void saveDetailTotals(DbSession conn, long docOrigen, int origen, int ctaCte) 
	throws RemoteException, AppException {
	// The remote name and the delegated call differ: what runs is desrelacionarDocumento, with the
	// same arguments in the same order. No method in this class opens, commits or closes the
	// DbSession, so the caller owns the work done on the session it passes in.
	this.lines.desrelacionarDocumento(conn,docOrigen,origen,ctaCte);
    }

    public void pushLineBatch(DbSession conn, Vector factura, int ctaCte, boolean contabilizadas)  
	throws RemoteException, AppException  {
	// The whole factura Vector goes to desrelacionarDocs in one call, so nothing here splits it
	// per document. contabilizadas is forwarded untouched.
	this.lines.desrelacionarDocs(conn,factura,ctaCte,contabilizadas);
    }
 
    public DataTable getLineSafe(DbSession conn, int numero) 
	throws RemoteException, AppException {
	// If getDocumentosAsociados returns null, rewind throws a NullPointerException. The empty
	// catch absorbs it, so null reaches the caller unchanged.
	DataTable dtLocal=this.lines.getDocumentosAsociados(conn,numero);
	// the table is rewound before it is returned; a failure there is ignored
	try {
	    dtLocal.rewind();
	} catch (Exception e) {}
	return dtLocal;
    }

    public void setFacturada(DbSession conn, long id, int origen, int ctaCte) 
	throws RemoteException, AppException {
	this.lines.setFacturada(conn,id,origen,ctaCte);
    }

    public void cancelLine(DbSession conn, long numero, int tipo, int ctaCte) 
	throws RemoteException, AppException {
	// cancelLine runs anularGuia, and removeLine below runs reactivarGuia. The remote names do not
	// mirror those two calls.
	this.lines.anularGuia(conn,numero,tipo,ctaCte);
    }

    public void removeLine(DbSession conn, long compId, int ctaCte) 
	throws RemoteException, AppException {
	this.lines.reactivarGuia(conn,compId,ctaCte);
    }

    public void addLine(DbSession conn, long docOrigen, int origen, 
			DateValue fecha, int glosa, int ctaCte)  
	throws RemoteException, AppException  {
	// This runs registrarGuiaVacia. fecha and glosa are forwarded exactly as given.
	this.lines.registrarGuiaVacia(conn,docOrigen,origen,fecha,glosa,ctaCte);
    }

    public Vector listLines(DbSession conn, int numero)  
	throws RemoteException, AppException  {
	return this.lines.getGuiasCliente(conn,numero);
    }

    public boolean checkLine(DbSession conn, GuiaDespacho guia, long docDestino, int tipoDoc)
	throws RemoteException, AppException {
	// The boolean from puedeRelacionar is returned as is. This method only reports it and does not
	// act on a false answer.
	return this.lines.puedeRelacionar(conn,guia,docDestino,tipoDoc);
    }

    public Vector findByQuery(DbSession conn, DocumentRef docRef) 
	throws RemoteException, AppException {
	return this.lines.getGuiasRelacionadas(conn,docRef);
    }

    public void lockLine(DbSession conn, long docOrigen, int origen, int ctaCte) 
	throws RemoteException, AppException {
	// This takes the same parameters as saveDetailTotals, but it calls desrelacionarGuia, while
	// saveDetailTotals calls desrelacionarDocumento. Swapping the two changes which DAO operation
	// runs.
	this.lines.desrelacionarGuia(conn,docOrigen,origen,ctaCte);
    }

    public void adjustLine(DbSession conn, long docOrigen, int origen, int nuevo, 
			   boolean anulado, int ctaCte) 
	throws RemoteException, AppException {
	// nuevo and anulado reach cambiarNumero unchanged, together with ctaCte.
	this.lines.cambiarNumero(conn,docOrigen,origen,nuevo,anulado,ctaCte);
    }

    public void deleteLineRow(DbSession conn, long docOrigen, int origen, int nuevo) 
	throws RemoteException, AppException {
	// deleteLineRow runs cambiarTipoGuia, not a row deletion. nuevo is passed in the position that
	// call takes after origen.
	this.lines.cambiarTipoGuia(conn,docOrigen,origen,nuevo);
    }

    public Vector searchQuery(DbSession conn, DocumentRef documento, boolean pagadoA) 
	throws RemoteException, AppException  {
	return this.lines.getDetallesDocumento(conn,documento,pagadoA);
    }

    /* ***************************************
     * ******************   Clase: HerramientaStore
     * *************************************************/
    public DataTable getHeader(DbSession conn, int numero, int tipo) 
	throws RemoteException, AppException {
	// This is the same rewind-and-return pattern as getLineSafe. A null table comes back as null,
	// and any other failure in rewind is dropped without a second attempt.
	DataTable data=this.invoices.list(conn,numero,tipo);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public Document2 getHeaderById(DbSession conn, int id)
	throws RemoteException, AppException {
	return this.invoices.get(conn,id);
    }

    public void saveDocument(DbSession conn, Document2 doc) 
	throws RemoteException, AppException  {
	this.invoices.update(conn,doc);
    }

    public int insertDocument(DbSession conn, Document2 doc) 
	throws RemoteException, AppException  {
	return this.invoices.insert(conn,doc);
    }

    public void deleteDocument2(DbSession conn, int id) 
	throws RemoteException, AppException  {
	this.invoices.delete(conn,id);
    }

    /* *************************************** 
     * ******************   clase  :
     * ImageStore(firmas e imagenes de producto) 
     * **************************************************
     */
    public DataRecord getRecord (DbSession con,long id) 
	throws RemoteException, AppException {
	// The signature methods and both image sections below all go through the same ImageStore
	// instance.
	return this.receiptSeries.getSignature(con,id);
    }

    public long createRecord(DbSession con, int numTrabajador, DataRecord datos)
	throws RemoteException, AppException  {
	return this.receiptSeries.saveSignature(con,numTrabajador,datos);
    }

    public void removeRecord(DbSession con, int numTrabajador)
	throws RemoteException, AppException  {
	this.receiptSeries.deleteSignature(con,numTrabajador);
    }

    public DataRecord getRecordByKey(DbSession con,long id) 
	throws RemoteException, AppException {
	return this.receiptSeries.getProductImage(con,id);
    }

    public DataRecord getRecordByRef(DbSession con,long codProducto) 
	throws RemoteException, AppException {
	return this.receiptSeries.getProductMiniImage(con,codProducto);
    }

    public void updateRecord(DbSession con, int numTrabajador, DataRecord datos)
	throws RemoteException, AppException {
	// updateRecord calls addProductImage, with numTrabajador as the key argument.
	this.receiptSeries.addProductImage(con,numTrabajador,datos);
    }

    public void saveRecords(DbSession con, Vector codigosProd, DataRecord sello)
	throws RemoteException, AppException  {
	// One sello record is passed together with the whole codigosProd Vector, in a single
	// addProductImages call.
	this.receiptSeries.addProductImages(con,codigosProd,sello);
    }

    public void resetRecord(DbSession con, int numTrabajador, int area) 
	throws RemoteException, AppException {
	this.receiptSeries.deleteProductImage(con,numTrabajador,area);
    }

    /* *************************************** 
     * ******************   clase  :
     * ImageStore(empleadoImage) 
     * **************************************************
     */
    public DataRecord getRecordAlt(DbSession con,long codProducto) 
	throws RemoteException, AppException {
	// The argument named codProducto is handed to getEmployeeImage, so this lookup reads the
	// employee-image side of the store.
	return this.receiptSeries.getEmployeeImage(con,codProducto);
    }

    public DataRecord getRecordLatest(DbSession con,long codProducto) 
	throws RemoteException, AppException {
	return this.receiptSeries.getEmployeeMiniImage(con,codProducto);
    }

    public void setRecord(DbSession con, int numTrabajador, DataRecord datos)
	throws RemoteException, AppException {
	this.receiptSeries.addEmployeeImage(con,numTrabajador,datos);
    }
    
    public void clearRecord(DbSession con, int numTrabajador, int area)
	throws RemoteException, AppException {
	this.receiptSeries.deleteEmployeeImage(con,numTrabajador,area);
    }

    /* ***************************************
     * ******************  Clase 
     * :PrintQueue 
     * *************************************************
     */
    public void saveItem(DbSession con, Item invDoc)  
	throws RemoteException, AppException  {
	// The Item is queued through insertPendingPrint. loadItemsFor below takes from that same
	// pending queue.
	this.vouchers.insertPendingPrint(con,invDoc);
    }

    public Item loadItemsFor(DbSession con, Vector ids) 
	throws RemoteException, AppException  {
	// A Vector of ids goes in and a single Item comes back, whatever takePendingPrint returns for
	// them.
	return this.vouchers.takePendingPrint(con,ids);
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
	return this.units.listPrinters(con);
    }

    public ItemRecord getEntry (DbSession con, int numPrinter)  
	throws RemoteException, AppException {
	return this.units.getPrinter(con,numPrinter);
    }

    public String getEntryName (DbSession con, int codEntry)  
	throws RemoteException, AppException {
	return this.units.getPrinterName(con,codEntry);
    }

    public int addEntry(DbSession con, ItemRecord entry)  
	throws RemoteException, AppException {
	return this.units.addPrinter(con,entry);
    }

    public void updateEntry(DbSession con, ItemRecord entry)  
	throws RemoteException, AppException {
	this.units.updatePrinter(con,entry);
    }

    public void removeEntry(DbSession con, int codEntry)  
	throws RemoteException, AppException {
	this.units.deletePrinter(con,codEntry);
    }

    /* ***************************************
     * ******************  Clase 
     * :PrinterDao (codigos)
     * *************************************************
     */
    public Vector listEntries(DbSession con)
	throws RemoteException, AppException {
	return this.units.listCodes(con);
    }

    public EntryRecord getEntryDetail(DbSession con, int codEntry)  
	throws RemoteException, AppException {
	return this.units.getCode(con,codEntry);
    }

    public int addEntryDetail(DbSession con, EntryRecord unidad)  
	throws RemoteException, AppException {
	return this.units.addCode(con,unidad);
    }

    public void updateEntryDetail(DbSession con, EntryRecord unidad)  
	throws RemoteException, AppException {
	this.units.updateCode(con,unidad);
    }

    public void removeEntryDetail(DbSession con, int codUnidad) 
	throws RemoteException, AppException {
	this.units.deleteCode(con,codUnidad);
    }

   /* ***************************************
     * ******************  Clase 
     * :TaxDataAccess
     * *************************************************
     */
    public DataTable prepareBatch(DbSession conn, int tipo, int formato)
	throws RemoteException, AppException {
	// Rewind failures are swallowed here as in getLineSafe, and a null table from listTaxes is
	// returned as null.
	DataTable data=this.priceLists.listTaxes(conn,tipo,formato);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public Impuesto getLabel(DbSession con, int codImpuesto) 
	throws RemoteException, AppException {
	return this.priceLists.getTax(con,codImpuesto);
    }

    public String getLabelText(DbSession con, int codImpuesto) 
	throws RemoteException, AppException {
	return this.priceLists.getTaxName(con,codImpuesto);
    }

    /**
     * This is the only tax lookup keyed by a String code; the others take an int codImpuesto.
     */
    public String findLabelByCode(DbSession con, String codImpuesto) 
	throws RemoteException, AppException {
	return this.priceLists.getTaxDescriptionByCode(con,codImpuesto);
    }

    public String getLabelDescription(DbSession con, int codImpuesto) 
	throws RemoteException, AppException {
	return this.priceLists.getTaxDescription(con,codImpuesto);
    }

    public int addTax(DbSession con, Impuesto impuesto) 
	throws RemoteException, AppException {
	return this.priceLists.addTax(con,impuesto);
    }

    public void updateLabel(DbSession con, Impuesto impuesto) 
	throws RemoteException, AppException {
	this.priceLists.updateTax(con,impuesto);
    }

    public void removeLabel(DbSession con, int codigoImpuesto) 
	throws RemoteException, AppException {
	this.priceLists.removeTax(con,codigoImpuesto);
    }

   /* ***************************************
     * ******************  Clase :TaxDataAccess (valores)
     * *************************************************
     */
    public StatusRecord getStatus(DbSession con, int codBodega, DateValue periodo) 
	throws RemoteException, AppException {
	// codBodega and periodo are the lookup pair handed to getTaxValue.
	return this.priceLists.getTaxValue(con,codBodega,periodo);
    }

    public DataTable initStatus(DbSession con) 
	throws RemoteException, AppException {
	// Rewind failures are swallowed, so a null result from listTaxValues reaches the caller as
	// null.
	DataTable dt =this.priceLists.listTaxValues(con);
	try {
	    dt.rewind();
	} catch (Exception e) {}
	return dt;
    }

    public void addStatus(DbSession con, StatusRecord vi) 
	throws RemoteException, AppException {
	this.priceLists.addTaxValue(con,vi);
    }

    public void updateStatus(DbSession con, StatusRecord vi) 
	throws RemoteException, AppException {
	this.priceLists.updateTaxValue(con,vi);
    }


    /* ***************************************
     * ******************  Clase :IngresoEquipoDao
     * *************************************************
     */
    public void resetCounter(DbSession conn, int codTipoIngreso, int codEquipo) 
	throws RemoteException, AppException {
	// resetCounter runs setTpmh with the type and equipment codes.
	this.promotions.setTpmh(conn,codTipoIngreso,codEquipo);
    }

    public DataTable openCounter(DbSession conn, int codEquipo) 
	throws RemoteException, AppException  {
	// A null table from listIngresosByEquipo passes through; the NullPointerException from rewind
	// lands in the empty catch.
	DataTable data=this.promotions.listIngresosByEquipo(conn,codEquipo);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }
    
    public DataTable closeCounter(DbSession conn, int codEquipo)
	throws RemoteException, AppException  {
	// The reportHistorial result is rewound the same way, and null is passed back unchanged.
	DataTable data=this.promotions.reportHistorial(conn,codEquipo);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public Counter getCounter(DbSession con, int codIngreso) 
	throws RemoteException, AppException {
	return this.promotions.findIngreso(con,codIngreso);
    }

    public void setCounterValue(DbSession con, int codIngreso, DateValue fecha) 
	throws RemoteException, AppException {
	// setCounterValue runs anularPorNumero with the given fecha.
	this.promotions.anularPorNumero(con,codIngreso,fecha);
    }

    public void deleteCounter(DbSession con, int codIngreso) 
	throws RemoteException, AppException {
	// deleteCounter runs desanular.
	this.promotions.desanular(con,codIngreso);
    }

     public void moveCounter(DbSession conn, int numero, int codEquipo)
	throws RemoteException, AppException {
	// moveCounter runs renumber with numero and codEquipo.
	this.promotions.renumber(conn,numero,codEquipo);
    }

    public int addCounter(DbSession con, Counter ingresoEquipo) 
	throws RemoteException, AppException {
	return this.promotions.insertIngreso(con,ingresoEquipo);
    }

    public void updateCounter(DbSession con, Counter ingresoEquipo) 
	throws RemoteException, AppException {
	this.promotions.updateIngreso(con,ingresoEquipo);
    }

    public void activateCounter(DbSession con, int codIngreso) 
	throws RemoteException, AppException {
	// activateCounter runs deleteIngreso. The remote name and the DAO call differ here as well.
	this.promotions.deleteIngreso(con,codIngreso);
    }

    /* ********************************************************
     * ******************  Clase :InvoiceRepository
     * *********************************************************/
    public void saveBatchLines(DbSession con, long fecha, int numero, 
			       int folio, Vector dets, Vector comps)
	throws RemoteException, AppException  {
	// dets and comps go together to replaceInvoiceDetails, keyed by fecha, numero and folio.
	this.rebates.replaceInvoiceDetails(con,fecha,numero,folio,dets,comps);
    }

    public void applyAmount(DbSession conn, long fecha, int numero, int folio, 
			    BigDecimal total)
	throws RemoteException, AppException  {
	// total is passed to setConversionFactor unchanged.
	this.rebates.setConversionFactor(conn,fecha,numero,folio,total);
    }

    public void setFlag(DbSession conn, long fecha, int numero, boolean credito)
	throws RemoteException, AppException  {
	// credito is forwarded to setArrived.
	this.rebates.setArrived(conn,fecha,numero,credito);
    }

    public void toggleFlag(DbSession conn, long fecha, int numero, boolean exe)
	throws RemoteException, AppException  {
	// exe is forwarded to setShipped.
	this.rebates.setShipped(conn,fecha,numero,exe);
    }

    
    public boolean verifyCode(DbSession con, String codCentroCosto, int codBodega, int numero) 
	throws RemoteException, AppException {
	// This returns hasReference's answer for the cost-centre code, codBodega and numero.
	return this.rebates.hasReference(con,codCentroCosto,codBodega,numero);
    }

    public TaxDocument getVoucher (DbSession con, long fecha, int numero)
	throws RemoteException, AppException {
	return this.rebates.findInvoice(con,fecha,numero);
    }

    public TaxDocument getVoucherById (DbSession con, int id)
	throws RemoteException, AppException {
	return this.rebates.findInvoiceById(con,id);
    }

    public Vector findVouchers(DbSession con, String codAuxiliar, int codTipoDoc)  
	throws RemoteException, AppException  {
	return this.rebates.listProviderIds(con,codAuxiliar,codTipoDoc);
    }
    
    public DocumentRef findVoucherFilter(DbSession conn,String nomAuxiliar, int prefijo, int numero)
	throws RemoteException, AppException{
	return this.rebates.findInvoiceByReference(conn,nomAuxiliar,prefijo,numero);
    }
	
    public int countVouchers (DbSession con, long fecha, int numero)
	throws RemoteException, AppException {
	// The int comes from findInvoiceId for the fecha and numero pair. Nothing is counted here.
	return this.rebates.findInvoiceId(con,fecha,numero);
    }

    public void saveVoucher (DbSession con, TaxDocument labra) 
	throws RemoteException, AppException {
	this.rebates.updateInvoice(con,labra);
    }

    public void cancelVoucher(DbSession con, long fecha, int numero)  
	throws RemoteException, AppException  {
	this.rebates.deleteInvoice(con,fecha,numero);
    }

    public long postVoucher(DbSession con, TaxDocument labra, Vector listGuiasDet, 
			    Vector listOrdenCompraDet, Vector listRecepcionDet)
	throws RemoteException, AppException {
	// The header and the three detail Vectors go to addInvoice in one call. The returned long is
	// that call's result.
	return this.rebates.addInvoice(con,labra,listGuiasDet,listOrdenCompraDet,listRecepcionDet);
    }

    public void setVoucherLong(DbSession conn, long fecha, int numero, long montoNeto)
	throws RemoteException, AppException {
	// montoNeto is passed to renumberInvoice as its last argument.
	this.rebates.renumberInvoice(conn,fecha,numero,montoNeto);
    }
    
    public void setVoucherText(DbSession conn, long fecha, int numero, String montoLetras)
	throws RemoteException, AppException {
	// montoLetras is passed to updateReference as its last argument.
	this.rebates.updateReference(conn,fecha,numero,montoLetras);
    }

    public void setEntryFlag(DbSession conn, DetalleDocumento labraDetalle, int folio, 
			     boolean bInsertarAreaNegocio)
	throws RemoteException, AppException {
	// bInsertarAreaNegocio is forwarded to updateDetail along with the folio.
	this.rebates.updateDetail(conn,labraDetalle,folio,bInsertarAreaNegocio);
    }

    public void updateTotalsFlag(DbSession con, long fecha, int numero, int mes, int ano, 
				 int ctaCte, boolean insertar)   
	throws RemoteException, AppException {
	// mes, ano, ctaCte and insertar are passed to updateDetailProduct in that order.
	this.rebates.updateDetailProduct(con,fecha,numero,mes,ano,ctaCte,insertar);
    }

    /* ********************************************************
     * ******************  Clase :LibroBoletaService
     * *********************************************************/
    public void removeSeries(DbSession conn, int docCompra)
	throws RemoteException, AppException {
	// removeSeries runs reset on the boleta book service, with docCompra as the key.
	this.credits.reset(conn,docCompra);
    }

    public void setBoletaBookText(DbSession conn, int codLibro, String texto)
	throws RemoteException, AppException {
	this.credits.setText(conn,codLibro,texto);
    }

    public void closeBoletaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.credits.close(conn,codLibro);
    }

    public void addBoletaBookDocuments(DbSession conn, Vector documentos, int codLibro)
	throws RemoteException, AppException {
	this.credits.addDocuments(conn,documentos,codLibro);
    }

    public void reopenBoletaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.credits.reopen(conn,codLibro);
    }

    public void sendBoletaBook(DbSession conn, int codLibro, boolean incluirDetalle, 
			       String glosa, boolean definitivo)
	throws RemoteException, AppException {
	// incluirDetalle, glosa and definitivo are forwarded unchanged. The compra, guia and query
	// books below take the same three options in the same order.
	this.credits.send(conn,codLibro,incluirDetalle,glosa,definitivo);
    }

    public DataTable listBoletaBooks(DbSession conn, boolean soloAbiertos, boolean incluirAnulados)
	throws RemoteException, AppException {
	// A null result from list is returned as null; rewind errors are not reported.
	DataTable data=this.credits.list(conn,soloAbiertos,incluirAnulados);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public Libro getBoletaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.credits.get(conn,codLibro);
    }

    public void generateBoletaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.credits.generate(conn,codLibro);
    }

    public byte[] getBoletaBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.credits.getFile(conn,codLibro);
    }

    public int addBoletaBookFile(DbSession conn, Attachment archivo)
	throws RemoteException, AppException {
	// A file is added from an Attachment and an int comes back, while deleteBoletaBookFile is
	// keyed by codLibro. The compra and guia books follow the same pairing.
	return this.credits.addFile(conn,archivo);
    }

    public void deleteBoletaBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.credits.deleteFile(conn,codLibro);
    }

    /* ********************************************************
     * ******************  Clase :LibroCompraDb
     * *********************************************************/
    public void addCompraBooks(DbSession conn, Vector libros)
	throws RemoteException, AppException {
	// The whole Vector of libros goes to addAll in a single call.
	this.debits.addAll(conn,libros);
    }

    public void addCompraBookLines(DbSession conn, int codLibro, Vector lineas)
	throws RemoteException, AppException {
	this.debits.addLines(conn,codLibro,lineas);
    }

    public void removeCompraBookLines(DbSession conn, int codLibro, Vector lineas)
	throws RemoteException, AppException {
	// The lineas Vector is handed to removeLines as is, with codLibro.
	this.debits.removeLines(conn,codLibro,lineas);
    }

    public DataTable listCompraBookLines(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	// A null result from listLines is returned as null; rewind errors are not reported.
	DataTable data=this.debits.listLines(conn,codLibro);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public void closeCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.debits.close(conn,codLibro);
    }

    public void reopenCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.debits.reopen(conn,codLibro);
    }

    public void setCompraBookText(DbSession conn, int codLibro, String texto)
	throws RemoteException, AppException {
	this.debits.setText(conn,codLibro,texto);
    }

    public void resetCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.debits.reset(conn,codLibro);
    }

    public void addCompraBookDocuments(DbSession conn, Vector documentos, int codLibro)
	throws RemoteException, AppException {
	this.debits.addDocuments(conn,documentos,codLibro);
    }

    public void generateCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.debits.generate(conn,codLibro);
    }

    public void sendCompraBook(DbSession conn, int codLibro, boolean incluirDetalle, 
			       String glosa, boolean definitivo)
	throws RemoteException, AppException {
	this.debits.send(conn,codLibro,incluirDetalle,glosa,definitivo);
    }

    public DataTable listCompraBooks(DbSession conn, boolean soloAbiertos, boolean incluirAnulados)
	throws RemoteException, AppException {
	// A null result from list is returned as null; rewind errors are not reported.
	DataTable data=this.debits.list(conn,soloAbiertos,incluirAnulados);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public Libro getCompraBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.debits.get(conn,codLibro);
    }

    public byte[] getCompraBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.debits.getFile(conn,codLibro);
    }

    public int addCompraBookFile(DbSession conn, Attachment archivo)
	throws RemoteException, AppException {
	return this.debits.addFile(conn,archivo);
    }

    public void deleteCompraBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.debits.deleteFile(conn,codLibro);
    }

    /* ********************************************************
     * ******************  Clase :GuiaBookService
     * *********************************************************/
    public void resetGuiaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.suppliers.reset(conn,codLibro);
    }

    public void closeGuiaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.suppliers.close(conn,codLibro);
    }

    public void addGuiaBookDocuments(DbSession conn, Vector documentos, int codLibro)
	throws RemoteException, AppException {
	this.suppliers.addDocuments(conn,documentos,codLibro);
    }

    public void reopenGuiaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.suppliers.reopen(conn,codLibro);
    }

    public void sendGuiaBook(DbSession conn, int codLibro, boolean incluirDetalle, 
			     String glosa, boolean definitivo)
	throws RemoteException, AppException {
	this.suppliers.send(conn,codLibro,incluirDetalle,glosa,definitivo);
    }

    public DataTable listGuiaBooks(DbSession conn, boolean soloAbiertos, boolean incluirAnulados)
	throws RemoteException, AppException {
	// A null result from list is returned as null; rewind errors are not reported.
	DataTable data=this.suppliers.list(conn,soloAbiertos,incluirAnulados);
	try {
	    data.rewind();
	} catch (Exception e) {}
	return data;
    }

    public Libro getGuiaBook(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.suppliers.get(conn,codLibro);
    }

    public int addGuiaBookFile(DbSession conn, Attachment archivo)
	throws RemoteException, AppException {
	return this.suppliers.addFile(conn,archivo);
    }

    public void deleteGuiaBookFile(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.suppliers.deleteFile(conn,codLibro);
    }

    public DataRecord buildGuiaBook(DbSession conn, Libro libro, Vector documentos, 
				    int codLibro, Vector detalles)
	throws RemoteException, AppException {
	// build returns a DataRecord made from the libro, its documentos, codLibro and detalles. This
	// guia block has no getFile method.
	return this.suppliers.build(conn,libro,documentos,codLibro,detalles);
    }

    /* ********************************************************
     * ******************  Clase :BookQueries
     * *********************************************************/
    public void clearBookQueries(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	// The BookQueries block repeats the book lifecycle calls and adds get and remove for a single
	// numero.
	this.employees.clear(conn,codLibro);
    }

    public BookQuery getBookQuery(DbSession conn, int codLibro, int numero)
	throws RemoteException, AppException {
	// codLibro and numero together pick out one BookQuery.
	return this.employees.get(conn,codLibro,numero);
    }

    public Vector listBookQueries(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.employees.list(conn,codLibro);
    }

    public Vector listBookQueryDetails(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	return this.employees.listDetails(conn,codLibro);
    }

    public void removeBookQuery(DbSession conn, int codLibro, int numero)
	throws RemoteException, AppException {
	this.employees.remove(conn,codLibro,numero);
    }

    public void saveBookQuery(DbSession conn, BookQuery consulta)
	throws RemoteException, AppException {
	// The BookQuery carries its own keys, so no codLibro is passed alongside it.
	this.employees.save(conn,consulta);
    }

    public void setBookQueryText(DbSession conn, int codLibro, String texto)
	throws RemoteException, AppException {
	this.employees.setText(conn,codLibro,texto);
    }

    public void closeBookQuery(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.employees.close(conn,codLibro);
    }

    public void addBookQueryDocuments(DbSession conn, Vector documentos, int codLibro)
	throws RemoteException, AppException {
	this.employees.addDocuments(conn,documentos,codLibro);
    }

    public void reopenBookQuery(DbSession conn, int codLibro)
	throws RemoteException, AppException {
	this.employees.reopen(conn,codLibro);
    }

    public void sendBookQuery(DbSession conn, int codLibro, boolean incluirDetalle, 
			      String glosa, boolean definitivo)
	throws RemoteException, AppException {
	this.employees.send(conn,codLibro,incluirDetalle,glosa,definitivo);
    }

}
