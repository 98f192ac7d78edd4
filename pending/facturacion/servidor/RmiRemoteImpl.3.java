package facturacion.servidor;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import facturacion.ent.Category2;
import facturacion.ent.DocumentRef;
import facturacion.ent.EstadoEquipo;
import facturacion.ent.FactoringDetalle;
import facturacion.ent.FactoringOperation;
import facturacion.ent.FactoringOperation2;
import facturacion.ent.FactoringView;
import facturacion.ent.Product;
import facturacion.ent.ShiftCode;
import reutil.AppException;
import reutil.DataBlock;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.EmailConfig;
import reutil.ReceiptLookup;
import reutil.StatusRecord;

// RMI server implementation: each remote call is forwarded to the matching service object.
public class RmiRemoteImpl extends UnicastRemoteObject implements facturacion.remoto.InvoicingService {

	/**
	 * Each service object below is created once with this remote object and shared by every client
	 * call. The RMI runtime may run calls from different clients at the same time on separate
	 * threads, so any state these objects keep is reached concurrently.
	 */
	private AliasComunaDao aliasComunaDao = new AliasComunaDao();

	private AccountActivityDao accountActivityDao = new AccountActivityDao();

	private DteReceptionService branchService = new DteReceptionService();

	private AgreementDao agreementDao = new AgreementDao();

	private ArchiveStore billingService2 = new ArchiveStore();

	private PdfStore pdfStore = new PdfStore();

	private ClientAreaManager cajaStore = new ClientAreaManager();

	private AreaService areaService = new AreaService();

	private AttendanceService customerService = new AttendanceService();

	private ImpuestoStore impuestoStore = new ImpuestoStore();

	private BankRepository almacenStore = new BankRepository();

	private BlockExceptionService userService = new BlockExceptionService();

	private BodegaService branchService2 = new BodegaService();

	private WarehouseKeeperDao supplierService = new WarehouseKeeperDao();

	private BoletaHcService contractService2 = new BoletaHcService();

	private BoletaService discountService = new BoletaService();

	private CafManager creditService = new CafManager();

	private TreasuryStore discountService2 = new TreasuryStore();

	private SalesChannelService ledgerService = new SalesChannelService();

	private ProductFeatureService accountService = new ProductFeatureService();

	private CargoCuentaDao voucherService = new CargoCuentaDao();

	private CargoDao cashService2 = new CargoDao();

	private CartaPresentacionDao accounts = new CartaPresentacionDao();

	private CasiDteDao branches = new CasiDteDao();

	private QuoteCategoryStore bankService2 = new QuoteCategoryStore();

	private CategoryStore contractService3 = new CategoryStore();

	private SalesDocService fiscalService = new SalesDocService();

	private EmpleadoDao cashService = new EmpleadoDao();

	private TransportCompanyRepository contadorStore = new TransportCompanyRepository();

	private CompanyInfoRepository fzStore = new CompanyInfoRepository();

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

	private ItemLoader inventoryService = new ItemLoader();

	private ChequeFactoringService inventoryService2 = new ChequeFactoringService();

	private FactoringManager salesService = new FactoringManager();

	private FacturaCompraService deliveryService = new FacturaCompraService();

	private PurchaseInvoiceDao commissionService = new PurchaseInvoiceDao();

	/**
	 * Non-remote arguments such as reSesion, entities and Vectors arrive here as deserialized
	 * copies. Changes a service makes to them are not seen by the caller; only the return value
	 * travels back. None of these forwarding methods catch AppException, so it reaches the client
	 * unchanged.
	 */
	public int getStockQuantity(reutil.DbSession reSesion, long f, int r, int i) throws RemoteException, AppException
	{
		return fiscalService.findSalesId(reSesion, f, r, i);
	}



	public facturacion.ent.TaxDocument getSettings(reutil.DbSession reSesion, int id_sales) throws RemoteException, reutil.AppException
	{
		return fiscalService.loadSales(reSesion, id_sales);
	}



	public void saveInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument v) throws RemoteException, reutil.AppException
	{
		fiscalService.updateSales(reSesion, v);
	}



	/**
	 * Inserts the document through insertSales. Because v is a server-side copy, the returned int
	 * is the only result of the insert the client receives.
	 */
	public int deleteInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument v) throws RemoteException, reutil.AppException
	{
		return fiscalService.insertSales(reSesion, v);
	}



	public void cancelInvoice(reutil.DbSession reSesion, int id_sales) throws RemoteException, reutil.AppException
	{
		fiscalService.deleteSales(reSesion, id_sales);
	}



	/**
	 * The table is loaded here, before it is serialized back. A failure in cashService.list still
	 * reaches the client as AppException. The catch below covers only load, and it takes every
	 * Exception type, runtime ones included.
	 */
	public reutil.DataTable findCustomerPage(reutil.DbSession reSesion, int id_customer, String cod, int negocio, boolean vigentes) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = cashService.list(reSesion, id_customer, cod, negocio, vigentes);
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
		return cashService.findByUser(reSesion);
	}



	public facturacion.ent.Empleado findProductByCode(reutil.DbSession reSesion, String rut) throws RemoteException, reutil.AppException
	{
		return cashService.findByRut(reSesion, rut);
	}



	public facturacion.ent.Empleado getProductById(reutil.DbSession reSesion, int id_customer) throws RemoteException, reutil.AppException
	{
		return cashService.findById(reSesion, id_customer);
	}



	public Vector listProducts(reutil.DbSession reSesion) throws RemoteException, reutil.AppException
	{
		return cashService.listAutoGuiasPend(reSesion);
	}



	public Vector listWarehouses(reutil.DbSession reSesion) throws RemoteException, reutil.AppException
	{
		return cashService.listNotifNVForzada(reSesion);
	}



	public String getWarehouseName(reutil.DbSession reSesion, int idWarehouse) throws RemoteException, reutil.AppException
	{
		return cashService.findNombre(reSesion, idWarehouse);
	}



	public void saveWarehouse(reutil.DbSession reSesion, facturacion.ent.Empleado empleado) throws RemoteException, AppException
	{
		cashService.update(reSesion, empleado);
	}



	/**
	 * Inserts the employee and returns the int from insert. Values set on the copy of empleado
	 * stay on the server.
	 */
	public int countWarehouseItems(reutil.DbSession reSesion, facturacion.ent.Empleado empleado) throws RemoteException, AppException
	{
		return cashService.insert(reSesion, empleado);
	}



	public Vector listOrders2(reutil.DbSession reSesion, int i_cotiza) throws RemoteException, reutil.AppException
	{
		return cashService.listImagenes(reSesion, i_cotiza);
	}



	public void closeOrder2(reutil.DbSession reSesion, int id_factor) throws RemoteException, reutil.AppException
	{
		cashService.delete(reSesion, id_factor);
	}



	public Vector listPrices(reutil.DbSession reSesion, int negocio) throws RemoteException, reutil.AppException
	{
		return contadorStore.listTransportCompanies(reSesion, negocio);
	}



	public facturacion.ent.TransportCompany getPrice(reutil.DbSession reSesion, int id_gestor_efectivo) throws RemoteException, AppException
	{
		return contadorStore.getTransportCompany(reSesion, id_gestor_efectivo);
	}



	public String getPriceLabel(reutil.DbSession reSesion, int id_gestor_efectivo) throws RemoteException, AppException
	{
		return contadorStore.getTransportCompanyName(reSesion, id_gestor_efectivo);
	}



	/**
	 * The int from addTransportCompany is what the client gets back from the add; fields set on
	 * transportCompany stay on the server copy.
	 */
	public int savePrice(reutil.DbSession reSesion, facturacion.ent.TransportCompany transportCompany) throws RemoteException, reutil.AppException
	{
		return contadorStore.addTransportCompany(reSesion, transportCompany);
	}



	public void updatePrice(reutil.DbSession reSesion, facturacion.ent.TransportCompany transportCompany) throws RemoteException, reutil.AppException
	{
		contadorStore.updateTransportCompany(reSesion, transportCompany);
	}



	public void deletePrice(reutil.DbSession reSesion, int id_gestor_efectivo) throws RemoteException, reutil.AppException
	{
		contadorStore.deleteTransportCompany(reSesion, id_gestor_efectivo);
	}



	public reutil.DocumentRecord getTaxRates(reutil.DbSession reSesion) throws RemoteException, AppException
	{
		return fzStore.getCompanyInfo(reSesion);
	}



	public EmailConfig getTaxSummary(reutil.DbSession reSesion) throws RemoteException, AppException
	{
		return fzStore.getEmailConfig(reSesion);
	}



	public void saveTaxRates(reutil.DbSession reSesion, reutil.DocumentRecord tm) throws RemoteException, AppException
	{
		fzStore.refreshCompanyInfo(reSesion, tm);
	}



	public ShiftCode getPayment(reutil.DbSession reSesion, long id_payment) throws RemoteException, AppException
	{
		return batchService.load(reSesion, id_payment);
	}



	/**
	 * Both amounts and i are passed on as received, with no rounding, scale change or null check
	 * in this layer.
	 */
	public void applyPayments(reutil.DbSession reSesion, Vector vector, int i, BigDecimal bigDecimal, BigDecimal bigDecimal2) throws RemoteException, AppException
	{
		batchService.updatePrices(reSesion, vector, i, bigDecimal, bigDecimal2);
	}



	public void savePayment(reutil.DbSession reSesion, ShiftCode shiftCode) throws RemoteException, AppException
	{
		batchService.update(reSesion, shiftCode);
	}



	public void removePayment(reutil.DbSession reSesion, long f) throws RemoteException, reutil.AppException
	{
		batchService.delete(reSesion, f);
	}



	/**
	 * Creates the record and returns the long from create; shiftCode changes made during creation
	 * do not reach the caller.
	 */
	public long countPayments(reutil.DbSession reSesion, ShiftCode shiftCode) throws RemoteException, AppException
	{
		return batchService.create(reSesion, shiftCode);
	}



	public void linkPayments(reutil.DbSession reSesion, long f, long id_batch) throws RemoteException, AppException
	{
		batchService.renumber(reSesion, f, id_batch);
	}



	public void applyDiscount(reutil.DbSession reSesion, facturacion.ent.DetalleDocumento detalleDocumento, int op) throws RemoteException, AppException
	{
		batchService.setProductId(reSesion, detalleDocumento, op);
	}



	/**
	 * Hands the whole Vector to resendRejected, so the caller gets no per-document result from
	 * this method.
	 */
	public void saveReports(reutil.DbSession reSesion, Vector documentos) throws RemoteException, reutil.AppException
	{
		bulletinService.resendRejected(reSesion, documentos);
	}



	/**
	 * Calls sendOperation with id_mail and does not delete anything in this layer.
	 */
	public void deleteReport(reutil.DbSession reSesion, int id_mail) throws RemoteException, reutil.AppException
	{
		bulletinService.sendOperation(reSesion, id_mail);
	}



	/**
	 * Loaded before return like findCustomerPage: a failure in listByFactoring still reaches the
	 * client, while errors from load do not.
	 */
	public reutil.DataTable getReport(reutil.DbSession reSesion, int id_mail) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = bulletinService.listByFactoring(reSesion, id_mail);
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



	public int findBranchByName(reutil.DbSession reSesion, DocumentRef dor, String cod) throws RemoteException, AppException
	{
		return catalogService.resendDocument(reSesion, dor, cod);
	}



	public boolean isBranchActive(reutil.DbSession reSesion, int id_mail_user_casi) throws RemoteException, AppException
	{
		return pricelistService.hasSiiSend(reSesion, id_mail_user_casi);
	}



	public int countBranchUsers(reutil.DbSession reSesion, int id_casi) throws RemoteException, AppException
	{
		return pricelistService.getEnvioEstado(reSesion, id_casi);
	}



	public Vector listBranchUsers(reutil.DbSession reSesion, int i_cotiza) throws RemoteException, AppException
	{
		return pricelistService.listReparos(reSesion, i_cotiza);
	}



	/**
	 * Loaded before return: a failure in fetchMessages still reaches the client, while errors from
	 * load do not.
	 */
	public reutil.DataTable fetchMessages(reutil.DbSession reSesion, int id_receta, int id_negocio, DateRange dan) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = documentService.fetchMessages(reSesion, id_receta, id_negocio, dan);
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
	 * Passes the DataBlock and token to processXmlFile unchanged; nothing is stored or returned by
	 * this method itself.
	 */
	public void saveSupplier(reutil.DbSession reSesion, DataBlock all, String token) throws RemoteException, reutil.AppException
	{
		documentService.processXmlFile(reSesion, all, token);
	}



	/**
	 * Runs processMailbox over dateRange for id_customer and returns nothing, so any outcome is
	 * visible only through later reads.
	 */
	public void getSupplierCounter(reutil.DbSession reSesion, int id_customer, DateRange dateRange) throws RemoteException, reutil.AppException
	{
		documentService.processMailbox(reSesion, id_customer, dateRange);
	}



	/**
	 * Loaded before return: a failure in searchBySerial still reaches the client, while errors
	 * from load do not.
	 */
	public reutil.DataTable findSupplier(reutil.DbSession reSesion, String cod) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = clientService.searchBySerial(reSesion, cod);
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
		return clientService.loadById(reSesion, id_customer);
	}



	/**
	 * The int from insertEquipo is the only result of the insert the client receives.
	 */
	public int saveContract(reutil.DbSession reSesion, facturacion.ent.Equipo equipo) throws RemoteException, reutil.AppException
	{
		return clientService.insertEquipo(reSesion, equipo);
	}



	/**
	 * Calls updateEquipo; the record is updated through that call, not removed here.
	 */
	public void deleteContract(reutil.DbSession reSesion, facturacion.ent.Equipo equipo) throws RemoteException, reutil.AppException
	{
		clientService.updateEquipo(reSesion, equipo);
	}



	public facturacion.ent.Equipo findContract(reutil.DbSession reSesion, String counterSerial, int id_customer) throws RemoteException, reutil.AppException
	{
		return clientService.loadBySerial(reSesion, counterSerial, id_customer);
	}



	public Vector listContracts(reutil.DbSession reSesion, int id_invoice, int negocio) throws RemoteException, reutil.AppException
	{
		return clientService.listDetalles(reSesion, id_invoice, negocio);
	}



	public void saveReceipt(reutil.DbSession reSesion, facturacion.ent.DetalleEquipo equipo) throws RemoteException, reutil.AppException
	{
		clientService.insertDetalle(reSesion, equipo);
	}



	/**
	 * Calls updateDetalle; the detail is updated through that call, not removed here.
	 */
	public void deleteReceipt(reutil.DbSession reSesion, facturacion.ent.DetalleEquipo equipo) throws RemoteException, reutil.AppException
	{
		clientService.updateDetalle(reSesion, equipo);
	}



	public void cancelReceipts(reutil.DbSession reSesion, int id_customer, int id_equipo) throws RemoteException, reutil.AppException
	{
		clientService.deleteDetalle(reSesion, id_customer, id_equipo);
	}



	public void cancelReceipt(reutil.DbSession reSesion, int id_customer) throws RemoteException, AppException
	{
		clientService.deleteEquipo(reSesion, id_customer);
	}



	public String getReceiptNumber(reutil.DbSession reSesion, int id_fact) throws RemoteException, AppException
	{
		return assetService.getDescripcion(reSesion, id_fact);
	}



	public Vector listReceipts(reutil.DbSession reSesion, int id_factciv, int i_contrato) throws RemoteException, AppException
	{
		return assetService.listarProductos(reSesion, id_factciv, i_contrato);
	}



	public Product getCredit(reutil.DbSession reSesion, int id_product) throws RemoteException, AppException
	{
		return assetService.getProducto(reSesion, id_product);
	}



	/**
	 * Passes both product and category2 to agregarProducto and returns its int; changes to either
	 * copy stay on the server.
	 */
	public int applyCredit(reutil.DbSession reSesion, Product product, Category2 category2) throws RemoteException, AppException
	{
		return assetService.agregarProducto(reSesion, product, category2);
	}



	public void saveCredit(reutil.DbSession reSesion, Product product) throws RemoteException, AppException
	{
		assetService.modificarProducto(reSesion, product);
	}



	public void releaseCredit(reutil.DbSession reSesion, int id_product) throws RemoteException, AppException
	{
		assetService.eliminarProducto(reSesion, id_product);
	}



	public Vector listDiscounts(reutil.DbSession reSesion, int id_maquina_estado) throws RemoteException, AppException
	{
		return adjustmentService.listarEstados(reSesion, id_maquina_estado);
	}



	public EstadoEquipo getDiscount(reutil.DbSession reSesion, int id_estado_equipo) throws RemoteException, AppException
	{
		return adjustmentService.getEstado(reSesion, id_estado_equipo);
	}



	public String getDiscountLabel(reutil.DbSession reSesion, int id_estado_equipo) throws RemoteException, AppException
	{
		return adjustmentService.getNombreEstado(reSesion, id_estado_equipo);
	}



	/**
	 * The int from agregarEstado is the only result of the add the client receives.
	 */
	public int saveDiscount(reutil.DbSession reSesion, EstadoEquipo estadoEquipo) throws RemoteException, AppException
	{
		return adjustmentService.agregarEstado(reSesion, estadoEquipo);
	}



	public void updateDiscount(reutil.DbSession reSesion, EstadoEquipo estadoEquipo) throws RemoteException, AppException
	{
		adjustmentService.modificarEstado(reSesion, estadoEquipo);
	}



	public void removeDiscount(reutil.DbSession reSesion, int id_estado_equipo) throws RemoteException, reutil.AppException
	{
		adjustmentService.eliminarEstado(reSesion, id_estado_equipo);
	}



	public void saveLedgerEntries(reutil.DbSession reSesion, int id_negocio, Vector vector) throws RemoteException, reutil.AppException
	{
		areaService2.assignStatusToQuotes(reSesion, id_negocio, vector);
	}



	/**
	 * Loaded before return: a failure in findStatusList still reaches the client, while errors
	 * from load do not.
	 */
	public DataTable findLedgerEntry(reutil.DbSession reSesion, String cod, int negocio) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = areaService2.findStatusList(reSesion, cod, negocio);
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



	public StatusRecord getLedgerEntry(reutil.DbSession reSesion, int i_estado) throws RemoteException, reutil.AppException
	{
		return areaService2.getStatus(reSesion, i_estado);
	}



	public String getLedgerLabel(reutil.DbSession reSesion, int i_estado) throws RemoteException, reutil.AppException
	{
		return areaService2.getStatusName(reSesion, i_estado);
	}



	public void saveLedger(reutil.DbSession reSesion, StatusRecord estadoCancelado) throws RemoteException, reutil.AppException
	{
		areaService2.updateStatus(reSesion, estadoCancelado);
	}



	/**
	 * Adds the status and returns the int from addStatus.
	 */
	public int countLedger(reutil.DbSession reSesion, StatusRecord estadoCancelado) throws RemoteException, reutil.AppException
	{
		return areaService2.addStatus(reSesion, estadoCancelado);
	}



	public void closeLedger(reutil.DbSession reSesion, int id_negocio) throws RemoteException, reutil.AppException
	{
		areaService2.deleteStatus(reSesion, id_negocio);
	}



	public void saveBankAccounts(reutil.DbSession reSesion, int id_negocio, Vector vector) throws RemoteException, reutil.AppException
	{
		billingService.assignStatusToSaleNotes(reSesion, id_negocio, vector);
	}



	/**
	 * Loaded before return: a failure in findStatusList still reaches the client, while errors
	 * from load do not.
	 */
	public DataTable findBankAccount(reutil.DbSession reSesion, String cod, int negocio) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = billingService.findStatusList(reSesion, cod, negocio);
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



	public StatusRecord getBankAccount2(reutil.DbSession reSesion, int i_estado) throws RemoteException, reutil.AppException
	{
		return billingService.getStatus(reSesion, i_estado);
	}



	public String getBankLabel(reutil.DbSession reSesion, int i_estado) throws RemoteException, reutil.AppException
	{
		return billingService.getStatusName(reSesion, i_estado);
	}



	public void saveBankAccount(reutil.DbSession reSesion, StatusRecord estadoCancelado) throws RemoteException, reutil.AppException
	{
		billingService.updateStatus(reSesion, estadoCancelado);
	}



	/**
	 * Adds the status and returns the int from addStatus.
	 */
	public int countBankAccounts(reutil.DbSession reSesion, StatusRecord estadoCancelado) throws RemoteException, reutil.AppException
	{
		return billingService.addStatus(reSesion, estadoCancelado);
	}



	public void closeBankAccount(reutil.DbSession reSesion, int id_negocio) throws RemoteException, reutil.AppException
	{
		billingService.deleteStatus(reSesion, id_negocio);
	}



	/**
	 * Loaded before return: a failure in listPaymentStatuses still reaches the client, while
	 * errors from load do not.
	 */
	public DataTable findCashBox(reutil.DbSession reSesion, int negocio) throws RemoteException, reutil.AppException
	{
		DataTable dtTable = dispatchService.listPaymentStatuses(reSesion, negocio);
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



	public ReceiptLookup getCashBox(reutil.DbSession reSesion, int id_customer) throws RemoteException, reutil.AppException
	{
		return dispatchService.getPaymentStatus(reSesion, id_customer);
	}



	public String getCashBoxLabel(reutil.DbSession reSesion, int id_customer) throws RemoteException, reutil.AppException
	{
		return dispatchService.getPaymentStatusName(reSesion, id_customer);
	}



	/**
	 * Returns the single record from getDefaultPaymentStatus, not a list.
	 */
	public ReceiptLookup listCashBoxes(reutil.DbSession reSesion) throws RemoteException, reutil.AppException
	{
		return dispatchService.getDefaultPaymentStatus(reSesion);
	}



	/**
	 * The int from addPaymentStatus is the only result of the add the client receives.
	 */
	public int saveCashBox(reutil.DbSession reSesion, ReceiptLookup receiptLookup) throws RemoteException, reutil.AppException
	{
		return dispatchService.addPaymentStatus(reSesion, receiptLookup);
	}



	/**
	 * Updates the payment status and returns nothing.
	 */
	public void countCashBoxes(reutil.DbSession reSesion, ReceiptLookup receiptLookup) throws RemoteException, reutil.AppException
	{
		dispatchService.updatePaymentStatus(reSesion, receiptLookup);
	}



	public void closeCashBox(reutil.DbSession reSesion, int id_customer) throws RemoteException, reutil.AppException
	{
		dispatchService.deletePaymentStatus(reSesion, id_customer);
	}



	public void saveZoneInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument v) throws RemoteException, reutil.AppException
	{
		inventoryService.loadItems(reSesion, v);
	}



	public void saveZoneRoute(reutil.DbSession reSesion, facturacion.ent.GuiaDespacho g) throws RemoteException, reutil.AppException
	{
		inventoryService.loadItemsFor(reSesion, g);
	}



	public int countZoneBranches(reutil.DbSession reSesion, DocumentRef dor) throws RemoteException, AppException
	{
		return inventoryService.findEntryNumber(reSesion, dor);
	}



	public DataBlock getZoneBranch(reutil.DbSession reSesion, DocumentRef dor) throws RemoteException, AppException
	{
		return inventoryService.getPrimaryData(reSesion, dor);
	}



	public DataBlock getZoneBranchName(reutil.DbSession reSesion, DocumentRef dor) throws RemoteException, AppException
	{
		return inventoryService.getSecondaryData(reSesion, dor);
	}



	public void adjustStock(reutil.DbSession reSesion, int id_detfactura, int id_mod_zon) throws RemoteException, reutil.AppException
	{
		inventoryService2.moveItemDown(reSesion, id_detfactura, id_mod_zon);
	}



	public void moveStock(reutil.DbSession reSesion, int id_detfactura, int id_mod_zon) throws RemoteException, AppException
	{
		inventoryService2.moveItemUp(reSesion, id_detfactura, id_mod_zon);
	}



	public void reserveStock(reutil.DbSession reSesion, int id_detfactura, int id_mod_zon) throws RemoteException, AppException
	{
		inventoryService2.addCheque(reSesion, id_detfactura, id_mod_zon);
	}



	public void transferStock(reutil.DbSession reSesion, int id_detfactura, int id_mod_det, int id_mod_zon) throws RemoteException, AppException
	{
		inventoryService2.removeCheque(reSesion, id_detfactura, id_mod_det, id_mod_zon);
	}



	public FactoringView getInventoryItem(reutil.DbSession reSesion, int id_mod_gen) throws RemoteException, AppException
	{
		return inventoryService2.loadFactoringView(reSesion, id_mod_gen);
	}



	/**
	 * The int from saveFactoring is the only result of the save the client receives.
	 */
	public int saveInventoryItem(reutil.DbSession reSesion, FactoringOperation2 factoringOperation2) throws RemoteException, AppException
	{
		return inventoryService2.saveFactoring(reSesion, factoringOperation2);
	}



	/**
	 * Updates the factoring operation and returns nothing.
	 */
	public void countInventoryItems(reutil.DbSession reSesion, FactoringOperation2 factoringOperation2) throws RemoteException, AppException
	{
		inventoryService2.updateFactoring(reSesion, factoringOperation2);
	}



	public void setInventoryActive(reutil.DbSession reSesion, int id_mod, boolean procesado) throws RemoteException, AppException
	{
		inventoryService2.setPaymentReady(reSesion, id_mod, procesado);
	}



	public void saveInventoryLines(reutil.DbSession reSesion, int id_mod, Vector operaciones) throws RemoteException, AppException
	{
		inventoryService2.markReturned(reSesion, id_mod, operaciones);
	}



	public void removeInventoryLines(reutil.DbSession reSesion, int id_mod, Vector operaciones) throws RemoteException, AppException
	{
		inventoryService2.unmarkReturned(reSesion, id_mod, operaciones);
	}



	public void closeInventoryLines(reutil.DbSession reSesion, int id_mod, Vector operaciones) throws RemoteException, AppException
	{
		inventoryService2.markCollected(reSesion, id_mod, operaciones);
	}



	public void deleteInventoryLines(reutil.DbSession reSesion, int id_mod, Vector moviles) throws RemoteException, AppException
	{
		inventoryService2.unmarkCollected(reSesion, id_mod, moviles);
	}



	public void deleteInventoryItem(reutil.DbSession reSesion, int i_mod) throws RemoteException, AppException
	{
		inventoryService2.deleteFactoring(reSesion, i_mod);
	}



	public Vector listShifts(reutil.DbSession reSesion) throws RemoteException, AppException
	{
		return salesService.getContactoCedente(reSesion);
	}



	public Vector listShiftsByDate(reutil.DbSession reSesion, int id_mod_gen) throws RemoteException, AppException
	{
		return salesService.getDatosProveedor(reSesion, id_mod_gen);
	}



	public void assignShiftBranch(reutil.DbSession reSesion, int id_modalidad, facturacion.ent.DocumentRef dor) throws RemoteException, AppException
	{
		salesService.addDocumento(reSesion, id_modalidad, dor);
	}



	public FactoringDetalle getShift(reutil.DbSession reSesion, int id_mod_gen) throws RemoteException, AppException
	{
		return salesService.loadOperacionDetalle(reSesion, id_mod_gen);
	}



	/**
	 * The int from createFactoring is the only result of the create the client receives.
	 */
	public int saveShift(reutil.DbSession reSesion, FactoringOperation factoringOperation) throws RemoteException, AppException
	{
		return salesService.createFactoring(reSesion, factoringOperation);
	}



	/**
	 * Calls updateFactoring; the operation is updated through that call, not removed here.
	 */
	public void deleteShift(reutil.DbSession reSesion, FactoringOperation factoringOperation) throws RemoteException, AppException
	{
		salesService.updateFactoring(reSesion, factoringOperation);
	}



	public void setShiftOpen(reutil.DbSession reSesion, int id_mod, boolean procesado) throws RemoteException, AppException
	{
		salesService.setPagoListo(reSesion, id_mod, procesado);
	}



	public void saveShiftLines(reutil.DbSession reSesion, int id_mod, Vector operaciones) throws RemoteException, AppException
	{
		salesService.marcarDevueltas(reSesion, id_mod, operaciones);
	}



	public void saveShiftDetails(reutil.DbSession reSesion, int id_mod, Vector operaciones) throws RemoteException, AppException
	{
		salesService.desmarcarDevueltas(reSesion, id_mod, operaciones);
	}



	public void removeShiftDetails(reutil.DbSession reSesion, int id_mod, Vector operaciones) throws RemoteException, AppException
	{
		salesService.marcarPagadasPorCliente(reSesion, id_mod, operaciones);
	}



	public void closeShiftDetails(reutil.DbSession reSesion, int id_mod, Vector operaciones) throws RemoteException, AppException
	{
		salesService.quitarCancelacionDocumentos(reSesion, id_mod, operaciones);
	}



	public void deleteShiftDetails(reutil.DbSession reSesion, int id_mod, Vector moviles) throws RemoteException, AppException
	{
		salesService.reasignarPago(reSesion, id_mod, moviles);
	}



	public void applyShiftAmount(reutil.DbSession reSesion, int id_mod, int id_mod_gen, long i_doc) throws RemoteException, AppException
	{
		salesService.setMontoDetalle(reSesion, id_mod, id_mod_gen, i_doc);
	}



	public void applyShiftRoute(reutil.DbSession reSesion, int id_mod, DateValue dateValue, Vector operaciones) throws RemoteException, AppException
	{
		salesService.setFechaVencimiento(reSesion, id_mod, dateValue, operaciones);
	}



	public void applyShiftLines(reutil.DbSession reSesion, int id_mod, int id_mod_gen, Vector operaciones) throws RemoteException, AppException
	{
		salesService.setFechaVencimientoDesdeDocs(reSesion, id_mod, id_mod_gen, operaciones);
	}



	public void closeShift(reutil.DbSession reSesion, int id_mod_gen) throws RemoteException, AppException
	{
		salesService.eliminarFactoring(reSesion, id_mod_gen);
	}



	public void reopenShift(reutil.DbSession reSesion, int id_mod, int id_mod_gen) throws RemoteException, AppException
	{
		salesService.quitarDocumento(reSesion, id_mod, id_mod_gen);
	}



	public int countUnitsByBatch(reutil.DbSession reSesion, int i_doc) throws RemoteException, AppException
	{
		return deliveryService.siguienteNumero(reSesion, i_doc);
	}



	public facturacion.ent.TaxDocument getBatchInvoice(reutil.DbSession reSesion, long f, int r) throws RemoteException, AppException
	{
		return deliveryService.cargarFactura(reSesion, f, r);
	}



	public void saveBatchInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument v) throws RemoteException, AppException
	{
		deliveryService.modificarFactura(reSesion, v);
	}



	public void removeBatchInvoice(reutil.DbSession reSesion, long f, int r) throws RemoteException, AppException
	{
		deliveryService.eliminarFactura(reSesion, f, r);
	}



	/**
	 * Both Vectors and both longs go to agregarFactura in the order received. Anything it adds to
	 * v or to the Vectors stays on the server copy.
	 */
	public void applyBatchInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument v, Vector operaciones, Vector rpt_lin_plunix_dtos, long i_doc_v, long i_doc_r) throws RemoteException, AppException
	{
		deliveryService.agregarFactura(reSesion, v, operaciones, rpt_lin_plunix_dtos, i_doc_v, i_doc_r);
	}



	/**
	 * Calls anularFactura for the document identified by f and r.
	 */
	public void reserveBatchUnits(reutil.DbSession reSesion, long f, int r) throws RemoteException, AppException
	{
		deliveryService.anularFactura(reSesion, f, r);
	}



	public void reserveBatchRange(reutil.DbSession reSesion, long f, int r, int i) throws RemoteException, AppException
	{
		deliveryService.cambiarNumero(reSesion, f, r, i);
	}



	public void setBatchActive(reutil.DbSession reSesion, long f, int r, int i, boolean z) throws RemoteException, AppException
	{
		deliveryService.cambiarNumeroYActualizar(reSesion, f, r, i, z);
	}



	public void releaseBatch(reutil.DbSession reSesion, long f, int r, int i) throws RemoteException, AppException
	{
		deliveryService.cambiarTipo(reSesion, f, r, i);
	}



	public facturacion.ent.TaxDocument getMemoInvoice(reutil.DbSession reSesion, long i_doc_v, int id_customer, int id_documento) throws RemoteException, AppException
	{
		return commissionService.loadInvoice(reSesion, i_doc_v, id_customer, id_documento);
	}



	public Vector listMemos(reutil.DbSession reSesion, int id_documento, int id_customer) throws RemoteException, AppException
	{
		return commissionService.listClientIds(reSesion, id_documento, id_customer);
	}



	public void saveMemoInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument v) throws RemoteException, AppException
	{
		commissionService.update(reSesion, v);
	}



	public void removeMemo(reutil.DbSession reSesion, long f, int r, int i) throws RemoteException, AppException
	{
		commissionService.delete(reSesion, f, r, i);
	}



	/**
	 * Passes v and both Vectors to insert and returns nothing, so the caller gets no value
	 * produced by the insert.
	 */
	public void applyMemoInvoice(reutil.DbSession reSesion, facturacion.ent.TaxDocument v, Vector operaciones, Vector moviles) throws RemoteException, AppException
	{
		commissionService.insert(reSesion, v, operaciones, moviles);
	}



	public void applyMemoAmount(reutil.DbSession reSesion, long f, int r, int i, long i_rela_flow_node) throws RemoteException, AppException
	{
		commissionService.changeNumber(reSesion, f, r, i, i_rela_flow_node);
	}



	public void setMemoState(reutil.DbSession reSesion, long f, int r, int i, int id_btket) throws RemoteException, AppException
	{
		commissionService.changeType(reSesion, f, r, i, id_btket);
	}



	public void setMemoFlag(reutil.DbSession reSesion, long f, int r, int i, int id_btket, boolean z) throws RemoteException, AppException
	{
		commissionService.changeBranch(reSesion, f, r, i, id_btket, z);
	}
}
