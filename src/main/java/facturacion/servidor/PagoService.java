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

public class PagoService {

	/**
	 * Sets pagoRet on each listed document. Any tipo that is neither factura de compra nor nota de
	 * débito is written to BoletaHC. selectDocsPendingPago lists from these tables only rows with
	 * pagoRet=0.
	 */
	public void setPagoRet(
		DbSession	as,
		Vector		ajt,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 0);

			for (int i=0; i<ajt.size(); i++) {
				DocumentRef rnd = (DocumentRef) ajt.get(i);
				if (DocumentType.isFacturaCompra(rnd.tipo)) {
					DbHelper.executeUpdate(as,
						"UPDATE FacturaC SET pagoRet="		+ ai +
						" WHERE numero="				+ rnd.numero  +
						" AND tipo="					+ rnd.tipo  +
						" AND idProveedor="			+ rnd.idProveedor
					);
				}
				else if (DocumentType.isNotaDebito(rnd.tipo)) {
					DbHelper.executeUpdate(as,
						"UPDATE NotaDC SET pagoRet="		+ ai +
						" WHERE numero="				+ rnd.numero  +
						" AND tipo="					+ rnd.tipo  +
						" AND idProveedor="			+ rnd.idProveedor
					);
				}
				else {
					DbHelper.executeUpdate(as,
						"UPDATE BoletaHC SET pagoRet="	+ ai +
						" WHERE numero="				+ rnd.numero  +
						" AND tipo="					+ rnd.tipo  +
						" AND idProveedor="			+ rnd.idProveedor
					);
				}
			}

			DbHelper.commit(as);
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	public Vector listPagoIdsByNota(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			final Vector jt = selectPagoIdsByNota(as, ai);

			DbHelper.endRead(as);

			return jt;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	static Vector selectPagoIdsByNota(
		DbSession	as,
		int			ai
		) throws SQLException {

		return DbHelper.queryColumn(as,
			"SELECT id FROM PagoC"	+
			" WHERE idDocNC="		+ ai +
			" ORDER BY id"
		);
	}

	public int checkPagoState(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			// Read-only: evaluatePagoState is called without deletion.
			final int i = evaluatePagoStateReadOnly(as, ai);

			DbHelper.endRead(as);

			return i;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	/** Evaluates the cancellation state of a pago from current DB content, with no side effects. */
	static int evaluatePagoStateReadOnly(
		DbSession	as,
		int			ai
		) throws AppException, SQLException {

		return evaluatePagoState(as, ai, false);
	}

	/**
	 * Returns SIN_PAGOS when no pago references document ai, DESCONTAR when any of them also
	 * covers another document, and BORRAR otherwise. With ab true, the BORRAR case also deletes
	 * every such pago through deletePagoById and its checks.
	 */
	static int evaluatePagoState(
		DbSession	as,
		int			ai,
		boolean		ab
		) throws AppException, SQLException {

		final Vector jt = loadPagosByDoc(as, ai);

		if (jt.size() == 0)
			return Payment.SIN_PAGOS;	// no hay pagos para el documento

		boolean lb = false;

		for (int i=0; i<jt.size(); i++) {
			Payment lp = (Payment) jt.get(i);
			for (int j=0; j<lp.detalles.size(); j++) {
				DetallePago ldp = (DetallePago) lp.detalles.get(j);
				// A detail on a different document means the pago also settles something else, so
				// it cannot simply be deleted. Details on a sobrante document do not count. The
				// break leaves only the inner loop, but lb stays true.
				if (ldp.idDoc!=ai && !existsSobrante(as, ldp.idDoc)) {	// if more than 1 facturas (except docIds in sobrantes table)
					lb = true;
					break;
				}
			}
		}

		if (lb)
			// D E S C O N T A R
			return Payment.DESCONTAR;
		else {

			// B O R R A R
			if (ab) for (int i=0; i<jt.size(); i++) {
				Payment lp = (Payment) jt.get(i);
				deletePagoById(as, lp.id);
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
		DbSession	as,
		int			idPago,
		int			idDocOrigen,
		long		numeroDestino,
		int			tipoDestino,
		BigDecimal	montoOrigen,
		BigDecimal	montoDestino,
		BigDecimal	montoSobrante
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 0);

			Payment lp = loadPago(as, idPago);
			if (lp == null)
				throw new AppException(
						"El Pago de Id "	+ idPago + " YA NO EXISTE.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			else if (lp.idGasto != 0)
				throw new AppException(
						"El pago corresponde a un GASTO.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);

			DocumentRef rnd = DteImporter.queryPurchaseDocument(as, idDocOrigen);
			DocumentRef rnd2 = DteImporter.queryPurchaseDocumentByKey(as, numeroDestino, tipoDestino, lp.idProveedor);

			if (rnd == null)
				throw new AppException(
						"YA NO EXISTE la " + DocumentType.getAbbreviation(rnd.tipo) +
						" N°" + rnd.numero + "\n"  +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			else if (rnd2 == null)
				throw new AppException(
						"YA NO EXISTE la " + DocumentType.getAbbreviation(tipoDestino) +
						" N°" + numeroDestino + ".\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			else if (lp.idProveedor != rnd2.idProveedor)
				throw new AppException(
					"Ha seleccionado documentos de DISTINTO PROVEEDOR."
				);

			DetallePago ldp = lp.getDetalle(rnd.idDoc);
			if (ldp == null)
				throw new AppException(
						"YA NO EXISTE el Pago indicado o se ha modificado.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);

			// compareTo treats 100 and 100.00 as equal. An applied amount equal to the whole
			// detail removes the detail.
			if (montoOrigen.compareTo(ldp.monto)==0) {	// QUITO LA RELACION A LA FACTURA
				DbHelper.executeUpdate(as,
					"DELETE FROM DetallePagoC WHERE idPago="	+ lp.id +
					" AND idDoc="						+ rnd.idDoc
				);
			}
			else if (montoOrigen.compareTo(ldp.monto)>=0)	// pago mayor, no esta contemplado
				throw new AppException(
						"YA NO EXISTE el Pago indicado o se ha modificado.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			else {
				// Partial removal. Example: detail 800, montoOrigen 300 leaves 500 on the origin
				// document.
				BigDecimal cb3 = ldp.monto.subtract(montoOrigen);
				// nuevo monto PARCIAL el documento A
				DbHelper.executeUpdate(as,
					"UPDATE DetallePagoC SET monto="		+ cb3 +
					" WHERE idPago="				+ lp.id +
					" AND idDoc="					+ ldp.idDoc
				);
			}

			// -------- ACTUALIZAR MONTOS PAGADOS DE FACTURA ORIGEN
			if (DocumentType.isOrdenCompra(rnd.tipo))
				DbHelper.executeUpdate(as,
					"UPDATE OrdenCompra SET montoPagado=montoPagado-" + montoOrigen +
					", cancelada=0"									  +
					" WHERE idDoc="									+ rnd.idDoc
				);
			else if (DocumentType.isFacturaCompra(rnd.tipo))
				DbHelper.executeUpdate(as,
					"UPDATE FacturaC SET montoPagado=montoPagado-" + montoOrigen +
					", cancelada=0"									  +
					" WHERE idDoc="									+ rnd.idDoc
				);
			else if (DocumentType.isNotaDebito(rnd.tipo))
				DbHelper.executeUpdate(as,
					"UPDATE NotaDC SET montoPagado=montoPagado-" + montoOrigen +
					", cancelada=0"									  +
					" WHERE idDoc="									+ rnd.idDoc
				);
			else if (rnd.tipo == DocumentType.SOBRANTE)
				DbHelper.executeUpdate(as,
					"UPDATE SobrantePagoC SET montoPagado=montoPagado-" + montoOrigen +
					" WHERE idDoc="									+ rnd.idDoc
				);

			// ---------- ACTUALIZAR MONTOS PAGADOS DE FACTURA DESTINO
			int i4 = 0;

			if (DocumentType.isOrdenCompra(tipoDestino)) {
				// VERIFICAR QUE AÚN TIENE SALDO
				final DataTable dt = DbHelper.queryTable(as,
					"SELECT montoPagado FROM OrdenCompra" +
					" WHERE idDoc="					+ rnd2.idDoc
				);
				BigDecimal mp2f2 = dt.getBigDecimal(0,0);
				// Rejects when montoPagado plus montoDestino would exceed the destination's monto.
				// Example: monto 1000 and montoPagado 700 with montoDestino 400 gives 1100 and throws.
				// montoDestino 300 reaches 1000, so the update below sets cancelada=1.
				if (mp2f2.add(montoDestino).compareTo(rnd2.monto)>0)
					throw new AppException(
							"La " + DocumentType.getName(tipoDestino) + " destino "+
							"YA NO TIENE el mismo saldo.\n"		+
							"Ud. está trabajando con información no actualizada.\n" +
							"Por favor repita la operación desde el principio."
						);
				DbHelper.executeUpdate(as,
					"UPDATE OrdenCompra SET montoPagado=montoPagado+"	+ montoDestino 	   +
					" WHERE idDoc="									+ rnd2.idDoc
				);

				i4 = DbHelper.executeUpdate(as,
					"UPDATE OrdenCompra SET cancelada=1"						  +
					" WHERE idDoc="												+ rnd2.idDoc +
					" AND montoPagado>=monto"
				);
			}
			else if (DocumentType.isFacturaCompra(tipoDestino)) {
				final DataTable dt = DbHelper.queryTable(as,
					"SELECT montoPagado FROM FacturaC" +
					" WHERE idDoc="					+ rnd2.idDoc
				);
				BigDecimal mp2f2 = dt.getBigDecimal(0,0);
				if (mp2f2.add(montoDestino).compareTo(rnd2.monto)>0)
					throw new AppException(
							"La " + DocumentType.getName(tipoDestino) + " destino "+
							"YA NO TIENE el mismo saldo.\n"		+
							"Ud. está trabajando con información no actualizada.\n" +
							"Por favor repita la operación desde el principio."
						);
				DbHelper.executeUpdate(as,
					"UPDATE FacturaC SET montoPagado=montoPagado+"	+ montoDestino 	   +
					" WHERE idDoc="									+ rnd2.idDoc
				);

				i4 = DbHelper.executeUpdate(as,
					"UPDATE FacturaC SET cancelada=1"						  +
					" WHERE idDoc="												+ rnd2.idDoc +
					" AND montoPagado>=monto"
				);
			}
			else if (DocumentType.isNotaDebito(tipoDestino)) {
				// VERIFICAR QUE AÚN TIENE SALDO
				final DataTable dt = DbHelper.queryTable(as,
					"SELECT montoPagado FROM NotaDC"	+
					" WHERE idDoc="					+ rnd2.idDoc
				);
				BigDecimal mp2f2 = dt.getBigDecimal(0,0);
				if (mp2f2.add(montoDestino).compareTo(rnd2.monto)>0)
					throw new AppException(
							"La " + DocumentType.getName(tipoDestino) + " destino "+
							"YA NO TIENE el mismo saldo.\n"		+
							"Ud. está trabajando con información no actualizada.\n" +
							"Por favor repita la operación desde el principio."
						);
				DbHelper.executeUpdate(as,
					"UPDATE NotaDC SET montoPagado=montoPagado+"	+ montoDestino 	   +
					" WHERE idDoc="									+ rnd2.idDoc
				);

				i4 = DbHelper.executeUpdate(as,
					"UPDATE NotaDC SET cancelada=1"						  +
					" WHERE idDoc="												+ rnd2.idDoc +
					" AND montoPagado>=monto"
				);
			}

			// SI NO EXISTE LA COMPRA DESTINO EN EL PAGO, AGREGAR UN DETALLE PAGO POR EL MONTO
			if (lp.getDetalle(rnd2.idDoc)!=null)
				DbHelper.executeUpdate(as,
					"UPDATE DetallePagoC SET monto=monto+" + montoDestino +
					" WHERE idPago="							+ lp.id +
					" AND idDoc="								+ rnd2.idDoc
				);
			else
				DbHelper.executeUpdate(as,
					"INSERT INTO DetallePagoC (idPago, idDoc, monto) "	+
					"VALUES ("													+
					lp.id		+ ","											+
					rnd2.idDoc	+ ","											+
					montoDestino			+
					")"
				);

			// ------- ACTUALIZAR DETALLEPAGO (E IGNORAR INTENT SI FALLA UPDATE FACTURA)
			if (montoSobrante.compareTo(BigDecimal.ZERO)==0) {	// NO HAY DIF. A FAVOR, IGNORAR SOBRANTE NUEVO
				// NADA.
			}
			else if (i4 == 0) {	// SI FALLÓ UPDATE DE COBRANZA, ABANDONAR REGISTRACION DE SOBRANTE NUEVO
				// i4 is the number of rows the cancelada=1 update touched. A surplus montoSobrante is
				// therefore accepted only when this transfer left the destination fully paid. A
				// destination that is not an orden de compra, factura or nota de débito leaves i4
				// at 0.
				throw new AppException(
						"YA NO EXISTE el Pago indicado o se ha modificado.\n" +
						"Ud. está trabajando con información no actualizada.\n" +
						"Por favor repita la operación desde el principio."
					);
			}
			else {	// PONIENDO SOBRANTE NUEVO
				// The surplus goes to the provider's sobrante document. If this pago already has a
				// detail for it, that detail is increased rather than a second one inserted.
				final int i5 = selectSobrantePagoId(as, lp.idProveedor);
				final DataTable dt2 = DbHelper.queryTable(as,
					"SELECT a.idDoc FROM DetallePagoC a"		+
					" WHERE a.idDoc="	+ i5				+
					" AND a.idPago="						+ lp.id
				);
				if (dt2.rowCount() > 0)	{// YA EXISTE EL SOBRANTE ANTERIOR EN PAGO, AUMENTARLO
					DbHelper.executeUpdate(as,
						"UPDATE DetallePagoC SET monto=monto+" + montoSobrante +
						" WHERE idPago="							+ lp.id +
						" AND idDoc="								+ i5
					);
				}
				else	{// NO EXISTE, CREARLO
					DbHelper.executeUpdate(as,
						"INSERT INTO DetallePagoC (idPago, idDoc, monto) "	+
						"VALUES ("													+
						lp.id		+ ","											+
						i5				+ ","										+
						montoSobrante													+
						")"
					);
				}
			}

			DbHelper.commit(as);
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	public void renumberPago(
		DbSession	as,
		int			idPago,
		int			idPagoNuevo
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 0);

			// The target id must be free. The check and the update run in the same transaction.
			if (DbHelper.exists(as,
					"SELECT id FROM PagoC WHERE id="+idPagoNuevo))
				throw new AppException(
					"YA EXISTE un Pago registrado con Id "+idPagoNuevo);

			DbHelper.executeUpdate(as,
				"UPDATE PagoC SET id="	+ idPagoNuevo +
				" WHERE id="		+ idPago
			);

			DbHelper.commit(as);
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	public void setNotaCCCancelled(
		DbSession	as,
		Vector		ajt,
		boolean		ab
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 0);

			applyNotaCCCancel(as, ajt, ab);

			DbHelper.commit(as);
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	/**
	 * With ab true, only notas with monto>0 are closed, so unvalued notas stay open. With ab
	 * false, a nota is reopened only while its PagoC discounts are below its monto. This fills in
	 * rnd.monto and rnd.idDoc on the caller's objects.
	 */
	static void applyNotaCCCancel(
		DbSession	as,
		Vector		ajt,
		boolean		ab
		) throws AppException, SQLException {

		for (int i=0; i<ajt.size(); i++) {
			DocumentRef rnd = (DocumentRef) ajt.get(i);
			if (ab) DbHelper.executeUpdate(as,
				"UPDATE NotaCC SET cancelada=1"		+
				" WHERE numero="		+ rnd.numero		+
				" AND tipo="			+ rnd.tipo		+
				" AND idProveedor="	+ rnd.idProveedor		+
				" AND monto>0"
			);
			else	{	// VOLVER A DEJAR CANCELADA=0 SI EL MONTO PAGADO ES MENOR AL TOTAL
				final DataTable dt = DbHelper.queryTable(as,
					"SELECT monto, idDoc FROM NotaCC"	+
					" WHERE numero="		+ rnd.numero		+
					" AND tipo="			+ rnd.tipo		+
					" AND idProveedor="	+ rnd.idProveedor
				);
				if (dt.rowCount() == 0)
					throw new AppException(
						"YA NO EXISTE la "	+
						DocumentType.getName(rnd.tipo)	+
						" N°"			+ rnd.numero
					);
				rnd.monto = new BigDecimal(dt.getString(0,0));
				rnd.idDoc = dt.getInt(0,1);
				final long ln2 = DbHelper.queryTable(as,
					"SELECT monto FROM PagoC"		+
					" WHERE idDocNC="	+ rnd.idDoc
				).sumLong(0);
				// longValue drops any decimals of monto. Example: monto 5000 with discounts of
				// 3000 is reopened, while 5000 is refused.
				if (ln2 >= rnd.monto.longValue())
					throw new AppException(
						"No puede hacer esto puesto que el monto total de la "	+
						DocumentType.getName(rnd.tipo)	+
						" N°"			+ rnd.numero +
						" ya se rebajó de facturas."
					);
				DbHelper.executeUpdate(as,
					"UPDATE NotaCC SET cancelada=0"		+
					" WHERE numero="		+ rnd.numero		+
					" AND tipo="			+ rnd.tipo		+
					" AND idProveedor="	+ rnd.idProveedor
				);
			}
		}
	}

	public Vector listDocsPendingPago(
		DbSession	as,
		int			ai,
		boolean		ab,
		boolean		ab2
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			final Vector jt = selectDocsPendingPago(as, ai, ab, ab2);

			DbHelper.endRead(as);

			return jt;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	/**
	 * ls unites FacturaC, NotaDC, FacturaCC and BoletaHC, with BoletaHC reporting Liquido as its
	 * monto. ls2 holds ordenes de compra with a number and no factura linked through DocRelOC,
	 * either directly or through a guía. A UNION takes its column names from the first SELECT, so
	 * every branch keeps the same aliases and column count. MontoPagado and FechaEmision are read
	 * by those unaliased names.
	 */
	static Vector selectDocsPendingPago(
		DbSession	as,
		int			ai,
		boolean		ab,
		boolean		ab2
		) throws SQLException {

		final Vector jt = new Vector();
		String ls =
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, "	 +
				"FechaVencimiento AS A_FECHAVENCIMIENTO, "										 +
				"Monto AS A_MONTO, MontoInteres AS A_MONTOINTERES, MontoPagado, "				 +
				"MontoPagadoInteres AS A_MONTOPAGADOINTERES "									 +
				"FROM FacturaC "																 +
				"WHERE IdProveedor="		+ ai					+ " "	   +
				"AND Cancelada=0 "			+ "AND pagoRet=0 "							+ "UNION ALL "				+
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, " +
				"FechaVencimiento AS A_FECHAVENCIMIENTO, "										 +
				"Monto AS A_MONTO, MontoInteres AS A_MONTOINTERES, MontoPagado, "				 +
				"MontoPagadoInteres AS A_MONTOPAGADOINTERES "									 +
				"FROM NotaDC "																	 +
				"WHERE IdProveedor="		+ ai					+ " "	   +
				"AND cancelada=0 "			+ "AND pagoRet=0 "	+ "AND monto>0 "	+ "UNION ALL "				+
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, " +
				"FechaVencimiento AS A_FECHAVENCIMIENTO, "										 +
				"Monto AS A_MONTO, MontoInteres AS A_MONTOINTERES, MontoPagado, "				 +
				"MontoPagadoInteres AS A_MONTOPAGADOINTERES "									 +
				"FROM FacturaCC "																+
				"WHERE IdProveedor="		+ ai					+ " "	   +
				"AND Cancelada=0 "			+ "AND Anulada=0 "		+ "UNION ALL "				+
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, "	   +
				"FechaVencimiento AS A_FECHAVENCIMIENTO, "										 +
				"Liquido AS A_MONTO, MontoInteres AS A_MONTOINTERES, MontoPagado, "				 +
				"MontoPagadoInteres AS A_MONTOPAGADOINTERES "									 +
				"FROM BoletaHC "																+
				"WHERE IdProveedor="	+ ai							 +
				" AND Cancelada=0 AND pagoRet=0 ";
		// OrdenCompra has no due date or interest, so FechaEmision and zeros fill those columns to
		// line up with the union.
		String ls2 =
			"SELECT IdDoc AS A_IDDOC, Tipo AS A_TIPO, Numero AS A_NUMERO, FechaEmision, "	   +
				"FechaEmision AS A_FECHAVENCIMIENTO, "											 +
				"Monto AS A_MONTO, 0 AS A_MONTOINTERES, MontoPagado, "							 +
				"0 AS A_MONTOPAGADOINTERES "													 +
				"FROM OrdenCompra "																 +
				"WHERE IdProveedor="		+ ai				 + " "			+
				"AND Cancelada=0 "			+ "AND numero>0 "	+ "AND numero NOT IN "		  +
				"(SELECT a.nDoc "																 +
				 "FROM DocRelOC a, FacturaC b "													+
				 "WHERE a.idDocRel=b.idDoc) "	+ "AND numero NOT IN "									  +
				"(SELECT a.nDoc "																 +
				 "FROM DocRelOC a, GuiaC b, FaGuiC c "										   +
				 "WHERE a.idDocRel=b.idDoc "													   +
				 "AND b.numero=c.nDocG "	+ "AND b.tipo=c.tipoDocG "			+ "AND b.idProveedor=c.idProveedorG) ";
		// ab alone gives documents only, ab2 without ab gives ordenes only, and neither gives
		// both. Both strings end in a space so ORDER BY can be appended directly.
		if (ab) {
			ls2 = ls;
		}
		else	{
			// solo ordenes de compra si ab2, si no todos
			if (!ab2) {
				ls += " UNION ALL " + ls2;
				ls2 = ls;
			}
		}
		ls2 += "ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO";

		final Statement lstm = DbHelper.createStatement(as);
		final ResultSet lrs = lstm.executeQuery(ls2);

		while (lrs.next()) {
			PendingDocument lrnd = new PendingDocument();
			lrnd.idDoc = lrs.getInt("A_IDDOC");
			lrnd.tipo = lrs.getInt("A_TIPO");
			lrnd.numero = lrs.getLong("A_NUMERO");
			lrnd.idProveedor = ai;
			lrnd.fechaEmision = DateValue.fromResultSet(lrs, "FechaEmision");
			lrnd.fechaVencimiento = DateValue.fromResultSet(lrs, "A_FECHAVENCIMIENTO");
			lrnd.monto = lrs.getBigDecimal("A_MONTO");
			lrnd.montoInteres = lrs.getBigDecimal("A_MONTOINTERES");
			lrnd.montoPagado = lrs.getBigDecimal("MontoPagado");
			lrnd.montoPagadoInteres = lrs.getBigDecimal("A_MONTOPAGADOINTERES");
			jt.add(lrnd);
		}
		lstm.close();

		return jt;
	}

	public int getSobrantePagoId(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			final int i = selectSobrantePagoId(as, ai);

			DbHelper.endRead(as);

			return i;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	static int selectSobrantePagoId(
		DbSession	as,
		int			ai
		) throws SQLException {

		final Statement lstm = DbHelper.createStatement(as);

		final ResultSet lrs = lstm.executeQuery(
			"SELECT IdDoc FROM SobrantePagoC"	+
			" WHERE IdProveedor="			+ ai
		);

		// The result of next() is not tested. With no SobrantePagoC row for the provider, getInt
		// has no current row and JDBC throws SQLException. With several rows, whichever comes
		// first is used.
		lrs.next();
		int li = lrs.getInt("IdDoc");

		lstm.close();

		return li;
	}

	static boolean existsSobrante(
		DbSession	as,
		int			ai
		) throws SQLException {

		final Statement lstm = DbHelper.createStatement(as);

		boolean b =	lstm.executeQuery(
			"SELECT idDoc FROM SobrantePagoC"	+
			" WHERE idDoc="					+ ai
		).next();

		lstm.close();

		return b;
	}

	static int selectAdelantoId(
		DbSession	as,
		int			ai
		) throws SQLException {

		final Statement stm = DbHelper.createStatement(as);
		final ResultSet lrs = stm.executeQuery(
			"SELECT IdDoc FROM AdelantoC"	+
			" WHERE IdProveedor="			+ ai
		);
		// Same shape as selectSobrantePagoId: no row makes getInt throw SQLException, and several
		// rows yield the first returned.
		lrs.next();
		int li = lrs.getInt("IdDoc");
		stm.close();
		return li;
	}

	/**
	 * Returns null when the pago does not exist and "" when it has no details.
	 */
	public String getPagoDocsLabel(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginRead(as);

			final DataTable dt = DbHelper.queryTable(as,
				"SELECT monto, tipoMoneda FROM PagoC WHERE id="+ai
			);
			String ls = null;
			if (dt.rowCount() != 0)
				ls = buildPagoDocsLabel(as, ai, dt.getBigDecimal(0,0), dt.getInt(0,1));

			DbHelper.endRead(as);

			return ls;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	static String buildPagoDocsLabel(
		DbSession	as,
		int			ai,
		BigDecimal	cn,
		int			ai2
		) throws SQLException {

		final DataTable dt = DbHelper.queryTable(as,
			"SELECT b.nDoc, b.tipoDoc, a.monto, b.monto "	+
			"FROM DetallePagoC a, DTC b "								+
			"WHERE a.idDoc=b.id "	+ "AND a.idPago="	+ ai
		);
		String ls = "";
		if (dt.rowCount() == 0)
			return ls;

		for (int i=0; i<dt.rowCount(); i++) {
			final int ln = dt.getInt(i,0);
			final int li2 = dt.getInt(i,1);
			if (li2 == DocumentType.SOBRANTE)
				continue;
			final BigDecimal cn2 = dt.getBigDecimal(i,2);
			// The applied amount is left out when the pago total equals the document's monto or
			// the amount applied to it. Example: a 1000 pago on one 1000 document shows no amount,
			// while a 1000 pago split 600/400 shows both amounts, formatted in the pago's
			// tipoMoneda.
			if (cn.compareTo(dt.getBigDecimal(i,3))==0 || cn.compareTo(cn2)==0)
				ls += DocumentType.getAbbreviation(li2)+ln+", ";
			else
				ls +=	DocumentType.getAbbreviation(li2)+ln + "($" + Util.formatMonto(cn2, ai2) + "), ";
		}

		// Removes the ", " after the last entry.
		return ls.length() == 0 ? ls : ls.substring(0, ls.length()-2);
	}

	public DataTable getPagoDetalleTable(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			final DataTable dt = DbHelper.queryTable(as,
				"SELECT c.tipoDoc, c.nDoc, c.fechaEmision, "	+
					"c.monto, b.monto "							+
				"FROM PagoC a, DetallePagoC b, DTC c "	+
				"WHERE a.id=b.idPago AND b.idDoc=c.id " +
				"AND a.id="	+ ai	+ " "	+
				"ORDER BY c.id"
			);

			dt.copyToHidden(0, "tipoDoc");

			for (int i=0; i<dt.rowCount(); i++) {
				// The type is read before column 0 is overwritten with its name.
				final int ln = dt.getInteger(i,"tipoDoc");
				dt.setValue(i,0, (Object) DocumentType.getName(ln));

				if (ln == DocumentType.SOBRANTE) {
					dt.setValue(i,1, (Object) "");
					dt.setValue(i,2, (Object) "");
					dt.setValue(i,3, (Object) "");
				}
			}

			dt.setHeaders(new String[] { "Doc.", "Número", "Fecha emisión", "Monto", "Pago"});
			dt.setNumericColumns(new int[] { 3, 4 });

			DbHelper.endRead(as);

			return dt;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	public void registerPagoFromDocs(
		DbSession				as,
		Vector					documentos,
		String					comentario,
		DateValue				fecha,
		int						idCuenta
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 1201);

			final BankAccount lca = OwnAccountDao.loadById(as, idCuenta);

			if (lca == null)
				throw new AppException("YA NO EXISTE la cuenta indicada.");
			else if (lca.tipo != 3)
				throw new AppException("La cuenta para facturas históricas debe ser bancaria.");
			else {
				final Vector jt = new Vector(),
						jt2 = new Vector(),
						jt3 = new Vector();

				for	(int i=0; i<documentos.size(); i++) {
					DocumentRef rnd = (DocumentRef) documentos.get(i);
					if (DocumentType.isFacturaCompra(rnd.tipo)) {
						final DataTable dt = DbHelper.queryTable(as,
							"SELECT monto-montoPagado, idDoc FROM FacturaC"	+
							" WHERE numero="				+ rnd.numero	+
							" AND tipo="					+ rnd.tipo	+
							" AND idProveedor="			+ rnd.idProveedor
						);
						if (dt.rowCount() == 0)
							throw new AppException("YA NO EXISTE una "			+
								DocumentType.getName(rnd.tipo)	+ " N°"	+
								rnd.numero								+ " seleccionada"
							);
						jt.add(dt.getBigDecimal(0,0));
						rnd.idDoc = dt.getInt(0,1);
						jt2.add(new Integer(rnd.idProveedor));
					}
					else if (DocumentType.isBoletaHonorarios(rnd.tipo)) {
						final DataTable dt = DbHelper.queryTable(as,
							"SELECT liquido-montoPagado, idDoc FROM BoletaHC"	+
							" WHERE numero="				+ rnd.numero	+
							" AND tipo="					+ rnd.tipo	+
							" AND idProveedor="			+ rnd.idProveedor
						);
						if (dt.rowCount() == 0)
							throw new AppException("YA NO EXISTE una "			+
								DocumentType.getName(rnd.tipo)	+ " N°"	+
								rnd.numero								+ " seleccionada"
							);
						jt.add(dt.getBigDecimal(0,0));
						rnd.idDoc = dt.getInt(0,1);
						jt2.add(new Integer(rnd.idProveedor));
					}
					else if (DocumentType.isNotaDebito(rnd.tipo)) {
						final DataTable dt = DbHelper.queryTable(as,
							"SELECT monto-montoPagado, idDoc FROM NotaDC"	+
							" WHERE numero="				+ rnd.numero	+
							" AND tipo="					+ rnd.tipo	+
							" AND idProveedor="			+ rnd.idProveedor
						);
						if (dt.rowCount() == 0)
							throw new AppException("YA NO EXISTE una "			+
								DocumentType.getName(rnd.tipo)	+ " N°"	+
								rnd.numero								+ " seleccionada"
							);
						jt.add(dt.getBigDecimal(0,0));
						rnd.idDoc = dt.getInt(0,1);
						jt2.add(new Integer(rnd.idProveedor));
					}
					else if (DocumentType.isNotaCredito(rnd.tipo)) {
						final DataTable dt = DbHelper.queryTable(as,
							"SELECT monto-montoPagado, idDoc FROM NotaCC"	+
							" WHERE numero="				+ rnd.numero	+
							" AND tipo="					+ rnd.tipo	+
							" AND idProveedor="			+ rnd.idProveedor
						);
						if (dt.rowCount() == 0)
							throw new AppException("YA NO EXISTE una "			+
								DocumentType.getName(rnd.tipo)	+ " N°"	+
								rnd.numero								+ " seleccionada"
							);
						// Notas de crédito are not paid in a pago. They are collected in jt3 and
						// closed with cancelada=1 after every pago has been inserted.
						jt3.add(rnd);
						jt.add(BigDecimal.ZERO);
						rnd.idDoc = dt.getInt(0,1);
						jt2.add(new Integer(0));
					}
				}
				// documentos, jt and jt2 are index-aligned: entry i of each belongs to the same document,
				// so every removal takes the same index from all three. Each pass takes the
				// provider at the head, gathers all of that provider's documents into one "OT"
				// pago and removes them. Notas de crédito carry provider 0 and are only dropped.
				// Example: providers [5, 0, 7, 5] give a pago for 5 with the 1st and 4th
				// documents, then the nota is dropped, then a pago for 7. The caller's documentos is left
				// empty.
				while (jt2.size() != 0) {
					final int li2 = ((Integer) jt2.get(0)).intValue();
					if (li2 <= 0) {
						documentos.remove(0);
						jt2.remove(0);
						jt.remove(0);
						continue;
					}
					final Payment lp = new Payment();
					lp.fecha = fecha;
					lp.tipo = "OT";
					lp.idProveedor = li2;
					lp.comentario = comentario;
					for (int i=0; i<documentos.size(); i++) {
						if (li2 == ((Integer) jt2.get(i)).intValue()) {
							final DocumentRef rnd = (DocumentRef) documentos.get(i);
							final DetallePago ldp = new DetallePago();
							ldp.idDoc = rnd.idDoc;
							ldp.monto = (BigDecimal) jt.get(i);
							lp.detalles.add(ldp);
							lp.monto = lp.monto.add(ldp.monto);
							// y quitar de nuevos vectores
							documentos.remove(i);
							jt2.remove(i);
							jt.remove(i);
							// Steps back so the element shifted into slot i by the removals is not
							// skipped.
							--i;
						}
					}
					final MedioPago lco = new MedioPago();
					lco.idCuenta = lca.id;
					lco.monto = lp.monto;
					lp.cuentasOrigen.add(lco);
					insertPagoRecord(as, lp);
				}
				// E N C E R R A R  N.C.
				applyNotaCCCancel(as, jt3, true);
			}

			DbHelper.commit(as);
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	public int insertPago(
		DbSession	as,
		Payment		ap
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 0);

			// validar grilla
			ap.validar();
			final DateValue ldt = DateFormatter.addDays(new DateValue(), -7);
			// ldt is today minus 7 days. 1201 or 1221 allow any date. Otherwise the pago must be
			// dated today under 1222 or 1223, or no earlier than ldt under 1211. Users with none
			// of these are refused.
			if (Permisos.hasPermission(as, 1201)			||
				Permisos.hasPermission(as, 1221))
			{	// sin restricción de fecha
			}
			else if (	Permisos.hasPermission(as, 1222)
			|| Permisos.hasPermission(as, 1223)	|| Permisos.hasPermission(as, 1211))
			{	// restricción por fecha
				// Throws only when neither the today route nor the 7-day route allows the date.
				if (	(!(Permisos.hasPermission(as, 1222)	|| Permisos.hasPermission(as, 1223))
				|| !ap.fecha.isToday()) &&
						(!Permisos.hasPermission(as, 1211) || ap.fecha.compare(ldt)<0))
					throw new AppException(
							"No tiene permiso para registrar pagos emitidos con esa fecha"
						);
			}
			else
				throw new AppException(
						"No tiene permiso para registrar pagos emitidos."
					);
			insertPagoRecord(as, ap);

			DbHelper.commit(as);

			return ap.id;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	static int insertPagoRecord(
		DbSession	as,
		Payment		ap
		) throws SQLException, AppException {

		if (ap.idUsuarioAg == null)
			ap.idUsuarioAg = as.user;
		final Timestamp lt = new Timestamp();
		ap.fechaRegistro = lt.getDate();	// fecha actual registro
		ap.horaRegistro = lt.getTime();	// hora actual registro

		// The id is the larger of the next PagoC id and CodigoSecuencia.loadIniFolioPagoC.
		ap.id = DbHelper.nextId(as, "PagoC");
		int li = CodigoSecuencia.loadIniFolioPagoC(as);
		if (li > ap.id)
			ap.id = li;

		// Runs before validar and the account-sum check so the amounts it fills in are the ones
		// checked.
		ap.completarMontos();	// calcula monto(s) faltante(s) confirma efectivo
		ap.validar();
		if (ap.montoCuentas().compareTo(ap.monto) > 0)
			throw new AppException(
				"El monto sacado desde cuentas es MAYOR al monto del pago.");

		// verificar cuentas de origen segun tipo seleccionado
		validatePagoAccounts(as, ap);

		// insertar cabecera pago
		if (ap.instrumento == null) {
			DbHelper.executeUpdate(as,
				"INSERT INTO PagoC "		+
				"(Id, Fecha, Monto, tipoMoneda, Tipo, Comentario, "	+
				"IdProveedor, idGasto, idDocNC, idUsuarioAg, fechaRegistro, horaRegistro)"	+
				" VALUES ("												+
				ap.id		+ ",'"						+
				DateFormatter.toSql(ap.fecha)	+ "',"					+
				ap.monto			+ ", "							+
				ap.tipoMoneda				+ ", '"							+
				sqlText(ap.tipo)			+ "','"
										+ sqlText(ap.comentario)				+ "',"	+
				SqlFormat.nullIfZero((long) ap.idProveedor)		+ ","	+
				SqlFormat.nullIfZero((long) ap.idGasto)		+ ","	+
				SqlFormat.nullIfZero((long) ap.idDocNC)		+ ","	+
				"'"																+
				sqlText(ap.idUsuarioAg)				+ "','"						+
				ap.fechaRegistro.toSqlString()		+ "',"						+
				ap.horaRegistro.toSqlValue()		+
				")"
			);
		} else {
			DbHelper.executeUpdate(as,
				"INSERT INTO PagoC "		+
				"(Id, Fecha, Monto, tipoMoneda, Cuenta, Numero, Plaza, Tipo, Comentario, "	+
				"IdProveedor, idGasto, idCuenta, idBancoDest, idUsuarioAg, fechaRegistro, horaRegistro)" +
				" VALUES ("													   +
				ap.id				+ ",'"							+
				DateFormatter.toSql(ap.fecha)			+ "',"						+
				ap.monto					+ ", "								+
				ap.tipoMoneda					+ ", '"							+
				sqlText(ap.instrumento.cuenta)+ "','"						+
				sqlText(ap.instrumento.numero)+ "','"						+
				sqlText(ap.instrumento.plaza)+ "','"						+
				sqlText(ap.tipo)				+ "','"						+
				sqlText(ap.comentario)						+ "',"						+
				SqlFormat.nullIfZero((long)ap.idProveedor)		+ ","							+
				SqlFormat.nullIfZero((long)ap.idGasto)		+ ","							+
				SqlFormat.nullIfZero((long)ap.instrumento.idCuenta)+ ","						+
				SqlFormat.nullIfZero((long)ap.instrumento.idBancoDest)+ ",'"					+
				sqlText(ap.idUsuarioAg)							+ "','"					+
				ap.fechaRegistro.toSqlString()				+ "',"					+
				ap.horaRegistro.toSqlValue()			+
				")"
			);

			// insertar fecha cobro cheque
			if (ap.tipo.equals("CH"))
				DbHelper.executeUpdate(as,
					"UPDATE PagoC"									+
					" SET FechaCheque="		+ "'" + DateFormatter.toSql(ap.instrumento.fechaCheque) + "'" +
					" WHERE Id="			+ ap.id
				);
		}

		// syncNotaCCPagado sums every PagoC row with this idDocNC, and the header row was inserted
		// above, so this pago already counts. Example: nota 1000, earlier pagos 600, this pago 300
		// gives 900, so montoPagado becomes 900 and cancelada stays 0. A pago of 500 would give
		// 1100 and throw before commit is reached.
		if (ap.idDocNC != 0) {
			final DocumentRef lrnd = DteImporter.queryPurchaseDocument(as, ap.idDocNC);
			if (!DocumentType.isNotaCredito(lrnd.tipo))
				throw new AppException(
						"YA NO EXISTE la Nota de Crédito indicada."
					);
			else if (lrnd.idProveedor != ap.idProveedor)
				throw new AppException(
						"El proveedor de la Nota de Crédito NO ES EL MISMO que el del pago. "	+
						"No se puede registrar el pago."
					);
			else if (lrnd.monto.compareTo(BigDecimal.ZERO) == 0)
				throw new AppException(
						"La nota de crédito indicada NO ES VALORIZADA. No puede descontar deuda."
					);
			// -------- Ver si hay suficiente monto y MARCAR X eso CANCELADO
			syncNotaCCPagado(as, ap.idDocNC);
		}

		// insertar cuentas origen pagos
		for (int i=0; i<ap.cuentasOrigen.size(); i++) {
			final MedioPago lco = (MedioPago) ap.cuentasOrigen.get(i);
			DbHelper.executeUpdate(as,
				"INSERT INTO CuentaOrigenPago (idPago, nItem, idCuenta, monto) VALUES ("
										+ ap.id	+ ", "
										+ lco.nItem				+ ", "
										+ lco.idCuenta	+ ", "
										+ lco.monto		+ ")"
							);
		}

		// insertar detalles pagos
		for (int i=0; i<ap.detalles.size(); i++) {
			final DetallePago ldp = (DetallePago) ap.detalles.get(i); ldp.idPago = ap.id;
			AplicacionPagos.aplicarDetallePago(as, ap.idProveedor, ldp);
		}

		// insert y update cuentas pagadoras
		AccountActivityDao.postPagoCDetails(as, ap);

		return ap.id;
	}

	/**
	 * String.valueOf turns null into the text null before escaping.
	 */
	private static String sqlText(Object o) {
		return Util.escapeSql(String.valueOf(o));
	}

	/**
	 * Checks source accounts by tipo. No account may repeat, and more than one needs
	 * admiteVariasCuentas. EF and DEF must sum exactly to monto from caja accounts. OT, CH, VV and
	 * TD must not use caja. TC drops all accounts. Other tipos pass with no account check. The
	 * caller inserts ap.cuentasOrigen afterwards, so a list cleared here writes no
	 * CuentaOrigenPago rows.
	 */
	static void validatePagoAccounts(
			DbSession as,
			Payment ap
		) throws SQLException, AppException {

        final Vector ajt = new Vector<Integer>();
		for (int i=0; i<ap.cuentasOrigen.size(); i++) {
			final MedioPago lco = (MedioPago) ap.cuentasOrigen.get(i);
			ajt.add(lco.idCuenta);
		}
		if (Util.indexOfDuplicate(ajt) != -1)
			throw new AppException(
				"Ha indicado repetida una cuenta."
			);
		if (ap.cuentasOrigen.size() >= 2 && !ap.admiteVariasCuentas())
			throw new AppException(
				"El tipo de pago indicado no admite "	+
				"más de una cuenta de origen.");
		if (ap.tipo.equals("EF") || ap.tipo.equals("DEF")) {
			if (		ap.tipo.equals("EF")
			 && ap.idGasto > 0
			 && GastoDao.hasRendicionFondos(as, ap.idGasto))
			{	// si es un gasto de reposición de fondos permitir no establecer la(s) cuenta(s) de origen
				ap.cuentasOrigen.clear();
			}
			else {
				// verificar que montos cuentas suman monto pago
				if (ap.montoCuentas().compareTo(ap.monto) != 0)
					throw new AppException(
							"El monto sacado desde cajas NO COINCIDE con el monto del pago."
						);
				for (int i=0; i<ap.cuentasOrigen.size(); i++) {
					final MedioPago lco = (MedioPago) ap.cuentasOrigen.get(i);
					final BankAccount lbank = OwnAccountDao.loadById(as, lco.idCuenta);
					// Every source for cash tipos must be a caja account.
					if (!lbank.isCaja())
						throw new AppException(
								"Ha indicado una cuenta de origen equivocada.");
				}
			}
		}
		else if (	ap.tipo.equals("OT") 			|| ap.tipo.equals("CH")
				|| ap.tipo.equals("VV")	|| ap.tipo.equals("TD"))	{
			for (int i=0; i<ap.cuentasOrigen.size(); i++)	{
				final MedioPago lco = (MedioPago) ap.cuentasOrigen.get(i);
				final BankAccount lbank = OwnAccountDao.loadById(as, lco.idCuenta);
				// Cheque, vale vista, OT and TD must not draw from a caja account.
				if (lbank.isCaja())
					throw new AppException(
							"Ha indicado una cuenta de origen equivocada.");
			}
		}
		else if (ap.tipo.equals("TC")) {
			// borrar cuentas origen registradas
			ap.cuentasOrigen.clear();
		}
	}

	/**
	 * Discounts above the nota's monto throw. Exactly equal closes it with cancelada=1, and less
	 * reopens it. montoPagado is set to the discount sum in both cases.
	 */
	static void syncNotaCCPagado(
		DbSession	as,
		int			ai
		) throws AppException, SQLException {

		final long ln1 = DbHelper.queryTable(as,
			"SELECT a.monto FROM NotaCC a WHERE idDoc="+ai
		).sumLong(0);
		final long ln2 = DbHelper.queryTable(as,
			"SELECT a.monto FROM PagoC a WHERE idDocNC="+ai
		).sumLong(0);
		if (ln2 > ln1)
			throw new AppException(
				"Los descuentos ya aplicados por esta Nota de Crédito superan su monto. "
				+ "No se puede rebajar más."
			);
		if (ln2 == ln1) {
			DbHelper.executeUpdate(as,
				"UPDATE NotaCC"						+
					" SET montoPagado="	+ ln2	+ ", "	+
						  "cancelada=1"						+
					" WHERE idDoc="			+ ai
			);
		}
		if (ln2 < ln1)
			DbHelper.executeUpdate(as,
				"UPDATE NotaCC"						+
					" SET montoPagado="	+ ln2   + ", "	+
						  "cancelada=0"						+
					" WHERE idDoc="			+ ai
			);
	}

	public void deletePago(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 0);

			deletePagoById(as, ai);

			DbHelper.commit(as);
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	static void deletePagoById(
		DbSession	as,
		int			ai
		) throws SQLException, AppException {

		// ab2 is false here, so a pago linked to a gasto is always refused on this path.
		removePago(as, ai, false);
	}

	static void removePago(
		DbSession	as,
		int			ai,
		boolean		ab2
		) throws SQLException, AppException {

		Payment lp = loadPago(as, ai);
		if (lp == null)
			throw new AppException("YA NO EXISTE el pago indicado");
		else if (lp.idGasto != 0 && !ab2)
			throw new AppException(
					"El pago corresponde a un gasto, no se puede eliminar sin eliminar el gasto."
				);
		else if (lp.idGasto != 0) {
			// Reached only with ab2. The gasto link is cleared before the comprobante and
			// permission checks below.
			DbHelper.executeUpdate(as,
				"UPDATE PagoC SET idGasto=NULL WHERE id="+ai
			);
		}

		// A pago with a comprobante is never deleted. After that, 1201 allows any date, 1223
		// allows a pago dated today, and 1211 allows one dated no earlier than 7 days ago. Anyone
		// else is refused.
		if (lp.nComprobante != 0)
			throw new AppException(
					"El pago tiene un comprobante de egreso asociado, "
					+ "no se puede eliminar."
				);

		// validar permisos
		if (Permisos.hasPermission(as, 1201))			// sin restricción de fecha
			;
		else if (!Permisos.hasPermission(as, 1223) && !Permisos.hasPermission(as, 1211))
			throw new AppException(
					"No tiene permiso para eliminar pagos emitidos."
				);
		else if (	!(Permisos.hasPermission(as, 1223) && lp.fecha.isToday()) &&
				!(Permisos.hasPermission(as, 1211) &&
					lp.fecha.compare(DateFormatter.addDays(new DateValue(), -7))>=0))
			throw new AppException(
				"No tiene permiso para eliminar pagos emitidos de esa fecha");

		AccountActivityDao.deleteByPagoC(as, lp.id);

		for (int i=0; i<lp.detalles.size(); i++) {
			AplicacionPagos.eliminarDetallePago(as, (DetallePago) lp.detalles.get(i));
		}
		DbHelper.executeUpdate(as, "DELETE FROM CuentaOrigenPago WHERE IdPago="+ai);

		DbHelper.executeUpdate(as, "DELETE FROM PagoC WHERE Id="+ai);

		// actualizar cuentas de origen
		for (int i=0; i<lp.cuentasOrigen.size(); i++) {
			// Runs after the CuentaOrigenPago and PagoC rows are deleted, so each account's
			// balance is recomputed without this pago.
			OwnAccountDao.updateBalance(as, ((MedioPago) lp.cuentasOrigen.get(i)).idCuenta);
		}

		// Must follow the PagoC delete so the removed monto no longer counts toward the nota's
		// montoPagado.
		if (lp.idDocNC != 0)
			syncNotaCCPagado(as, lp.idDocNC);

		// lp was loaded before any delete, so the stored copy holds the details and accounts as
		// they were.
		DeletedSupplierPaymentStore.archivePayment(as, lp);
	}

	public Payment getPago(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			final Payment lp = loadPago(as, ai);

			DbHelper.endRead(as);

			return lp;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	static Payment loadPago(
		DbSession	as,
		int			ai
		) throws SQLException {

		final Payment lp = new Payment();

		final Statement lstm = DbHelper.createStatement(as);
		final ResultSet lrs = lstm.executeQuery(
			"SELECT * FROM PagoC WHERE Id=" + ai
		);

		if (!lrs.next()) {
			lstm.close();
			return null;
		}

		lp.id = lrs.getInt("Id");
		lp.monto = lrs.getBigDecimal("Monto");
		lp.tipoMoneda = lrs.getInt("tipoMoneda");
		// Only amounts in MONEDA_DECIMAL are adjusted.
		if (lp.tipoMoneda == Util.MONEDA_DECIMAL)
			lp.monto = Util.ajustarMonto(lp.monto);
		lp.fecha = DateValue.fromResultSet(lrs, "Fecha");
		lp.tipo = lrs.getString("Tipo");
		lp.comentario = lrs.getString("Comentario");
		lp.idProveedor = lrs.getInt("IdProveedor");
		lp.idDocNC = lrs.getInt("idDocNC");
		lp.idUsuarioAg = lrs.getString("idUsuarioAg");
		lp.fechaRegistro = DateValue.fromResultSet(lrs, "fechaRegistro");
		lp.horaRegistro = SqlTime.fromResultSet(lrs, "horaRegistro");

		// instrumento is built only for CH, VV, TR and TD. Other tipos leave it null.
		if (lp.tipo.equals("CH")) {
			lp.instrumento = new PaymentInstrument();
			lp.instrumento.fechaCheque = DateValue.fromResultSet(lrs, "FechaCheque");
			lp.instrumento.numero = lrs.getString("numero");
			lp.instrumento.idCuenta = lrs.getInt("idCuenta");
			lp.instrumento.idBancoDest = lrs.getInt("idBancoDest");
			lp.instrumento.monto = lp.monto;
		}
		else if (	lp.tipo.equals("VV") 			|| lp.tipo.equals("TR")
				|| lp.tipo.equals("TD"))				{
			lp.instrumento = new PaymentInstrument();
			lp.instrumento.numero = lrs.getString("numero");
			lp.instrumento.monto = lp.monto;
			lp.instrumento.idCuenta = lrs.getInt("idCuenta");
			lp.instrumento.idBancoDest = lrs.getInt("idBancoDest");
		}

		lp.nComprobante = lrs.getInt("NComprobante");
		lp.idGasto = lrs.getInt("idGasto");
		lp.detalles = AplicacionPagos.listarDetallesPago(as, lp.id);

		lstm.close();

		Statement stm2 = DbHelper.createStatement(as);
		ResultSet lrs2 = stm2.executeQuery("SELECT * FROM CuentaOrigenPago WHERE idPago="+lp.id+" ORDER BY NItem");
		while (lrs2.next()) {
			MedioPago lco = new MedioPago();
			lco.idPago = lrs2.getInt("idPago");
			lco.nItem = lrs2.getInt("nItem");
			lco.idCuenta = lrs2.getInt("idCuenta");
			lco.monto = lrs2.getBigDecimal("monto");
			lp.cuentasOrigen.add(lco);
		}
		stm2.close();

		return lp;
	}

	public Payment getPagoByGasto(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			final Statement st = DbHelper.createStatement(as);
			final ResultSet rs = st.executeQuery("SELECT id FROM PagoC WHERE IdGasto="+ai);
			if (!rs.next()) {
				st.close();
				DbHelper.endRead(as);
				return null;
			}
			// If the gasto has several pagos, only the first one returned is loaded.
			Payment lp = loadPago(as, rs.getInt("id"));
			st.close();

			DbHelper.endRead(as);

			return lp;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	public Vector listPagosByFactura(
		DbSession	as,
		long		numero,
		int			tipo,
		int			idProveedor
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			final Statement stm = DbHelper.createStatement(as);
			// DISTINCT lists a pago once even when several of its details point at the same
			// factura.
			final ResultSet rs = stm.executeQuery(
				"SELECT DISTINCT a.IdPago "						+
				"FROM DetallePagoC a, FacturaC b "		+
				"WHERE a.IdDoc=b.IdDoc"										+
				" AND b.Numero="		+ numero			+
				" AND b.Tipo="			+ tipo			+
				" AND b.IdProveedor="	+ idProveedor
			);

			final Vector lv = new Vector();
			while (rs.next())
				lv.add(loadPago(as, rs.getInt("IdPago")));

			stm.close();

			DbHelper.endRead(as);

			return lv;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	static Vector loadPagosByDoc(
		DbSession	as,
		int			ai
		) throws SQLException {

		final Statement lstm = DbHelper.createStatement(as);

		// b.fecha is selected next to b.id because with DISTINCT the ORDER BY column must be in
		// the select list. DISTINCT keeps a pago with several details on this document from being
		// loaded twice.
		final ResultSet lrs = lstm.executeQuery(
			"SELECT DISTINCT b.id, b.fecha "	+
			"FROM DetallePagoC a, PagoC b "			+
			"WHERE a.idPago=b.id AND a.idDoc="	+ ai	+ " " +
			"ORDER BY b.fecha"
		);

		final Vector lv = new Vector();

		while (lrs.next())
			lv.add(loadPago(as, lrs.getInt("id")));

		lstm.close();

		return lv;
	}

	static Vector loadPagosByNC(
		DbSession	as,
		int			ai
		) throws SQLException {

		final Statement stm = DbHelper.createStatement(as);

		final ResultSet rs = stm.executeQuery(
			"SELECT b.id, b.fecha "				+
			"FROM PagoC b "							+
			"WHERE b.idDocNC="	+ ai	+ " "			+
			"ORDER BY b.fecha, b.id"
		);

		final Vector lv = new Vector();

		while (rs.next())
			lv.add(loadPago(as, rs.getInt("id")));

		stm.close();

		return lv;
	}

	public void updatePago(
		DbSession	as,
		Payment		ap
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 0);

			// validar grilla
			ap.validar();
			updatePagoRecord(as, ap);

			DbHelper.commit(as);
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	/**
	 * tipo may not change from the stored pago. Under 1223, both the stored and the new fecha must
	 * be today. Under 1211, both must be no earlier than 7 days ago, so a pago cannot be moved
	 * into or out of the allowed window.
	 */
	static void updatePagoRecord(
		DbSession	as,
		Payment		ap
		) throws SQLException, AppException {

		Payment lp = loadPago(as, ap.id);
		if (lp == null)
			throw AppException.outdated();
		else if(lp.tipo.compareTo(ap.tipo)!=0)
			throw AppException.outdated();

		//--------- VER PERMISOS
		if (Permisos.hasPermission(as, 1201))		// sin restricción de fecha
		 ;
		else if (!Permisos.hasPermission(as, 1223) && !Permisos.hasPermission(as, 1211))	// NO TIENE PERMISOS NINGUNO, SALIR ERROR
			throw new AppException(
					"No tiene permiso para modificar pagos emitidos.");
		else if (	!(Permisos.hasPermission(as, 1223)
				&& ap.fecha.isToday()
				&& lp.fecha.isToday()) 					&&
				!(Permisos.hasPermission(as, 1211)																&&
					ap.fecha.compare(DateFormatter.addDays(new DateValue(), -7))>=0 &&
					lp.fecha.compare(DateFormatter.addDays(new DateValue(), -7))>=0))
			// comparar si pago a/de hoy, hoy.. y si de 7 dias atras, ambos de 7 dias atras!
			throw new AppException(
				"No tiene permiso para modificar pagos emitidos de esa fecha.");

		ap.completarMontos();	// calcula monto(s) faltante(s)
		ap.validar();
		if (ap.montoCuentas().compareTo(ap.monto) > 0)
			throw new AppException(
				"El monto sacado desde cuentas es MAYOR al monto del pago.");

		// verificar cuentas de origen segun tipo seleccionado
		validatePagoAccounts(as, ap);

		// actualizar cabecera pago
		if (ap.instrumento == null)
			DbHelper.executeUpdate(as,
				"UPDATE PagoC SET Fecha='"	+
				DateFormatter.toSql(ap.fecha)
								+ "', Comentario='"	+ sqlText(ap.comentario) + "' WHERE Id=" + ap.id
			);
		else	{
			DbHelper.executeUpdate(as,
				"UPDATE PagoC SET Fecha='"	+
												DateFormatter.toSql(ap.fecha)+ "',Cuenta='" + sqlText(ap.instrumento.cuenta)+ "',Numero='" + sqlText(ap.instrumento.numero)	+
				"', Plaza='"	+ sqlText(ap.instrumento.plaza)+ "', Comentario='"	+ sqlText(ap.comentario) +
				"', idCuenta=" + SqlFormat.nullIfZero((long) ap.instrumento.idCuenta)			+
				", idBancoDest="	+ SqlFormat.nullIfZero((long) ap.instrumento.idBancoDest)	+
				" WHERE Id="			+ ap.id
			);
			// insertar fecha cobro cheque
			if (ap.tipo.equals("CH"))
				DbHelper.executeUpdate(as,
					"UPDATE PagoC"									+
					" SET FechaCheque="		+ "'" + DateFormatter.toSql(ap.instrumento.fechaCheque) + "'" +
					" WHERE Id="			+ ap.id
				);
		}

		// borrar transacciones pagadoras
		AccountActivityDao.deleteByPagoC(as, ap.id);

		// borrar cuentas origen previas del pago
		DbHelper.executeUpdate(as, "DELETE FROM CuentaOrigenPago WHERE IdPago="+ap.id);

		// insertar cuentas origen pagos actualizadas
		for (int i=0; i<ap.cuentasOrigen.size(); i++) {
			final MedioPago lco = (MedioPago) ap.cuentasOrigen.get(i);
			DbHelper.executeUpdate(as,
				"INSERT INTO CuentaOrigenPago (idPago, nItem, idCuenta, monto) VALUES ("
										+ ap.id	+ ", "
										+ lco.nItem				+ ", "
										+ lco.idCuenta	+ ", "
										+ lco.monto		+ ")"
							);
		}

		// insert y update cuentas pagadoras
				AccountActivityDao.postPagoCDetails(as, ap);

		// actualizar pagadoras de cuentas anteriores
		final Vector ajt = lp.idsCuentas();

		// lp holds the accounts from before the update. Refreshing those together with ap's also
		// covers accounts the pago no longer uses.
		Util.addMissing(ajt, ap.idsCuentas());

		for (int i=0; i<ajt.size(); i++) {
			OwnAccountDao.updateBalance(as, ((Integer) ajt.get(i)).intValue());
		}
	}

	public void setFechaCobro(
		DbSession	as,
		Vector		ajt,
		DateValue	rdt
		) throws AppException {

		try {
			DbHelper.beginTransaction(as);
			Permisos.checkAccess(as, 0);

			// validar permisos
			final DateValue ldt = DateFormatter.addDays(new DateValue(), -7);
			boolean b;
			// b true lets any fechaCobro be set or cleared. Under 1210, both the new date and any
			// existing fechaCobro must be no earlier than 7 days ago. A null rdt clears the date.
			if (Permisos.hasPermission(as, 1209))				// MODIFICAR FECHA COBRO DE TODOS
				b = true;
			else if (	Permisos.hasPermission(as, 1210))
			{												// MODIFICAR FECHA COBRO HASTA 7 DIAS ATRÁS
				if ((rdt != null)&&(rdt.compare(ldt) < 0))
					throw new AppException(
					"No tiene permiso para marcar fecha cobro más allá de 7 días atrás");
				b = false;
			}
			else
				throw new AppException(
				"No tiene permiso para marcar fecha cobro de cheques emitidos");

			final Vector jt = new Vector();
			for (int i=0; i<ajt.size(); i++) {
				final int ln  = ((Integer) ajt.get(i)).intValue();
				// verificar tipo y fecha cobro
				final DataTable dt = DbHelper.queryTable(as,
					"SELECT tipo, fechaCobro FROM PagoC WHERE id="+ln
				);
				if (dt.rowCount() == 0)
					throw new AppException(
						"El Pago de ID "	+ ln +
											" YA NO EXISTE"
					);
				// Concatenating with "" turns a null tipo into "null", which then fails the CH/VV
				// test.
				final String ls = ""+ dt.getValue(0,0);
				if (!ls.equals("CH") && !ls.equals("VV"))
					throw new AppException(
						"El Pago de ID "	+ ln +
											" YA NO EXISTE o (ya) no es un cheque ni un vale vista."
					);
				if (b == false) {
					final DateValue ldt2 = dt.getDate(0,1);
					if (ldt2 != null && ldt2.compare(ldt) < 0)
						throw new AppException(
							"No tiene permiso para marcar/quitar fecha cobro"
								+ " de más allá de 7 días atrás"
						);
				}
				// poner fecha cobro
				if (rdt != null)	// poner fecha
					DbHelper.executeUpdate(as,
						"UPDATE PagoC SET fechaCobro='"	+ rdt.toSqlString()	+ "'"	+
						" WHERE id="	+ ln
					);
				else {	// quitar fecha
					DbHelper.executeUpdate(as,
						"UPDATE PagoC SET fechaCobro=NULL"	+
						" WHERE Id="	+ ln
					);
				}
				// guardar cuenta pagadora, para actualizarla
				final DataTable dt2 = DbHelper.queryTable(as,
					"SELECT idCuenta FROM CuentaOrigenPago WHERE idPago="	+ ln
				);
				for (int j=0; j<dt2.rowCount(); j++) {
					final int li = dt2.getInt(j,0);
					// Accounts are gathered without repeats and each is refreshed once, after
					// every pago is updated.
					if (!Util.contains(li, jt))
						jt.add(new Integer(li));
				}
			}
			// actualizar pagadoras
			for (int i=0; i<jt.size(); i++)
				OwnAccountDao.updateBalance(as, ((Integer) jt.get(i)).intValue());

			DbHelper.commit(as);
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

	public DataTable getNotasCCPendientes(
		DbSession	as,
		int			ai
		) throws AppException {

		try {
			DbHelper.beginRead(as);
			Permisos.checkAccess(as, 0);

			DataTable dt = DbHelper.queryTable(as,
				"SELECT a.idDoc, a.tipo, a.fechaEmision, a.numero, "					+
					"a.monto, a.monto-a.montoPagado, a.facturas "					+
				"FROM NotaCC a "																						+
				"WHERE a.idProveedor="						+ ai	+ " "			+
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
			dt.setNumericColumns(new int[] { 2, 3, 4 });

			DbHelper.endRead(as);

			return dt;
		}
		catch (Exception e) {
			throw DbHelper.handleError(as, e);
		}
	}

}
