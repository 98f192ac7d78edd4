/*
 * Keeps DetallePagoC rows, keyed by idPago and idDoc, in step with the montoPagado and cancelada
 * columns of whichever table holds that idDoc. Applying and deleting a detail both locate the
 * document by probing the DOCUMENTOS tables in order, then fall back to SobrantePagoC.
 * distribuirPagos moves paid amounts from OrdenCompra onto FacturaC, and all statements go through
 * the caller's session.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import facturacion.ent.DetallePago;
import facturacion.ent.DispatchGuideRef;
import facturacion.ent.DocumentRef;
import facturacion.ent.GuiaDespacho;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * Applies supplier payments (PagoC) to the documents they pay through DetallePagoC, keeping each
 * document's montoPagado and cancelada in step. It is the purchase-side twin of PaymentApplier.
 * Every method runs inside a session the caller already opened.
 */
class AplicacionPagos {
	/**
	 * The documents a payment detail can pay, in the order they are looked up by idDoc, each with
	 * the column holding its total. A boleta de honorarios is paid by its Liquido.
	 */
	private static final String[][] DOCUMENTOS = {
		{ "FacturaC", "Monto" },
		{ "NotaDC", "Monto" },
		{ "FacturaCC", "Monto" },
		{ "BoletaHC", "Liquido" },
		{ "OrdenCompra", "Monto" } };

	/**
	 * Stale-data message, raised when the document's supplier differs, its surplus row is missing,
	 * or a detail would overpay it.
	 */
	private static final String DESACTUALIZADO =
		"Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.";

	/** The payment's details ordered by idDoc. Supplier payments carry no interest. */
	static Vector listarDetallesPago(DbSession session, int idPago) throws SQLException {
		Vector detalles = new Vector();
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(
			"SELECT idDoc, monto FROM DetallePagoC WHERE idPago=? ORDER BY idDoc");
		try {
			ps.setInt(1, idPago);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				DetallePago detalle = new DetallePago();
				detalle.idDoc = rs.getInt(1);
				detalle.idPago = idPago;
				detalle.monto = rs.getBigDecimal(2);
				detalle.montoInteres = BigDecimal.ZERO;
				detalles.add(detalle);
			}
		} finally {
			ps.close();
		}
		return detalles;
	}

	/**
	 * Records one detail of a payment to the supplier and adds its amount to the document it
	 * pays. The document must belong to that supplier and may not end up paid beyond its total;
	 * reaching the total marks it cancelada.
	 */
	static void aplicarDetallePago(DbSession session, int idProveedor, DetallePago detalle)
			throws SQLException, AppException {
		// The detail row is inserted before any of the checks below, so a later AppException still
		// leaves it written in the session.
		DbHelper.execute(session, "INSERT INTO DetallePagoC (idPago, idDoc, monto) VALUES (?,?,?)",
			detalle.idPago, detalle.idDoc, detalle.monto);

		// The first table with a row for the idDoc is the one updated and later tables are not
		// queried, which relies on each idDoc existing in only one table.
		for (int i = 0; i < DOCUMENTOS.length; i++) {
			String tabla = DOCUMENTOS[i][0];
			PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(
				"SELECT IdProveedor, montoPagado, " + DOCUMENTOS[i][1] + ", cancelada FROM " + tabla + " WHERE idDoc=?");
			try {
				ps.setInt(1, detalle.idDoc);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					continue;
				if (rs.getInt(1) != idProveedor)
					throw new AppException(DESACTUALIZADO);
				// Example with total 1000 and montoPagado 600: a detail of 300 gives 900 and keeps
				// the stored flag, 400 gives 1000 and sets cancelada to 1, and 500 gives 1100 and
				// throws.
				BigDecimal pagado = rs.getBigDecimal(2).add(detalle.monto);
				BigDecimal total = rs.getBigDecimal(3);
				if (pagado.compareTo(total) > 0)
					throw new AppException("Se está pagando MÁS que el saldo adeudado para un documento.\n" + DESACTUALIZADO);
				int cancelada = pagado.compareTo(total) >= 0 ? 1 : rs.getInt(4);
				DbHelper.execute(session, "UPDATE " + tabla + " SET montoPagado=?, cancelada=? WHERE idDoc=?",
					pagado, cancelada, detalle.idDoc);
				return;
			} finally {
				ps.close();
			}
		}

		// The supplier's surplus document has no total: it only accumulates.
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(
			"SELECT IdProveedor FROM SobrantePagoC WHERE idDoc=?");
		try {
			ps.setInt(1, detalle.idDoc);
			ResultSet rs = ps.executeQuery();
			// Reached only when no DOCUMENTOS table has the idDoc; a missing surplus row, or one
			// belonging to another supplier, is treated as stale data.
			if (!rs.next() || rs.getInt(1) != idProveedor)
				throw new AppException(DESACTUALIZADO);
		} finally {
			ps.close();
		}
		DbHelper.execute(session, "UPDATE SobrantePagoC SET montoPagado=montoPagado+? WHERE idDoc=?",
			detalle.monto, detalle.idDoc);
	}

	/**
	 * Deletes one payment detail and takes its amount off the document it paid, which is left
	 * open again.
	 */
	static void eliminarDetallePago(DbSession session, DetallePago detalle) throws SQLException {
		DbHelper.execute(session, "DELETE FROM DetallePagoC WHERE idPago=? AND idDoc=?",
			detalle.idPago, detalle.idDoc);
		for (int i = 0; i < DOCUMENTOS.length; i++) {
			// The returned row count identifies the table: the first UPDATE that touches a row
			// ends the search, and cancelada is reset to 0 whatever amount remains paid.
			if (DbHelper.execute(session, "UPDATE " + DOCUMENTOS[i][0]
					+ " SET montoPagado=montoPagado-?, cancelada=0 WHERE idDoc=?", detalle.monto, detalle.idDoc) > 0)
				return;
		}
		// Reached only when no DOCUMENTOS table matched; if SobrantePagoC has no such row either,
		// nothing changes and no error is raised.
		DbHelper.execute(session, "UPDATE SobrantePagoC SET montoPagado=montoPagado-? WHERE idDoc=?",
			detalle.monto, detalle.idDoc);
	}

	/**
	 * Moves what the payments made on a purchase order paid onto the unpaid invoices related to
	 * it, directly or through a guide, the oldest invoice first. Each payment keeps its amount: a
	 * detail on the order becomes details on the invoices, and what no invoice can take stays on
	 * the order.
	 */
	static void distribuirPagos(DbSession session, DocumentRef orden) throws SQLException {
		// Each entry is {idPago, monto} for a detail on the order, in ascending idPago, so lower
		// payment ids take the oldest invoices first.
		Vector pagos = new Vector();
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(
			"SELECT idPago, monto FROM DetallePagoC WHERE idDoc=? ORDER BY idPago");
		try {
			ps.setInt(1, orden.idDoc);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				pagos.add(new Object[] { Integer.valueOf(rs.getInt(1)), rs.getBigDecimal(2) });
		} finally {
			ps.close();
		}
		if (pagos.isEmpty())
			return;

		Vector facturas = new Vector();
		// Finds invoices related to the order directly through DocRelOC, and invoices that billed
		// a guide related to it. Only invoices with an unpaid balance are kept, and UNION drops an
		// invoice found both ways. Rows sort by issue date, then type, then number.
		ps = DbHelper.getConnection(session).prepareStatement(
			"SELECT c.idDoc, c.fechaEmision, c.tipo, c.numero, c.monto-c.montoPagado "
				+ "FROM DocRelOC b, FacturaC c "
				+ "WHERE b.idDocRel=c.idDoc AND b.nDoc=? AND b.tipoDoc=? AND c.monto>c.montoPagado "
				+ "UNION "
				+ "SELECT e.idDoc, e.fechaEmision, e.tipo, e.numero, e.monto-e.montoPagado "
				+ "FROM DocRelOC b, GuiaC c, FaGuiC d, FacturaC e "
				+ "WHERE b.idDocRel=c.idDoc AND c.numero=d.nDocG AND c.tipo=d.tipoDocG "
				+ "AND c.idProveedor=d.idProveedorG AND d.idDocC=e.idDoc AND b.nDoc=? AND b.tipoDoc=? "
				+ "AND e.monto>e.montoPagado "
				+ "ORDER BY 2, 3, 4");
		try {
			ps.setLong(1, orden.numero);
			ps.setInt(2, orden.tipo);
			ps.setLong(3, orden.numero);
			ps.setInt(4, orden.tipo);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				facturas.add(new Object[] { Integer.valueOf(rs.getInt(1)), rs.getBigDecimal(5) });
		} finally {
			ps.close();
		}

		for (int i = 0; i < pagos.size(); i++) {
			int idPago = ((Integer) ((Object[]) pagos.get(i))[0]).intValue();
			BigDecimal monto = (BigDecimal) ((Object[]) pagos.get(i))[1];
			BigDecimal resto = monto;
			// Stops once this payment is fully spread; factura[1] holds the invoice's remaining
			// balance and is lowered below, so later payments see what earlier ones used.
			for (int j = 0; j < facturas.size() && resto.signum() > 0; j++) {
				Object[] factura = (Object[]) facturas.get(j);
				int idFactura = ((Integer) factura[0]).intValue();
				BigDecimal saldo = (BigDecimal) factura[1];
				if (saldo.signum() <= 0)
					continue;
				// Example: a payment of 1000 over balances 700 and 500 takes 700 and 300; a second
				// payment of 400 then skips the first invoice, takes the 200 left on the second
				// and keeps 200 on the order.
				BigDecimal parte = resto.min(saldo);
				// An existing detail of this payment on the invoice is increased, otherwise one is
				// inserted, so the pair (idPago, idDoc) stays a single row.
				if (DbHelper.execute(session, "UPDATE DetallePagoC SET monto=monto+? WHERE idPago=? AND idDoc=?",
						parte, idPago, idFactura) == 0)
					DbHelper.execute(session, "INSERT INTO DetallePagoC (idPago, idDoc, monto) VALUES (?,?,?)",
						idPago, idFactura, parte);
				DbHelper.execute(session, "UPDATE FacturaC SET montoPagado=montoPagado+? WHERE idDoc=?",
					parte, idFactura);
				// Sets cancelada only once montoPagado reaches the total; this update never clears
				// it.
				DbHelper.execute(session, "UPDATE FacturaC SET cancelada=1 WHERE idDoc=? AND montoPagado>=monto",
					idFactura);
				factura[1] = saldo.subtract(parte);
				resto = resto.subtract(parte);
			}
			if (resto.compareTo(monto) == 0)
				continue;
			// A fully moved payment loses its detail on the order, while a partly moved one keeps
			// the remainder there.
			if (resto.signum() == 0)
				DbHelper.execute(session, "DELETE FROM DetallePagoC WHERE idPago=? AND idDoc=?", idPago, orden.idDoc);
			else
				DbHelper.execute(session, "UPDATE DetallePagoC SET monto=? WHERE idPago=? AND idDoc=?",
					resto, idPago, orden.idDoc);
			// The order's montoPagado drops by exactly the amount that went to invoices, and the
			// order is reopened.
			DbHelper.execute(session, "UPDATE OrdenCompra SET montoPagado=montoPagado-?, cancelada=0 WHERE idDoc=?",
				monto.subtract(resto), orden.idDoc);
		}
	}

	static void linkPayments(DbSession session, DocumentRef orden) throws SQLException {
		distribuirPagos(session, orden);
	}

	/**
	 * After a purchase guide is deleted, sets again whether each invoice it was billed on is
	 * paid: cancelada follows montoPagado against the total. An invoice in a rendición de fondos
	 * keeps the flag the rendición gave it.
	 */
	static void actualizarEstadoFacturas(DbSession session, GuiaDespacho guia) throws SQLException {
		for (int i = 0; i < guia.facturas.size(); i++) {
			DispatchGuideRef factura = guia.facturas.get(i);
			// Both invoice tables are updated, matched by number, type and supplier rather than by
			// idDoc; the table that lacks the invoice simply updates no row.
			for (String tabla : new String[] { "FacturaC", "FacturaCC" })
				DbHelper.execute(session, "UPDATE " + tabla
					+ " SET cancelada=CASE WHEN montoPagado>=monto THEN 1 ELSE 0 END"
					+ " WHERE numero=? AND tipo=? AND idProveedor=? AND IdRendicionFondos IS NULL",
					factura.numero, factura.tipo, factura.idProveedor);
		}
	}
}
