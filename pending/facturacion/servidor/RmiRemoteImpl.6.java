package facturacion.servidor;

import facturacion.remoto.InvoicingService;
import facturacion.ent.ApprovalState;
import facturacion.ent.ContactMode;
import facturacion.ent.CotizacionRef;
import facturacion.ent.CustomerContactMode;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.MonthlyTarget;
import facturacion.ent.Model;
import facturacion.ent.PurchaseReason;
import facturacion.ent.SalesNote;
import facturacion.ent.TaxDocument;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.ResultRecord;

/**
 * Remote entry point for invoicing: every method passes the caller's DbSession straight to one
 * service or DAO field and returns its result, with no checks or transactions added here. RMI may
 * run calls from several clients at once on different threads, so the single set of fields created
 * with this object is shared by all of them.
 */
public class RmiRemoteImpl extends UnicastRemoteObject implements InvoicingService {
  private AbonoCuentaDao abonoCuentaDao = new AbonoCuentaDao();
  private AccountActivityDao accountActivityDao = new AccountActivityDao();
  private DteReceptionService branchService = new DteReceptionService();
  private AliasComunaDao aliasComunaDao = new AliasComunaDao();
  private ArchiveStore billingService2 = new ArchiveStore();
  private PdfStore pdfStore = new PdfStore();
  private ClientAreaManager cajaStore = new ClientAreaManager();
  private UnusedPlaceholder impuestoStore = new UnusedPlaceholder();
  private BankRepository almacenStore = new BankRepository();
  private BlockExceptionService userService = new BlockExceptionService();
  private BodegaService branchService2 = new BodegaService();
  private WarehouseKeeperDao supplierService = new WarehouseKeeperDao();
  private BoletaHcService contractService2 = new BoletaHcService();
  private BoletaService discountService = new BoletaService();
  private CafManager creditService = new CafManager();
  private TreasuryStore discountService2 = new TreasuryStore();
  private ClienteServicio descuentoStore = new ClienteServicio();
  private ClienteDetalleLoader archiveService = new ClienteDetalleLoader();
  private CompRemuDao exportService = new CompRemuDao();
  private ComprobanteDao counters = new ComprobanteDao();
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

  public void addMonthlyTarget(DbSession session, MonthlyTarget target) throws RemoteException, AppException {
    monthlyTargetService.addTarget(session, target);
  }

  public void updateMonthlyTarget(DbSession session, MonthlyTarget target) throws RemoteException, AppException {
    monthlyTargetService.updateTarget(session, target);
  }

  /**
   * Rebuilds the targets for the whole year/month through rebuildMonth; no single status value is
   * set.
   */
  public void setStatus(DbSession session,int year, int month) throws RemoteException, AppException {
    monthlyTargetService.rebuildMonth(session, year, month);
  }

  /**
   * Deletes the monthly target keyed by id, year and month; no quantity is changed.
   */
  public void updateQuantity(DbSession session,int id, int year, int month) throws RemoteException, AppException {
    monthlyTargetService.deleteTarget(session, id, year, month);
  }


  public Vector listItems(DbSession session, int groupId, int page) throws RemoteException, AppException {
    return modelService.listModels(session, groupId, page);
  }

  public Model getItem2(DbSession session, int id) throws RemoteException, AppException {
    return modelService.getModel(session, id);
  }

  public String getItemName(DbSession session, int id) throws RemoteException, AppException {
    return modelService.getModelName(session, id);
  }

  public int addModel(DbSession session, Model entity) throws RemoteException, AppException {
    return modelService.addModel(session, entity);
  }

  public void updateModel(DbSession session, Model entity) throws RemoteException, AppException {
    modelService.updateModel(session, entity);
  }

  public void deleteModel(DbSession session, int id) throws RemoteException, AppException {
    modelService.deleteModel(session, id);
  }

  public Vector listContactModes(DbSession session, int groupId) throws RemoteException, AppException {
    return contactModeService.listContactModes(session, groupId);
  }

  public ContactMode getContactMode(DbSession session, int id) throws RemoteException, AppException {
    return contactModeService.getContactMode(session, id);
  }

  public String getContactModeName(DbSession session, int id) throws RemoteException, AppException {
    return contactModeService.getContactModeShortName(session, id);
  }

  public int addContactMode(DbSession session, ContactMode cm) throws RemoteException, AppException {
    return contactModeService.addContactMode(session, cm);
  }

  public void updateContactMode(DbSession session, ContactMode cm) throws RemoteException, AppException {
    contactModeService.updateContactMode(session, cm);
  }

  public void deleteContactMode(DbSession session, int id) throws RemoteException, AppException {
    contactModeService.deleteContactMode(session, id);
  }

  public Vector listCustomerContactModes(DbSession session, int page) throws RemoteException, AppException {
    return customerContactModeService.listCustomerContactModes(session, page);
  }

  public CustomerContactMode getCustomerContactMode(DbSession session, int id) throws RemoteException, AppException {
    return customerContactModeService.getCustomerContactMode(session, id);
  }

  public String getCustomerContactModeName(DbSession session, int id) throws RemoteException, AppException {
    return customerContactModeService.getCustomerContactModeName(session, id);
  }

  public void updateCustomerContactMode(DbSession session, CustomerContactMode entity) throws RemoteException, AppException {
    customerContactModeService.updateCustomerContactMode(session, entity);
  }

  public int addCustomerContactMode(DbSession session, CustomerContactMode entity) throws RemoteException, AppException {
    return customerContactModeService.addCustomerContactMode(session, entity);
  }

  public void deleteCustomerContactMode(DbSession session, int id) throws RemoteException, AppException {
    customerContactModeService.deleteCustomerContactMode(session, id);
  }

  public Vector listPurchaseReasons(DbSession session, int groupId) throws RemoteException, AppException {
    return purchaseReasonDao.listPurchaseReasons(session, groupId);
  }

  public PurchaseReason getPurchaseReason(DbSession session, int id) throws RemoteException, AppException {
    return purchaseReasonDao.getPurchaseReason(session, id);
  }

  public String getPurchaseReasonName(DbSession session, int id) throws RemoteException, AppException {
    return purchaseReasonDao.getPurchaseReasonName(session, id);
  }

  public int addPurchaseReason(DbSession session, PurchaseReason entity) throws RemoteException, AppException {
    return purchaseReasonDao.addPurchaseReason(session, entity);
  }

  public void updatePurchaseReason(DbSession session, PurchaseReason entity) throws RemoteException, AppException {
    purchaseReasonDao.updatePurchaseReason(session, entity);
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
  public DataTable loadItemResult(DbSession session, int personId) throws RemoteException, AppException {
    DataTable resultado = paymentListReasonDao.getPaymentListReasonBundle(session, personId);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  public ResultRecord getResult(DbSession session, int id) throws RemoteException, AppException {
    return paymentListReasonDao.getPaymentListReason(session, id);
  }

  public String getResultName(DbSession session, int id) throws RemoteException, AppException {
    return paymentListReasonDao.getPaymentListReasonName(session, id);
  }

  public ResultRecord getDefaultResult(DbSession session) throws RemoteException, AppException {
    return paymentListReasonDao.getDefaultPaymentListReason(session);
  }

  /**
   * Adds a payment-list reason and returns whatever addPaymentListReason returns; this is not a
   * count of existing rows.
   */
  public int countResult(DbSession session, ResultRecord entity) throws RemoteException, AppException {
    return paymentListReasonDao.addPaymentListReason(session, entity);
  }

  public void saveResult(DbSession session, ResultRecord entity) throws RemoteException, AppException {
    paymentListReasonDao.updatePaymentListReason(session, entity);
  }

  public void removeResult(DbSession session, int id) throws RemoteException, AppException {
    paymentListReasonDao.deletePaymentListReason(session, id);
  }

  /**
   * Credit notes are keyed by id together with year and month; the same id in another period is a
   * different note.
   */
  public boolean checkEntry(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    return creditNoteService.existsCreditNote(session, id, year, month);
  }

  public TaxDocument getEntry(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    return creditNoteService.getCreditNote(session, id, year, month);
  }

  /**
   * The second argument is the status filter, not a period, unlike the other credit-note lookups.
   */
  public Vector listEntries(DbSession session, long personId, int statusFilter) throws RemoteException, AppException {
    return creditNoteService.getSupplierIds(session, personId, statusFilter);
  }

  public void saveEntry(DbSession session, TaxDocument entity) throws RemoteException, AppException {
    creditNoteService.updateCreditNote(session, entity);
  }

  /**
   * Deletes the credit note for id/year/month.
   */
  public void fixEntry(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    creditNoteService.deleteCreditNote(session, id, year, month);
  }

  public void applyEntry(DbSession session, DetalleDocumento detalle, int year, boolean actualizar) throws RemoteException, AppException {
    creditNoteService.changeDetailProduct(session, detalle, year, actualizar);
  }

  public void saveEntryLines(DbSession session, TaxDocument entity, Vector detalleList) throws RemoteException, AppException {
    creditNoteService.insertCreditNote(session, entity, detalleList);
  }

  /**
   * Moves the note at id/year/month to number newid; the old key stops addressing it.
   */
  public void updateEntryA(DbSession session, long id, int year, int month, int newid) throws RemoteException, AppException {
    creditNoteService.changeCreditNoteNumber(session, id, year, month, newid);
  }

  public void updateEntryB(DbSession session, long id, int year, int month, int estado) throws RemoteException, AppException {
    creditNoteService.changeCreditNoteType(session, id, year, month, estado);
  }

  public void setEntryFlag(DbSession session, long id, int year, boolean flag) throws RemoteException, AppException {
    creditNoteManager.setCreditNoteFlag(session, id, year, flag);
  }

  public void resetEntry(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    creditNoteManager.relateDocument(session, id, year, month);
  }

  public void clearEntry(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    creditNoteManager.unrelateDocument(session, id, year, month);
  }

  /**
   * Returns the number produced by assignNumber for the period, not a sum of amounts.
   */
  public long sumEntries(DbSession session, int year, int month) throws RemoteException, AppException {
    return creditNoteManager.assignNumber(session, year, month);
  }

  /**
   * These three lookups are keyed by id and year only, with no month. Each reads through a
   * different manager method: full note, header only, or by reference.
   */
  public TaxDocument getEntryById(DbSession session, long id, int year) throws RemoteException, AppException {
    return creditNoteManager.getNote(session, id, year);
  }

  public TaxDocument getEntryByKey(DbSession session, long id, int year) throws RemoteException, AppException {
    return creditNoteManager.getNoteHeader(session, id, year);
  }

  public TaxDocument getEntryByRef(DbSession session, long id, int year) throws RemoteException, AppException {
    return creditNoteManager.getNoteByRef(session, id, year);
  }

  /**
   * Writes entity back through updateNote; nothing is deleted.
   */
  public void deleteEntry(DbSession session, TaxDocument entity) throws RemoteException, AppException {
    creditNoteManager.updateNote(session, entity);
  }

  /**
   * This is the call that deletes the note identified by id and year.
   */
  public void closeEntry(DbSession session, long id, int year) throws RemoteException, AppException {
    creditNoteManager.deleteNote(session, id, year);
  }

  public DataTable loadEntryResult(DbSession session, int personId) throws RemoteException, AppException {
    DataTable resultado = creditNoteManager.listAssociatedDocs(session, personId);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  public CotizacionRef buildEntry(DbSession session, TaxDocument entity, Vector detalleList) throws RemoteException, AppException {
    return creditNoteManager.registerNote(session, entity, detalleList);
  }

  /**
   * Both newid and folio are passed on to createNote; fecha is the date given to the created note.
   */
  public void postEntry(DbSession session, long id, int year, DateValue fecha, int newid, int folio) throws RemoteException, AppException {
    creditNoteManager.createNote(session, id, year, fecha, newid, folio);
  }

  public void reverseEntry(DbSession session, long id, int year) throws RemoteException, AppException {
    creditNoteManager.reverseNote(session, id, year);
  }

  /**
   * Cancels the note; it does not lock it.
   */
  public void lockEntry(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    creditNoteManager.cancelNote(session, id, year, month);
  }

  /**
   * Renumbers the note; it does not unlock it.
   */
  public void unlockEntry(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    creditNoteManager.renumberNote(session, id, year, month);
  }

  public void updateEntryFlags(DbSession session, long id, int year, int month, boolean tipo, int estado) throws RemoteException, AppException {
    creditNoteManager.changeNumber(session, id, year, month, tipo, estado);
  }

  public void archiveEntry(DbSession session, long id, int year, int estado) throws RemoteException, AppException {
    creditNoteManager.changeNoteType(session, id, year, estado);
  }

  /**
   * Debit-note operations below mirror the credit-note ones but are split between debitNoteDao,
   * keyed by year and month, and debitNoteService, mostly keyed by year.
   */
  public boolean checkArchive(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    return debitNoteDao.checkExists(session, id, year, month);
  }

  public TaxDocument getArchive(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    return debitNoteDao.getDebitNote(session, id, year, month);
  }

  public Vector listArchive(DbSession session, long id, int year) throws RemoteException, AppException {
    return debitNoteDao.getSupplierIds(session, id, year);
  }

  /**
   * Modifies the stored debit note from entity; nothing is removed.
   */
  public void removeArchive(DbSession session, TaxDocument entity) throws RemoteException, AppException {
    debitNoteDao.modify(session, entity);
  }

  /**
   * Deletes the debit note at id/year/month; nothing is restored.
   */
  public void restoreArchive(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    debitNoteDao.delete(session, id, year, month);
  }

  public void attachLines(DbSession session, TaxDocument entity, Vector detalleList) throws RemoteException, AppException {
    debitNoteDao.add(session, entity, detalleList);
  }

  /**
   * Renumbers the debit note to newid, as updateEntryA does for credit notes.
   */
  public void adjustA(DbSession session, long id, int year, int month, int newid) throws RemoteException, AppException {
    debitNoteDao.renumber(session, id, year, month, newid);
  }

  public void adjustB(DbSession session, long id, int year, int month, int estado) throws RemoteException, AppException {
    debitNoteDao.changeType(session, id, year, month, estado);
  }

  public void applyAdjust(DbSession session, DetalleDocumento detalle, int year, boolean actualizar) throws RemoteException, AppException {
    debitNoteDao.updateProduct(session, detalle, year, actualizar);
  }

  /**
   * Relates the document to the debit note; no payment state is written here.
   */
  public void markPaid(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    debitNoteService.relateDocument(session, id, year, month);
  }

  public void markUnpaid(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    debitNoteService.unrelateDocument(session, id, year, month);
  }

  public DataTable loadPaidResult(DbSession session, int personId) throws RemoteException, AppException {
    DataTable resultado = debitNoteService.listAssociatedDocs(session, personId);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  public long sumPaid(DbSession session, int year, int month) throws RemoteException, AppException {
    return debitNoteService.assignNumber(session, year, month);
  }

  public TaxDocument getPaid(DbSession session, long id, int year) throws RemoteException, AppException {
    return debitNoteService.getNote(session, id, year);
  }

  public TaxDocument getPending(DbSession session, long id, int year) throws RemoteException, AppException {
    return debitNoteService.getNoteHeader(session, id, year);
  }

  /**
   * Updates the note from entity; nothing is removed.
   */
  public void removePending(DbSession session, TaxDocument entity) throws RemoteException, AppException {
    debitNoteService.updateNote(session, entity);
  }

  /**
   * Deletes the note for id and year.
   */
  public void cancelPending(DbSession session, long id, int year) throws RemoteException, AppException {
    debitNoteService.deleteNote(session, id, year);
  }

  public CotizacionRef buildPending(DbSession session, TaxDocument entity, Vector detalleList) throws RemoteException, AppException {
    return debitNoteService.registerNote(session, entity, detalleList);
  }

  public void postPending(DbSession session, long id, int year, DateValue fecha, int newid, int folio) throws RemoteException, AppException {
    debitNoteService.createNote(session, id, year, fecha, newid, folio);
  }

  /**
   * Cancels the note at id/year/month.
   */
  public void voidPending(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    debitNoteService.cancelNote(session, id, year, month);
  }

  /**
   * Renumbers the note; the result is not a finalized state.
   */
  public void finalizePending(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    debitNoteService.renumberNote(session, id, year, month);
  }

  public void updatePendingFlags(DbSession session, long id, int year, int month, boolean tipo, int estado) throws RemoteException, AppException {
    debitNoteService.changeNumber(session, id, year, month, tipo, estado);
  }

  /**
   * Takes no type value, unlike archiveEntry for credit notes; the month is passed in its place.
   */
  public void reopenPending(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    debitNoteService.changeNoteType(session, id, year, month);
  }

  public DataTable loadFinalResult(DbSession session, int personId) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.getLinkedDocs(session, personId);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Updates the shipping branch of the sales note; nothing is voided.
   */
  public void applyVoid(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    salesNoteService.updateShippingBranch(session, id, year, month);
  }

  /**
   * Writes value as the detail note of the sales document at id/year/month.
   */
  public void applyNamedVoid(DbSession session, long id, int year, int month, String value) throws RemoteException, AppException {
    salesNoteService.updateDetailNote(session, id, year, month, value);
  }

  /**
   * Filters by period, range, status, client id and reference text together; how empty or zero
   * filters behave is decided by buildPendingNotesReport.
   */
  public DataTable loadPendingNotesReport(DbSession session, int year, int month, DateRange range, int status, long clientId, String referencia) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.buildPendingNotesReport(session, year, month, range, status, clientId, referencia);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * The next three methods reach different overloads of buildShortageReport. This one works on a
   * selection with paging, where isCurrentPage limits it to the given page.
   */
  public DataTable batchCheck(DbSession session, Vector selection, int page, boolean isCurrentPage) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.buildShortageReport(session, selection, page, isCurrentPage);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Same report over the whole selection; isInverted is passed through unchanged.
   */
  public DataTable batchVerify(DbSession session, Vector selection, boolean isInverted) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.buildShortageReport(session, selection, isInverted);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Builds the shortage report from the difference between the old and new data vectors.
   */
  public DataTable batchCompare(DbSession session, Vector dataOld, Vector dataNew, boolean isInverted) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.buildShortageReport(session, dataOld, dataNew, isInverted);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Builds the shortage report from the item list itself and not from a selection of notes.
   */
  public DataTable batchLoad(DbSession session, Vector selection) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.buildShortageFromItems(session, selection);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  /**
   * Deletes the detail rows at id/year/month; nothing is un-voided.
   */
  public void unapplyVoid(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    salesNoteService.deleteDetail(session, id, year, month);
  }

  public void insertDetail(DbSession session, DetalleDocumento detalle) throws RemoteException, AppException {
    salesNoteService.insertDetail(session, detalle);
  }

  /**
   * Sets the detail quantity, not a money amount.
   */
  public void setAmount(DbSession session, long id, int year, int month, BigDecimal amount) throws RemoteException, AppException {
    salesNoteService.updateDetailQuantity(session, id, year, month, amount);
  }

  /**
   * amount and amount2 are passed in this order to updateDetailPrices; swapping them swaps the two
   * prices.
   */
  public void setAmounts(DbSession session, long id, int year, int month, BigDecimal amount, BigDecimal amount2) throws RemoteException, AppException {
    salesNoteService.updateDetailPrices(session, id, year, month, amount, amount2);
  }

  /**
   * Both refs and the amount go to linkDocuments. setTaxTotals uses relateDocuments with the same
   * arguments, and adjustTotals and adjustTaxes use the purchase-order variants.
   */
  public void setTotals(DbSession session, DetalleRef ref1, DetalleRef ref2, BigDecimal amount) throws RemoteException, AppException {
    salesNoteService.linkDocuments(session, ref1, ref2, amount);
  }

  public void setTaxTotals(DbSession session, DetalleRef ref1, DetalleRef ref2, BigDecimal amount) throws RemoteException, AppException {
    salesNoteService.relateDocuments(session, ref1, ref2, amount);
  }

  public void setBalance(DbSession session, DetalleRef ref, BigDecimal amount) throws RemoteException, AppException {
    salesNoteService.reconcileDetail(session, ref, amount);
  }

  /**
   * Reconciles every detail in data; nothing is removed.
   */
  public void removeBatch(DbSession session, Vector data) throws RemoteException, AppException {
    salesNoteService.reconcileDetails(session, data);
  }

  /**
   * Reverses reconciliation for every detail in data.
   */
  public void reviewBatch(DbSession session, Vector data) throws RemoteException, AppException {
    salesNoteService.unreconcileDetails(session, data);
  }

  /**
   * Arguments come in month-then-year order for both documents, the reverse of most methods here.
   * This removes the relation between the two documents; no amount is moved.
   */
  public void transferAmount(DbSession session, long id1, int month, int year, long id2, int month2, int year2) throws RemoteException, AppException {
    salesNoteService.removeRelation(session, id1, month, year, id2, month2, year2);
  }

  public void adjustTotals(DbSession session, DetalleRef ref1, DetalleRef ref2, BigDecimal amount) throws RemoteException, AppException {
    salesNoteService.linkPurchaseOrder(session, ref1, ref2, amount);
  }

  public void adjustTaxes(DbSession session, DetalleRef ref1, DetalleRef ref2, BigDecimal amount) throws RemoteException, AppException {
    salesNoteService.linkPurchaseOrderOnly(session, ref1, ref2, amount);
  }

  /**
   * Same month-then-year order; removes the purchase relation between the two documents.
   */
  public void transferBack(DbSession session, long id1, int month, int year, long id2, int month2, int year2) throws RemoteException, AppException {
    salesNoteService.removePurchaseRelation(session, id1, month, year, id2, month2, year2);
  }

  /**
   * Month comes before year here as well; value is passed to applyApproval as the approval input.
   */
  public void setNote(DbSession session, long id, int month, int year, String value) throws RemoteException, AppException {
    salesNoteService.applyApproval(session, id, month, year, value);
  }

  /**
   * Returns the approval info for personId and id; no ledger is read.
   */
  public ApprovalState getLedger(DbSession session, long personId, int id) throws RemoteException, AppException {
    return salesNoteService.getApprovalInfo(session, personId, id);
  }

  /**
   * Loads the sales note for id and year through getNote. getOpenBalance loads the same key
   * through getNoteReadOnly.
   */
  public SalesNote getBalance(DbSession session, long id, int year) throws RemoteException, AppException {
    return salesNoteService.getNote(session, id, year);
  }

  public SalesNote getOpenBalance(DbSession session, long id, int year) throws RemoteException, AppException {
    return salesNoteService.getNoteReadOnly(session, id, year);
  }

  public void updateSalesNote(DbSession session, SalesNote entity) throws RemoteException, AppException {
    salesNoteService.updateNote(session, entity);
  }

  public void deleteSalesNote(DbSession session, long id, int year) throws RemoteException, AppException {
    salesNoteService.deleteNote(session, id, year);
  }

  /**
   * Deletes every note whose id is in ids, in one delegated call.
   */
  public void deleteSalesNotes(DbSession session, Vector ids) throws RemoteException, AppException {
    salesNoteService.deleteNotes(session, ids);
  }

  /**
   * With preview set, the flag goes to saveNote unchanged; what is stored in that case is decided
   * there.
   */
  public CotizacionRef saveSalesNote(DbSession session, SalesNote entity, boolean preview) throws RemoteException, AppException {
    return salesNoteService.saveNote(session, entity, preview);
  }

  public void postSimple(DbSession session, long id, int year, DateValue fecha, int newid) throws RemoteException, AppException {
    salesNoteService.createNote(session, id, year, fecha, newid);
  }

  /**
   * Annuls the note rather than deleting it.
   */
  public void voidSimple(DbSession session, long id, int year) throws RemoteException, AppException {
    salesNoteService.annulNote(session, id, year);
  }

  /**
   * Renumbers the note at id/year/month.
   */
  public void lockSimple(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    salesNoteService.renumberNote(session, id, year, month);
  }

  /**
   * Lists details not yet dispatched. The second argument is a month, not a year.
   */
  public Vector listSimple(DbSession session, long id, int month) throws RemoteException, AppException {
    return salesNoteService.getUndispatchedDetails(session, id, month);
  }

  /**
   * Lists details not yet ordered, keyed by id and month like listSimple.
   */
  public Vector listOpen(DbSession session, long id, int month) throws RemoteException, AppException {
    return salesNoteService.getUnorderedDetails(session, id, month);
  }

  /**
   * Attaches the document at id/year/month to the sales note.
   */
  public void unlockSimple(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    salesNoteService.attachDocument(session, id, year, month);
  }

  /**
   * Detaches the document; the reverse of unlockSimple.
   */
  public void reopenSimple(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    salesNoteService.detachDocument(session, id, year, month);
  }

  public DataTable loadVoidResult(DbSession session, int personId) throws RemoteException, AppException {
    DataTable resultado = salesNoteService.listRecentNotes(session, personId);
    try {
      resultado.prepare();
    } catch (Exception e) {
    }
    return resultado;
  }

  public void applyFinal(DbSession session, DetalleDocumento detalle, int year, boolean actualizar) throws RemoteException, AppException {
    salesNoteService.changeDetailProduct(session, detalle, year, actualizar);
  }

  /**
   * Changes the client of the note at id/year/month; no detail is cleared.
   */
  public void clearFinal(DbSession session, long id, int year, int month) throws RemoteException, AppException {
    salesNoteService.changeNoteClient(session, id, year, month);
  }

}
