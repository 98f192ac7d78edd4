/*
 * Records supplier pagos (PagoC) and moves money between them and the purchase documents they
 * settle: facturas, notas de débito and crédito, boletas de honorarios, órdenes de compra and the
 * per-provider sobrante. The public methods open a read or a transaction on the DbSession, most of
 * them call Permisos.checkAccess, and then either run SQL directly or hand off to a static helper;
 * they end the read or commit only on success, and any exception goes through
 * DbHelper.handleError. The static helpers use the caller's open session and never begin or
 * commit, so one transaction can chain several of them, as registerPagoFromDocs does with
 * insertPagoRecord and applyNotaCCCancel. A Payment is loaded whole by loadPago, with its details
 * and source accounts, before it is checked, changed, deleted or archived.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.BankAccount;
import facturacion.ent.DetallePago;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.MedioPago;
import facturacion.ent.Payment;
import facturacion.ent.PaymentInstrument;
import facturacion.ent.PendingDocument;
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
 * Has no fields. Each method works only through the DbSession passed to it, so an instance keeps
 * no state between calls.
 */
public class PagoService {

	/**
	 * Sets the pagoRet flag on each listed document, matching rows by numero, tipo and
	 * idProveedor, and commits all the updates together. A document that no longer matches changes
	 * no row, and the update count is not checked.
	 */
	public void setPagoRet(
		DbSession	session,
		Vector		documentos,
		int			pagoRet
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			for (int i=0; i<documentos.size(); i++) {
				DocumentRef doc = (DocumentRef) documentos.get(i);
				// Anything that is neither a factura de compra nor a nota de débito goes to
				// BoletaHC, so the tipo decides the table and no other tipo is rejected.
				if (DocumentType.isFacturaCompra(doc.tipo)) {
					DbHelper.executeUpdate(session,
						"UPDATE FacturaC SET pagoRet="		+ pagoRet +
						" WHERE numero="				+ doc.numero  +
						" AND tipo="					+ doc.tipo  +
						" AND idProveedor="			+ doc.idProveedor
					);
				}
				else if (DocumentType.isNotaDebito(doc.tipo)) {
					DbHelper.executeUpdate(session,
						"UPDATE NotaDC SET pagoRet="		+ pagoRet +
						" WHERE numero="				+ doc.numero  +
						" AND tipo="					+ doc.tipo  +
						" AND idProveedor="			+ doc.idProveedor
					);
				}
				else {
					DbHelper.executeUpdate(session,
						"UPDATE BoletaHC SET pagoRet="	+ pagoRet +
						" WHERE numero="				+ doc.numero  +
						" AND tipo="					+ doc.tipo  +
						" AND idProveedor="			+ doc.idProveedor
					);
				}
			}

			// Commit runs only after every document's update has been issued, so a failure partway
			// through leaves none of them committed here.
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Returns, inside a read, the ids of the pagos that discount nota de crédito idDocNC, in
	 * ascending id order.
	 */
	public Vector listPagoIdsByNota(
		DbSession	session,
		int			idDocNC
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			final Vector ids = selectPagoIdsByNota(session, idDocNC);

			// endRead is reached only on success; an exception goes straight to handleError.
			DbHelper.endRead(session);

			return ids;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Runs on the caller's open session and returns the id column of matching PagoC rows as a
	 * Vector.
	 */
	static Vector selectPagoIdsByNota(
		DbSession	session,
		int			idDocNC
		) throws SQLException {

		return DbHelper.queryColumn(session,
			"SELECT id FROM PagoC"	+
			" WHERE idDocNC="		+ idDocNC +
			" ORDER BY id"
		);
	}

	/**
	 * Read-only form of the cancellation check. It reports SIN_PAGOS, DESCONTAR or BORRAR for
	 * document idDoc and deletes nothing, even when the answer is BORRAR.
	 */
	public int checkPagoState(
		DbSession	session,
		int			idDoc
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			// Uses the non-deleting variant, so the read holds no pending writes to commit.
			final int estado = evaluatePagoStateReadOnly(session, idDoc);

			DbHelper.endRead(session);

			return estado;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/** Evaluates the cancellation state of a pago from current DB content, with no side effects. */
	static int evaluatePagoStateReadOnly(
		DbSession	session,
		int			idDoc
		) throws AppException, SQLException {

		return evaluatePagoState(session, idDoc, false);
	}

	/**
	 * Returns SIN_PAGOS when no pago references document idDoc, DESCONTAR when any of them also
	 * covers another document, and BORRAR otherwise. With borrar true, the BORRAR case also deletes
	 * every such pago through deletePagoById and its checks.
	 */
	static int evaluatePagoState(
		DbSession	session,
		int			idDoc,
		boolean		borrar
		) throws AppException, SQLException {

		// Each pago that has at least one detail on idDoc, oldest fecha first, loaded with its
		// detalles through loadPago.
		final Vector pagos = loadPagosByDoc(session, idDoc);

		if (pagos.size() == 0)
			return Payment.SIN_PAGOS;	// no hay pagos para el documento

		boolean cubreOtroDoc = false;

		// Example: one pago with details on documents 10 and 20, where 20 is not a sobrante, makes
		// the result DESCONTAR for idDoc 10, even if the other pagos touch only document 10.
		for (int i=0; i<pagos.size(); i++) {
			Payment pago = (Payment) pagos.get(i);
			for (int j=0; j<pago.detalles.size(); j++) {
				DetallePago detalle = (DetallePago) pago.detalles.get(j);
				// A detail on a different document means the pago also settles something else, so
				// it cannot simply be deleted. Details on a sobrante document do not count. The
				// break leaves only the inner loop, but cubreOtroDoc stays true.
				if (detalle.idDoc!=idDoc && !existsSobrante(session, detalle.idDoc)) {	// if more than 1 facturas (except docIds in sobrantes table)
					cubreOtroDoc = true;
					break;
				}
			}
		}

		if (cubreOtroDoc)
			// D E S C O N T A R
			return Payment.DESCONTAR;
		else {

			// B O R R A R
			if (borrar) for (int i=0; i<pagos.size(); i++) {
				Payment pago = (Payment) pagos.get(i);
				// Each deletion goes through deletePagoById, so a pago tied to a gasto or carrying
				// a comprobante throws here, and the later pagos in the list are not reached.
				deletePagoById(session, pago.id);
			}
			return Payment.BORRAR;
		}
	}

	/**
	 * Moves montoOrigen of pago idPago off document idDocOrigen and applies montoDestino to document (numeroDestino, tipoDestino) of the same
	 * provider, with montoSobrante going to the provider's sobrante. The origin's montoPagado drops by montoOrigen
	 * and it is reopened with cancelada=0. Everything runs in one transaction, so any throw leaves
	 * it uncommitted.
	 */
	public void transferPagoAllocation(
		DbSession	session,
		int			idPago,
		int			idDocOrigen,
		long		numeroDestino,
		int			tipoDestino,
		BigDecimal	montoOrigen,
		BigDecimal	montoDestino,
		BigDecimal	montoSobrante
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			// The pago is reloaded inside the transaction, so the gasto check and the detail
			// lookup below use current rows rather than what the client held.
			Payment pago = loadPago(session, idPago);
			if (pago == null)
				throw new AppException(
						"El Pago de Id "	+ idPago + " YA NO EXISTE.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			else if (pago.idGasto != 0)
				throw new AppException(
						"El pago corresponde a un GASTO.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);

			DocumentRef docOrigen = DteImporter.queryPurchaseDocument(session, idDocOrigen);
			// The destination is found by numero and tipo together with the pago's own
			// idProveedor.
			DocumentRef docDestino = DteImporter.queryPurchaseDocumentByKey(session, numeroDestino, tipoDestino, pago.idProveedor);

			if (docOrigen == null)
				throw new AppException(
						"YA NO EXISTE la " + DocumentType.getAbbreviation(docOrigen.tipo) +
						" N°" + docOrigen.numero + "\n"  +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			else if (docDestino == null)
				throw new AppException(
						"YA NO EXISTE la " + DocumentType.getAbbreviation(tipoDestino) +
						" N°" + numeroDestino + ".\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			else if (pago.idProveedor != docDestino.idProveedor)
				throw new AppException(
					"Ha seleccionado documentos de DISTINTO PROVEEDOR."
				);

			// The pago's detail on the origin document, or null when this pago no longer touches
			// it.
			DetallePago detalle = pago.getDetalle(docOrigen.idDoc);
			if (detalle == null)
				throw new AppException(
						"YA NO EXISTE el Pago indicado o se ha modificado.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);

			// Three cases, comparing montoOrigen with the detail's monto: equal deletes the detail
			// row, greater throws, smaller lowers it. Example: a detail of 800 with montoOrigen
			// 800 removes the link to the origin entirely.
			if (montoOrigen.compareTo(detalle.monto)==0) {	// QUITO LA RELACION A LA FACTURA
				DbHelper.executeUpdate(session,
					"DELETE FROM DetallePagoC WHERE idPago="	+ pago.id +
					" AND idDoc="						+ docOrigen.idDoc
				);
			}
			else if (montoOrigen.compareTo(detalle.monto)>=0)	// pago mayor, no esta contemplado
				throw new AppException(
						"YA NO EXISTE el Pago indicado o se ha modificado.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			else {
				// Partial removal. Example: detail 800, montoOrigen 300 leaves 500 on the origin
				// document.
				BigDecimal montoRestante = detalle.monto.subtract(montoOrigen);
				// nuevo monto PARCIAL el documento A
				DbHelper.executeUpdate(session,
					"UPDATE DetallePagoC SET monto="		+ montoRestante +
					" WHERE idPago="				+ pago.id +
					" AND idDoc="					+ detalle.idDoc
				);
			}

			// -------- ACTUALIZAR MONTOS PAGADOS DE FACTURA ORIGEN
			if (DocumentType.isOrdenCompra(docOrigen.tipo))
				DbHelper.executeUpdate(session,
					"UPDATE OrdenCompra SET montoPagado=montoPagado-" + montoOrigen +
					", cancelada=0"									  +
					" WHERE idDoc="									+ docOrigen.idDoc
				);
			else if (DocumentType.isFacturaCompra(docOrigen.tipo))
				DbHelper.executeUpdate(session,
					"UPDATE FacturaC SET montoPagado=montoPagado-" + montoOrigen +
					", cancelada=0"									  +
					" WHERE idDoc="									+ docOrigen.idDoc
				);
			else if (DocumentType.isNotaDebito(docOrigen.tipo))
				DbHelper.executeUpdate(session,
					"UPDATE NotaDC SET montoPagado=montoPagado-" + montoOrigen +
					", cancelada=0"									  +
					" WHERE idDoc="									+ docOrigen.idDoc
				);
			else if (docOrigen.tipo == DocumentType.SOBRANTE)
				DbHelper.executeUpdate(session,
					"UPDATE SobrantePagoC SET montoPagado=montoPagado-" + montoOrigen +
					" WHERE idDoc="									+ docOrigen.idDoc
				);

			// ---------- ACTUALIZAR MONTOS PAGADOS DE FACTURA DESTINO
			int canceladas = 0;

			// canceladas starts at 0, and only one of the three destination branches below sets
			// it. Each branch reads the stored montoPagado, refuses to exceed monto, adds
			// montoDestino and then closes the document if it is fully paid. The origin updates
			// above subtract montoOrigen without a balance check. A sobrante origin only has its
			// montoPagado lowered and gets no cancelada change.
			if (DocumentType.isOrdenCompra(tipoDestino)) {
				// VERIFICAR QUE AÚN TIENE SALDO
				final DataTable dt = DbHelper.queryTable(session,
					"SELECT montoPagado FROM OrdenCompra" +
					" WHERE idDoc="					+ docDestino.idDoc
				);
				// montoPagado is read fresh from the table, while docDestino.monto comes from the
				// earlier lookup in this same transaction.
				BigDecimal montoPagado = dt.getBigDecimal(0,0);
				// Rejects when montoPagado plus montoDestino would exceed the destination's monto.
				// Example: monto 1000 and montoPagado 700 with montoDestino 400 gives 1100 and throws.
				// montoDestino 300 reaches 1000, so the update below sets cancelada=1.
				if (montoPagado.add(montoDestino).compareTo(docDestino.monto)>0)
					throw new AppException(
							"La " + DocumentType.getName(tipoDestino) + " destino "+
							"YA NO TIENE el mismo saldo.\n"		+
							"Ud. está trabajando con información no actualizada.\n" +
							"Por favor repita la operación desde el principio."
						);
				DbHelper.executeUpdate(session,
					"UPDATE OrdenCompra SET montoPagado=montoPagado+"	+ montoDestino 	   +
					" WHERE idDoc="									+ docDestino.idDoc
				);

				// Runs after the montoPagado update, so its montoPagado>=monto test sees the new
				// total. Its row count, 0 or more, becomes canceladas.
				canceladas = DbHelper.executeUpdate(session,
					"UPDATE OrdenCompra SET cancelada=1"						  +
					" WHERE idDoc="												+ docDestino.idDoc +
					" AND montoPagado>=monto"
				);
			}
			else if (DocumentType.isFacturaCompra(tipoDestino)) {
				// Same read, check, add and close sequence as the orden de compra branch, applied
				// to FacturaC.
				final DataTable dt = DbHelper.queryTable(session,
					"SELECT montoPagado FROM FacturaC" +
					" WHERE idDoc="					+ docDestino.idDoc
				);
				BigDecimal montoPagado = dt.getBigDecimal(0,0);
				if (montoPagado.add(montoDestino).compareTo(docDestino.monto)>0)
					throw new AppException(
							"La " + DocumentType.getName(tipoDestino) + " destino "+
							"YA NO TIENE el mismo saldo.\n"		+
							"Ud. está trabajando con información no actualizada.\n" +
							"Por favor repita la operación desde el principio."
						);
				DbHelper.executeUpdate(session,
					"UPDATE FacturaC SET montoPagado=montoPagado+"	+ montoDestino 	   +
					" WHERE idDoc="									+ docDestino.idDoc
				);

				canceladas = DbHelper.executeUpdate(session,
					"UPDATE FacturaC SET cancelada=1"						  +
					" WHERE idDoc="												+ docDestino.idDoc +
					" AND montoPagado>=monto"
				);
			}
			else if (DocumentType.isNotaDebito(tipoDestino)) {
				// VERIFICAR QUE AÚN TIENE SALDO
				final DataTable dt = DbHelper.queryTable(session,
					"SELECT montoPagado FROM NotaDC"	+
					" WHERE idDoc="					+ docDestino.idDoc
				);
				// Same sequence again for NotaDC, with the same saldo error when montoDestino does
				// not fit.
				BigDecimal montoPagado = dt.getBigDecimal(0,0);
				if (montoPagado.add(montoDestino).compareTo(docDestino.monto)>0)
					throw new AppException(
							"La " + DocumentType.getName(tipoDestino) + " destino "+
							"YA NO TIENE el mismo saldo.\n"		+
							"Ud. está trabajando con información no actualizada.\n" +
							"Por favor repita la operación desde el principio."
						);
				DbHelper.executeUpdate(session,
					"UPDATE NotaDC SET montoPagado=montoPagado+"	+ montoDestino 	   +
					" WHERE idDoc="									+ docDestino.idDoc
				);

				canceladas = DbHelper.executeUpdate(session,
					"UPDATE NotaDC SET cancelada=1"						  +
					" WHERE idDoc="												+ docDestino.idDoc +
					" AND montoPagado>=monto"
				);
			}

			// SI NO EXISTE LA COMPRA DESTINO EN EL PAGO, AGREGAR UN DETALLE PAGO POR EL MONTO
			if (pago.getDetalle(docDestino.idDoc)!=null)
				DbHelper.executeUpdate(session,
					"UPDATE DetallePagoC SET monto=monto+" + montoDestino +
					" WHERE idPago="							+ pago.id +
					" AND idDoc="								+ docDestino.idDoc
				);
			else
				DbHelper.executeUpdate(session,
					"INSERT INTO DetallePagoC (idPago, idDoc, monto) "	+
					"VALUES ("													+
					pago.id		+ ","											+
					docDestino.idDoc	+ ","											+
					montoDestino			+
					")"
				);

			// ------- ACTUALIZAR DETALLEPAGO (E IGNORAR INTENT SI FALLA UPDATE FACTURA)
			if (montoSobrante.compareTo(BigDecimal.ZERO)==0) {	// NO HAY DIF. A FAVOR, IGNORAR SOBRANTE NUEVO
				// NADA.
			}
			else if (canceladas == 0) {	// SI FALLÓ UPDATE DE COBRANZA, ABANDONAR REGISTRACION DE SOBRANTE NUEVO
				// canceladas is the number of rows the cancelada=1 update touched. A surplus montoSobrante is
				// therefore accepted only when this transfer left the destination fully paid. A
				// destination that is not an orden de compra, factura or nota de débito leaves canceladas
				// at 0.
				throw new AppException(
						"YA NO EXISTE el Pago indicado o se ha modificado.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			}
			else {	// PONIENDO SOBRANTE NUEVO
				// Reached only with a nonzero montoSobrante and a destination that this transfer
				// closed. The provider's sobrante document from SobrantePagoC becomes the idDoc of
				// the surplus detail.
				final int idSobrante = selectSobrantePagoId(session, pago.idProveedor);
				// Checks whether this pago already has a detail on the sobrante, to choose between
				// adding to that detail and inserting a new one.
				final DataTable dt2 = DbHelper.queryTable(session,
					"SELECT a.idDoc FROM DetallePagoC a"		+
					" WHERE a.idDoc="	+ idSobrante				+
					" AND a.idPago="						+ pago.id
				);
				if (dt2.rowCount() > 0)	{// YA EXISTE EL SOBRANTE ANTERIOR EN PAGO, AUMENTARLO
					DbHelper.executeUpdate(session,
						"UPDATE DetallePagoC SET monto=monto+" + montoSobrante +
						" WHERE idPago="							+ pago.id +
						" AND idDoc="								+ idSobrante
					);
				}
				else	{// NO EXISTE, CREARLO
					DbHelper.executeUpdate(session,
						"INSERT INTO DetallePagoC (idPago, idDoc, monto) "	+
						"VALUES ("													+
						pago.id		+ ","											+
						idSobrante				+ ","										+
						montoSobrante													+
						")"
					);
				}
			}

			// Commit is the last step, so any throw above, including the late surplus check,
			// leaves the origin, destination and detail updates already issued uncommitted.
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Changes a pago's id to idPagoNuevo inside a transaction, refusing when a PagoC row with that
	 * id already exists. When idPago does not exist, the update matches no row.
	 */
	public void renumberPago(
		DbSession	session,
		int			idPago,
		int			idPagoNuevo
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			// The existence check and the update run in the same transaction, one after the other.
			if (DbHelper.exists(session,
					"SELECT id FROM PagoC WHERE id="+idPagoNuevo))
				throw new AppException(
					"YA EXISTE un Pago registrado con Id "+idPagoNuevo);

			DbHelper.executeUpdate(session,
				"UPDATE PagoC SET id="	+ idPagoNuevo +
				" WHERE id="		+ idPago
			);

			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Transactional wrapper around applyNotaCCCancel for notas identified by numero, tipo and
	 * idProveedor.
	 */
	public void setNotaCCCancelled(
		DbSession	session,
		Vector		notas,
		boolean		cancelada
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			applyNotaCCCancel(session, notas, cancelada);

			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * With cancelada true, only notas with monto>0 are closed, so unvalued notas stay open. With cancelada
	 * false, a nota is reopened only while its PagoC discounts are below its monto. This fills in
	 * nota.monto and nota.idDoc on the caller's objects.
	 */
	static void applyNotaCCCancel(
		DbSession	session,
		Vector		notas,
		boolean		cancelada
		) throws AppException, SQLException {

		for (int i=0; i<notas.size(); i++) {
			DocumentRef nota = (DocumentRef) notas.get(i);
			// Closing needs no balance check. A nota whose monto is 0 or below matches no row and
			// keeps its state.
			if (cancelada) DbHelper.executeUpdate(session,
				"UPDATE NotaCC SET cancelada=1"		+
				" WHERE numero="		+ nota.numero		+
				" AND tipo="			+ nota.tipo		+
				" AND idProveedor="	+ nota.idProveedor		+
				" AND monto>0"
			);
			else	{	// VOLVER A DEJAR CANCELADA=0 SI EL MONTO PAGADO ES MENOR AL TOTAL
				// Reopening first loads monto and idDoc, because PagoC discounts are linked to the
				// nota by idDoc, not by numero.
				final DataTable dt = DbHelper.queryTable(session,
					"SELECT monto, idDoc FROM NotaCC"	+
					" WHERE numero="		+ nota.numero		+
					" AND tipo="			+ nota.tipo		+
					" AND idProveedor="	+ nota.idProveedor
				);
				if (dt.rowCount() == 0)
					throw new AppException(
						"YA NO EXISTE la "	+
						DocumentType.getName(nota.tipo)	+
						" N°"			+ nota.numero
					);
				// monto is read as text and parsed into a BigDecimal.
				nota.monto = new BigDecimal(dt.getString(0,0));
				nota.idDoc = dt.getInt(0,1);
				// Total of monto over every PagoC whose idDocNC is this nota, returned as a long.
				final long descuentos = DbHelper.queryTable(session,
					"SELECT monto FROM PagoC"		+
					" WHERE idDocNC="	+ nota.idDoc
				).sumLong(0);
				// Compares whole units through longValue, which drops any fraction. Example: monto
				// 1000 with discounts of 1000 throws, while discounts of 600 reopen the nota with
				// 400 still usable.
				if (descuentos >= nota.monto.longValue())
					throw new AppException(
						"No puede hacer esto puesto que el monto total de la "	+
						DocumentType.getName(nota.tipo)	+
						" N°"			+ nota.numero +
						" ya se rebajó de facturas."
					);
				DbHelper.executeUpdate(session,
					"UPDATE NotaCC SET cancelada=0"		+
					" WHERE numero="		+ nota.numero		+
					" AND tipo="			+ nota.tipo		+
					" AND idProveedor="	+ nota.idProveedor
				);
			}
		}
	}

	/**
	 * Read wrapper returning the provider's open documents as PendingDocument objects. ab and ab2
	 * choose which document families are included, as traced in selectDocsPendingPago.
	 */
	public Vector listDocsPendingPago(
		DbSession	session,
		int			idProveedor,
		boolean		ab,
		boolean		ab2
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			final Vector documentos = selectDocsPendingPago(session, idProveedor, ab, ab2);

			DbHelper.endRead(session);

			return documentos;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * sqlDocumentos unites FacturaC, NotaDC, FacturaCC and BoletaHC, with BoletaHC reporting Liquido as its
	 * monto. sql holds ordenes de compra with a number and no factura linked through DocRelOC,
	 * either directly or through a guía. A UNION takes its column names from the first SELECT, so
	 * every branch keeps the same aliases and column count. MontoPagado and FechaEmision are read
	 * by those unaliased names.
	 */
	static Vector selectDocsPendingPago(
		DbSession	session,
		int			idProveedor,
		boolean		ab,
		boolean		ab2
		) throws SQLException {

		final Vector documentos = new Vector();
		// Each branch keeps only open documents: Cancelada=0 everywhere, plus pagoRet=0 for
		// FacturaC, NotaDC and BoletaHC, monto>0 for NotaDC, and Anulada=0 for FacturaCC.
		String sqlDocumentos =
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, "	 +
				"FechaVencimiento AS A_FECHAVENCIMIENTO, "										 +
				"Monto AS A_MONTO, MontoInteres AS A_MONTOINTERES, MontoPagado, "				 +
				"MontoPagadoInteres AS A_MONTOPAGADOINTERES "									 +
				"FROM FacturaC "																 +
				"WHERE IdProveedor="		+ idProveedor					+ " "	   +
				"AND Cancelada=0 "			+ "AND pagoRet=0 "							+ "UNION ALL "				+
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, " +
				"FechaVencimiento AS A_FECHAVENCIMIENTO, "										 +
				"Monto AS A_MONTO, MontoInteres AS A_MONTOINTERES, MontoPagado, "				 +
				"MontoPagadoInteres AS A_MONTOPAGADOINTERES "									 +
				"FROM NotaDC "																	 +
				"WHERE IdProveedor="		+ idProveedor					+ " "	   +
				"AND cancelada=0 "			+ "AND pagoRet=0 "	+ "AND monto>0 "	+ "UNION ALL "				+
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, " +
				"FechaVencimiento AS A_FECHAVENCIMIENTO, "										 +
				"Monto AS A_MONTO, MontoInteres AS A_MONTOINTERES, MontoPagado, "				 +
				"MontoPagadoInteres AS A_MONTOPAGADOINTERES "									 +
				"FROM FacturaCC "																+
				"WHERE IdProveedor="		+ idProveedor					+ " "	   +
				"AND Cancelada=0 "			+ "AND Anulada=0 "		+ "UNION ALL "				+
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, "	   +
				"FechaVencimiento AS A_FECHAVENCIMIENTO, "										 +
				"Liquido AS A_MONTO, MontoInteres AS A_MONTOINTERES, MontoPagado, "				 +
				"MontoPagadoInteres AS A_MONTOPAGADOINTERES "									 +
				"FROM BoletaHC "																+
				"WHERE IdProveedor="	+ idProveedor							 +
				" AND Cancelada=0 AND pagoRet=0 ";
		// Órdenes de compra have no due date or interest here, so FechaEmision doubles as
		// A_FECHAVENCIMIENTO and both interest columns are the constant 0.
		String sql =
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, "	   +
				"FechaEmision AS A_FECHAVENCIMIENTO, "											 +
				"Monto AS A_MONTO, 0 AS A_MONTOINTERES, MontoPagado, "							 +
				"0 AS A_MONTOPAGADOINTERES "													 +
				"FROM OrdenCompra "																 +
				"WHERE IdProveedor="		+ idProveedor				 + " "			+
				"AND Cancelada=0 "			+ "AND numero>0 "	+ "AND numero NOT IN "		  +
				"(SELECT a.nDoc "																 +
				 "FROM DocRelOC a, FacturaC b "													+
				 "WHERE a.idDocRel=b.idDoc) "	+ "AND numero NOT IN "									  +
				"(SELECT a.nDoc "																 +
				 "FROM DocRelOC a, GuiaC b, FaGuiC c "										   +
				 "WHERE a.idDocRel=b.idDoc "													   +
				 "AND b.numero=c.nDocG "	+ "AND b.tipo=c.tipoDocG "			+ "AND b.idProveedor=c.idProveedorG) ";
		// ab true gives sqlDocumentos alone. ab false with ab2 false gives sqlDocumentos followed
		// by the órdenes de compra. ab false with ab2 true leaves sql as the órdenes de compra
		// alone.
		if (ab) {
			sql = sqlDocumentos;
		}
		else	{
			// solo ordenes de compra si ab2, si no todos
			if (!ab2) {
				sqlDocumentos += " UNION ALL " + sql;
				sql = sqlDocumentos;
			}
		}
		// Both query strings end with a space, so ORDER BY can be appended directly. After UNION
		// ALL it sorts the combined rows by due date, type and number.
		sql += "ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO";

		// Rows are read by alias. idProveedor is not selected, so every document takes it from the
		// argument.
		final Statement stm = DbHelper.createStatement(session);
		final ResultSet rs = stm.executeQuery(sql);

		while (rs.next()) {
			PendingDocument doc = new PendingDocument();
			doc.idDoc = rs.getInt("A_IDDOC");
			doc.tipo = rs.getInt("A_TIPO");
			doc.numero = rs.getLong("A_NUMERO");
			doc.idProveedor = idProveedor;
			doc.fechaEmision = DateValue.fromResultSet(rs, "FechaEmision");
			doc.fechaVencimiento = DateValue.fromResultSet(rs, "A_FECHAVENCIMIENTO");
			doc.monto = rs.getBigDecimal("A_MONTO");
			doc.montoInteres = rs.getBigDecimal("A_MONTOINTERES");
			doc.montoPagado = rs.getBigDecimal("MontoPagado");
			doc.montoPagadoInteres = rs.getBigDecimal("A_MONTOPAGADOINTERES");
			documentos.add(doc);
		}
		stm.close();

		return documentos;
	}

	/**
	 * Read wrapper around selectSobrantePagoId.
	 */
	public int getSobrantePagoId(
		DbSession	session,
		int			idProveedor
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			final int idSobrante = selectSobrantePagoId(session, idProveedor);

			DbHelper.endRead(session);

			return idSobrante;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Returns IdDoc of the first SobrantePagoC row for the provider. The result of next() is not
	 * tested, so callers expect the provider to have such a row.
	 */
	static int selectSobrantePagoId(
		DbSession	session,
		int			idProveedor
		) throws SQLException {

		final Statement stm = DbHelper.createStatement(session);

		final ResultSet rs = stm.executeQuery(
			"SELECT IdDoc FROM SobrantePagoC"	+
			" WHERE IdProveedor="			+ idProveedor
		);

		rs.next();
		int idSobrante = rs.getInt("IdDoc");

		stm.close();

		return idSobrante;
	}

	/**
	 * True when idDoc is the id of a sobrante document. evaluatePagoState uses it so that details
	 * on a sobrante do not count as covering another document.
	 */
	static boolean existsSobrante(
		DbSession	session,
		int			idDoc
		) throws SQLException {

		final Statement stm = DbHelper.createStatement(session);

		boolean b =	stm.executeQuery(
			"SELECT idDoc FROM SobrantePagoC"	+
			" WHERE idDoc="					+ idDoc
		).next();

		stm.close();

		return b;
	}

	/**
	 * Same lookup as selectSobrantePagoId against AdelantoC, also expecting the provider to have a
	 * row.
	 */
	static int selectAdelantoId(
		DbSession	session,
		int			idProveedor
		) throws SQLException {

		final Statement stm = DbHelper.createStatement(session);
		final ResultSet rs = stm.executeQuery(
			"SELECT IdDoc FROM AdelantoC"	+
			" WHERE IdProveedor="			+ idProveedor
		);
		rs.next();
		int idAdelanto = rs.getInt("IdDoc");
		stm.close();
		return idAdelanto;
	}

	/**
	 * Returns the label of documents settled by pago idPago, or null when the pago does not exist.
	 * The pago's monto and tipoMoneda feed the formatting.
	 */
	public String getPagoDocsLabel(
		DbSession	session,
		int			idPago
		) throws AppException {

		try {
			DbHelper.beginRead(session);

			final DataTable dt = DbHelper.queryTable(session,
				"SELECT monto, tipoMoneda FROM PagoC WHERE id="+idPago
			);
			String etiqueta = null;
			if (dt.rowCount() != 0)
				etiqueta = buildPagoDocsLabel(session, idPago, dt.getBigDecimal(0,0), dt.getInt(0,1));

			DbHelper.endRead(session);

			return etiqueta;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Joins the pago's details with DTC to get each document's number, type and total. A document
	 * appears as its abbreviation and number alone when the pago amount equals either that total
	 * or the applied amount. Otherwise the formatted applied amount follows in parentheses.
	 * Sobrante details are left out.
	 */
	static String buildPagoDocsLabel(
		DbSession	session,
		int			idPago,
		BigDecimal	montoPago,
		int			tipoMoneda
		) throws SQLException {

		final DataTable dt = DbHelper.queryTable(session,
			"SELECT b.nDoc, b.tipoDoc, a.monto, b.monto "	+
			"FROM DetallePagoC a, DTC b "								+
			"WHERE a.idDoc=b.id "	+ "AND a.idPago="	+ idPago
		);
		String etiqueta = "";
		if (dt.rowCount() == 0)
			return etiqueta;

		for (int i=0; i<dt.rowCount(); i++) {
			final int nDoc = dt.getInt(i,0);
			final int tipoDoc = dt.getInt(i,1);
			if (tipoDoc == DocumentType.SOBRANTE)
				continue;
			final BigDecimal montoAplicado = dt.getBigDecimal(i,2);
			// Example: a pago of 500 that applied 300 to a document of total 800 gets the amount
			// in parentheses. A pago of 500 applied in full to one document shows just the
			// abbreviation and number.
			if (montoPago.compareTo(dt.getBigDecimal(i,3))==0 || montoPago.compareTo(montoAplicado)==0)
				etiqueta += DocumentType.getAbbreviation(tipoDoc)+nDoc+", ";
			else
				etiqueta +=	DocumentType.getAbbreviation(tipoDoc)+nDoc + "($" + Util.formatMonto(montoAplicado, tipoMoneda) + "), ";
		}

		// Drops the trailing ", " the loop leaves. When every row was a sobrante, the label stays
		// empty.
		return etiqueta.length() == 0 ? etiqueta : etiqueta.substring(0, etiqueta.length()-2);
	}

	/**
	 * Returns a display table of the pago's details, with type name, number, issue date, document
	 * total and applied amount, ordered by DTC id.
	 */
	public DataTable getPagoDetalleTable(
		DbSession	session,
		int			idPago
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			final DataTable dt = DbHelper.queryTable(session,
				"SELECT c.tipoDoc, c.nDoc, c.fechaEmision, "	+
					"c.monto, b.monto "							+
				"FROM PagoC a, DetallePagoC b, DTC c "	+
				"WHERE a.id=b.idPago AND b.idDoc=c.id " +
				"AND a.id="	+ idPago	+ " "	+
				"ORDER BY c.id"
			);

			// The raw tipoDoc is copied to a hidden column before column 0 is overwritten with the
			// type name, so the loop can still read the code for each row.
			dt.copyToHidden(0, "tipoDoc");

			for (int i=0; i<dt.rowCount(); i++) {
				final int tipoDoc = dt.getInteger(i,"tipoDoc");
				dt.setValue(i,0, (Object) DocumentType.getName(tipoDoc));

				// Sobrante rows keep only the type name and the applied amount. Number, date and
				// total are blanked.
				if (tipoDoc == DocumentType.SOBRANTE) {
					dt.setValue(i,1, (Object) "");
					dt.setValue(i,2, (Object) "");
					dt.setValue(i,3, (Object) "");
				}
			}

			dt.setHeaders(new String[] { "Doc.", "Número", "Fecha emisión", "Monto", "Pago"});
			// Columns 3 and 4 are the document total and the applied amount.
			dt.setNumericColumns(new int[] { 3, 4 });

			DbHelper.endRead(session);

			return dt;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Pays the full open balance of each listed document from one account, creating one "OT" pago
	 * per provider with the given fecha and comentario, and then closes the listed notas de
	 * crédito. Requires access 1201 and an account whose tipo is 3. All pagos commit together.
	 */
	public void registerPagoFromDocs(
		DbSession				session,
		Vector					documentos,
		String					comentario,
		DateValue				fecha,
		int						idCuenta
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 1201);

			final BankAccount cuenta = OwnAccountDao.loadById(session, idCuenta);

			if (cuenta == null)
				throw new AppException("YA NO EXISTE la cuenta indicada.");
			else if (cuenta.tipo != 3)
				throw new AppException("La cuenta para facturas históricas debe ser bancaria.");
			else {
				final Vector saldos = new Vector(),
						idsProveedor = new Vector(),
						notas = new Vector();

				for	(int i=0; i<documentos.size(); i++) {
					DocumentRef doc = (DocumentRef) documentos.get(i);
					if (DocumentType.isFacturaCompra(doc.tipo)) {
						// The saldo is computed in SQL as monto-montoPagado. The found idDoc is
						// written back into the caller's DocumentRef for the detail rows.
						final DataTable dt = DbHelper.queryTable(session,
							"SELECT monto-montoPagado, idDoc FROM FacturaC"	+
							" WHERE numero="				+ doc.numero	+
							" AND tipo="					+ doc.tipo	+
							" AND idProveedor="			+ doc.idProveedor
						);
						if (dt.rowCount() == 0)
							throw new AppException("YA NO EXISTE una "			+
								DocumentType.getName(doc.tipo)	+ " N°"	+
								doc.numero								+ " seleccionada"
							);
						saldos.add(dt.getBigDecimal(0,0));
						doc.idDoc = dt.getInt(0,1);
						idsProveedor.add(new Integer(doc.idProveedor));
					}
					else if (DocumentType.isBoletaHonorarios(doc.tipo)) {
						// Boletas de honorarios are owed their liquido, so their balance uses
						// liquido instead of monto.
						final DataTable dt = DbHelper.queryTable(session,
							"SELECT liquido-montoPagado, idDoc FROM BoletaHC"	+
							" WHERE numero="				+ doc.numero	+
							" AND tipo="					+ doc.tipo	+
							" AND idProveedor="			+ doc.idProveedor
						);
						if (dt.rowCount() == 0)
							throw new AppException("YA NO EXISTE una "			+
								DocumentType.getName(doc.tipo)	+ " N°"	+
								doc.numero								+ " seleccionada"
							);
						saldos.add(dt.getBigDecimal(0,0));
						doc.idDoc = dt.getInt(0,1);
						idsProveedor.add(new Integer(doc.idProveedor));
					}
					else if (DocumentType.isNotaDebito(doc.tipo)) {
						final DataTable dt = DbHelper.queryTable(session,
							"SELECT monto-montoPagado, idDoc FROM NotaDC"	+
							" WHERE numero="				+ doc.numero	+
							" AND tipo="					+ doc.tipo	+
							" AND idProveedor="			+ doc.idProveedor
						);
						if (dt.rowCount() == 0)
							throw new AppException("YA NO EXISTE una "			+
								DocumentType.getName(doc.tipo)	+ " N°"	+
								doc.numero								+ " seleccionada"
							);
						saldos.add(dt.getBigDecimal(0,0));
						doc.idDoc = dt.getInt(0,1);
						idsProveedor.add(new Integer(doc.idProveedor));
					}
					else if (DocumentType.isNotaCredito(doc.tipo)) {
						final DataTable dt = DbHelper.queryTable(session,
							"SELECT monto-montoPagado, idDoc FROM NotaCC"	+
							" WHERE numero="				+ doc.numero	+
							" AND tipo="					+ doc.tipo	+
							" AND idProveedor="			+ doc.idProveedor
						);
						if (dt.rowCount() == 0)
							throw new AppException("YA NO EXISTE una "			+
								DocumentType.getName(doc.tipo)	+ " N°"	+
								doc.numero								+ " seleccionada"
							);
						// Notas de crédito are not paid in a pago. They are collected in notas and
						// closed with cancelada=1 after every pago has been inserted.
						notas.add(doc);
						saldos.add(BigDecimal.ZERO);
						doc.idDoc = dt.getInt(0,1);
						idsProveedor.add(new Integer(0));
					}
				}
				// documentos, saldos and idsProveedor are index-aligned: entry i of each belongs to the same document,
				// so every removal takes the same index from all three. Each pass takes the
				// provider at the head, gathers all of that provider's documents into one "OT"
				// pago and removes them. Notas de crédito carry provider 0 and are only dropped.
				// Example: providers [5, 0, 7, 5] give a pago for 5 with the 1st and 4th
				// documents, then the nota is dropped, then a pago for 7. The caller's documentos is left
				// empty.
				while (idsProveedor.size() != 0) {
					final int idProveedor = ((Integer) idsProveedor.get(0)).intValue();
					if (idProveedor <= 0) {
						documentos.remove(0);
						idsProveedor.remove(0);
						saldos.remove(0);
						continue;
					}
					final Payment pago = new Payment();
					pago.fecha = fecha;
					pago.tipo = "OT";
					pago.idProveedor = idProveedor;
					pago.comentario = comentario;
					// The inner loop scans the remaining documents for the same provider. After a
					// removal, --i keeps the index on the element that slid into position i, so
					// none is skipped.
					for (int i=0; i<documentos.size(); i++) {
						if (idProveedor == ((Integer) idsProveedor.get(i)).intValue()) {
							final DocumentRef doc = (DocumentRef) documentos.get(i);
							final DetallePago detalle = new DetallePago();
							detalle.idDoc = doc.idDoc;
							detalle.monto = (BigDecimal) saldos.get(i);
							pago.detalles.add(detalle);
							// pago.monto accumulates the saldos, so after the loop it is the sum
							// of this provider's balances.
							pago.monto = pago.monto.add(detalle.monto);
							// y quitar de nuevos vectores
							documentos.remove(i);
							idsProveedor.remove(i);
							saldos.remove(i);
							--i;
						}
					}
					// A single source account entry for the whole monto, drawn from the chosen
					// account.
					final MedioPago cuentaOrigen = new MedioPago();
					cuentaOrigen.idCuenta = cuenta.id;
					cuentaOrigen.monto = pago.monto;
					pago.cuentasOrigen.add(cuentaOrigen);
					// insertPagoRecord assigns the id and applies each detail inside this method's
					// transaction, so a failure for one provider also leaves the earlier pagos
					// uncommitted.
					insertPagoRecord(session, pago);
				}
				// E N C E R R A R  N.C.
				applyNotaCCCancel(session, notas, true);
			}

			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Registers a new pago if the user's permissions allow its date, and returns the id that
	 * insertPagoRecord assigned.
	 */
	public int insertPago(
		DbSession	session,
		Payment		pago
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			// validar grilla
			pago.validar();
			final DateValue fechaLimite = DateFormatter.addDays(new DateValue(), -7);
			// fechaLimite is today minus 7 days. 1201 or 1221 allow any date. Otherwise the pago must be
			// dated today under 1222 or 1223, or no earlier than fechaLimite under 1211. Users with none
			// of these are refused.
			if (Permisos.hasPermission(session, 1201)			||
				Permisos.hasPermission(session, 1221))
			{	// sin restricción de fecha
			}
			else if (	Permisos.hasPermission(session, 1222)
			|| Permisos.hasPermission(session, 1223)	|| Permisos.hasPermission(session, 1211))
			{	// restricción por fecha
				// Example: with only 1211, a pago dated 3 days ago passes and one dated 8 days ago
				// throws. With only 1222, a pago dated yesterday throws, because that permission
				// covers today alone.
				if (	(!(Permisos.hasPermission(session, 1222)	|| Permisos.hasPermission(session, 1223))
				|| !pago.fecha.isToday()) &&
						(!Permisos.hasPermission(session, 1211) || pago.fecha.compare(fechaLimite)<0))
					throw new AppException(
							"No tiene permiso para registrar pagos emitidos con esa fecha"
						);
			}
			else
				throw new AppException(
						"No tiene permiso para registrar pagos emitidos."
					);
			insertPagoRecord(session, pago);

			DbHelper.commit(session);

			return pago.id;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Writes a whole pago on the caller's transaction, in this order: header, nota de crédito
	 * sync, source accounts, detail applications, account activity. Returns the new id. It fills
	 * idUsuarioAg when absent, and always fills fechaRegistro, horaRegistro and id on the given
	 * Payment.
	 */
	static int insertPagoRecord(
		DbSession	session,
		Payment		pago
		) throws SQLException, AppException {

		// A pago that already names its registering user keeps that user. Otherwise the session
		// user is recorded.
		if (pago.idUsuarioAg == null)
			pago.idUsuarioAg = session.user;
		final Timestamp ahora = new Timestamp();
		pago.fechaRegistro = ahora.getDate();	// fecha actual registro
		pago.horaRegistro = ahora.getTime();	// hora actual registro

		// The id is the larger of the next PagoC id and CodigoSecuencia.loadIniFolioPagoC.
		pago.id = DbHelper.nextId(session, "PagoC");
		int iniFolio = CodigoSecuencia.loadIniFolioPagoC(session);
		// Example: a next id of 120 with iniFolio 500 gives id 500, while a next id of 620 with
		// iniFolio 500 keeps 620.
		if (iniFolio > pago.id)
			pago.id = iniFolio;

		pago.completarMontos();	// calcula monto(s) faltante(s) confirma efectivo
		pago.validar();
		// Here the source accounts may still sum to less than monto. For EF and DEF,
		// validatePagoAccounts then requires equality.
		if (pago.montoCuentas().compareTo(pago.monto) > 0)
			throw new AppException(
				"El monto sacado desde cuentas es MAYOR al monto del pago.");

		// verificar cuentas de origen segun tipo seleccionado
		validatePagoAccounts(session, pago);

		// insertar cabecera pago
		if (pago.instrumento == null) {
			// Without an instrumento, Cuenta, Numero, Plaza, idCuenta and idBancoDest are not
			// written, but idDocNC is. The instrumento branch writes those columns and leaves
			// idDocNC out.
			DbHelper.executeUpdate(session,
				"INSERT INTO PagoC "		+
				"(Id, Fecha, Monto, tipoMoneda, Tipo, Comentario, "	+
				"IdProveedor, idGasto, idDocNC, idUsuarioAg, fechaRegistro, horaRegistro)"	+
				" VALUES ("												+
				pago.id		+ ",'"						+
				DateFormatter.toSql(pago.fecha)	+ "',"					+
				pago.monto			+ ", "							+
				pago.tipoMoneda				+ ", '"							+
				sqlText(pago.tipo)			+ "','"
										+ sqlText(pago.comentario)				+ "',"	+
				SqlFormat.nullIfZero((long) pago.idProveedor)		+ ","	+
				SqlFormat.nullIfZero((long) pago.idGasto)		+ ","	+
				SqlFormat.nullIfZero((long) pago.idDocNC)		+ ","	+
				"'"																+
				sqlText(pago.idUsuarioAg)				+ "','"						+
				pago.fechaRegistro.toSqlString()		+ "',"						+
				pago.horaRegistro.toSqlValue()		+
				")"
			);
		} else {
			DbHelper.executeUpdate(session,
				"INSERT INTO PagoC "		+
				"(Id, Fecha, Monto, tipoMoneda, Cuenta, Numero, Plaza, Tipo, Comentario, "	+
				"IdProveedor, idGasto, idCuenta, idBancoDest, idUsuarioAg, fechaRegistro, horaRegistro)" +
				" VALUES ("													   +
				pago.id				+ ",'"							+
				DateFormatter.toSql(pago.fecha)			+ "',"						+
				pago.monto					+ ", "								+
				pago.tipoMoneda					+ ", '"							+
				sqlText(pago.instrumento.cuenta)+ "','"						+
				sqlText(pago.instrumento.numero)+ "','"						+
				sqlText(pago.instrumento.plaza)+ "','"						+
				sqlText(pago.tipo)				+ "','"						+
				sqlText(pago.comentario)						+ "',"						+
				SqlFormat.nullIfZero((long)pago.idProveedor)		+ ","							+
				SqlFormat.nullIfZero((long)pago.idGasto)		+ ","							+
				SqlFormat.nullIfZero((long)pago.instrumento.idCuenta)+ ","						+
				SqlFormat.nullIfZero((long)pago.instrumento.idBancoDest)+ ",'"					+
				sqlText(pago.idUsuarioAg)							+ "','"					+
				pago.fechaRegistro.toSqlString()				+ "',"					+
				pago.horaRegistro.toSqlValue()			+
				")"
			);

			// insertar fecha cobro cheque
			if (pago.tipo.equals("CH"))
				DbHelper.executeUpdate(session,
					"UPDATE PagoC"									+
					" SET FechaCheque="		+ "'" + DateFormatter.toSql(pago.instrumento.fechaCheque) + "'" +
					" WHERE Id="			+ pago.id
				);
		}

		// The nota de crédito is checked only after the header row exists, so the sum that
		// syncNotaCCPagado takes over PagoC already includes this pago's monto.
		if (pago.idDocNC != 0) {
			final DocumentRef nota = DteImporter.queryPurchaseDocument(session, pago.idDocNC);
			if (!DocumentType.isNotaCredito(nota.tipo))
				throw new AppException(
						"YA NO EXISTE la Nota de Crédito indicada."
					);
			else if (nota.idProveedor != pago.idProveedor)
				throw new AppException(
						"El proveedor de la Nota de Crédito NO ES EL MISMO que el del pago. "	+
						"No se puede registrar el pago."
					);
			else if (nota.monto.compareTo(BigDecimal.ZERO) == 0)
				throw new AppException(
						"La nota de crédito indicada NO ES VALORIZADA. No puede descontar deuda."
					);
			// -------- Ver si hay suficiente monto y MARCAR X eso CANCELADO
			syncNotaCCPagado(session, pago.idDocNC);
		}

		// insertar cuentas origen pagos
		for (int i=0; i<pago.cuentasOrigen.size(); i++) {
			final MedioPago cuentaOrigen = (MedioPago) pago.cuentasOrigen.get(i);
			// nItem is taken as set on the caller's MedioPago objects. This method does not number
			// them.
			DbHelper.executeUpdate(session,
				"INSERT INTO CuentaOrigenPago (idPago, nItem, idCuenta, monto) VALUES ("
										+ pago.id	+ ", "
										+ cuentaOrigen.nItem				+ ", "
										+ cuentaOrigen.idCuenta	+ ", "
										+ cuentaOrigen.monto		+ ")"
							);
		}

		// insertar detalles pagos
		for (int i=0; i<pago.detalles.size(); i++) {
			// Each detail gets the new pago id before AplicacionPagos applies it to its document.
			final DetallePago detalle = (DetallePago) pago.detalles.get(i); detalle.idPago = pago.id;
			AplicacionPagos.aplicarDetallePago(session, pago.idProveedor, detalle);
		}

		// insert y update cuentas pagadoras
		AccountActivityDao.postPagoCDetails(session, pago);

		return pago.id;
	}

	/**
	 * String.valueOf turns a null into the text "null" before escaping, so a null field is stored
	 * as that word.
	 */
	private static String sqlText(Object o) {
		return Util.escapeSql(String.valueOf(o));
	}

	/**
	 * Checks source accounts by tipo. No account may repeat, and more than one needs
	 * admiteVariasCuentas. EF and DEF must sum exactly to monto from caja accounts. OT, CH, VV and
	 * TD must not use caja. TC drops all accounts. Other tipos pass with no account check. The
	 * caller inserts pago.cuentasOrigen afterwards, so a list cleared here writes no
	 * CuentaOrigenPago rows.
	 */
	static void validatePagoAccounts(
			DbSession session,
			Payment pago
		) throws SQLException, AppException {

        // Collects the account ids so that Util.indexOfDuplicate can report a repeated account,
        // with -1 meaning no repeat.
        final Vector idsCuentas = new Vector<Integer>();
		for (int i=0; i<pago.cuentasOrigen.size(); i++) {
			final MedioPago cuentaOrigen = (MedioPago) pago.cuentasOrigen.get(i);
			idsCuentas.add(cuentaOrigen.idCuenta);
		}
		if (Util.indexOfDuplicate(idsCuentas) != -1)
			throw new AppException(
				"Ha indicado repetida una cuenta."
			);
		if (pago.cuentasOrigen.size() >= 2 && !pago.admiteVariasCuentas())
			throw new AppException(
				"El tipo de pago indicado no admite "	+
				"más de una cuenta de origen.");
		if (pago.tipo.equals("EF") || pago.tipo.equals("DEF")) {
			// An EF pago for a gasto with a rendición de fondos skips both the sum check and the
			// caja check, and is saved with no source accounts.
			if (		pago.tipo.equals("EF")
			 && pago.idGasto > 0
			 && GastoDao.hasRendicionFondos(session, pago.idGasto))
			{	// si es un gasto de reposición de fondos permitir no establecer la(s) cuenta(s) de origen
				pago.cuentasOrigen.clear();
			}
			else {
				// verificar que montos cuentas suman monto pago
				if (pago.montoCuentas().compareTo(pago.monto) != 0)
					throw new AppException(
							"El monto sacado desde cajas NO COINCIDE con el monto del pago."
						);
				for (int i=0; i<pago.cuentasOrigen.size(); i++) {
					final MedioPago cuentaOrigen = (MedioPago) pago.cuentasOrigen.get(i);
					final BankAccount cuenta = OwnAccountDao.loadById(session, cuentaOrigen.idCuenta);
					if (!cuenta.isCaja())
						throw new AppException(
								"Ha indicado una cuenta de origen equivocada.");
				}
			}
		}
		else if (	pago.tipo.equals("OT") 			|| pago.tipo.equals("CH")
				|| pago.tipo.equals("VV")	|| pago.tipo.equals("TD"))	{
			for (int i=0; i<pago.cuentasOrigen.size(); i++)	{
				final MedioPago cuentaOrigen = (MedioPago) pago.cuentasOrigen.get(i);
				final BankAccount cuenta = OwnAccountDao.loadById(session, cuentaOrigen.idCuenta);
				if (cuenta.isCaja())
					throw new AppException(
							"Ha indicado una cuenta de origen equivocada.");
			}
		}
		else if (pago.tipo.equals("TC")) {
			// borrar cuentas origen registradas
			pago.cuentasOrigen.clear();
		}
	}

	/**
	 * Recomputes a nota de crédito's montoPagado as the total monto of the pagos that discount it,
	 * and sets cancelada to match. Example: a nota of 1000 with discounts of 600 and 400 is stored
	 * as montoPagado 1000, cancelada=1. After one of those pagos is removed, it becomes 600,
	 * cancelada=0. Discounts totalling 1200 throw.
	 */
	static void syncNotaCCPagado(
		DbSession	session,
		int			idDocNC
		) throws AppException, SQLException {

		// Both totals come back as long, so the three branches below compare whole numbers.
		final long montoNota = DbHelper.queryTable(session,
			"SELECT a.monto FROM NotaCC a WHERE idDoc="+idDocNC
		).sumLong(0);
		final long descuentos = DbHelper.queryTable(session,
			"SELECT a.monto FROM PagoC a WHERE idDocNC="+idDocNC
		).sumLong(0);
		if (descuentos > montoNota)
			throw new AppException(
				"Los descuentos ya aplicados por esta Nota de Crédito superan su monto. "
				+ "No se puede rebajar más."
			);
		// The throw, equal and below cases cover every ordering of the two totals, so exactly one
		// of them applies.
		if (descuentos == montoNota) {
			DbHelper.executeUpdate(session,
				"UPDATE NotaCC"						+
					" SET montoPagado="	+ descuentos	+ ", "	+
						  "cancelada=1"						+
					" WHERE idDoc="			+ idDocNC
			);
		}
		if (descuentos < montoNota)
			DbHelper.executeUpdate(session,
				"UPDATE NotaCC"						+
					" SET montoPagado="	+ descuentos   + ", "	+
						  "cancelada=0"						+
					" WHERE idDoc="			+ idDocNC
			);
	}

	/**
	 * Transactional wrapper that deletes one pago through deletePagoById.
	 */
	public void deletePago(
		DbSession	session,
		int			idPago
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			deletePagoById(session, idPago);

			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	static void deletePagoById(
		DbSession	session,
		int			idPago
		) throws SQLException, AppException {

		// desdeGasto is false here, so a pago linked to a gasto is always refused on this path.
		removePago(session, idPago, false);
	}

	/**
	 * Deletes a pago and undoes its effects, in this order: account activity, document
	 * applications, source account rows, the PagoC row, account balances and the nota de crédito
	 * total. The loaded copy is then archived. With desdeGasto true, a gasto-linked pago is
	 * allowed and is first unlinked.
	 */
	static void removePago(
		DbSession	session,
		int			idPago,
		boolean		desdeGasto
		) throws SQLException, AppException {

		Payment pago = loadPago(session, idPago);
		if (pago == null)
			throw new AppException("YA NO EXISTE el pago indicado");
		else if (pago.idGasto != 0 && !desdeGasto)
			throw new AppException(
					"El pago corresponde a un gasto, no se puede eliminar sin eliminar el gasto."
				);
		else if (pago.idGasto != 0) {
			// Reached only with desdeGasto. The gasto link is cleared before the comprobante and
			// permission checks below.
			DbHelper.executeUpdate(session,
				"UPDATE PagoC SET idGasto=NULL WHERE id="+idPago
			);
		}

		// A pago with an nComprobante cannot be deleted on either path. After that come the date
		// rules. 1201 allows any date. Otherwise 1223 allows pagos dated today and 1211 allows
		// pagos no older than 7 days. Example: with only 1211, a pago from 10 days ago is refused.
		if (pago.nComprobante != 0)
			throw new AppException(
					"El pago tiene un comprobante de egreso asociado, "
					+ "no se puede eliminar."
				);

		// validar permisos
		if (Permisos.hasPermission(session, 1201))			// sin restricción de fecha
			;
		else if (!Permisos.hasPermission(session, 1223) && !Permisos.hasPermission(session, 1211))
			throw new AppException(
					"No tiene permiso para eliminar pagos emitidos."
				);
		else if (	!(Permisos.hasPermission(session, 1223) && pago.fecha.isToday()) &&
				!(Permisos.hasPermission(session, 1211) &&
					pago.fecha.compare(DateFormatter.addDays(new DateValue(), -7))>=0))
			throw new AppException(
				"No tiene permiso para eliminar pagos emitidos de esa fecha");

		// Account activity goes first. Balances are refreshed only after the CuentaOrigenPago and
		// PagoC rows are gone.
		AccountActivityDao.deleteByPagoC(session, pago.id);

		for (int i=0; i<pago.detalles.size(); i++) {
			// Each detail is undone through AplicacionPagos.eliminarDetallePago, the counterpart
			// of aplicarDetallePago on insert.
			AplicacionPagos.eliminarDetallePago(session, (DetallePago) pago.detalles.get(i));
		}
		DbHelper.executeUpdate(session, "DELETE FROM CuentaOrigenPago WHERE IdPago="+idPago);

		DbHelper.executeUpdate(session, "DELETE FROM PagoC WHERE Id="+idPago);

		// actualizar cuentas de origen
		for (int i=0; i<pago.cuentasOrigen.size(); i++) {
			// Recomputes the balance of each account the pago drew from, now that its rows are
			// removed.
			OwnAccountDao.updateBalance(session, ((MedioPago) pago.cuentasOrigen.get(i)).idCuenta);
		}

		// Runs after the PagoC row is deleted, so the nota's total no longer includes this pago
		// and the nota can reopen.
		if (pago.idDocNC != 0)
			syncNotaCCPagado(session, pago.idDocNC);

		// pago was loaded before any delete, so the stored copy holds the details and accounts as
		// they were.
		DeletedSupplierPaymentStore.archivePayment(session, pago);
	}

	/**
	 * Read wrapper returning the full pago, or null when the id is not found.
	 */
	public Payment getPago(
		DbSession	session,
		int			idPago
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			final Payment pago = loadPago(session, idPago);

			DbHelper.endRead(session);

			return pago;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Builds a Payment from its PagoC row, its details through AplicacionPagos and its
	 * CuentaOrigenPago rows ordered by NItem. Returns null when no PagoC row exists.
	 */
	static Payment loadPago(
		DbSession	session,
		int			idPago
		) throws SQLException {

		final Payment pago = new Payment();

		final Statement stm = DbHelper.createStatement(session);
		final ResultSet rs = stm.executeQuery(
			"SELECT * FROM PagoC WHERE Id=" + idPago
		);

		if (!rs.next()) {
			stm.close();
			return null;
		}

		pago.id = rs.getInt("Id");
		pago.monto = rs.getBigDecimal("Monto");
		pago.tipoMoneda = rs.getInt("tipoMoneda");
		// Amounts in the decimal currency are passed through Util.ajustarMonto right after
		// loading.
		if (pago.tipoMoneda == Util.MONEDA_DECIMAL)
			pago.monto = Util.ajustarMonto(pago.monto);
		pago.fecha = DateValue.fromResultSet(rs, "Fecha");
		pago.tipo = rs.getString("Tipo");
		pago.comentario = rs.getString("Comentario");
		pago.idProveedor = rs.getInt("IdProveedor");
		pago.idDocNC = rs.getInt("idDocNC");
		pago.idUsuarioAg = rs.getString("idUsuarioAg");
		pago.fechaRegistro = DateValue.fromResultSet(rs, "fechaRegistro");
		pago.horaRegistro = SqlTime.fromResultSet(rs, "horaRegistro");

		// Only CH reads FechaCheque. CH, VV, TR and TD get an instrumento with number, account and
		// destination bank, and other tipos get none. Cuenta and Plaza are not read back into the
		// instrumento.
		if (pago.tipo.equals("CH")) {
			pago.instrumento = new PaymentInstrument();
			pago.instrumento.fechaCheque = DateValue.fromResultSet(rs, "FechaCheque");
			pago.instrumento.numero = rs.getString("numero");
			pago.instrumento.idCuenta = rs.getInt("idCuenta");
			pago.instrumento.idBancoDest = rs.getInt("idBancoDest");
			pago.instrumento.monto = pago.monto;
		}
		else if (	pago.tipo.equals("VV") 			|| pago.tipo.equals("TR")
				|| pago.tipo.equals("TD"))				{
			pago.instrumento = new PaymentInstrument();
			pago.instrumento.numero = rs.getString("numero");
			pago.instrumento.monto = pago.monto;
			pago.instrumento.idCuenta = rs.getInt("idCuenta");
			pago.instrumento.idBancoDest = rs.getInt("idBancoDest");
		}

		pago.nComprobante = rs.getInt("NComprobante");
		pago.idGasto = rs.getInt("idGasto");
		pago.detalles = AplicacionPagos.listarDetallesPago(session, pago.id);

		stm.close();

		// The CuentaOrigenPago rows are read with a second statement after the first is closed.
		Statement stm2 = DbHelper.createStatement(session);
		ResultSet rs2 = stm2.executeQuery("SELECT * FROM CuentaOrigenPago WHERE idPago="+pago.id+" ORDER BY NItem");
		while (rs2.next()) {
			MedioPago cuentaOrigen = new MedioPago();
			cuentaOrigen.idPago = rs2.getInt("idPago");
			cuentaOrigen.nItem = rs2.getInt("nItem");
			cuentaOrigen.idCuenta = rs2.getInt("idCuenta");
			cuentaOrigen.monto = rs2.getBigDecimal("monto");
			pago.cuentasOrigen.add(cuentaOrigen);
		}
		stm2.close();

		return pago;
	}

	/**
	 * Returns the pago whose IdGasto matches, or null. Only the first matching row is used, and it
	 * is loaded through loadPago while its result set is still open.
	 */
	public Payment getPagoByGasto(
		DbSession	session,
		int			idGasto
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			final Statement st = DbHelper.createStatement(session);
			final ResultSet rs = st.executeQuery("SELECT id FROM PagoC WHERE IdGasto="+idGasto);
			if (!rs.next()) {
				st.close();
				DbHelper.endRead(session);
				return null;
			}
			Payment pago = loadPago(session, rs.getInt("id"));
			st.close();

			DbHelper.endRead(session);

			return pago;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Loads each distinct pago with a detail on the factura de compra given by numero, tipo and
	 * idProveedor. loadPago runs on its own statements while this result set is open.
	 */
	public Vector listPagosByFactura(
		DbSession	session,
		long		numero,
		int			tipo,
		int			idProveedor
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			final Statement stm = DbHelper.createStatement(session);
			final ResultSet rs = stm.executeQuery(
				"SELECT DISTINCT a.IdPago "						+
				"FROM DetallePagoC a, FacturaC b "		+
				"WHERE a.IdDoc=b.IdDoc"										+
				" AND b.Numero="		+ numero			+
				" AND b.Tipo="			+ tipo			+
				" AND b.IdProveedor="	+ idProveedor
			);

			final Vector pagos = new Vector();
			while (rs.next())
				pagos.add(loadPago(session, rs.getInt("IdPago")));

			stm.close();

			DbHelper.endRead(session);

			return pagos;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Returns the distinct pagos with a detail on idDoc, oldest fecha first. b.fecha is selected
	 * because, in a DISTINCT query, the ORDER BY key is expected among the selected columns.
	 */
	static Vector loadPagosByDoc(
		DbSession	session,
		int			idDoc
		) throws SQLException {

		final Statement stm = DbHelper.createStatement(session);

		final ResultSet rs = stm.executeQuery(
			"SELECT DISTINCT b.id, b.fecha "	+
			"FROM DetallePagoC a, PagoC b "			+
			"WHERE a.idPago=b.id AND a.idDoc="	+ idDoc	+ " " +
			"ORDER BY b.fecha"
		);

		final Vector pagos = new Vector();

		while (rs.next())
			pagos.add(loadPago(session, rs.getInt("id")));

		stm.close();

		return pagos;
	}

	/**
	 * Returns the pagos that discount nota idDocNC, ordered by fecha and then by id, each loaded
	 * in full.
	 */
	static Vector loadPagosByNC(
		DbSession	session,
		int			idDocNC
		) throws SQLException {

		final Statement stm = DbHelper.createStatement(session);

		final ResultSet rs = stm.executeQuery(
			"SELECT b.id, b.fecha "				+
			"FROM PagoC b "							+
			"WHERE b.idDocNC="	+ idDocNC	+ " "			+
			"ORDER BY b.fecha, b.id"
		);

		final Vector pagos = new Vector();

		while (rs.next())
			pagos.add(loadPago(session, rs.getInt("id")));

		stm.close();

		return pagos;
	}

	/**
	 * Transactional wrapper that validates the grid and rewrites the pago through
	 * updatePagoRecord.
	 */
	public void updatePago(
		DbSession	session,
		Payment		pago
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			// validar grilla
			pago.validar();
			updatePagoRecord(session, pago);

			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Rewrites an existing pago's header fields, source accounts and account activity. Monto and
	 * details are not written by these statements. The stored tipo must equal the new one, or the
	 * update is rejected as outdated.
	 */
	static void updatePagoRecord(
		DbSession	session,
		Payment		pago
		) throws SQLException, AppException {

		// pagoAnterior is the stored version. It is needed for the date rules and to refresh
		// accounts the pago no longer uses.
		Payment pagoAnterior = loadPago(session, pago.id);
		if (pagoAnterior == null)
			throw AppException.outdated();
		else if(pagoAnterior.tipo.compareTo(pago.tipo)!=0)
			throw AppException.outdated();

		//--------- VER PERMISOS
		if (Permisos.hasPermission(session, 1201))		// sin restricción de fecha
		 ;
		else if (!Permisos.hasPermission(session, 1223) && !Permisos.hasPermission(session, 1211))	// NO TIENE PERMISOS NINGUNO, SALIR ERROR
			throw new AppException(
					"No tiene permiso para modificar pagos emitidos.");
		else if (	!(Permisos.hasPermission(session, 1223)
				&& pago.fecha.isToday()
				&& pagoAnterior.fecha.isToday()) 					&&
				!(Permisos.hasPermission(session, 1211)																&&
					pago.fecha.compare(DateFormatter.addDays(new DateValue(), -7))>=0 &&
					pagoAnterior.fecha.compare(DateFormatter.addDays(new DateValue(), -7))>=0))
			// comparar si pago a/de hoy, hoy.. y si de 7 dias atras, ambos de 7 dias atras!
			throw new AppException(
				"No tiene permiso para modificar pagos emitidos de esa fecha.");

		// The date rules above check both the old and the new fecha. Example: with only 1211,
		// moving a 3-day-old pago to 10 days ago is refused, and so is editing a 10-day-old pago
		// even when its new date is today.
		pago.completarMontos();	// calcula monto(s) faltante(s)
		pago.validar();
		if (pago.montoCuentas().compareTo(pago.monto) > 0)
			throw new AppException(
				"El monto sacado desde cuentas es MAYOR al monto del pago.");

		// verificar cuentas de origen segun tipo seleccionado
		validatePagoAccounts(session, pago);

		// actualizar cabecera pago
		if (pago.instrumento == null)
			DbHelper.executeUpdate(session,
				"UPDATE PagoC SET Fecha='"	+
				DateFormatter.toSql(pago.fecha)
								+ "', Comentario='"	+ sqlText(pago.comentario) + "' WHERE Id=" + pago.id
			);
		else	{
			DbHelper.executeUpdate(session,
				"UPDATE PagoC SET Fecha='"	+
												DateFormatter.toSql(pago.fecha)+ "',Cuenta='" + sqlText(pago.instrumento.cuenta)+ "',Numero='" + sqlText(pago.instrumento.numero)	+
				"', Plaza='"	+ sqlText(pago.instrumento.plaza)+ "', Comentario='"	+ sqlText(pago.comentario) +
				"', idCuenta=" + SqlFormat.nullIfZero((long) pago.instrumento.idCuenta)			+
				", idBancoDest="	+ SqlFormat.nullIfZero((long) pago.instrumento.idBancoDest)	+
				" WHERE Id="			+ pago.id
			);
			// insertar fecha cobro cheque
			if (pago.tipo.equals("CH"))
				DbHelper.executeUpdate(session,
					"UPDATE PagoC"									+
					" SET FechaCheque="		+ "'" + DateFormatter.toSql(pago.instrumento.fechaCheque) + "'" +
					" WHERE Id="			+ pago.id
				);
		}

		// borrar transacciones pagadoras
		AccountActivityDao.deleteByPagoC(session, pago.id);

		// borrar cuentas origen previas del pago
		DbHelper.executeUpdate(session, "DELETE FROM CuentaOrigenPago WHERE IdPago="+pago.id);

		// insertar cuentas origen pagos actualizadas
		for (int i=0; i<pago.cuentasOrigen.size(); i++) {
			// Source accounts are replaced as a whole. The old rows were deleted above, and the
			// current list is inserted with its own nItem values.
			final MedioPago cuentaOrigen = (MedioPago) pago.cuentasOrigen.get(i);
			DbHelper.executeUpdate(session,
				"INSERT INTO CuentaOrigenPago (idPago, nItem, idCuenta, monto) VALUES ("
										+ pago.id	+ ", "
										+ cuentaOrigen.nItem				+ ", "
										+ cuentaOrigen.idCuenta	+ ", "
										+ cuentaOrigen.monto		+ ")"
							);
		}

		// insert y update cuentas pagadoras
				AccountActivityDao.postPagoCDetails(session, pago);

		// actualizar pagadoras de cuentas anteriores
		final Vector idsCuentas = pagoAnterior.idsCuentas();

		// pagoAnterior holds the accounts from before the update. Refreshing those together with pago's also
		// covers accounts the pago no longer uses.
		Util.addMissing(idsCuentas, pago.idsCuentas());

		// Example: old accounts [3, 5] and new accounts [5, 8] refresh 3, 5 and 8, each once.
		for (int i=0; i<idsCuentas.size(); i++) {
			OwnAccountDao.updateBalance(session, ((Integer) idsCuentas.get(i)).intValue());
		}
	}

	/**
	 * Sets or clears fechaCobro on each listed CH or VV pago, then refreshes once the balance of
	 * each account those pagos drew from. Requires 1209, or 1210 within the 7-day limits. All
	 * changes commit together.
	 */
	public void setFechaCobro(
		DbSession	session,
		Vector		idsPago,
		DateValue	fechaCobro
		) throws AppException {

		try {
			DbHelper.beginTransaction(session);
			Permisos.checkAccess(session, 0);

			// validar permisos
			final DateValue fechaLimite = DateFormatter.addDays(new DateValue(), -7);
			boolean sinRestriccion;
			// sinRestriccion true lets any fechaCobro be set or cleared. Under 1210, both the new date and any
			// existing fechaCobro must be no earlier than 7 days ago. A null fechaCobro clears the date.
			if (Permisos.hasPermission(session, 1209))				// MODIFICAR FECHA COBRO DE TODOS
				sinRestriccion = true;
			else if (	Permisos.hasPermission(session, 1210))
			{												// MODIFICAR FECHA COBRO HASTA 7 DIAS ATRÁS
				// Example: under 1210, a fechaCobro from 10 days ago throws here, before any pago
				// is read.
				if ((fechaCobro != null)&&(fechaCobro.compare(fechaLimite) < 0))
					throw new AppException(
					"No tiene permiso para marcar fecha cobro más allá de 7 días atrás");
				sinRestriccion = false;
			}
			else
				throw new AppException(
				"No tiene permiso para marcar fecha cobro de cheques emitidos");

			final Vector idsCuentas = new Vector();
			for (int i=0; i<idsPago.size(); i++) {
				final int idPago  = ((Integer) idsPago.get(i)).intValue();
				// verificar tipo y fecha cobro
				final DataTable dt = DbHelper.queryTable(session,
					"SELECT tipo, fechaCobro FROM PagoC WHERE id="+idPago
				);
				if (dt.rowCount() == 0)
					throw new AppException(
						"El Pago de ID "	+ idPago +
											" YA NO EXISTE"
					);
				// Concatenation with "" turns a null tipo into "null", which then fails the CH/VV
				// test.
				final String tipo = ""+ dt.getValue(0,0);
				if (!tipo.equals("CH") && !tipo.equals("VV"))
					throw new AppException(
						"El Pago de ID "	+ idPago +
											" YA NO EXISTE o (ya) no es un cheque ni un vale vista."
					);
				// Under 1210, a pago whose stored fechaCobro is older than 7 days cannot be
				// changed or cleared, even to a recent date.
				if (sinRestriccion == false) {
					final DateValue fechaCobroPrevia = dt.getDate(0,1);
					if (fechaCobroPrevia != null && fechaCobroPrevia.compare(fechaLimite) < 0)
						throw new AppException(
							"No tiene permiso para marcar/quitar fecha cobro"
								+ " de más allá de 7 días atrás"
						);
				}
				// poner fecha cobro
				if (fechaCobro != null)	// poner fecha
					DbHelper.executeUpdate(session,
						"UPDATE PagoC SET fechaCobro='"	+ fechaCobro.toSqlString()	+ "'"	+
						" WHERE id="	+ idPago
					);
				else {	// quitar fecha
					DbHelper.executeUpdate(session,
						"UPDATE PagoC SET fechaCobro=NULL"	+
						" WHERE Id="	+ idPago
					);
				}
				// guardar cuenta pagadora, para actualizarla
				final DataTable dt2 = DbHelper.queryTable(session,
					"SELECT idCuenta FROM CuentaOrigenPago WHERE idPago="	+ idPago
				);
				// Util.contains keeps each account once, so an account shared by several pagos is
				// refreshed only once below.
				for (int j=0; j<dt2.rowCount(); j++) {
					final int idCuenta = dt2.getInt(j,0);
					if (!Util.contains(idCuenta, idsCuentas))
						idsCuentas.add(new Integer(idCuenta));
				}
			}
			// actualizar pagadoras
			for (int i=0; i<idsCuentas.size(); i++)
				OwnAccountDao.updateBalance(session, ((Integer) idsCuentas.get(i)).intValue());

			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Lists the provider's open notas de crédito that still have balance, oldest first. The type
	 * is shown as an abbreviation and the saldo as monto minus montoPagado.
	 */
	public DataTable getNotasCCPendientes(
		DbSession	session,
		int			idProveedor
		) throws AppException {

		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);

			DataTable dt = DbHelper.queryTable(session,
				"SELECT a.idDoc, a.tipo, a.fechaEmision, a.numero, "					+
					"a.monto, a.monto-a.montoPagado, a.facturas "					+
				"FROM NotaCC a "																						+
				"WHERE a.idProveedor="						+ idProveedor	+ " "			+
					  "AND a.cancelada=0 "														+
					  "AND a.monto>a.montoPagado "										+
				"ORDER BY a.fechaEmision, a.tipo, a.numero"
			);

			// The type code is kept as a hidden copy; once idDoc is hidden, the type sits at
			// column 0 and is replaced by its abbreviation.
			dt.copyToHidden(1, "tipoDoc");
			dt.hideColumn(0, "idDoc");
			for (int i=0; i<dt.rowCount(); i++)
				dt.setValue(i, 0,
					(Object) DocumentType.getAbbreviation(dt.getInteger(i,"tipoDoc").intValue())
				);

			dt.setHeaders(new String[] { "Doc.", "Fecha Emisión",
				"Número", "Monto", "Saldo", "Facturas ref."});
			// Once idDoc is hidden, the visible columns are type, date, number, monto, saldo and
			// facturas, so 2, 3 and 4 are the number and the two amounts.
			dt.setNumericColumns(new int[] { 2, 3, 4 });

			DbHelper.endRead(session);

			return dt;
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

}
