/*
 * Records customer payments against receivable documents and keeps surplus, advance, credit-note,
 * factoring and destination-account data consistent with them. Public methods open a read or
 * transaction on the DbSession, mostly check access, call a static helper and then end the read or
 * commit, passing any exception to DbHelper.wrapException. The static helpers expect an already
 * open session, so several of them can share one transaction. Every new payment ends in
 * savePayment, which inserts the Pago and CuentaDestinoPago rows, applies each DetallePago through
 * PaymentApplier and posts account activity. deletePaymentRecord undoes these writes in reverse
 * order.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.BankAccount;
import facturacion.ent.DetallePago;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.FactoringOperation;
import facturacion.ent.PagoItem;
import facturacion.ent.Payment;
import facturacion.ent.PaymentCombination;
import facturacion.ent.PaymentInstrument;
import facturacion.ent.PaymentSummary;
import facturacion.ent.PendingDocument;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * Maneja los Pagos: tabla Pago.
 */

public class Payments {

	/**
	 * Retorna el resumen de pagos pendientes, c/r al cliente ingresado.
	 * También retorna los documentos no pagados.
	 */
	public PaymentSummary getPaymentSummary(DbSession dbs, final int idCliente, final boolean excNoFactoring, final boolean excFactoring,
			final boolean soloHoy, final int idSucursal) throws AppException {
		// Pending documents are loaded for every client id, with the branch and today-only filters
		// applied. Credit totals and check defaults are looked up only for ids above 1.
		try {
			DbHelper.beginRead(dbs);
			final PaymentSummary result = new PaymentSummary();
			result.documentos = queryDocuments(dbs, idCliente, excNoFactoring, excFactoring, soloHoy, idSucursal);
			// For ids above 1, totales holds advance, surplus and credit-note value in that order,
			// as built by queryCreditTotals. For ids of 1 or less the else branch fills the same
			// three slots with zero, so callers can always read indexes 0 to 2.
			if (idCliente > 1) {
				result.totales = queryCreditTotals(dbs, idCliente);
				// Column 0 of Valores is cuentaChequeObligV and column 1 is plazaChequeOblig. When
				// either flag is 1, the client's most recent check payment (tipo 'CH', latest
				// fecha first) is fetched once. Each flag then decides on its own whether that
				// check's account or plaza is copied into the summary. When the client has no
				// earlier check, both fields stay untouched.
				final Vector vDatosValores = DbHelper.queryFirstRow(dbs, "SELECT cuentaChequeObligV, plazaChequeOblig FROM Valores");
				if (((Integer) vDatosValores.get(0)).intValue() == 1 || ((Integer) vDatosValores.get(1)).intValue() == 1) {
					final DataTable dt = DbHelper.query(dbs, "SELECT TOP 1 cuenta, plaza FROM Pago WHERE idCliente=" + idCliente + " AND tipo='CH' ORDER BY fecha DESC");
					if (dt.rowCount() > 0) {
						if (((Integer) vDatosValores.get(0)).intValue() == 1)
							result.cuentaCheque = "" + dt.getValue(0, 0);
						if (((Integer) vDatosValores.get(1)).intValue() == 1)
							result.plazaCheque = "" + dt.getValue(0, 1);
					}
				}
			} else {
				result.totales.add(Long.valueOf(0));
				result.totales.add(Long.valueOf(0));
				result.totales.add(Long.valueOf(0));
			}
			// The read is ended only on the success path. If any query throws, control goes to the
			// catch, where DbHelper.wrapException receives the session.
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Retorna Adelanto, Sobrante y Valor de Notas de Crédito.
	 */
	public Vector getCreditTotals(DbSession dbs, final int idCliente) throws AppException {
		// Standalone read around queryCreditTotals, for callers that need only the three credit
		// amounts and not the document list.
		try {
			DbHelper.beginRead(dbs);
			final Vector result = queryCreditTotals(dbs, idCliente);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Builds a three-element Vector of Long. Index 0 is the amount applied through DetallePagoV to
	 * the client's Adelanto document, and index 1 is the same for the client's SobrantePago
	 * document. Index 2 is the credit-note value taken from the SalesCreditNoteWithPaymentList
	 * report. Each value stays 0 when its query returns no rows, and getPaymentSummary relies on
	 * this order.
	 */
	static Vector queryCreditTotals(final DbSession dbs, final int idCliente) throws SQLException {
		final Vector result = new Vector();
		final DataTable dt1 = DbHelper.query(dbs, "SELECT SUM(a.monto) FROM DetallePagoV a, Adelanto b WHERE a.idDoc=b.idDoc AND b.idCliente=" + idCliente);
		long monto = 0;
		if (dt1.rowCount() > 0)
			monto = dt1.getLong(0, 0);
		// Only surplus detail rows whose amount exceeds 100 are summed, so a row of exactly 100 or
		// less adds nothing to index 1. For example, rows of 80 and 250 give 250.
		final DataTable dt2 = DbHelper.query(dbs, "SELECT SUM(a.monto) FROM DetallePagoV a, SobrantePago b WHERE a.idDoc=b.idDoc AND b.idCliente=" + idCliente + " AND a.monto>100");
		long monto2 = 0;
		if (dt2.rowCount() > 0)
			monto2 = dt2.getLong(0, 0);
		// The report's totals row supplies the value, read from column 1 of that row. The
		// row-count guard keeps an empty report at 0.
		final DataTable dt3 = SalesCreditNoteWithPaymentList.buildReport(dbs, 0, idCliente, -1, null, true);
		long monto3 = 0;
		if (dt3.rowCount() > 0)
			monto3 = dt3.totalsRow().getLong(0, 1);
		result.add(Long.valueOf(monto));
		result.add(Long.valueOf(monto2));
		result.add(Long.valueOf(monto3));
		return result;
	}

	/**
	 * Retorna un Vector cuyos elementos son los ID
	 * de los Pagos registrados con una Nota de Crédito.
	 */
	public Vector getCreditNoteIds(final DbSession dbs, final int idNC) throws AppException {
		// Returns the Pago ids whose idDocNC is the given credit note, in ascending id order. A
		// note that was never used gives an empty Vector.
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Vector result = queryCreditNoteIds(dbs, idNC);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	static Vector queryCreditNoteIds(final DbSession dbs, final int idNC) throws SQLException {
		return DbHelper.queryColumn(dbs, "SELECT id FROM Pago WHERE idDocNC=" + idNC + " ORDER BY id");
	}

	/**
	 * Apura un factura o nota de débito con una nota de crédito.
	 */
	public int applyCreditNote(final DbSession dbs, final long nNCV, final int tipoNCV) throws AppException {
		// Runs as one transaction. The credit note is loaded by number and type, and its DTE
		// references are turned into DocumentRef objects. The single referenced invoice or debit
		// note then receives a new payment funded entirely by the note.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			int idPago = -1;
			final TaxDocument doc = CreditNoteManager.loadNote(dbs, nNCV, tipoNCV);
			final Vector docs = DocumentRef.fromReferences(DteImporter.getReferences(dbs, doc.idDoc));
			// A note that references zero documents, or two or more, is refused, because the whole
			// note amount must land on exactly one target.
			if (docs.size() != 1)
				throw new AppException("Sólo se permite si la nota de crédito referencia 1 sola factura o nota de débito.");
            DocumentRef docRef = (DocumentRef) docs.get(0);
			TaxDocument doc2;
			// Any referenced type that is not an invoice is loaded through DebitNoteService.
			if (DocumentType.isFactura(docRef.tipo))
				doc2 = InvoiceService.findInvoice(dbs, docRef.numero, docRef.tipo);
			else
				doc2 = DebitNoteService.loadNote(dbs, docRef.numero, docRef.tipo);
			// The target must not be cancelled, and its open balance must cover the note's open
			// balance. Example: an invoice of 1000 with 300 paid has 700 open. A note of 500 with
			// nothing used passes, while a note of 800 is refused.
			if (doc2.cancelada == 1 || doc2.totales.monto.subtract(doc2.montoPagado).compareTo(doc.totales.monto.subtract(doc.montoPagado)) < 0)
				throw new AppException("La " + DocumentType.getName(doc2.tipo) + " N°" + doc2.numero + " ya ha sido pagada o no tiene saldo suficiente.");
			// The payment is dated today and belongs to the note's client. It carries the note's
			// full total both as the credit amount and as the single detail applied to the target
			// document.
			final Payment pago = new Payment();
			pago.fecha = new DateValue();
			pago.idCliente = doc.idCliente;
			pago.setCreditAmount(doc.totales.monto);
			pago.idDocNC = doc.idDoc;
			final DetallePago dp = new DetallePago();
			dp.idDoc = doc2.idDoc;
			dp.monto = doc.totales.monto;
			pago.detalles.add(dp);
			// savePayment sees idDocNC set, validates the note and recomputes its used amount,
			// marking it cancelled once its payments reach its total.
			idPago = savePayment(dbs, pago);
			DbHelper.commit(dbs);
			return idPago;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Reasigna el sobrante del pago indicado a los documentos del Vector
	 * (objetos DetallePago). Lo que no se reasigna queda como sobrante.
	 */
	public void reassignSurplus(final DbSession dbs, final int idPago, final Vector detalles) throws AppException {
		// The whole reassignment runs in one transaction. When the payment has no client
		// (idCliente 0 or less), nothing is changed and the transaction is simply committed.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			final Payment pago = loadPayment(dbs, idPago);
			if (pago == null)
				throw new AppException("El Pago referenciado YA NO EXISTE (ID " + idPago + ")");
			if (pago.idCliente > 0) {
				// Finds this payment's detail on a SOBRANTE document. Only the first row is used
				// as the surplus to redistribute.
				final DataTable dt = DbHelper.query(dbs, "SELECT b.idDoc, b.monto FROM DTV a, DetallePagoV b WHERE a.id=b.idDoc AND b.idPago=" + idPago
						+ " AND a.tipoDoc=" + DocumentType.SOBRANTE);
				if (dt.rowCount() == 0)
					throw new AppException("YA NO EXISTE el sobrante indicado. Quizás usted está trabajando con información no actualizada.\nFavor repetir la operación desde el principio.");
				final int idDocSobrante = dt.getInt(0, 0);
				final BigDecimal montoSobrante = dt.getDecimal(0, 1);
				BigDecimal montoReasignado = BigDecimal.ZERO;
				// Each requested detail must belong to the payment's client. montoReasignado sums
				// only the newly requested amounts, before any existing detail is folded in, so
				// only new money is measured against the surplus.
				for (int i = 0; i < detalles.size(); i++) {
					final DetallePago dp = (DetallePago) detalles.get(i);
					montoReasignado = montoReasignado.add(dp.monto);
					final int idClienteDoc = DteImporter.getClientId(dbs, dp.idDoc);
					if (pago.idCliente != idClienteDoc)
						throw new AppException("El Cliente NO ES EL MISMO en todos los documentos y en el sobrante. Quizás usted está trabajando con información no actualizada.\nFavor repetir la operación desde el principio.");
					// If the payment already pays this document, that detail is reversed now and
					// its amount is added to the request, so the re-applied detail carries old
					// plus new. Example: an existing 300 on doc A plus a request of 200 gives one
					// detail of 500.
					final DetallePago dpActual = pago.findDetail(dp.idDoc);
					if (dpActual != null) {
						PaymentApplier.reversePayment(dbs, dpActual, false);
						dp.monto = dp.monto.add(dpActual.monto);
					}
				}
				// Checked after the loop so the full requested total is known. The exception is
				// thrown before commit is reached.
				if (montoReasignado.compareTo(montoSobrante) > 0)
					throw new AppException("El monto a reasignar es mayor al monto del sobrante. Quizás usted está trabajando con información no actualizada.\nFavor repetir la operación desde el principio.");
				// The entire surplus detail is reversed, and only the part not reassigned is
				// re-applied below. Example: a surplus of 500 with 300 requested leaves a
				// remainder detail of 200 on the surplus document; requesting exactly 500 leaves
				// none.
				final DetallePago dpSobrante = new DetallePago();
				dpSobrante.idDoc = idDocSobrante;
				dpSobrante.idPago = idPago;
				dpSobrante.monto = montoSobrante;
				PaymentApplier.reversePayment(dbs, dpSobrante, false);
				if (montoReasignado.compareTo(montoSobrante) < 0) {
					// copy keeps the surplus document id and the payment id; only the amount is
					// replaced by the leftover.
					final DetallePago dpResto = dpSobrante.copy();
					dpResto.monto = montoSobrante.subtract(montoReasignado);
					detalles.add(dpResto);
				}
				// The caller's Vector now also holds the remainder. Every entry is stamped with
				// this payment id before PaymentApplier applies it, so details sent without idPago
				// still attach to the right payment.
				for (int i = 0; i < detalles.size(); i++) {
					final DetallePago dp = (DetallePago) detalles.get(i);
					dp.idPago = idPago;
					PaymentApplier.applyPayment(dbs, pago, dp);
				}
			}
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Reasigna el adelanto del pago indicado a los documentos del Vector
	 * (objetos DetallePago). Lo que no se reasigna queda como adelanto.
	 */
	public void reassignAdvance(final DbSession dbs, final int idPago, final Vector detalles) throws AppException {
		// Mirror of reassignSurplus for the ADELANTO document, with the same client check and the
		// same folding of existing details. The whole advance is reversed and the leftover is
		// re-applied as a new advance detail, which extends the caller's detalles Vector.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			final Payment pago = loadPayment(dbs, idPago);
			if (pago == null)
				throw new AppException("El Pago referenciado YA NO EXISTE (ID " + idPago + ")");
			if (pago.idCliente > 0) {
				final DataTable dt = DbHelper.query(dbs, "SELECT b.idDoc, b.monto FROM DTV a, DetallePagoV b WHERE a.id=b.idDoc AND b.idPago=" + idPago
						+ " AND a.tipoDoc=" + DocumentType.ADELANTO);
				if (dt.rowCount() == 0)
					throw new AppException("YA NO EXISTE el adelanto indicado. Quizás usted está trabajando con información no actualizada.\nFavor repetir la operación desde el principio.");
				final int idDocAdelanto = dt.getInt(0, 0);
				final BigDecimal montoAdelanto = dt.getDecimal(0, 1);
				BigDecimal montoReasignado = BigDecimal.ZERO;
				for (int i = 0; i < detalles.size(); i++) {
					final DetallePago dp = (DetallePago) detalles.get(i);
					montoReasignado = montoReasignado.add(dp.monto);
					final int idClienteDoc = DteImporter.getClientId(dbs, dp.idDoc);
					if (pago.idCliente != idClienteDoc)
						throw new AppException("El Cliente NO ES EL MISMO en todos los documentos y en el adelanto. Quizás usted está trabajando con información no actualizada.\nFavor repetir la operación desde el principio.");
					final DetallePago dpActual = pago.findDetail(dp.idDoc);
					if (dpActual != null) {
						PaymentApplier.reversePayment(dbs, dpActual, false);
						dp.monto = dp.monto.add(dpActual.monto);
					}
				}
				// Example: an advance of 1000 with requests of 400 and 250 passes, since 650 is at
				// most 1000, and leaves a 350 advance detail. Requests totaling 1200 are refused.
				if (montoReasignado.compareTo(montoAdelanto) > 0)
					throw new AppException("El monto a reasignar es mayor al monto del adelanto. Quizás usted está trabajando con información no actualizada.\nFavor repetir la operación desde el principio.");
				final DetallePago dpAdelanto = new DetallePago();
				dpAdelanto.idDoc = idDocAdelanto;
				dpAdelanto.idPago = idPago;
				dpAdelanto.monto = montoAdelanto;
				PaymentApplier.reversePayment(dbs, dpAdelanto, false);
				if (montoReasignado.compareTo(montoAdelanto) < 0) {
					final DetallePago dpResto = dpAdelanto.copy();
					dpResto.monto = montoAdelanto.subtract(montoReasignado);
					detalles.add(dpResto);
				}
				for (int i = 0; i < detalles.size(); i++) {
					final DetallePago dp = (DetallePago) detalles.get(i);
					dp.idPago = idPago;
					PaymentApplier.applyPayment(dbs, pago, dp);
				}
			}
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Retorna el estado de los pagos del documento indicado.
	 */
	public int getDocumentPaymentsStatus(final DbSession dbs, final int idDoc) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			// Reads the status only; the same check run with eliminar false never deletes
			// anything.
			final int result = queryDocumentPaymentsStatus(dbs, idDoc);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Read-only form of checkDocumentPayments, returning one of the Payment.DOC_ codes without
	 * deleting.
	 */
	static int queryDocumentPaymentsStatus(final DbSession dbs, final int idDoc) throws AppException, SQLException {
		return checkDocumentPayments(dbs, idDoc, false);
	}

	/**
	 * Revisa si los pagos del documento abarcan sólo ese documento (o sobrantes).
	 * Si es así y se indica eliminar, los elimina.
	 */
	static int checkDocumentPayments(final DbSession dbs, final int idDoc, final boolean eliminar) throws AppException, SQLException {
		// The codes are checked in a fixed order. A document referenced by another DTE returns
		// DOC_REFERENCIADO before any payment is loaded, and a document with no payments gives
		// DOC_SIN_PAGOS. Any detail on another document that is not a SobrantePago gives
		// DOC_PAGOS_COMPARTIDOS. Otherwise the result is DOC_PAGOS_PROPIOS.
		if (DteImporter.findReference(dbs, idDoc) != -1)
			return Payment.DOC_REFERENCIADO;
		final Vector pagos = getPaymentsForDocument(dbs, idDoc);
		if (pagos.size() == 0)
			return Payment.DOC_SIN_PAGOS;
		// Example: a payment covering this invoice plus the client's surplus document still counts
		// as its own. One that also covers a second invoice makes the result shared and stops the
		// scan.
		for (int i = 0; i < pagos.size(); i++) {
			final Payment pago = (Payment) pagos.get(i);
			for (int j = 0; j < pago.detalles.size(); j++) {
				final DetallePago dp = (DetallePago) pago.detalles.get(j);
				if (dp.idDoc != idDoc && !hasSurplus(dbs, dp.idDoc))
					return Payment.DOC_PAGOS_COMPARTIDOS;
			}
		}
		// Deletion happens only after every payment has passed the scan, so either all of the
		// document's payments are removed or none. Each one goes through deletePaymentRecord, with
		// its permission and dependency checks.
		if (eliminar) {
			for (int i = 0; i < pagos.size(); i++)
				deletePaymentRecord(dbs, ((Payment) pagos.get(i)).id);
		}
		return Payment.DOC_PAGOS_PROPIOS;
	}

	/**
	 * Renumera un pago
	 */
	public void renumberPayment(final DbSession dbs, final int id, final int nuevoId) throws AppException {
		// Refuses a target id that any Pago already uses. Only the Pago row's id is updated. If no
		// payment has the old id, the UPDATE affects nothing and the method still commits.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			if (DbHelper.exists(dbs, "SELECT id FROM Pago WHERE id=" + nuevoId))
				throw new AppException("YA EXISTE un Pago registrado con Id " + nuevoId);
			DbHelper.execute(dbs, "UPDATE Pago SET id=" + nuevoId + " WHERE id=" + id);
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Agrega plaza a Pago.plaza de los Pagos indicados.
	 */
	public void setPlazaForChecks(final DbSession dbs, final Vector idPagos, final String plaza) throws AppException {
		// Every id must still be a check payment. The first one that is missing or of another type
		// raises the outdated error, and commit is only reached after the whole loop succeeds.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			// The plaza is escaped once, and the same text is written to every listed payment.
			final String plaza2 = Util.escapeSql(plaza);
			for (int i = 0; i < idPagos.size(); i++) {
				final int idPago = ((Integer) idPagos.get(i)).intValue();
				if (!DbHelper.exists(dbs, "SELECT id FROM Pago WHERE id=" + idPago + " AND tipo='CH'"))
					throw AppException.outdated();
				DbHelper.execute(dbs, "UPDATE Pago SET plaza='" + plaza2 + "' WHERE id=" + idPago);
			}
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}


	/**
	 * En el Vector que se recibe hay objetos de tipo DocumentRef.
	 * Cada uno indica una nota de crédito por número y tipo.
	 * Se marcan canceladas o no canceladas según se indique.
	 */
	public void cancelCreditNotes(final DbSession dbs, final Vector docs, final boolean bCancelarLas) throws AppException {
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			updateCreditNotes(dbs, docs, bCancelarLas);
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Cancelling sets cancelada=1 by number and type, but only on notes with a positive amount, so
	 * non-valued notes stay as they are. Un-cancelling first reloads the note, then refuses if the
	 * payments that used it already add up to its amount.
	 */
	static void updateCreditNotes(final DbSession dbs, final Vector docs, final boolean bCancelarLas) throws AppException, SQLException{
		for (int i = 0; i < docs.size(); i++) {
			final DocumentRef dr = (DocumentRef) docs.get(i);
			if (bCancelarLas)
				DbHelper.execute(dbs, "UPDATE NotaCV SET cancelada=1 WHERE numero=" + dr.numero + " AND tipo=" + dr.tipo + " AND monto>0");
			else {
				final DataTable dt = DbHelper.query(dbs, "SELECT monto, idDoc FROM NotaCV WHERE numero=" + dr.numero + " AND tipo=" + dr.tipo);
				if (dt.rowCount() == 0)
					throw new AppException("YA NO EXISTE la " + DocumentType.getName(dr.tipo) + " N°" + dr.numero);
				// The caller's DocumentRef is filled with the note's current amount and idDoc,
				// which the following query needs.
				dr.monto = new BigDecimal(dt.getLong(0, 0));
				dr.idDoc = dt.getInt(0, 1);
				final DataTable dtPagos = DbHelper.query(dbs, "SELECT monto FROM Pago WHERE idDocNC=" + dr.idDoc);
				// Example: a note of 1000 used by payments of 600 and 400 sums to 1000 and cannot
				// be reopened. With only 600 used, it is set back to cancelada=0.
				if (dtPagos.sumColumn(0) >= dr.monto.longValue())
					throw new AppException("No puede hacer esto puesto que el monto total de la " + DocumentType.getName(dr.tipo) + " N°" + dr.numero + " ya se rebajó de facturas.");
				DbHelper.execute(dbs, "UPDATE NotaCV SET cancelada=0 WHERE numero=" + dr.numero + " AND tipo=" + dr.tipo);
			}
		}
	}

	/**
	 * Retorna PagoCombination para c/u de los idClientes indicados.
	 * El método prueba c/u de los idClientes indicados, por eso
	 * el Vector que se retorna puede tener 0, 1 o más PagoCombination.
	 */
	public Vector findCombinations(final DbSession dbs, final Vector idClientes, final BigDecimal saldo)
	throws AppException{
		// For each client, loads the pending non-factored documents (excFactoring true) and takes
		// each document's open balance. subsetSums then returns every group of documents whose
		// balances add up exactly to saldo. Each group becomes one PaymentCombination; clients
		// without any match add nothing.
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Vector result = new Vector();
			for (int i = 0; i < idClientes.size(); i++) {
				final int idCliente = ((Integer) idClientes.get(i)).intValue();
				final Vector docs = queryDocuments(dbs, idCliente, false, true, false, -1);
				// More than 20 documents is refused because subsetSums may explore every
				// include/exclude choice, up to 2^20 branches.
				if (docs.size() > 20)
					throw new AppException("Hay demasiados documentos (más de 20). No se soporta probar toda la combinatoria que eso representa.");
				Vector dSaldos = new Vector();
				for (int j = 0; j < docs.size(); j++) {
					final PendingDocument doc = (PendingDocument) docs.get(j);
					dSaldos.add(doc.monto.subtract(doc.montoPagado));
				}
				final Vector subConjuntos = subsetSums(dSaldos, saldo);
				if (subConjuntos.size() == 0)
					continue;
				for (int k = 0; k < subConjuntos.size(); k++) {
					final PaymentCombination pc = new PaymentCombination();
					pc.idCliente = idCliente;
					final Vector v = (Vector) subConjuntos.get(k);
					for (int l = 0; l < v.size(); l++) {
						// subsetSums returns positions in dSaldos, which was built in the same
						// order as docs, so each index maps straight back to its PendingDocument.
						final PendingDocument doc = (PendingDocument) docs.get(((Integer) v.get(l)).intValue());
						pc.documentos.add(doc);
					}
					result.add(pc);
				}
			}
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Recursive exact subset sum over BigDecimal balances, returning Vectors of Integer positions.
	 * The first element is either taken or skipped. It is taken only when smaller than the target:
	 * the rest is searched with the reduced target and 0 is prepended. It is skipped by searching
	 * the rest with the same target. Positions from the rest are shifted by one. Example: [300,
	 * 200, 500] with saldo 500 yields [0,1] and [2].
	 */
	static Vector subsetSums(final Vector dSaldos, final BigDecimal saldo) {
		final Vector result = new Vector();
		if (dSaldos.size() == 0)
			return result;
		// An exact match with the first balance returns just [0] at once; the rest of the list is
		// not searched at this level.
		if (saldo.compareTo((BigDecimal) dSaldos.get(0)) == 0) {
			final Vector v = new Vector();
			v.add(new Integer(0));
			result.add(v);
			return result;
		}
		// A single non-matching balance cannot form the target.
		if (dSaldos.size() == 1)
			return result;
		BigDecimal saldoTot = BigDecimal.ZERO;
		for (Iterator it = dSaldos.iterator(); it.hasNext();) {
			final BigDecimal dv = (BigDecimal) it.next();
			saldoTot = saldoTot.add(dv);
		}
		// Prunes the branch when all remaining balances together still fall short of the target.
		// compareTo is used throughout, so 500 and 500.00 count as equal.
		if (saldo.compareTo(saldoTot) > 0)
			return result;
		// Tail copy without the first balance; the input Vector itself is never modified.
		final Vector dSaldos2 = new Vector(dSaldos);
		dSaldos2.remove(0);
		if (((BigDecimal) dSaldos.get(0)).compareTo(saldo) < 0) {
			final Vector prueba = subsetSums(dSaldos2, saldo.subtract((BigDecimal) dSaldos.get(0)));
			for (int i = 0; i < prueba.size(); i++) {
				final Vector v = (Vector) prueba.get(i);
				// Inserting 0 first and then adding 1 from index 1 onward turns tail positions
				// into positions at this level, so tail result [0] becomes [0, 1].
				v.add(0, new Integer(0));
				for (int j = 1; j < v.size(); j++)
					v.set(j, new Integer(((Integer) v.get(j)).intValue() + 1));
				result.add(v);
			}
		}
		final Vector prueba2 = subsetSums(dSaldos2, saldo);
		for (int i = 0; i < prueba2.size(); i++) {
			final Vector v = (Vector) prueba2.get(i);
			// Skip branch: every tail position moves up by one, so a tail answer [1] becomes [2].
			for (int j = 0; j < v.size(); j++)
				v.set(j, new Integer(((Integer) v.get(j)).intValue() + 1));
			result.add(v);
		}
		return result;
	}

	/**
	 * Retorna un Vector con los documentos(de un cliente) pendientes por pagar
	 */
	public Vector getDocuments(final DbSession dbs, final int idCliente, final boolean excNoFactoring, final boolean excFactoring) throws AppException {
		// No branch or date filter: returns all pending documents of the client, with only the
		// factoring filters applied.
		try {
			DbHelper.beginQuery(dbs);
			Permisos.checkAccess(dbs, 0);
			final Vector result = queryDocuments(dbs, idCliente, excNoFactoring, excFactoring, false, -1);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Builds one UNION ALL query over invoices (FacturaV), debit notes with a positive amount
	 * (NotaDV), FacturaCV rows and boletas. Each part is limited to the client and to uncancelled
	 * rows, and every part except FacturaCV also excludes annulled rows. Only invoices carry their
	 * idFactoring as A_FACTORIZADA; the other sources report 0. The factoring exclusions are
	 * applied in Java after reading.
	 */
	static Vector queryDocuments(final DbSession dbs, final int idCliente, final boolean excNoFactoring, final boolean excFactoring,
			final boolean soloHoy, final int idSucursal) throws SQLException {
		String SUCURSAL = "";
		// With -1, no branch filter is added. Otherwise the same condition is inserted into every
		// source except sales notes.
		if (idSucursal != -1) {
			SUCURSAL += "AND a.idSucursalCliente=" + idSucursal + " ";
		}
		final String boletas = "SELECT a.IdDoc AS A_IDDOC, a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Monto, a.MontoInteres, a.MontoPagado, a.MontoPagadoInteres, 0 AS A_FACTORIZADA FROM BoletaV a WHERE a.idCliente=" + idCliente + " "
				+ SUCURSAL
				+ " AND a.Cancelada=0 AND a.Anulada=0 ";
		String queryStr = "SELECT a.IdDoc AS A_IDDOC, a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Monto, a.MontoInteres, a.MontoPagado, a.MontoPagadoInteres, a.idFactoring AS A_FACTORIZADA FROM FacturaV a WHERE a.idCliente="
				+ idCliente
				+ " "
				+ SUCURSAL
				+ " AND a.Cancelada=0 AND a.Anulada=0 "
				+ "UNION ALL "
				+ "SELECT a.IdDoc AS A_IDDOC, a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, "
				+ "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "
				+ "a.Monto, a.MontoInteres, a.MontoPagado, a.MontoPagadoInteres, 0 AS A_FACTORIZADA "
				+ "FROM NotaDV a WHERE a.idCliente="
				+ idCliente
				+ " "
				+ SUCURSAL
				+ " AND a.Cancelada=0 AND a.Anulada=0 AND a.monto>0 "
				+ "UNION ALL "
				+ "SELECT a.IdDoc AS A_IDDOC, a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, "
				+ "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "
				+ "a.Monto, a.MontoInteres, a.MontoPagado, a.MontoPagadoInteres, 0 AS A_FACTORIZADA "
				+ "FROM FacturaCV a WHERE a.idCliente="
				+ idCliente
				+ " "
				+ SUCURSAL
				+ " AND a.Cancelada=0 ";
		// soloHoy replaces the whole query with boletas issued today, dropping invoices, debit
		// notes and FacturaCV; sales notes can still be appended below. Without it, boletas are
		// just one more UNION ALL part.
		if (soloHoy)
			queryStr = boletas + " AND a.fechaEmision=" + new DateValue().toSqlString() + " ";
		else
			queryStr += "UNION ALL " + boletas;
		// notas de venta
		if (Configuracion.usaNotasVenta)
			queryStr += "UNION ALL SELECT a.IdDoc AS A_IDDOC, " + DocumentType.NOTA_VENTA + " AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, "
					+ "a.FechaEmision AS A_FECHAVENCIMIENTO, "
					+ "a.Monto, 0, a.MontoPagado, 0, 0 AS A_FACTORIZADA "
					+ "FROM NotaVenta a WHERE a.idCliente="
					+ idCliente
					+ " AND a.Cancelada=0 AND a.anulada=0 ";
		// Sales notes, added when configured, use their emission date as due date and zero
		// interest. The final ORDER BY uses the aliases shared by every UNION part: due date, then
		// type, then number.
		queryStr += "ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO";
		final Vector result = new Vector();
		final Statement stm = DbHelper.createStatement(dbs);
		final ResultSet rs = stm.executeQuery(queryStr);
		while (rs.next()) {
			final PendingDocument doc = new PendingDocument();
			doc.idDoc = rs.getInt("A_IDDOC");
			doc.tipo = rs.getInt("A_TIPO");
			doc.numero = rs.getInt("A_NUMERO");
			doc.idCliente = idCliente;
			doc.fechaEmision = DateValue.fromResultSet(rs, "FechaEmision");
			doc.fechaVencimiento = DateValue.fromResultSet(rs, "A_FECHAVENCIMIENTO");
			doc.monto = rs.getBigDecimal("Monto");
			doc.montoInteres = rs.getBigDecimal("MontoInteres");
			doc.montoPagado = rs.getBigDecimal("MontoPagado");
			doc.montoPagadoInteres = rs.getBigDecimal("MontoPagadoInteres");
			doc.idFactoring = rs.getInt("A_FACTORIZADA");
			// The empty statement skips the row. excFactoring drops factored invoices,
			// excNoFactoring drops every document with idFactoring 0, and setting both returns an
			// empty Vector.
			if ((doc.idFactoring != 0 && excFactoring) || (doc.idFactoring == 0 && excNoFactoring))
				;
			else
				result.add(doc);
		}
		stm.close();
		return result;
	}

	/**
	 * Retorna idDoc de SobrantePago del cliente.
	 * Puede retornar -1.
	 */
	public int getSurplusDocId(final DbSession dbs, final int idCliente) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final int result = querySurplusDocId(dbs, idCliente);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Returns the idDoc of the first SobrantePago row for the client, or -1 when the client has
	 * none.
	 */
	static int querySurplusDocId(final DbSession dbs, final int idCliente) throws SQLException {
		final Statement stm = DbHelper.createStatement(dbs);
		final ResultSet rs = stm.executeQuery("SELECT IdDoc FROM SobrantePago WHERE IdCliente=" + idCliente);
		if (!rs.next()) {
			stm.close();
			return -1;
		}
		final int result = rs.getInt("IdDoc");
		stm.close();
		return result;
	}

	// indica si el documento es un SobrantePago
	static boolean hasSurplus(final DbSession dbs, final int idDoc) throws SQLException {
		// checkDocumentPayments relies on this to let details on surplus documents count as part
		// of a document's own payments.
		final Statement stm = DbHelper.createStatement(dbs);
		final ResultSet rs = stm.executeQuery("SELECT idDoc FROM SobrantePago WHERE idDoc=" + idDoc);
		final boolean result = rs.next();
		stm.close();
		return result;
	}

	/**
	 * Retorna idDoc de Adelanto del cliente.
	 * Puede retornar -1.
	 */
	public int getAdvanceDocId(final DbSession dbs, final int idCliente) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final int result = queryAdvanceDocId(dbs, idCliente);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Same lookup for the client's Adelanto document, returning -1 when there is none.
	 * validateAndSavePayment uses the result to keep advances out of discount payments.
	 */
	static int queryAdvanceDocId(final DbSession dbs, final int idCliente) throws SQLException {
		final Statement stm = DbHelper.createStatement(dbs);
		final ResultSet rs = stm.executeQuery("SELECT IdDoc FROM Adelanto WHERE IdCliente=" + idCliente);
		if (!rs.next()) {
			stm.close();
			return -1;
		}
		final int result = rs.getInt("IdDoc");
		stm.close();
		return result;
	}

	/**
	 * Registra los pagos de los documentos indicados, agrupados por cliente.
	 * Las notas de crédito indicadas se marcan canceladas.
	 */
	public void registerReceivedPayments(final DbSession dbs, final Vector docs, String comentario, final DateValue fecha,
			final int idCuenta) throws AppException {
		// The whole batch is one transaction. Permissions and the destination account are checked
		// first. Then each selected document's open balance and client are collected, one OT
		// payment per client is saved, and finally the listed credit notes are marked cancelled.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			comentario = Util.escapeSql(comentario);
			// Users without 201 and 221 may still register with 222 or 223, but only for the
			// current date; with none of these permissions the call is refused.
			if (!Permisos.hasPermission(dbs, 201) && !Permisos.hasPermission(dbs, 221)) {
				if (Permisos.hasPermission(dbs, 222) || Permisos.hasPermission(dbs, 223)) {
					if (!DateFormatter.isCurrentDate(fecha))
						throw new AppException("No tiene permiso para registrar pagos recibidos de fecha no actual.");
				} else
					throw new AppException("No tiene permiso para registrar pagos recibidos.");
			}
			// se revisa que sea una cuenta bancaria
			final BankAccount ca = OwnAccountDao.loadById(dbs, idCuenta);
			if (ca == null)
				throw new AppException("YA NO EXISTE la cuenta indicada.");
			// Only an account of tipo 3 is accepted. Every payment in the batch sends its full
			// amount to this single account.
			if (ca.tipo != 3)
				throw new AppException("La cuenta para facturas históricas debe ser bancaria.");
			// se cargan en dos Vectores, los ID clientes de los documentos (para agrupar pagos) y el monto
			final Vector montos = new Vector();
			final Vector idClientes = new Vector();
			final Vector creditNotes = new Vector(); // notas de crédito
			for (int i = 0; i < docs.size(); i++) {
				final DocumentRef doc = (DocumentRef) docs.get(i);
				if (DocumentType.isFactura(doc.tipo)) {
					final DataTable dt = DbHelper.query(dbs, "SELECT monto-montoPagado, idCliente FROM FacturaV WHERE idDoc=" + doc.idDoc);
					if (dt.rowCount() == 0)
						throw new AppException("YA NO EXISTE un documento de los seleccionados.");
					montos.add(dt.getDecimal(0, 0));
					idClientes.add(Integer.valueOf(dt.getInt(0, 1)));
				} else if (DocumentType.isBoleta(doc.tipo)) {
					final DataTable dt = DbHelper.query(dbs, "SELECT monto-montoPagado, idCliente FROM BoletaV WHERE idDoc=" + doc.idDoc);
					if (dt.rowCount() == 0)
						throw new AppException("YA NO EXISTE un documento de los seleccionados.");
					montos.add(dt.getDecimal(0, 0));
					idClientes.add(Integer.valueOf(dt.getInt(0, 1)));
				} else if (DocumentType.isFacturaCV(doc.tipo)) {
					final DataTable dt = DbHelper.query(dbs, "SELECT monto-montoPagado, idCliente FROM FacturaCV WHERE idDoc=" + doc.idDoc);
					if (dt.rowCount() == 0)
						throw new AppException("YA NO EXISTE un documento de los seleccionados.");
					montos.add(dt.getDecimal(0, 0));
					idClientes.add(Integer.valueOf(dt.getInt(0, 1)));
				} else if (DocumentType.isNotaDebito(doc.tipo)) {
					final DataTable dt = DbHelper.query(dbs, "SELECT monto-montoPagado, idCliente FROM NotaDV WHERE idDoc=" + doc.idDoc);
					if (dt.rowCount() == 0)
						throw new AppException("YA NO EXISTE un documento de los seleccionados.");
					montos.add(dt.getDecimal(0, 0));
					idClientes.add(Integer.valueOf(dt.getInt(0, 1)));
				} else if (DocumentType.isNotaCredito(doc.tipo)) {
					// Credit notes are kept for cancellation and get amount 0 and client 0, so the
					// grouping loop below discards them without creating a payment.
					creditNotes.add(doc);
					montos.add(BigDecimal.ZERO);
					idClientes.add(Integer.valueOf(0));
				}
			}
			// registramos los pagos de los documentos, uno por cliente
			while (idClientes.size() != 0) {
				final int idCliente = ((Integer) idClientes.get(0)).intValue();
				// A client of 0 or less marks a credit note. The entry is dropped and the loop
				// continues with the new first position.
				if (idCliente <= 0) {
					docs.remove(0);
					idClientes.remove(0);
					montos.remove(0);
					continue;
				}
				final Payment pago = new Payment();
				pago.fecha = fecha;
				pago.tipo = "OT";
				pago.idCliente = idCliente;
				pago.comentario = comentario;
				for (int i = 0; i < docs.size(); i++)
					if (idCliente == ((Integer) idClientes.get(i)).intValue()) {
						final DocumentRef doc = (DocumentRef) docs.get(i);
						final DetallePago dp = new DetallePago();
						dp.idDoc = doc.idDoc;
						dp.monto = (BigDecimal) montos.get(i);
						pago.detalles.add(dp);
						pago.monto = pago.monto.add(dp.monto);
						docs.remove(i);
						idClientes.remove(i);
						montos.remove(i);
						i--;
					}
				// One destination item carries the payment's whole amount to the checked account.
				final PagoItem pagoItem = new PagoItem();
				pagoItem.idCuenta = ca.id;
				pagoItem.monto = pago.monto;
				pago.cuentas.add(pagoItem);
				savePayment(dbs, pago);
			}
			// se marcan canceladas las notas de crédito
			updateCreditNotes(dbs, creditNotes, true);
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Registramos los Pagos por Factoring de los documentos indicados,
	 * por la diferencia entre el monto del documento y lo ya pagado.
	 */
	static void discountFactoring(final DbSession dbs, final FactoringOperation fa, final Vector idDocs) throws AppException, SQLException {
		// Passes an empty id Vector, so no payment is renumbered.
		discountFactoringDocs(dbs, fa, idDocs, new Vector());
	}

	/**
	 * Igual que discountFactoring, pero si se indican paymentIds, cada pago
	 * creado se renumera con el id correspondiente.
	 */
	static void discountFactoringDocs(final DbSession dbs, final FactoringOperation fa, final Vector idDocs, final Vector paymentIds) throws AppException, SQLException {
		// Creates one DE payment per document, dated at the factoring operation, linked to it
		// through idFactoring and worth the invoice's current open balance. findFactoringPaymentId
		// and queryFactoringPayments match the fixed comment to recognise these payments.
		// validateAndSavePayment and updatePayment refuse that same comment on manual DE payments
		// without a factoring.
		for (int i = 0; i < idDocs.size(); i++) {
			final Payment pago = new Payment();
			pago.fecha = fa.fecha;
			pago.tipo = "DE";
			pago.idFactoring = fa.id;
			final DetallePago detPago = new DetallePago();
			detPago.idDoc = ((Integer) idDocs.get(i)).intValue();
			detPago.monto = pago.monto = DbHelper.query(dbs, "SELECT monto-montoPagado FROM FacturaV WHERE idDoc=" + detPago.idDoc).getDecimal(0, 0);
			pago.detalles.add(detPago);
			pago.comentario = "Descontado por Factoring";
			savePayment(dbs, pago);
			// When ids are supplied, they are matched to idDocs by index, so the Vector needs at
			// least as many entries as idDocs. The freshly saved payment's id is then overwritten.
			if (paymentIds != null && paymentIds.size() > 0)
				DbHelper.execute(dbs, "UPDATE Pago SET id=" + paymentIds.get(i) + " WHERE id=" + pago.id);
		}
	}

	/**
	 * Encuentra los Pagos que se agregaron desde un Factoring.
	 * Borra estos Pagos antes de retornar.
	 */
	static Vector findFactoringPayments(final DbSession dbs, final int idFactoring,
			final Vector idDocs) throws AppException, SQLException {
		// Although it returns a list, this method also deletes every payment it finds, through
		// findFactoringPaymentId. Documents without such a payment add nothing, so the result may
		// be shorter than idDocs and no longer aligned with it.
		final Vector result = new Vector();
		for (int i = 0; i < idDocs.size(); i++) {
			final int idPago = findFactoringPaymentId(dbs, idFactoring, ((Integer) idDocs.get(i)).intValue());
			if (idPago > 0)
				result.add(Integer.valueOf(idPago));
		}
		return result;
	}

	/**
	 * Encuentra Pago que se agregó desde el factoring. Si existe uno,
	 * lo borra de db y retorna su id. Sino retorna -1.
	 */
	static int findFactoringPaymentId(final DbSession dbs, final int idFactoring, final int idDoc) throws AppException, SQLException {
		// A payment matches only if it is of tipo DE, belongs to this factoring, covers the
		// document and has exactly the marker comment. Only the first match is deleted. Deletion
		// goes through deletePaymentRecord, so its permission, deposit and factoring checks apply.
		final DataTable dt = DbHelper.query(dbs, "SELECT a.id FROM Pago a, DetallePagoV b " + "WHERE a.id=b.idPago AND a.idFactoring=" + idFactoring + " AND b.idDoc=" + idDoc + " AND a.tipo='DE' "
				+ "AND a.comentario='Descontado por Factoring'");
		if (dt.rowCount() > 0) {
			final int idPago = dt.getInt(0, 0);
			deletePaymentRecord(dbs, idPago);
			return idPago;
		}
		return -1;
	}

	/**
	 * Registra pago de un documento. (fecha Today)
	 */
	public int registerPaymentForDocument(final DbSession dbs, final long numero, final int tipo, final int idCliente, final BigDecimal valor) throws AppException {
		// Single-document payment dated today for the given amount. It goes straight to
		// savePayment and so skips the date rules of validateAndSavePayment.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			// Allowed with any of 201, 221, 222 or 223; 202 alone allows only invoices and debit
			// notes.
			if (!Permisos.hasPermission(dbs, 201) && !Permisos.hasPermission(dbs, 221) && !Permisos.hasPermission(dbs, 222) && !Permisos.hasPermission(dbs, 223) && !(Permisos.hasPermission(dbs, 202) && (DocumentType.isFactura(tipo) || DocumentType.isNotaDebito(tipo))))
				throw new AppException("No tiene permiso para registrar pagos recibidos.");
			DataTable dt;
			// Invoices and debit notes are looked up in their own views; every other type is
			// looked up in BoletaV.
			if (DocumentType.isFactura(tipo))
				dt = DbHelper.query(dbs, "SELECT idDoc, monto, montoPagado, cancelada FROM FacturaV WHERE numero=" + numero + " AND tipo=" + tipo);
			else if (DocumentType.isNotaDebito(tipo))
				dt = DbHelper.query(dbs, "SELECT idDoc, monto, montoPagado, cancelada FROM NotaDV WHERE numero=" + numero + " AND tipo=" + tipo);
			else
				dt = DbHelper.query(dbs, "SELECT idDoc, monto, montoPagado, cancelada FROM BoletaV WHERE numero=" + numero + " AND tipo=" + tipo);
			if (dt.rowCount() == 0)
				throw new AppException("YA NO EXISTE la " + DocumentType.getName(tipo) + " indicada.");
			final int idDoc = dt.getInt(0, 0);
			final BigDecimal monto = dt.getDecimal(0, 1);
			final BigDecimal montoPagado = dt.getDecimal(0, 2);
			final boolean cancelada = dt.getInt(0, 3) == 1;
			if (cancelada)
				throw new AppException("La " + DocumentType.getName(tipo) + " figura como YA CANCELADA.");
			if (monto.compareTo(BigDecimal.ZERO) == 0)
				throw new AppException("La " + DocumentType.getName(tipo) + " no tiene monto");
			// The amount may not exceed the open balance. Example: monto 1000 with 400 paid
			// accepts up to 600, and 650 is refused with the 600 balance shown.
			if (valor.compareTo(monto.subtract(montoPagado)) > 0)
				throw new AppException("La " + DocumentType.getName(tipo) + " tiene un saldo de sólo $ " + Util.formatMoney(monto.subtract(montoPagado)));
			// setAmount sets the payment amount, and the single detail applies the same value to
			// the document.
			final Payment pago = new Payment();
			pago.idCliente = idCliente;
			pago.fecha = new DateValue();
			pago.setAmount(valor);
			final DetallePago dp = new DetallePago();
			dp.idDoc = idDoc;
			dp.monto = valor;
			pago.detalles.add(dp);
			final int idPago = savePayment(dbs, pago);
			DbHelper.commit(dbs);
			return idPago;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Registra un pago, revisando permisos según el tipo de documento indicado.
	 * @param dbs DbSession
	 * @param pago Pago
	 * @param tipo tipo de documento
	 * @return int
	 * @throws AppException
	 */
	public int registerPaymentWithCode(final DbSession dbs, final Payment pago, final int tipo) throws AppException {
		// Same path as registerPayment, but the document type code lets validateAndSavePayment
		// apply its type-specific permission rules.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			pago.normalize();
			final int idPago = validateAndSavePayment(dbs, pago, tipo);
			DbHelper.commit(dbs);
			return idPago;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Registra un pago.
	 * @param dbs DbSession
	 * @param pago Pago
	 * @return int
	 * @throws AppException
	 */
	public int registerPayment(final DbSession dbs, final Payment pago) throws AppException {
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			pago.normalize();
			// normalize runs before validation so the checks see the normalized payment;
			// savePayment normalizes again after prepare.
			final int idPago = validateAndSavePayment(dbs, pago, -1);
			DbHelper.commit(dbs);
			return idPago;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Permission and consistency checks that run before savePayment. Users with 201 or 221 skip
	 * the first block. Others are checked against the payment date and the type code passed in,
	 * with a shortcut for boletas. Permission 3576 then blocks paying older documents, DE payments
	 * get their own checks, and the comment is escaped.
	 */
	static int validateAndSavePayment(final DbSession dbs, final Payment pago, final int tipoDteFormCodigo) throws AppException, SQLException {
		// se busca el primer documento del pago con fecha de emisión
		if (!Permisos.hasPermission(dbs, 201) && !Permisos.hasPermission(dbs, 221)) {
			// The loop stops at the first detail whose document has an emission date in DTV.
			// tipoDocumento and menFec therefore come from that document, not from the oldest one.
			int tipoDocumento = -1;
			DateValue menFec = null;
			for (int i = 0; i < pago.detalles.size(); i++) {
				final DetallePago dp = (DetallePago) pago.detalles.get(i);
				final DataTable dt = DbHelper.query(dbs, "SELECT nDoc, tipoDoc, fechaEmision FROM DTV WHERE id=" + dp.idDoc);
				if (dt.rowCount() != 0 && dt.hasValue(0, 2)) {
					tipoDocumento = dt.getInt(0, 1);
					menFec = dt.getDate(0, 2);
					break;
				}
			}
			// Without any dated document, the fallback date is not today, so the boleta shortcut
			// below cannot apply.
			if (menFec == null)
				menFec = new DateValue(1, 1, 2000);
			// una boleta de hoy pagada hoy se permite con el permiso 232
			if (DocumentType.isBoleta(tipoDocumento) && menFec.isToday() && pago.fecha.isToday() && Permisos.hasPermission(dbs, 232))
				;
			else if (Permisos.hasPermission(dbs, 222) || Permisos.hasPermission(dbs, 223)) {
				// With 222 or 223, a payment dated today always passes. Another date needs 202
				// when the type code is an invoice or debit note, and 202 or 233 when it is a
				// boleta.
				if (!DateFormatter.isCurrentDate(pago.fecha))
					if (DocumentType.isFactura(tipoDteFormCodigo) || DocumentType.isNotaDebito(tipoDteFormCodigo)) {
						if (!Permisos.hasPermission(dbs, 202))
							throw new AppException("No tiene permiso para registrar pagos recibidos de fecha no actual.");
					} else
						if (DocumentType.isBoleta(tipoDteFormCodigo)) {
							if (!Permisos.hasPermission(dbs, 202) && !Permisos.hasPermission(dbs, 233))
								throw new AppException("No tiene permiso para registrar pagos recibidos de fecha no actual.");
						}
			} else if (DocumentType.isFactura(tipoDteFormCodigo) || DocumentType.isNotaDebito(tipoDteFormCodigo)) {
				// Without 222 and 223, invoices and debit notes need 202, and boletas need 202 or
				// 233, whatever the date.
				if (!Permisos.hasPermission(dbs, 202))
				throw new AppException("No tiene permiso para registrar pagos recibidos.");
			} else if (DocumentType.isBoleta(tipoDteFormCodigo)) {
				if (!Permisos.hasPermission(dbs, 202) && !Permisos.hasPermission(dbs, 233))
					throw new AppException("No tiene permiso para registrar pagos recibidos.");
			}
		}
		// con permiso 3576 no se pueden pagar documentos de fecha anterior a la del pago
		if (Permisos.hasPermission(dbs, 3576))
			for (int i = 0; i < pago.detalles.size(); i++) {
				final DetallePago dp = (DetallePago) pago.detalles.get(i);
				final DataTable dt = DbHelper.query(dbs, "SELECT nDoc, tipoDoc, fechaEmision FROM DTV WHERE id=" + dp.idDoc);
				if (dt.rowCount() != 0)
					if (dt.hasValue(0, 2)) {
						final DateValue menFec = dt.getDate(0, 2);
						// compareTo below zero means the document is older than the payment. A
						// document issued on the 10th and paid on the 12th is refused, while
						// paying it on the 10th passes. Documents without an emission date are not
						// checked.
						if (menFec.compareTo(pago.fecha) < 0) {
							throw new AppException("No tiene permiso para pagar documentos que tengan fecha anterior a la del pago.\n" + DocumentType.getName(dt.getInt(0, 1)) + " N°" + dt.getLong(0, 0));
						}
					}
			}
		// A DE payment without factoring may not use the reserved marker comment, and no DE
		// payment may include the client's advance document among its details.
		if (pago.tipo.equals("DE")) {
			if (pago.idFactoring == 0 && pago.comentario.equalsIgnoreCase("Descontado por Factoring"))
				throw new AppException("No está permitido usar ese comentario para el pago");
			int idAdelanto = queryAdvanceDocId(dbs, pago.idCliente);
			final DetallePago s = pago.findDetail(idAdelanto);
			if (s != null)
				throw new AppException("Un Pago de tipo DESCUENTO no puede incluir ADELANTO");
		}
		// Escaped here because savePayment inserts pago.comentario into the SQL text without
		// escaping it again.
		pago.comentario = Util.escapeSql(pago.comentario);
		return savePayment(dbs, pago);
	}

	/**
	 * Graba el Pago en db, con sus cuentas destino y sus abonos.
	 * Selecciona el ID automáticamente.
	 */
	static int savePayment(final DbSession dbs, final Payment pago) throws SQLException, AppException {
		// The registering user and time default to the session user and the current timestamp;
		// deletePaymentRecord later uses them for its two-hour rule.
		if (pago.idUsuarioAg == null)
			pago.idUsuarioAg = dbs.user;
		final Timestamp ts = new Timestamp();
		pago.fechaRegistro = ts.getDate();
		pago.horaRegistro = ts.getTime();
		// cuentas destino
		if (pago.tipo.equals("EF")) {
			pago.cuentas.clear();
			final PagoItem pagoItem = new PagoItem();
			pagoItem.idCuenta = 1; // la cuenta 'CAJA'
			pagoItem.monto = pago.monto;
			pago.cuentas.add(pagoItem);
		}
		// se asigna id al pago, no menor al mínimo configurado
		pago.id = DbHelper.nextId(dbs, "Pago");
		int menPoId = CodigoSecuencia.loadIniFolioPagoV(dbs);
		if (menPoId > pago.id)
			pago.id = menPoId;
		pago.prepare();
		pago.normalize();
		// cuenta destino única
		if (pago.usesDefaultAccount()) {
			pago.cuentas.clear();
			if (pago.tipo.equals("EF")) {
				final PagoItem pagoItem = new PagoItem();
				pagoItem.idCuenta = 1; // la cuenta 'CAJA'
				pagoItem.idPago = pago.id;
				pagoItem.nItem = 1;
				pagoItem.monto = pago.monto;
				pago.cuentas.add(pagoItem);
			}
			else {
				final PagoItem pagoItem = new PagoItem();
				pagoItem.idCuenta = pago.instrumento.idCuenta;
				pagoItem.idPago = pago.id;
				pagoItem.nItem = 1;
				pagoItem.monto = pago.monto;
				pago.cuentas.add(pagoItem);
			}
		}
		// Accounts may receive less than the payment amount but never more. For a payment of 1000,
		// items of 600 and 300 pass, while 600 and 500 are refused.
		if (pago.getAccountsTotal().compareTo(pago.monto) > 0)
			throw new AppException("El monto enviado a cuentas es MAYOR al monto del pago.");
		final Vector ids = new Vector();
		for (int i = 0; i < pago.cuentas.size(); i++) {
			final PagoItem pagoItem = (PagoItem) pago.cuentas.get(i);
			ids.add(Integer.valueOf(pagoItem.idCuenta));
		}
		// Each account may appear only once, and two or more items need a payment type that allows
		// several destinations.
		if (Util.findDuplicate(ids) != -1)
			throw new AppException("Ha indicado repetida una cuenta.");
		if (pago.cuentas.size() >= 2)
			if (!pago.allowsMultipleAccounts())
				throw new AppException("El tipo de pago indicado no admite más de una cuenta destino.");
		// Checks that apply only to non-factoring payments. No detail may touch a document still
		// in factoring (docDevuelto=0), and with 3572 the payment date must not be a closed day.
		if (pago.idFactoring == 0) {
			// se revisa que el pago no abarque un doc en factoring
			for (int i = 0; i < pago.detalles.size(); i++) {
				final DetallePago dp = (DetallePago) pago.detalles.get(i);
				final DataTable dt = DbHelper.query(dbs, "SELECT idDoc FROM DetalleFactoring WHERE idDoc=" + dp.idDoc + " AND docDevuelto=0");
				if (dt.rowCount() > 0) {
					final DocumentRef doc = DteImporter.getDocumentRef(dbs, dt.getInt(0, 0));
					throw new AppException("El pago no puede abarcar facturas en FACTORING.\n" + "La " + DocumentType.getName(doc.tipo) + " N°" + doc.numero + " está en factoring.\n"
							+ "Usted está trabajando con información NO ACTUALIZADA.\n" + "Por favor repita toda la operación desde el principio.");
				}
			}
			if (Permisos.hasPermission(dbs, 3572))
				if (DayClosing.isClosed(dbs, pago.fecha))
					throw new AppException("El día " + pago.fecha + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para registrar el pago.");
		}
		// Without an instrument, the header columns plus the client, credit-note and factoring
		// links are stored. With one, the bank, account, number, plaza, account id and changer
		// factoring id are stored as well.
		if (pago.instrumento == null)
			DbHelper.execute(dbs, "INSERT INTO Pago (Id, Fecha, IdDestino, tipoMoneda, Monto, Tipo, " + "Comentario, idCliente, idFactoring, idFactoringCheques, idDocNC, borraMorosidadIndefinida, idUsuarioAg, fechaRegistro, horaRegistro) "
					+ "VALUES (" + pago.id + "," + "'" + DateFormatter.toSqlDate(pago.fecha) + "'" + "," + pago.idDestino + "," + pago.tipoMoneda + ", " + pago.monto + "," + "'" + pago.tipo + "'," + "'" + pago.comentario + "'," + SqlFormat.idOrNull(pago.idCliente) + ","
					+ SqlFormat.idOrNull(pago.idFactoring) + "," + SqlFormat.idOrNull(pago.idFactoringCheques) + "," + SqlFormat.idOrNull(pago.idDocNC) + "," + pago.borraMorosidadIndefinida + "," + "'" + pago.idUsuarioAg + "'," + "'" + pago.fechaRegistro.toSqlString() + "'" + "," + pago.horaRegistro.toSqlValue() + ")");
		else {
			DbHelper.execute(dbs, "INSERT INTO Pago (Id, Fecha, IdDestino, tipoMoneda, Monto, IdBanco, Cuenta, Numero, " + "Plaza, Tipo, Comentario, IdCliente, idCuenta, idFactoring, idFactoringCheques, " + "idFactoringCambiador, idUsuarioAg, fechaRegistro, horaRegistro) " + "VALUES "
					+ "(" + pago.id + "," + "'" + DateFormatter.toSqlDate(pago.fecha) + "'" + "," + pago.idDestino + "," + pago.tipoMoneda + ", " + pago.monto + "," + SqlFormat.idOrNull(pago.instrumento.idBanco) + "," + "'" + Util.escapeSql(pago.instrumento.cuenta) + "'," + "'" + Util.escapeSql(pago.instrumento.numero) + "','" + Util.escapeSql(pago.instrumento.plaza) + "'," + "'"
					+ pago.tipo + "'," + "'" + pago.comentario + "'," + SqlFormat.idOrNull(pago.idCliente) + "," + SqlFormat.idOrNull(pago.instrumento.idCuenta) + "," + SqlFormat.idOrNull(pago.idFactoring) + "," + SqlFormat.idOrNull(pago.idFactoringCheques) + "," + SqlFormat.idOrNull(pago.idFactoringCambiador) + "," + "'" + pago.idUsuarioAg + "'," + "'"
					+ pago.fechaRegistro.toSqlString() + "'" + "," + pago.horaRegistro.toSqlValue() + ")");
			// The check date is written by a separate UPDATE, and only for checks.
			if (pago.tipo.equals("CH"))
				DbHelper.execute(dbs, "UPDATE Pago SET FechaCheque='" + DateFormatter.toSqlDate(pago.instrumento.fechaCheque) + "' WHERE Id=" + pago.id);
		}
		if (pago.fechaDestinamiento != null)
			DbHelper.execute(dbs, "UPDATE Pago SET FechaDestinamiento='" + DateFormatter.toSqlDate(pago.fechaDestinamiento) + "' WHERE Id=" + pago.id);
		// The credit note is validated only after the Pago row exists, because
		// updateCreditNoteBalance sums every Pago row with this idDocNC; the new payment must
		// already be stored to be counted. Example: a note of 1000 with 400 used, plus this 600,
		// reaches 1000 and cancels the note; any more is refused.
		if (pago.idDocNC != 0) {
			final DocumentRef doc = DteImporter.getDocumentRef(dbs, pago.idDocNC);
			if (doc == null || !DocumentType.isNotaCredito(doc.tipo))
				throw new AppException("YA NO EXISTE la Nota de Crédito indicada.");
			if (doc.idCliente != pago.idCliente)
				throw new AppException("El cliente de la Nota de Crédito NO ES EL MISMO que el del pago. No se puede registrar el pago.");
			if (doc.monto.compareTo(BigDecimal.ZERO) == 0)
				throw new AppException("La nota de crédito indicada NO ES VALORIZADA. No puede descontar deuda.");
			updateCreditNoteBalance(dbs, pago.idDocNC);
		}
		// Destination rows are inserted before the details are applied and before activity is
		// posted from the payment.
		for (int i = 0; i < pago.cuentas.size(); i++) {
			final PagoItem pagoItem = (PagoItem) pago.cuentas.get(i);
			insertPaymentAccount(dbs, pagoItem);
		}
		// se aplican los abonos a los documentos
		for (int i = 0; i < pago.detalles.size(); i++) {
			final DetallePago dp = (DetallePago) pago.detalles.get(i);
			PaymentApplier.applyPayment(dbs, pago, dp);
		}
		// Posted last, once the header, accounts and applied details all exist.
		AccountActivityDao.postPagoDetails(dbs, pago);
		return pago.id;
	}

	/**
	 * Recomputes a credit note's used amount from scratch, comparing the note amount with the sum
	 * of every payment that draws on it. More than the amount is an error. Equal stores the sum
	 * and marks the note cancelled, and less stores the sum and clears cancelled. Example: a note
	 * of 1000 used by 400 and 600 becomes cancelled; after the 600 payment is deleted it shows 400
	 * used and is open again.
	 */
	static void updateCreditNoteBalance(final DbSession dbs, final int idNC) throws AppException, SQLException {
		final DataTable dtNC = DbHelper.query(dbs, "SELECT a.monto FROM NotaCV a WHERE idDoc=" + idNC);
		final long monto = dtNC.sumColumn(0);
		final DataTable dtPagos = DbHelper.query(dbs, "SELECT a.monto FROM Pago a WHERE idDocNC=" + idNC);
		final long montoPagado = dtPagos.sumColumn(0);
		if (montoPagado > monto)
			throw new AppException("Los descuentos ya aplicados por esta Nota de Crédito superan su monto. No se puede rebajar más.");
		if (montoPagado == monto)
			DbHelper.execute(dbs, "UPDATE NotaCV SET montoPagado=" + montoPagado + ", cancelada=1 WHERE idDoc=" + idNC);
		if (montoPagado < monto)
			DbHelper.execute(dbs, "UPDATE NotaCV SET montoPagado=" + montoPagado + ", cancelada=0 WHERE idDoc=" + idNC);
	}

	/**
	 * Writes one CuentaDestinoPago row per item; idPago and nItem must already be set on the item.
	 */
	static void insertPaymentAccount(final DbSession dbs, final PagoItem pagoItem) throws SQLException {
		DbHelper.execute(dbs, "INSERT INTO CuentaDestinoPago (idPago, nItem, idCuenta, monto) VALUES (" + pagoItem.idPago + ", " + pagoItem.nItem + ", " + SqlFormat.idOrNull((long) pagoItem.idCuenta) + ", " + pagoItem.monto + ")");
	}

	/**
	 * Elimina el Pago Y SUS FICHAS en cuenta corriente.
	 */
	public void deletePayment(final DbSession dbs, final int id) throws AppException {
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			deletePaymentRecord(dbs, id);
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Loads the full payment first, because its details, accounts and credit note are needed for
	 * the reversal and for the archive copy at the end.
	 */
	static void deletePaymentRecord(final DbSession dbs, final int id) throws AppException, SQLException {
		final Payment pago = loadPayment(dbs, id);
		if (pago == null)
			throw new AppException("YA NO EXISTE el pago indicado");
		// 201 always allows deletion, and 223 allows it for payments dated today.
		boolean permiso = false;
		if (Permisos.hasPermission(dbs, 201))
			permiso = true;
		else if (!Permisos.hasPermission(dbs, 223) || !DateFormatter.isCurrentDate(pago.fecha))
			;
		else
			permiso = true;
		// Otherwise only the user who registered the payment may delete it, and only when it is
		// dated and registered today and less than two hours have passed since registration.
		// Example: a payment registered at 10:15 is deletable until before 12:15.
		if (!permiso) {
			// si es de hoy, del mismo usuario y de hace menos de 2 hrs. puede eliminarlo.
			permiso = false;
			final SqlTime st = pago.horaRegistro.copy();
			st.hour += 2;
			if (dbs.user.equals(pago.idUsuarioAg) && pago.fecha.isToday() && pago.fechaRegistro.isToday() && st.compareTo(new SqlTime()) > 0)
				permiso = true;
			if (!permiso) {
				if (Permisos.hasPermission(dbs, 223))
					throw new AppException("No tiene permiso para eliminar este pago.");
				throw new AppException("No tiene permiso para eliminar este pago.");
			}
		}
		// se revisa que no salga en deposito.
		if (DbHelper.exists(dbs, "SELECT idPago FROM DetalleDep WHERE idPago=" + id))
			throw new AppException("El pago se menciona en un depósito. No se puede eliminar.");
		// A payment listed in a deposit or in a check list cannot be removed.
		if (DbHelper.exists(dbs, "SELECT idPago FROM DetalleListaPagosV WHERE idPago=" + id))
			throw new AppException("El pago se menciona en una lista de cheques. No se puede eliminar.");
		// For a factoring payment, deletion is blocked when any covered document is marked
		// docCancelado=1 in DetalleFactoring; the message names that invoice.
		if (pago.idFactoring != 0) {
			for (int i = 0; i < pago.detalles.size(); i++) {
				final DetallePago dp = (DetallePago) pago.detalles.get(i);
				if (DbHelper.query(dbs, "SELECT * FROM DetalleFactoring a WHERE a.idDoc=" + dp.idDoc + " AND a.docCancelado=1").rowCount() > 0) {
					final DataTable dtDoc = DbHelper.query(dbs, "SELECT numero, tipo FROM FacturaV WHERE idDoc=" + dp.idDoc);
					final int nDoc = dtDoc.getInt(0, 0);
						final int tipo = dtDoc.getInt(0, 1);
					throw new AppException("No se puede eliminar el pago pues está asignado a la\n" + DocumentType.getName(tipo) + " N°" + nDoc + ", la que figura como pagada por el cliente por FACTORING.\n\n"
							+ "Para eliminar este pago, tendría que indicar primero, que el cliente no pagó, en los datos del factoring.");
				}
			}
		} else {
			// puede estar en un FACTORING
			if (pago.idFactoringCambiador != 0)
				throw new AppException("No se puede eliminar el cheque pues figura en un FACTORING.");
			// Other payments may not be tied to a factoring, either through idFactoringCambiador
			// or through the check factoring service. With 3572 they also may not be dated on a
			// closed day.
			final Vector fcIds = ChequeFactoringService.findFactoringIdsByPayment(dbs, pago.id);
			if (fcIds.size() > 0)
				throw new AppException("No se puede eliminar el pago pues figura como enviado a un FACTORING.\n"
						+ "La única forma actual de poder eliminarlo es borrarlo(no sólo devolverlo) del factoring primero (ID " + fcIds.get(0) + ")");
			if (Permisos.hasPermission(dbs, 3572))
				if (DayClosing.isClosed(dbs, pago.fecha))
					throw new AppException("El día " + pago.fecha
							+ " se encuentra cerrado c/r a ventas y pagos recibidos. " + "No tiene permiso para eliminar el pago.");
		}
		// Undo order: account activity is removed first, then each detail is reversed on its
		// document, then the destination rows and the Pago row are deleted.
		AccountActivityDao.deleteByPago(dbs, id);
		for (int i = 0; i < pago.detalles.size(); i++) {
			final DetallePago dp = (DetallePago) pago.detalles.get(i);
			PaymentApplier.reversePayment(dbs, dp, false);
		}
		DbHelper.execute(dbs, "DELETE FROM CuentaDestinoPago WHERE IdPago=" + id);
		DbHelper.execute(dbs, "DELETE FROM Pago WHERE Id=" + id);
		// Balances of the former destination accounts are recomputed after their rows are gone, so
		// the new balances no longer include this payment.
		for (int i = 0; i < pago.cuentas.size(); i++) {
			final PagoItem item = (PagoItem) pago.cuentas.get(i);
			OwnAccountDao.updateBalance(dbs, item.idCuenta);
		}
		// Recomputed after the Pago row is deleted, so the note's used amount drops by this
		// payment and the note may become open again.
		if (pago.idDocNC != 0) {
			updateCreditNoteBalance(dbs, pago.idDocNC);
		}
		// The archive receives the payment as it was loaded before deletion.
		DeletedPaymentStore.archivePayment(dbs, pago);
	}

	/**
	 * Retorna los Pagos de un FACTORING.
	 */
	public Vector getFactoringPayments(final DbSession dbs, final int idFactoring, final boolean descontados) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Vector result = queryFactoringPayments(dbs, idFactoring, descontados);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * With descontados false, payments that are both tipo DE and carry the marker comment are
	 * excluded, leaving only the factoring's other payments. Results are ordered by date, then id.
	 */
	static Vector queryFactoringPayments(final DbSession dbs, final int idFactoring, final boolean descontados) throws SQLException {
		final Vector pagos = new Vector();
		String query = "SELECT id FROM Pago WHERE idFactoring=" + idFactoring + " ";
		if (!descontados) {
			query += "AND (tipo<>'DE' OR comentario<>'Descontado por Factoring') ";
		}
		final DataTable dt = DbHelper.query(dbs, query + "ORDER BY Fecha, Id");
		for (int i = 0; i < dt.rowCount(); i++) {
			pagos.add(loadPayment(dbs, dt.getInt(i, 0)));
		}
		return pagos;
	}

	/**
	 * Retorna los Pagos de un FACTORING DE CHEQUES.
	 */
	public Vector getFactoringChequePayments(final DbSession dbs, final int idFactoringCheque) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Vector result = queryFactoringChequePayments(dbs, idFactoringCheque);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Payments linked through idFactoringCheques, ordered by date and id, each fully loaded.
	 */
	static Vector queryFactoringChequePayments(final DbSession dbs, final int idFactoringCheque) throws SQLException {
		final Vector pagos = new Vector();
		final DataTable dt = DbHelper.query(dbs, "SELECT id FROM Pago WHERE idFactoringCheques=" + idFactoringCheque + " ORDER BY Fecha, Id");
		for (int i = 0; i < dt.rowCount(); i++) {
			pagos.add(loadPayment(dbs, dt.getInt(i, 0)));
		}
		return pagos;
	}

	/**
	 * Retorna un Vector con objetos tipo Pago, c/uno con cuentas y detalle.
	 */
	public Vector getPaymentsByIds(final DbSession dbs, final Vector ids) throws AppException {
		// Keeps the order of ids; an id without a Pago row yields a null entry.
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Vector result = new Vector();
			for (int i = 0; i < ids.size(); i++) {
				final int idPago = ((Integer) ids.get(i)).intValue();
				final Payment pago = loadPayment(dbs, idPago);
				result.add(pago);
			}
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Header-only version: accounts and details are not loaded, and missing ids give null entries.
	 */
	public Vector getPaymentHeadersByIds(final DbSession dbs, final Vector ids) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Vector result = new Vector();
			for (int i = 0; i < ids.size(); i++) {
				final int idPago = ((Integer) ids.get(i)).intValue();
				final Payment pago = queryPaymentHeader(dbs, idPago);
				result.add(pago);
			}
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	public Payment getPayment(final DbSession dbs, final int id) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Payment result = loadPayment(dbs, id);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Retorna un Pago con detalle y cuentas, desde Pago y
	 * CuentaDestinoPago.
	 */
	static Payment loadPayment(final DbSession dbs, final int idPago) throws SQLException {
		// Loads details unsorted; loadPaymentDetails with order true uses PaymentApplier's sorted
		// loader instead.
		return loadPaymentDetails(dbs, idPago, false);
	}

	/**
	 * Returns null when the header is missing; otherwise fills cuentas and detalles on the header
	 * object.
	 */
	static Payment loadPaymentDetails(final DbSession dbs, final int idPago, final boolean order) throws SQLException {
		final Payment result = queryPaymentHeader(dbs, idPago);
		if (result == null)
			return null;
		result.cuentas = queryPaymentAccounts(dbs, idPago);
		if (order)
			result.detalles = PaymentApplier.loadPaymentDetailsSorted(dbs, result.id);
		else
			result.detalles = PaymentApplier.loadPaymentDetails(dbs, result.id);
		return result;
	}

	/**
	 * Retorna el encabezado de un Pago, sin detalle ni cuentas destino.
	 */
	public Payment getPaymentHeader(final DbSession dbs, final int idPago) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Payment result = queryPaymentHeader(dbs, idPago);
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Retorna el encabezado de un Pago, sin detalle ni cuentas destino.
	 * Incluye los datos del cheque o documento bancario del pago.
	 */
	static Payment queryPaymentHeader(final DbSession dbs, final int idPago) throws SQLException {
		// Reads every column of the Pago row. For foreign currency the amount is passed through
		// Util.convertAmount, so the in-memory amount can differ from the stored one.
		final Statement stm = DbHelper.createStatement(dbs);
		final ResultSet rs = stm.executeQuery("SELECT * FROM Pago WHERE Id=" + idPago);
		if (!rs.next()) {
			stm.close();
			return null;
		}
		final Payment pago = new Payment();
		pago.id = idPago;
		pago.monto = rs.getBigDecimal("Monto");
		pago.tipoMoneda = rs.getInt("tipoMoneda");
		if (pago.tipoMoneda == Util.MONEDA_EXTRANJERA) {
			pago.monto = Util.convertAmount(pago.monto);
		}
		pago.fecha = DateValue.fromResultSet(rs, "Fecha");
		pago.fechaDestinamiento = DateValue.fromResultSet(rs, "FechaDestinamiento");
		pago.idDestino = rs.getInt("IdDestino");
		pago.tipo = rs.getString("Tipo");
		pago.comentario = rs.getString("Comentario");
		pago.idCliente = rs.getInt("IdCliente");
		pago.idFactoring = rs.getInt("idFactoring");
		pago.idFactoringCheques = rs.getInt("idFactoringCheques");
		pago.idFactoringCambiador = rs.getInt("idFactoringCambiador");
		pago.idDocNC = rs.getInt("idDocNC");
		pago.borraMorosidadIndefinida = rs.getInt("borraMorosidadIndefinida");
		pago.idUsuarioAg = rs.getString("idUsuarioAg");
		pago.fechaRegistro = DateValue.fromResultSet(rs, "fechaRegistro");
		pago.horaRegistro = SqlTime.fromResultSet(rs, "horaRegistro");
		// The payment type decides the instrument. Checks get check date, collection date, bank,
		// number, account, plaza and account id. VV, TR, DEF, TC and TD get only collection date,
		// number, account id and bank. Other types get no instrument, which later selects the
		// instrument-free INSERT and UPDATE forms.
		if (pago.tipo.equals("CH")) {
			pago.instrumento = new PaymentInstrument();
			pago.instrumento.fechaCheque = DateValue.fromResultSet(rs, "fechaCheque");
			pago.instrumento.fechaCobro = DateValue.fromResultSet(rs, "fechaCobro");
			pago.instrumento.idBanco = rs.getInt("idBanco");
			pago.instrumento.numero = rs.getString("numero");
			pago.instrumento.cuenta = rs.getString("Cuenta");
			pago.instrumento.plaza = rs.getString("Plaza");
			pago.instrumento.idCuenta = rs.getInt("idCuenta");
			pago.instrumento.monto = pago.monto;
		} else if (pago.tipo.equals("VV") || pago.tipo.equals("TR") ||
				pago.tipo.equals("DEF") || pago.tipo.equals("TC") || pago.tipo.equals("TD")) {
			pago.instrumento = new PaymentInstrument();
			pago.instrumento.fechaCobro = DateValue.fromResultSet(rs, "fechaCobro");
			pago.instrumento.numero = rs.getString("numero");
			pago.instrumento.monto = pago.monto;
			pago.instrumento.idCuenta = rs.getInt("idCuenta");
			pago.instrumento.idBanco = rs.getInt("idBanco");
		}
		stm.close();
		return pago;
	}

	/**
	 * Returns the destination items in nItem order; a payment with no rows yields an empty Vector.
	 */
	static Vector queryPaymentAccounts(final DbSession dbs, final int idPago) throws SQLException {
		final Vector pagoItems = new Vector();
		final Statement stm = DbHelper.createStatement(dbs);
		final ResultSet rs = stm.executeQuery("SELECT * FROM CuentaDestinoPago WHERE idPago=" + idPago + " ORDER BY nItem");
		while (rs.next()) {
			final PagoItem pagoItem = new PagoItem();
			pagoItem.idPago = idPago;
			pagoItem.nItem = rs.getInt("nItem");
			pagoItem.idCuenta = rs.getInt("idCuenta");
			pagoItem.monto = rs.getBigDecimal("monto");
			pagoItems.add(pagoItem);
		}
		stm.close();
		return pagoItems;
	}

	/**
	 * Modifica un Pago. Salvo para cheques, se regeneran las filas en
	 * CuentaDestinoPago. Se actualizan todas las cuentas que tuvo y que tiene.
	 */
	public void updatePayment(final DbSession dbs, final Payment pago) throws AppException {
		// DE payments without factoring may not use the reserved marker comment.
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			pago.normalize();
			pago.prepare();
			if (pago.tipo.equals("DE"))
				if (pago.idFactoring == 0 && pago.comentario.equalsIgnoreCase("Descontado por Factoring"))
					throw new AppException("No está permitido usar ese comentario para el pago");
			updatePaymentRecord(dbs, pago);
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * The stored payment must still exist and have the same type; otherwise the caller is told its
	 * data is outdated.
	 */
	static void updatePaymentRecord(final DbSession dbs, final Payment pago) throws AppException, SQLException {
		final Payment pOld = loadPayment(dbs, pago.id);
		if (pOld == null || pOld.tipo.compareTo(pago.tipo) != 0)
			throw AppException.outdated();
		// 201 allows any change. 223 allows changes only to payments dated today, and moving the
		// date away from today also needs 221.
		if (!Permisos.hasPermission(dbs, 201)) {
			if (Permisos.hasPermission(dbs, 223)) {
				if (!DateFormatter.isCurrentDate(pOld.fecha))
					throw new AppException("No tiene permiso para modificar pagos recibidos de fecha no actual.");
				if (!DateFormatter.isCurrentDate(pago.fecha) && !Permisos.hasPermission(dbs, 221))
					throw new AppException("No tiene permiso para modificar fecha del pago.");
			} else
				throw new AppException("No tiene permiso para modificar pagos recibidos.");
		}
		// factDescontada ends false only for non-factoring payments when the user has 3572, and
		// only then are closed days checked.
		boolean factDescontada = true;
		if (pago.idFactoring == 0 && Permisos.hasPermission(dbs, 3572))
			factDescontada = false;
		if (!factDescontada) {
			// A date change needs both the new day and the old day to be open.
			if (pago.fecha.compareTo(pOld.fecha) != 0) {
				if (DayClosing.isClosed(dbs, pago.fecha))
					throw new AppException(
							"El día " + pago.fecha
									+ " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para modificar así la fecha del pago.");
				if (DayClosing.isClosed(dbs, pOld.fecha))
					throw new AppException(
							"El día "
									+ pOld.fecha
									+ " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para modificar así la fecha del pago.");
			}
			// A change of check date is checked only when it flips whether the check date equals
			// the payment date. Example: payment and check are both on the 5th and the check moves
			// to the 20th. The relation flips, so both the 5th and the 20th must be open.
			if (pago.tipo.equals("CH") && pago.instrumento.fechaCheque.compareTo(pOld.instrumento.fechaCheque) != 0) {
				if ((pago.fecha.compareTo(pago.instrumento.fechaCheque) == 0 && pOld.fecha.compareTo(pOld.instrumento.fechaCheque) != 0) || (pago.fecha.compareTo(pago.instrumento.fechaCheque) != 0 && pOld.fecha.compareTo(pOld.instrumento.fechaCheque) == 0)) {
					if (DayClosing.isClosed(dbs, pago.instrumento.fechaCheque))
						throw new AppException(
								"El día "
										+ pago.instrumento.fechaCheque
										+ " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para modificar así la fecha del cheque.");
					if (DayClosing.isClosed(dbs, pOld.instrumento.fechaCheque))
						throw new AppException(
								"El día "
										+ pOld.instrumento.fechaCheque
										+ " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para modificar así la fecha del cheque.");
					}
			}
		}
		// Uses the old details with the new date. Any covered document issued before the new
		// payment date is refused, and the message shows its date.
		if (Permisos.hasPermission(dbs, 3576))
			if (pago.fecha.compareTo(pOld.fecha) != 0)
				for (int i = 0; i < pOld.detalles.size(); i++) {
					final DetallePago dp = (DetallePago) pOld.detalles.get(i);
					final DataTable dt = DbHelper.query(dbs, "SELECT nDoc, tipoDoc, fechaEmision FROM DTV WHERE id=" + dp.idDoc);
					if (dt.rowCount() != 0)
						if (dt.hasValue(0, 2)) {
							final DateValue menFec = dt.getDate(0, 2);
							if (menFec.compareTo(pago.fecha) < 0) {
								throw new AppException("No tiene permiso para pagar documentos que tengan fecha anterior a la del pago.\n"
										+ DocumentType.getName(dt.getInt(0, 1)) + " N°" + dt.getLong(0, 0) + " es de fecha " + menFec);
							}
						}
				}
		// Only the date, destination, comment and instrument fields are rewritten; amount, client,
		// type and details keep their stored values.
		if (pago.instrumento == null)
			DbHelper.execute(dbs, "UPDATE Pago SET " + "Fecha='" + DateFormatter.toSqlDate(pago.fecha) + "', IdDestino=" + pago.idDestino + ", " + "Comentario='" + Util.escapeSql(pago.comentario) + "' WHERE Id=" + pago.id);
		else {
			DbHelper.execute(dbs, "UPDATE Pago SET "
					+ "Fecha='" + DateFormatter.toSqlDate(pago.fecha) + "', IdDestino=" + pago.idDestino + ", " + "IdBanco=" + SqlFormat.idOrNull(pago.instrumento.idBanco) + "," + "Cuenta='" + Util.escapeSql(pago.instrumento.cuenta) + "',"
					+ "Numero='" + Util.escapeSql(pago.instrumento.numero) + "'," + "Plaza='" + Util.escapeSql(pago.instrumento.plaza) + "', "
					+ "Comentario='" + Util.escapeSql(pago.comentario) + "', " + "idCuenta=" + SqlFormat.idOrNull(pago.instrumento.idCuenta) + " "
					+ "WHERE Id=" + pago.id);
			// For a check tied to a factoring through idFactoringCambiador, the check date is
			// forced to the payment date.
			if (pago.tipo.equals("CH")) {
				if (pOld.idFactoringCambiador != 0) {
					pago.instrumento.fechaCheque = pago.fecha;
				}
				DbHelper.execute(dbs, "UPDATE Pago SET FechaCheque='" + DateFormatter.toSqlDate(pago.instrumento.fechaCheque) + "' WHERE Id=" + pago.id);
			}
		}
		// A null fechaDestinamiento clears the column instead of leaving the old value.
		if (pago.fechaDestinamiento != null)
			DbHelper.execute(dbs, "UPDATE Pago SET FechaDestinamiento='" + DateFormatter.toSqlDate(pago.fechaDestinamiento) + "' WHERE Id=" + pago.id);
		else
			DbHelper.execute(dbs, "UPDATE Pago SET FechaDestinamiento=NULL WHERE Id=" + pago.id);
		// cuentas destino
		if (pago.usesDefaultAccount()) {
			pago.cuentas.clear();
			if (pago.tipo.equals("EF")) {
				final PagoItem pagoItem = new PagoItem();
				pagoItem.idCuenta = 1; // la cuenta 'CAJA'
				pagoItem.idPago = pago.id;
				pagoItem.nItem = 1;
				pagoItem.monto = pago.monto;
				pago.cuentas.add(pagoItem);
			}
			else {
				final PagoItem pagoItem = new PagoItem();
				pagoItem.idCuenta = pago.instrumento.idCuenta;
				pagoItem.idPago = pago.id;
				pagoItem.nItem = 1;
				pagoItem.monto = pago.monto;
				pago.cuentas.add(pagoItem);
			}
		}
		// Checks keep their CuentaDestinoPago rows. For other types, the rows and their account
		// activity are deleted and written again from pago.cuentas, after the same total and
		// duplicate checks as in savePayment.
		if (!pago.tipo.equals("CH")) {
			if (pago.getAccountsTotal().compareTo(pago.monto) > 0)
				throw new AppException("El monto enviado a cuentas es MAYOR al monto del pago.");
			final Vector ventas = new Vector();
			for (int i = 0; i < pago.cuentas.size(); i++) {
				final PagoItem item = (PagoItem) pago.cuentas.get(i);
				ventas.add(Integer.valueOf(item.idCuenta));
			}
			if (Util.findDuplicate(ventas) != -1)
				throw new AppException("Ha indicado repetida una cuenta.");
			AccountActivityDao.deleteByPago(dbs, pago.id);
			DbHelper.execute(dbs, "DELETE FROM CuentaDestinoPago WHERE IdPago=" + pago.id);
			for (int i = 0; i < pago.cuentas.size(); i++) {
				final PagoItem item = (PagoItem) pago.cuentas.get(i);
				insertPaymentAccount(dbs, item);
			}
			AccountActivityDao.postPagoDetails(dbs, pago);
		}
		// Takes the union of old and new account ids, so an account dropped from the payment is
		// recomputed as well as one newly added.
		final Vector l = pOld.getAccountIds();
		Util.addMissing(l, pago.getAccountIds());
		for (int i = 0; i < l.size(); i++) {
			final int idCuenta = ((Integer) l.get(i)).intValue();
			OwnAccountDao.updateBalance(dbs, idCuenta);
		}
	}

	/**
	 * retorna la string para una ficha nueva en cuenta corriente.
	 * Retorna null si no hay pago del id indicado.
	 */
	public String getPaymentDescription(final DbSession dbs, final int idPago) throws AppException {
		// Returns null when the payment does not exist; otherwise the text built from its details,
		// which may be empty.
		try {
			DbHelper.beginRead(dbs);
			final DataTable dt = DbHelper.query(dbs, "SELECT monto, tipoMoneda FROM Pago WHERE id=" + idPago);
			String result = null;
			if (dt.rowCount() != 0)
				result = buildPaymentDescription(dbs, idPago, dt.getDecimal(0, 0), dt.getInt(0, 1));
			DbHelper.endRead(dbs);
			return result;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Joins the payment's details with DTV and builds a comma-separated list. Each entry holds the
	 * short type name, the document number except for advances, and the applied amount in
	 * parentheses. The amount appears only when the payment amount equals neither the document
	 * total nor the detail amount. Surplus rows are skipped. Example: a 500 payment applying 500
	 * to document 12 writes just the name and 12.
	 */
	static String buildPaymentDescription(final DbSession dbs, final int idPago, final BigDecimal montoPago, final int tipoMonedaPago) throws SQLException {
		final DataTable dt = DbHelper.query(dbs, "SELECT b.nDoc, b.tipoDoc, a.monto, b.monto FROM DetallePagoV a, DTV b WHERE a.idDoc=b.id" + " AND a.idPago=" + idPago);
		if (dt.rowCount() == 0)
			return "";
		String result = "";
		for (int i = 0; i < dt.rowCount(); i++) {
			final int nDoc = dt.getInt(i, 0);
			final int tipoDoc = dt.getInt(i, 1);
			if (tipoDoc == DocumentType.SOBRANTE)
				continue;
			final BigDecimal montoDetalle = dt.getDecimal(i, 2);
			final BigDecimal montoDoc = dt.getDecimal(i, 3);
			result += DocumentType.getShortName(tipoDoc);
			if (tipoDoc != DocumentType.ADELANTO)
				result += nDoc;
			if (montoPago.compareTo(montoDoc) == 0 || montoPago.compareTo(montoDetalle) == 0)
				result += ", ";
			else
				result += "(" + "$" + Util.formatAmount(montoDetalle, tipoMonedaPago) + "), ";
		}
		// sólo había sobrantes
		if (result.length() == 0)
			return "";
		// Every entry ends with a comma and a space, so the last two characters are cut.
		result = result.substring(0, result.length() - 2);
		return result;
	}

	/**
	 * Retorna un DataTable con las notas de crédito con saldo del cliente.
	 * Incluye columnas ocultas con el id y el tipo del documento.
	 */
	public DataTable getCreditNotesTable(final DbSession dbs, final int idCliente) throws AppException {
		// Open credit notes of the client: not cancelled and with amount above montoPagado. The
		// sixth query column is the remaining balance.
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final DataTable dt = DbHelper.query(dbs, "SELECT a.idDoc, a.tipo, a.fechaEmision, a.numero, a.monto, a.monto-a.montoPagado, a.facturas "
					+ "FROM NotaCV a WHERE a.idCliente=" + idCliente + " AND a.cancelada=0 AND a.monto>a.montoPagado " + "ORDER BY a.fechaEmision, a.tipo, a.numero");
			// The order of these steps matters. The type is copied to hidden tipoDoc while it is
			// still column 1. Moving idDoc out of column 0 then shifts the type into column 0,
			// which is overwritten with the short type name. The visible columns end as type,
			// date, number, amount, balance and invoices, matching the six headers.
			dt.copyColumnHidden(1, "tipoDoc");
			dt.moveColumnHidden(0, "idDoc");
			for (int i = 0; i < dt.rowCount(); i++)
				dt.setValue(i, 0, (Object) DocumentType.getShortName(dt.getInteger(i, "tipoDoc").intValue()));
			dt.setHeaders(new String[] {"Doc.", "Fecha Emisión", "Número", "Monto", "Saldo", "Facturas ref."});
			// Number, amount and balance are the numeric columns after the shift.
			dt.setNumericColumns(new int[] {2, 3, 4});
			DbHelper.endRead(dbs);
			return dt;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Retorna un DataTable con el detalle del pago, con la siguiente estructura:
	 * 0: Tipo Doc.
	 * 1: Numero Doc.
	 * 2: Fecha Emision.
	 * 3: Monto Doc.
	 * 4: Monto Pago.
	 */
	public DataTable getPaymentDetailTable(final DbSession dbs, final int idPago) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final DataTable dt = DbHelper.query(dbs,
					"SELECT c.tipoDoc, c.nDoc, c.fechaEmision, c.monto, b.monto " + "FROM Pago a, DetallePagoV b, DTV c " + "WHERE a.id=b.idPago AND b.idDoc=c.id AND a.id=" + idPago + " " + "ORDER BY c.id");
			// Column 0 is replaced by the full type name. Surplus and advance rows have their
			// number, date and document amount blanked, leaving only the applied amount.
			dt.copyColumnHidden(0, "tipoDoc");
			for (int i = 0; i < dt.rowCount(); i++) {
				final int tipoDoc = dt.getInteger(i, "tipoDoc").intValue();
				dt.setValue(i, 0, (Object) DocumentType.getName(tipoDoc));
				if (tipoDoc == DocumentType.SOBRANTE || tipoDoc == DocumentType.ADELANTO) {
					dt.setValue(i, 1, (Object) "");
					dt.setValue(i, 2, (Object) "");
					dt.setValue(i, 3, (Object) "");
				}
			}
			dt.setHeaders(new String[] {"Doc.", "Número", "Fecha emisión", "Monto", "Pago"});
			dt.setNumericColumns(new int[] {3, 4});
			DbHelper.endRead(dbs);
			return dt;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Marks check or VV payments as collected on fecha into one destination account, all in one
	 * transaction.
	 */
	public void registerCollection(final DbSession dbs, final Vector paymentIds, final DateValue fecha, final int idCuentaDestino) throws AppException {
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			registerCollectionRecords(dbs, paymentIds, fecha, idCuentaDestino);
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	static void registerCollectionRecords(final DbSession dbs, final Vector paymentIds, final DateValue fecha, final int idCuentaDestino) throws SQLException, AppException {
		for (int i = 0; i < paymentIds.size(); i++) {
			final int idPago = ((Integer) paymentIds.get(i)).intValue();
			final Payment pago = loadPayment(dbs, idPago);
			// The type is checked first because CH and VV are types for which queryPaymentHeader
			// builds an instrument, so the fechaCobro test after it has an instrument to read. A
			// payment already collected, or tied to a factoring through idFactoringCambiador, is
			// refused.
			if (pago.tipo.compareTo("CH") != 0 && pago.tipo.compareTo("VV") != 0)
				throw new AppException("Está trabajando con información NO ACTUALIZADA. Repita todo desde el principio.");
			else if (pago.idFactoringCambiador != 0)
				throw new AppException("Ha indicado un pago que se registra en FACTORING (ID Pago " + idPago + " en ID Factoring " + pago.idFactoringCambiador + ")");
			else if (pago.instrumento.fechaCobro != null)
				throw new AppException("Ha indicado un pago que YA ha sido cobrado o depositado.");
			DbHelper.execute(dbs, "UPDATE Pago SET FechaCobro='" + fecha.toSqlString() + "' WHERE Id=" + idPago);
			// One item numbered 1 sends the full amount to the destination account. It is also
			// added to the loaded payment so that postPagoDetails sees it.
			final PagoItem pagoItem = new PagoItem();
			pagoItem.idPago = idPago;
			pagoItem.nItem = 1;
			pagoItem.idCuenta = idCuentaDestino;
			pagoItem.monto = pago.monto;
			pago.cuentas.add(pagoItem);
			insertPaymentAccount(dbs, pagoItem);
			AccountActivityDao.postPagoDetails(dbs, pago);
		}
	}

	/**
	 * Undoes a collection. The payment must have at least one destination row; then FechaCobro is
	 * cleared, its account activity is deleted and all its destination rows are removed.
	 */
	public void cancelCollection(final DbSession dbs, final Vector paymentIds) throws AppException {
		try {
			DbHelper.beginTransaction(dbs);
			Permisos.checkAccess(dbs, 0);
			for (int i = 0; i < paymentIds.size(); i++) {
				final int idPago = ((Integer) paymentIds.get(i)).intValue();
				final Payment pago = loadPayment(dbs, idPago);
				if (pago.cuentas.size() == 0)
					throw new AppException("Ha seleccionado un pago que NO fue cobrado a caja.");
				DbHelper.execute(dbs, "UPDATE Pago SET FechaCobro=NULL WHERE Id=" + idPago);
				AccountActivityDao.deleteByPago(dbs, idPago);
				DbHelper.execute(dbs, "DELETE FROM CuentaDestinoPago WHERE idPago=" + idPago);
			}
			DbHelper.commit(dbs);
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}
	}

	/**
	 * Distinct payments covering the invoice with this number and type, each fully loaded while
	 * the outer result set is still open.
	 */
	public Vector getPaymentsByInvoice(final DbSession dbs, final long numero, final int tipo) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.checkAccess(dbs, 0);
			final Statement stm = DbHelper.createStatement(dbs);
			final ResultSet rs = stm.executeQuery("SELECT DISTINCT a.IdPago FROM DetallePagoV a, FacturaV b WHERE a.IdDoc=b.IdDoc " + "AND b.Numero=" + numero + " AND b.Tipo=" + tipo);
			final Vector pagos = new Vector();
			while (rs.next()) {
				pagos.add(loadPayment(dbs, rs.getInt("IdPago")));
			}
			stm.close();
			DbHelper.endRead(dbs);
			return pagos;
		} catch (final Exception e) {
			throw DbHelper.wrapException(dbs, e);
		}

	}

	/**
	 * Retorna un Vector con los pagos que abarcan el documento,
	 * ordenados por fecha e id.
	 */
	static Vector getPaymentsForDocument(final DbSession dbs, final int idDoc) throws SQLException {
		// DISTINCT on id and date makes a payment with several details on the same document appear
		// once; results are ordered by date, then id.
		final Statement stm = DbHelper.createStatement(dbs);
		final ResultSet rs = stm.executeQuery("SELECT DISTINCT b.id, b.fecha FROM DetallePagoV a, Pago b " + "WHERE a.idPago=b.id AND a.idDoc=" + idDoc + " ORDER BY b.fecha, b.id");
		final Vector pagos = new Vector();
		while (rs.next()) {
			pagos.add(loadPayment(dbs, rs.getInt("id")));
		}
		stm.close();
		return pagos;
	}

	/**
	 * Retorna un Vector con los pagos que usan la NC,
	 * ordenados por fecha e id.
	 */
	static Vector getPaymentsForCreditNote(final DbSession dbs, final int idNC) throws SQLException {
		// Payments drawing on the credit note through idDocNC, ordered by date, then id.
		final Statement stm = DbHelper.createStatement(dbs);
		final ResultSet rs = stm.executeQuery("SELECT b.id, b.fecha FROM Pago b WHERE b.idDocNC=" + idNC + " " + "ORDER BY b.fecha, b.id");
		final Vector pagos = new Vector();
		while (rs.next()) {
			pagos.add(loadPayment(dbs, rs.getInt("id")));
		}
		stm.close();
		return pagos;
	}

}
