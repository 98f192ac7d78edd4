/*
 * Carries out the sales-invoice writes and lookups of the remote object, each public method
 * running as one session transaction: beginWrite or beginRead, Permisos.check(s, 0), the work,
 * then commit or end, with any exception passed through DbHelper.wrapError. The static helpers run
 * inside a transaction the caller already opened, so the public writes can chain them. For
 * example, annulInvoice calls deleteInvoiceRecords and then insertAnnulledInvoice on the same
 * number and type. Headers, full invoices and single lines come from the inherited readInvoiceRow,
 * loadInvoice and readDetailLine, and the only state passed between calls is the DbSession.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AccountingPeriod;
import facturacion.ent.CotizacionRef;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Payment;
import facturacion.ent.Product;
import facturacion.ent.SalesBook;
import facturacion.ent.TaxDocument;
import facturacion.ent.BillingSummary;
import reutil.DataTable;
import reutil.DateRange;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilI;

/**
 * The writes on sales invoices (FacturaV and its rows) that remote callers make: register, update,
 * delete and annul an invoice, record a voided number, renumber leaving the old number void, and
 * change the client branch, mark them dispatched; and the lookups the remote object asks of it (by
 * client RUT, receiver name, purchase order, quote or sales note; last prices). The other reads and
 * the rows themselves are those of InvoiceService. Public
 * methods open the session transaction, check the session and wrap any exception with
 * DbHelper.wrapError; static helpers expect the caller's transaction to be open already.
 * Permission 100 allows any date, 101 only the current date (the pair of each sales document type).
 */
public class PaymentDocService extends InvoiceService {

    /** Refuses the action without permission 100, or with only 101 when a date is not current. */
    static void checkRight(DbSession s, String accion, DateValue... fechas) throws SQLException, AppException {
        // Permission 100 ends the check at once, whatever the dates; the date loop below runs only
        // for sessions that hold 101 without 100.
        if (Permisos.hasPermission(s, 100)) {
            return;
        }
        if (!Permisos.hasPermission(s, 101)) {
            throw new AppException("No tiene permiso para " + accion + " facturas.");
        }
        // Every date given must be current. updateInvoice passes both the stored and the new
        // emission date, so a 101-only user can neither edit an older invoice nor move a current
        // one to another day. With no dates at all, the loop passes.
        for (DateValue fecha : fechas) {
            if (!DateFormatter.isFechaActual(fecha)) {
                throw new AppException("No tiene permiso para " + accion + " factura de fecha no actual.");
            }
        }
    }

    /** With permission 3572, a closed day blocks the operation. */
    static void checkDayOpen(DbSession s, DateValue fecha) throws SQLException, AppException {
        // Without permission 3572 the closed-day state is never queried, thanks to the
        // short-circuit, so only sessions holding 3572 are stopped by a closed day.
        if (Permisos.hasPermission(s, 3572) && DayClosing.isClosed(s, fecha)) {
            throw new AppException("El día " + fecha + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                + "No tiene permiso para efectuar esta operación.");
        }
    }

    /**
     * Inserts a bare void invoice (anulada=1, no amounts) under the number and type, registered in
     * DTV, in the sales book of its date (or of its number for DTE types); gives its idDoc.
     */
    static int insertAnnulledInvoice(DbSession s, long numero, int tipo, DateValue fecha, int idSucursal)
        throws SQLException, AppException {
        // The book in force for the date supplies both the book and the period, and it must be in
        // the entry stage (estado 1); otherwise nothing is written.
        SalesBook libro = BookQueries.findLibroVigenteByFecha(s, fecha);
        int idLibro;
        int idPeriodo;
        if (libro != null) {
            if (libro.estado != 1) {
                throw new AppException("El libro de ventas del período " + libro.describir() + " NO se encuentra en etapa de INGRESO");
            }
            idLibro = libro.id;
            idPeriodo = libro.idPC;
        } else {
            // With no book in force, the key puts the month in the last two digits
            // (year*100+month, so month 7 ends in 07). The period then follows from the book id
            // returned.
            idLibro = BookQueries.ensureLibroId(s, fecha.year * 100 + fecha.mes);
            idPeriodo = BookQueries.getPeriodoContable(s, idLibro);
        }
        // The DTV entry is written first because its idDoc keys the FacturaV row. Emission and due
        // date are both set to the given date, and no amount column is written.
        int idDoc = DteImporter.insertSalesDocument(s, new DocumentRef(numero, tipo, fecha), idSucursal);
        DbHelper.execute(s, "INSERT INTO FacturaV (numero, tipo, idDoc, FechaEmision, FechaVencimiento, anulada, "
            + "idPeriodoContable, idLibro, idSucursal) VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?)",
            numero, tipo, idDoc, fecha.toInt(), fecha.toInt(), idPeriodo, idLibro, idSucursal);
        // For DTE types the book that findLibroByDocumento finds for the document itself replaces
        // the book and period taken from the date; when it finds none, the date-based ones stay.
        if (DocumentType.isDte(s, tipo)) {
            SalesBook libroDoc = BookQueries.findLibroByDocumento(s, numero, tipo, null);
            if (libroDoc != null) {
                DbHelper.execute(s, "UPDATE FacturaV SET idLibro=?, idPeriodoContable=? WHERE numero=? AND tipo=?",
                    libroDoc.id, libroDoc.idPC, numero, tipo);
            }
        }
        return idDoc;
    }

    /**
     * Removes the invoice f (loaded with its lines) and what refers to it: its matches with credit
     * and debit notes, sales notes and work orders, the link of its stock vouchers, its rows and
     * its DTV entry; then archives it and drops its PDF. Refused in a closed period or book.
     */
    static void deleteInvoiceRecords(DbSession s, TaxDocument f) throws SQLException, AppException {
        // The period is checked before anything is removed, so a period closed to sales stops the
        // deletion with nothing changed; isDateBlocked then applies the block rules for type, date
        // and branch.
        AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(s, f.idPeriodoContable);
        if (periodo.cerradoVentas == 1) {
            throw new AppException("El período contable relacionado(" + periodo + ") está CERRADO a movimientos de VENTAS.");
        }
        BlockExceptionService.isDateBlocked(s, f.tipo, f.fechaEmision, f.idSucursal);
        // Links from vouchers, credit and debit notes, sales notes and work orders are undone
        // while the invoice rows still exist.
        ValeSalidaDao.unlinkDocV(s, f.getRef());
        CreditNoteManager.deleteCuadreByInvoice(s, f.numero, f.tipo);
        DebitNoteService.deleteBalancesByInvoice(s, f.numero, f.tipo);
        SalesNoteService.unlinkSaleDocument(s, f.numero, f.tipo, f.idDoc);
        OrdenTrabajoService.quitarCuadresDeDocumento(s, f.numero, f.tipo, f.idDoc);
        // A document in a closed book is refused here, before its rows are removed by
        // deleteInvoiceInternal.
        BookQueries.checkDocumentoNotInClosedLibro(s, f.getRef());
        deleteInvoiceInternal(s, f.numero, f.tipo);
        // The client's last-document date is updated once the invoice is gone. The archive copy is
        // taken from f as it was loaded before the deletion, and the stored PDF of its idDoc is
        // then dropped.
        DteImporter.updateClientLastDate(s, f.idCliente);
        DeletedDocDao.archiveTaxDocument(s, f);
        PdfStore.deletePdf(s, 1, f.idDoc);
    }

    /**
     * Points the invoice at the client branch idSucursalCliente, which must belong to its client;
     * with copiarDireccion the receiver's comuna is taken from the branch too.
     */
    public void setFlag(DbSession s, long numero, int tipo, int idSucursalCliente, boolean copiarDireccion) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            // Only the header is needed, so readInvoiceRow is used rather than loadInvoice; a
            // missing or annulled invoice is refused before the branch is looked up.
            TaxDocument f = readInvoiceRow(s, numero, tipo);
            if (f == null) {
                throw new AppException("YA NO EXISTE la " + DocumentType.getNombre(tipo) + " N°" + numero);
            }
            if (f.anulada == 1) {
                throw new AppException("La " + DocumentType.getNombre(tipo) + " N°" + numero + " se encuentra ANULADA");
            }
            BranchInfo suc = ClienteServicio.consultarSucursal(s, idSucursalCliente);
            if (suc == null) {
                throw new AppException("YA NO EXISTE la Sucursal referenciada");
            }
            // A branch of another client is refused, so an invoice can only move between branches
            // of its own client.
            if (suc.idCliente != f.idCliente) {
                throw new AppException("La Sucursal referenciada NO pertenece al cliente de la factura");
            }
            // Only with copiarDireccion is re_idComuna overwritten with the branch's comuna;
            // otherwise just the branch id changes.
            if (copiarDireccion) {
                DbHelper.execute(s, "UPDATE FacturaV SET idSucursalCliente=?, re_idComuna=? WHERE numero=? AND tipo=?",
                    idSucursalCliente, suc.idComuna, numero, tipo);
            } else {
                DbHelper.execute(s, "UPDATE FacturaV SET idSucursalCliente=? WHERE numero=? AND tipo=?", idSucursalCliente, numero, tipo);
            }
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /**
     * Annuls the invoice: its rows go (archived as annulled) and a bare void invoice takes the same
     * number and type; its stock vouchers are annulled against the new one.
     */
    public void annulInvoice(DbSession s, long numero, int tipo, int codigoAnulacion) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            // loadInvoice brings the lines that deleteInvoiceRecords archives. A missing invoice
            // and an already annulled one get the same message.
            TaxDocument f = loadInvoice(s, numero, tipo);
            if (f == null || f.anulada == 1) {
                throw new AppException("YA NO EXISTE factura " + numero + " que no esté anulada.");
            }
            checkRight(s, "anular", f.fechaEmision);
            checkDayOpen(s, f.fechaEmision);
            // The vouchers are unlinked and kept before the invoice goes. They are then annulled
            // against the idDoc of the void invoice that takes the same number, not the deleted
            // idDoc.
            Vector vales = ValeStockManager.unlinkSalesVouchers(s, f.idDoc);
            deleteInvoiceRecords(s, f);
            // The void invoice reuses the number, type, emission date and branch of the removed
            // one, so the number stays recorded in the books as annulled.
            int idDoc = insertAnnulledInvoice(s, numero, tipo, f.fechaEmision, f.idSucursal);
            ValeStockManager.annulVouchersForSale(s, vales, idDoc, numero, f.idCliente);
            // This runs after deleteInvoiceRecords, whose archive entry is the latest one when it
            // is marked as annulled.
            DeletedDocDao.markLastAsAnnulled(s);
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** Records the number as a void invoice of the date and branch. */
    public void createInvoice(DbSession s, long numero, int tipo, DateValue fecha, int idSucursal, int codigoAnulacion)
        throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            // Rights are checked on the given date, so a 101-only user can record void numbers for
            // the current date only. An existing number of the same type is refused before
            // anything is written.
            checkRight(s, "registrar", fecha);
            if (existe(s, numero, tipo)) {
                throw new AppException("YA EXISTE una " + DocumentType.getNombre(tipo) + " N°" + numero + " registrada.");
            }
            checkDayOpen(s, fecha);
            // An emission date too far ahead is refused; the void invoice is then inserted exactly
            // as annulInvoice inserts its replacement.
            if (DateFormatter.isTooFarAhead(fecha)) {
                throw new AppException("No puede registrar " + DocumentType.getNombre(tipo) + " con FECHA de EMISIÓN tan posterior");
            }
            insertAnnulledInvoice(s, numero, tipo, fecha, idSucursal);
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** Renumbers the invoice as renumberInvoice does; with dejarNula the old number stays as a void invoice. */
    public void renumberInvoiceFull(DbSession s, long numero, int tipo, int nuevoNumero, boolean dejarNula, int codigoAnulacion)
        throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            // The header is read before renumbering, because afterwards the old number no longer
            // finds it. Its date and branch are what the void invoice of the old number gets under
            // dejarNula.
            TaxDocument f = readInvoiceRow(s, numero, tipo);
            renumberInvoice(s, numero, tipo, nuevoNumero);
            if (dejarNula) {
                insertAnnulledInvoice(s, numero, tipo, f.fechaEmision, f.idSucursal);
            }
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** Deletes the invoice; refused when its payments also cover other documents. */
    public void deleteInvoice(DbSession s, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            TaxDocument f = loadInvoice(s, numero, tipo);
            if (f == null) {
                throw new AppException("La factura " + numero + " ya no existe.");
            }
            checkRight(s, "eliminar", f.fechaEmision);
            checkDayOpen(s, f.fechaEmision);
            // Payments are only examined when montoPagado is above zero. A payment that also spans
            // other documents (Payment.ABARCA_OTROS) blocks the deletion; otherwise the deletion
            // goes on.
            if (f.montoPagado.compareTo(BigDecimal.ZERO) > 0
                && Payments.checkDocumentPayments(s, f.idDoc, true) == Payment.ABARCA_OTROS) {
                throw new AppException("No se puede eliminar la Factura porque registra PAGOS que también abarcan otros documentos.");
            }
            deleteInvoiceRecords(s, f);
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /**
     * Saves the header data and line texts of the invoice; its total cannot change. A new date or
     * branch is checked against closed days and blocks, a new period against closed periods.
     */
    public void updateInvoice(DbSession s, TaxDocument in) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            TaxDocument f = loadInvoice(s, in.numero, in.tipo);
            if (f == null) {
                throw new AppException("La factura " + in.numero + " ya no existe.");
            }
            // The stored invoice is the reference. in must carry the same idDoc and annulled
            // state, or the call is refused as a stale record.
            if (f.idDoc != in.idDoc || f.anulada != in.anulada) {
                throw AppException.staleRecord();
            }
            // Both the stored and the new date go to checkRight, so a 101-only user may edit only
            // a current-date invoice and must keep it on the current date.
            checkRight(s, "modificar", f.fechaEmision, in.fechaEmision);
            // When the period changes, either both the old and the new period must be open to
            // sales, or, with mantenerPeriodoOriginal, the stored period is copied back into in
            // and the change is dropped.
            if (in.idPeriodoContable != f.idPeriodoContable) {
                if (!Configuracion.mantenerPeriodoOriginal) {
                    for (int id : new int[] {in.idPeriodoContable, f.idPeriodoContable}) {
                        AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(s, id);
                        if (periodo.cerradoVentas == 1) {
                            throw new AppException("El período contable relacionado(" + periodo + ") está CERRADO a movimientos de VENTAS.");
                        }
                    }
                } else {
                    in.idPeriodoContable = f.idPeriodoContable;
                }
            }
            // The totals are compared with compareTo, so 1000.00 against 1000 counts as equal,
            // while 1000 against 1001 refuses the update.
            if (f.totales.monto.compareTo(in.totales.monto) != 0) {
                throw new AppException("La factura tiene monto $" + f.totales.monto + ", no es posible modificarlo.");
            }
            // in.idDoc is set to the stored value before getRef builds the reference used for the
            // branch change.
            in.idDoc = f.idDoc;
            if (in.fechaEmision.compare(f.fechaEmision) != 0) {
                // Only with permission 3570 are closed days consulted on a date change, and then
                // on both the new and the old date; without it the closed-day state is not read
                // here.
                if (Permisos.hasPermission(s, 3570)) {
                    for (DateValue d : new DateValue[] {in.fechaEmision, f.fechaEmision}) {
                        if (DayClosing.isClosed(s, d)) {
                            throw new AppException("El día " + d + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                                + "No tiene permiso para modificar la fecha así.");
                        }
                    }
                }
            }
            // When the date or the branch changes, the block rules must pass for both the new and
            // the old date and branch pair.
            if (in.fechaEmision.compare(f.fechaEmision) != 0 || in.idSucursal != f.idSucursal) {
                BlockExceptionService.isDateBlocked(s, in.tipo, in.fechaEmision, in.idSucursal);
                BlockExceptionService.isDateBlocked(s, in.tipo, f.fechaEmision, f.idSucursal);
            }
            DocumentRef ref = in.getRef();
            // The reference carries the stored client, not in's. The branch change in DTV is
            // called even when both branches are the same.
            ref.idCliente = f.idCliente;
            DteImporter.changeSalesDocumentBranch(s, ref, f.idSucursal, in.idSucursal);
            // A null due date is written as SQL NULL. The client, the receiver name and the
            // amounts are not part of this statement and keep their stored values.
            DbHelper.execute(s, "UPDATE FacturaV SET FechaEmision=?, FechaVencimiento=?, idPeriodoContable=?, despachoA=?, "
                + "ordenCompra=?, condicionPago=?, PA_descripcionTerminosPago=?, idCentroCosto=?, IdVendedor=?, idSucursal=?, "
                + "idCanalVenta=?, idConceptoCont=? WHERE numero=? AND tipo=?",
                in.fechaEmision.toInt(), in.fechaVencimiento == null ? null : Integer.valueOf(in.fechaVencimiento.toInt()),
                in.idPeriodoContable, in.despachoA, in.ordenCompra, in.condicionPago, in.descripcionTerminosPago,
                in.idCentroCosto, in.idVendedor, in.idSucursal, in.idCanalVenta, in.idConceptoCont, in.numero, in.tipo);
            // Only lines of item type get their text saved, together with the normalized copy that
            // text searches such as getLastPrices match against. Other line types, and every
            // amount, stay as stored.
            for (int i = 0; i < in.detalles.size(); i++) {
                DetalleDocumento d = (DetalleDocumento) in.detalles.get(i);
                if (Product.isItem(d.tipo)) {
                    DbHelper.execute(s, "UPDATE DetalleFV SET Descripcion=?, descripcionNorm=? WHERE nDoc=? AND tipoDoc=? AND nItem=?",
                        d.descripcion, Util.normalizeText(d.descripcion), in.numero, in.tipo, d.nItem);
                }
            }
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /**
     * Registers the invoice with its lines (InvoiceService.persistInvoice), its payments and the
     * stock voucher of its associated items (abonos); gives its id and registration date.
     * esOnline and esContado are not used.
     */
    public CotizacionRef saveInvoice(DbSession s, TaxDocument doc, Vector pagos, Vector abonos, boolean esOnline, boolean esContado)
        throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            // The commit comes only after registerInvoice returns; any exception from it reaches
            // wrapError without a commit.
            CotizacionRef info = registerInvoice(s, doc, pagos, abonos);
            DbHelper.commit(s);
            return info;
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** The work of saveInvoice inside the caller's transaction. */
    static CotizacionRef registerInvoice(DbSession s, TaxDocument doc, Vector pagos, Vector abonos) throws Exception {
        // Every payment is validated before the rights, date and period checks and before any
        // write.
        doc.setEnServidor();
        for (int i = 0; i < pagos.size(); i++) {
            ((Payment) pagos.get(i)).validar();
        }
        checkRight(s, "agregar", doc.fechaEmision);
        checkDayOpen(s, doc.fechaEmision);
        // The evaluation version takes a limited number of documents.
        if ((UtilI.versionEvaluacion || UtilI.versionDemo)
            && DbHelper.select(s, "SELECT COUNT(*) FROM DTV WHERE tipoDoc<>? AND tipoDoc<>?", rs -> rs.getInt(1),
                DocumentType.COTIZACION, DocumentType.NOTA_VENTA).get(0) >= 1000) {
            throw new AppException("Versión de EVALUACIÓN. Debe comprar el programa si desea seguir usándolo.");
        }
        BlockExceptionService.isDateBlocked(s, doc.tipo, doc.fechaEmision, doc.idSucursal);
        // idLibro of 0 means no book was sent; a book sent by the caller is kept with the period
        // it came with.
        if (doc.idLibro == 0) {
            // An invoice sent without a book goes to the sales book of its emission month and its period.
            doc.idLibro = BookQueries.ensureLibroId(s, doc.fechaEmision.year * 100 + doc.fechaEmision.mes);
            doc.idPeriodoContable = BookQueries.getPeriodoContable(s, doc.idLibro);
        }
        // Period closure is checked on the final period, whether the caller sent it or it was
        // derived from the book.
        AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(s, doc.idPeriodoContable);
        if (periodo.cerradoVentas == 1) {
            throw new AppException("El período contable relacionado(" + periodo + ") está CERRADO a movimientos de VENTAS.");
        }
        // One Timestamp gives both the registration date and time, so the two belong to the same
        // instant; the adding user is the session's.
        Timestamp reg = new Timestamp();
        doc.fechaRegistro = reg.getFecha();
        doc.horaRegistro = reg.getHora();
        doc.idUsuarioAgregador = s.user;
        // folioManual is decided before persistInvoice, from the number the caller sent: a
        // positive number on an electronic type, with manual folios allowed, counts as entered by
        // hand and skips the stamping below.
        boolean folioManual = Configuracion.permiteFolioManual() && DocumentType.esElectronico(s, doc.tipo) && doc.numero > 0L;
        persistInvoice(s, doc, pagos, abonos);
        // Each payment's first detail takes doc.idDoc as it stands after persistInvoice, so
        // payments are saved only once the invoice is stored.
        for (int i = 0; i < pagos.size(); i++) {
            Payment pago = (Payment) pagos.get(i);
            ((facturacion.ent.DetallePago) pago.detalles.get(0)).idDoc = doc.idDoc;
            Payments.validateAndSavePayment(s, pago, doc.tipo);
        }
        // The stock voucher of the abonos items, the commissions and the client's last-document
        // date all follow once the invoice and its payments are stored.
        ValeSalidaDao.createFromDocument(s, doc, abonos);
        CommissionListStore.recalculateCommissions(s, doc);
        DteImporter.updateClientLastDate(s, doc.idCliente);
        CotizacionRef info = new CotizacionRef(doc.fechaRegistro, doc.horaRegistro, doc.idDoc);
        info.numero = doc.numero;
        // An electronic invoice whose folio was not entered by hand is stamped, signed and
        // registered in a send to the SII, as the notes are (DebitNoteService).
        if (DocumentType.requiereLibro(doc.tipo) && Configuracion.usaCobranza(s) && !folioManual) {
            // When no stamp is made, estadoTimbre is left as CotizacionRef holds it.
            info.estadoTimbre = SiiSender.stamp(s, doc);
        }
        return info;
    }

    /**
     * Registers each invoice of docs (TaxDocument) as saveInvoice does, without payments or items;
     * all or none. source is not used.
     */
    public void createInvoices(DbSession s, Vector docs, boolean source) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            // All invoices share one transaction. An exception on any of them goes to wrapError
            // before the commit, so no invoice of the list is committed.
            for (int i = 0; i < docs.size(); i++) {
                registerInvoice(s, (TaxDocument) docs.get(i), new Vector(), new Vector());
            }
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** Marks the invoices numbered in numeros (of type tipo) as dispatched. */
    public void setDispatchedFlags(DbSession s, Vector numeros, int tipo) throws AppException {
        writeDispatched(s, numeros, tipo, 1);
    }

    /** Takes the dispatched mark off the invoices numbered in numeros (of type tipo). */
    public void clearDispatchedFlags(DbSession s, Vector numeros, int tipo) throws AppException {
        writeDispatched(s, numeros, tipo, 0);
    }

    /**
     * Each number is checked before its update, and the first missing or annulled one stops the
     * loop before the commit. Numbers are read through Number.longValue, so Integer and Long items
     * both work.
     */
    private static void writeDispatched(DbSession s, Vector numeros, int tipo, int despachada) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            for (int i = 0; i < numeros.size(); i++) {
                long numero = ((Number) numeros.get(i)).longValue();
                TaxDocument f = readInvoiceRow(s, numero, tipo);
                if (f == null) {
                    throw new AppException("YA NO EXISTE la " + DocumentType.getNombre(tipo) + " N°" + numero);
                }
                if (f.anulada == 1) {
                    throw new AppException("La " + DocumentType.getNombre(tipo) + " N°" + numero + " se encuentra ANULADA");
                }
                DbHelper.execute(s, "UPDATE FacturaV SET despachada=? WHERE numero=? AND tipo=?", despachada, numero, tipo);
            }
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** The invoice numero of type tipo of the client whose RUT is rut, with its lines; refused when there is none. */
    public TaxDocument findByNumber(DbSession s, String rut, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.check(s, 0);
            // The RUT is compared bare (no dots or dash), as the stored RUTs are written either way.
            if (DbHelper.select(s, "SELECT a.numero FROM FacturaV a, Cliente b WHERE a.IdCliente=b.id "
                + "AND REPLACE(REPLACE(b.Rut, '.', ''), '-', '')=? AND a.numero=? AND a.tipo=?",
                rs -> rs.getLong(1), Util.normalizeRut(rut).replace("-", ""), numero, tipo).isEmpty()) {
                throw new AppException("NO EXISTE la " + DocumentType.getNombre(tipo) + " N°" + numero + " del RUT " + rut);
            }
            TaxDocument f = loadInvoice(s, numero, tipo);
            DbHelper.end(s);
            return f;
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** The last invoice issued under the receiver name nombre, with its lines; refused when there is none. */
    public TaxDocument findByName(DbSession s, String nombre) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.check(s, 0);
            // The receiver name must match exactly. The newest emission date wins, ties go to the
            // higher idDoc, and only that one row is taken.
            Vector<DocumentRef> refs = DbHelper.select(s, "SELECT numero, tipo FROM FacturaV WHERE RE_nombre=? "
                + "ORDER BY FechaEmision DESC, idDoc DESC LIMIT 1", rs -> new DocumentRef(rs.getLong(1), rs.getInt(2)), nombre);
            if (refs.isEmpty()) {
                throw new AppException("NO EXISTE factura a nombre de " + nombre);
            }
            TaxDocument f = loadInvoice(s, refs.get(0).numero, refs.get(0).tipo);
            DbHelper.end(s);
            return f;
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** The name of document numero of type tipo, as the messages write it: the type's name and its number. */
    public String getDocumentName(DbSession s, int numero, int tipo) throws AppException {
        // No query is made; the transaction and the permission check are only opened and closed
        // around building the name.
        try {
            DbHelper.beginRead(s);
            Permisos.check(s, 0);
            DbHelper.end(s);
            return DocumentType.getNombre(tipo) + " N°" + numero;
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /** The invoices (headers) that carry the purchase order ordenCompra, in type and number order. */
    public Vector getInvoicesByPurchaseOrder(DbSession s, String ordenCompra) throws AppException {
        // keySql is null, so no document must exist first; an unknown purchase order just gives an
        // empty Vector.
        return readHeaders(s, null, null, null, "SELECT numero, tipo FROM FacturaV WHERE ordenCompra=? ORDER BY tipo, numero", ordenCompra);
    }

    /** The invoices (headers) related to the quote numero; refused when the quote does not exist. */
    public Vector getInvoicesFromQuote(DbSession s, long numero) throws AppException {
        // The quote and the invoice are linked through DocRelV: the quote's idDoc sits in idDoc
        // and the invoice's in idDocRel.
        return readHeaders(s, "SELECT numero FROM Cotizacion WHERE numero=?", new Object[] {numero}, "YA NO EXISTE la Cotización N°" + numero,
            "SELECT a.numero, a.tipo FROM FacturaV a, DocRelV b, Cotizacion c WHERE a.idDoc=b.idDocRel AND b.idDoc=c.idDoc AND c.numero=? "
            + "ORDER BY a.tipo, a.numero", numero);
    }

    /**
     * The invoices (headers) made from the sales note numero: related to it or matched with its
     * lines; refused when the note does not exist.
     */
    public Vector getInvoicesFromOrder(DbSession s, long numero) throws AppException {
        int t = DocumentType.NOTA_VENTA;
        // The note number and type are bound twice, once for the DocRelV subquery and once for the
        // CuadreNVV match. Since these are OR-ed in one WHERE, an invoice linked both ways still
        // appears once.
        return readHeaders(s, "SELECT numero FROM NotaVenta WHERE numero=? AND tipo=?", new Object[] {numero, t},
            "YA NO EXISTE la Nota de Venta N°" + numero,
            "SELECT a.numero, a.tipo FROM FacturaV a WHERE a.idDoc IN (SELECT b.idDocRel FROM DocRelV b, NotaVenta c "
            + "WHERE b.idDoc=c.idDoc AND c.numero=? AND c.tipo=?) OR EXISTS (SELECT * FROM CuadreNVV d WHERE d.nDocF=a.numero "
            + "AND d.tipoDocF=a.tipo AND d.nDoc=? AND d.tipoDoc=?) ORDER BY a.tipo, a.numero", numero, t, numero, t);
    }

    /**
     * The headers of the invoices that sql (numero, tipo) selects; with a keySql, the document it
     * looks up by key must exist, else the message missing refuses the call.
     */
    private static Vector readHeaders(DbSession s, String keySql, Object[] key, String missing, String sql, Object... values)
        throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.check(s, 0);
            // key is passed as the varargs array itself, so its items bind to the placeholders in
            // order.
            if (keySql != null && DbHelper.select(s, keySql, rs -> rs.getLong(1), key).isEmpty()) {
                throw new AppException(missing);
            }
            Vector<DocumentRef> refs = DbHelper.select(s, sql, rs -> new DocumentRef(rs.getLong(1), rs.getInt(2)), values);
            Vector facturas = new Vector();
            for (DocumentRef r : refs) {
                // Each reference is read again with readInvoiceRow, so the result holds headers
                // without lines, in the order the sql gave.
                facturas.add(readInvoiceRow(s, r.numero, r.tipo));
            }
            DbHelper.end(s);
            return facturas;
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /**
     * Replaces the real lines (DetalleFVReal) behind line nItem of the invoice with the products of
     * reales (DetalleDocumento), numbered from 1 in their order.
     */
    public void replaceDetails(DbSession s, long numero, int tipo, int nItem, Vector reales) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.check(s, 0);
            TaxDocument f = readInvoiceRow(s, numero, tipo);
            if (f == null) {
                throw new AppException("YA NO EXISTE la " + DocumentType.getNombre(tipo) + " N°" + numero);
            }
            if (f.anulada == 1) {
                throw new AppException("La " + DocumentType.getNombre(tipo) + " N°" + numero + " se encuentra ANULADA");
            }
            // The line must exist on a live invoice; rights and closed day are then checked on the
            // invoice's emission date.
            if (readDetailLine(s, numero, tipo, nItem) == null) {
                throw new AppException("YA NO EXISTE el ítem " + nItem + " de la " + DocumentType.getNombre(tipo) + " N°" + numero);
            }
            checkRight(s, "modificar", f.fechaEmision);
            checkDayOpen(s, f.fechaEmision);
            // All real lines of the item are deleted, then reales is written with NSubItem 1, 2, 3
            // in Vector order. An empty reales leaves the item with none, and a product id of 0 is
            // stored as NULL.
            DbHelper.execute(s, "DELETE FROM DetalleFVReal WHERE NDoc=? AND TipoDoc=? AND NItem=?", numero, tipo, nItem);
            for (int j = 0; j < reales.size(); j++) {
                DetalleDocumento r = (DetalleDocumento) reales.get(j);
                DbHelper.execute(s, "INSERT INTO DetalleFVReal (NDoc, TipoDoc, NItem, NSubItem, IdProducto) VALUES (?, ?, ?, ?, ?)",
                    numero, tipo, nItem, j + 1, r.idProducto == 0 ? null : Integer.valueOf(r.idProducto));
            }
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /**
     * The last price charged to each client for each product on the invoices not void issued in the
     * range: client, product, code, description, date, number, type, price (gross when modoIva is 1,
     * net otherwise) and discount percentage. A client or product of 0 takes all; a filter keeps the
     * lines whose code or description holds it. carroAsignado is not used.
     */
    public DataTable getLastPrices(DbSession s, DateRange rango, int idCliente, int idProducto, int modoIva, String filtro, boolean carroAsignado)
        throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.check(s, 0);
            // A line is kept only when no later line of the same client and product falls in the
            // range. Later means a later date, then a higher idDoc, then a higher nItem. For
            // example, lines on idDoc 10 item 2 and idDoc 12 item 1 of the same day leave only
            // idDoc 12.
            String sql = "SELECT a.IdCliente, b.idProducto, b.codigo, b.Descripcion, a.FechaEmision, a.numero, a.tipo, "
                + (modoIva == 1 ? "b.precioBrutoAjustado" : "b.precioNEXAjustado") + ", b.PorcDescuento "
                + "FROM FacturaV a, DetalleFV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.anulada=0 "
                + "AND a.FechaEmision BETWEEN ? AND ? AND b.idProducto IS NOT NULL AND NOT EXISTS (SELECT * "
                + "FROM FacturaV c, DetalleFV d WHERE c.numero=d.nDoc AND c.tipo=d.tipoDoc AND c.anulada=0 "
                + "AND c.FechaEmision BETWEEN ? AND ? AND c.IdCliente=a.IdCliente AND d.idProducto=b.idProducto "
                + "AND (c.FechaEmision>a.FechaEmision OR (c.FechaEmision=a.FechaEmision "
                + "AND (c.idDoc>a.idDoc OR (c.idDoc=a.idDoc AND d.nItem>b.nItem)))))";
            // The range is bound twice, first for the outer query and then for the NOT EXISTS
            // subquery, which is the order of the placeholders.
            Vector<Object> values = new Vector<>(java.util.Arrays.asList(rango.start.toInt(), rango.end.toInt(), rango.start.toInt(), rango.end.toInt()));
            if (idCliente != 0) {
                sql += " AND a.IdCliente=?";
                values.add(idCliente);
            }
            if (idProducto != 0) {
                sql += " AND b.idProducto=?";
                values.add(idProducto);
            }
            // A blank or null filter adds nothing. Otherwise the trimmed text is matched as it is
            // against codigo and normalized against descripcionNorm, as a substring in both.
            if (filtro != null && filtro.trim().length() > 0) {
                sql += " AND (b.codigo LIKE ? OR b.descripcionNorm LIKE ?)";
                values.add("%" + filtro.trim() + "%");
                values.add("%" + Util.normalizeText(filtro.trim()) + "%");
            }
            // Rows come sorted by client, then code, then product id.
            DataTable table = DbHelper.query(s, sql + " ORDER BY a.IdCliente, b.codigo, b.idProducto", values.toArray());
            DbHelper.end(s);
            return table;
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /**
     * An empty BillingSummary (the type has no fields). The price list listaPrecio must exist; the
     * other arguments are not used.
     */
    public BillingSummary buildGroupedSummary(DbSession s, DateValue desde, Vector productos, int listaPrecio, BigDecimal nroTicket,
        boolean esOnline, boolean esContado, boolean esMayoreo) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.check(s, 0);
            // Only the existence of the price list is checked; nothing is computed from the other
            // arguments.
            if (DbHelper.select(s, "SELECT Id FROM ListaPrecios WHERE Id=?", rs -> rs.getInt(1), listaPrecio).isEmpty()) {
                throw new AppException("YA NO EXISTE la lista de precios " + listaPrecio);
            }
            DbHelper.end(s);
            return new BillingSummary();
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }
}
