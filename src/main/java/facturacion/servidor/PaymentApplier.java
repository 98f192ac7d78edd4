/*
 * Applies and reverses the individual lines of a customer payment against the document each line
 * points to. Each detail carries a document id, a principal amount and an interest amount.
 * applyPayment inserts the DetallePagoV row, then finds which table holds that document id by
 * probing invoice, debit note, boleta, purchase invoice, dispatch guide and sales note in that
 * order, falling back to Adelanto and SobrantePago, and rewrites that document's paid totals and
 * settled flag. reversePayment deletes the detail row and undoes the same totals along the same
 * probe order. The two loaders read a payment's existing details back, one in document-id order
 * and one with certain document types pushed to the end.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetallePago;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.Payment;
import facturacion.ent.SalesNote;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Holds no state; every method takes the caller's DbSession and passes it to each query and update
 * it issues.
 */
class PaymentApplier {
	/**
	 * Returns one DetallePago per DetallePagoV row of the payment, ordered by idDoc; idPago is
	 * filled from the argument rather than read back from the row. An idPago with no rows yields
	 * an empty Vector.
	 */
	static Vector loadPaymentDetails(DbSession session, int idPago) throws SQLException {
		Vector detalles = new Vector();
		Statement statement = DbHelper.openStatement(session);
		ResultSet rs = statement.executeQuery("SELECT b.* FROM DetallePagoV b WHERE b.idPago=" + idPago + " ORDER BY b.idDoc");
		while (rs.next()) {
			DetallePago detalle = new DetallePago();
			detalle.idDoc = rs.getInt("idDoc");
			detalle.idPago = idPago;
			detalle.monto = rs.getBigDecimal("Monto");
			detalle.montoInteres = rs.getBigDecimal("MontoInteres");
			detalles.add(detalle);
		}
		// Closing the statement also closes the ResultSet it produced, as JDBC specifies.
		statement.close();
		return detalles;
	}

	/**
	 * Reads the same rows as loadPaymentDetails but joins DTV to get each document's tipoDoc;
	 * because it is an inner join, a detail whose idDoc has no DTV row is left out. The parallel
	 * tipos Vector keeps each row's type at the same index as its detail so the reordering below
	 * can find them.
	 */
	static Vector loadPaymentDetailsSorted(DbSession session, int idPago) throws SQLException {
		Vector detalles = new Vector();
		Vector tipos = new Vector();
		Statement statement = DbHelper.openStatement(session);
		ResultSet rs = statement.executeQuery("SELECT a.tipoDoc, b.* FROM DTV a, DetallePagoV b WHERE a.id=b.idDoc AND b.idPago="
				+ idPago + " ORDER BY b.idDoc");
		while (rs.next()) {
			DetallePago detalle = new DetallePago();
			detalle.idDoc = rs.getInt("idDoc");
			detalle.idPago = idPago;
			detalle.monto = rs.getBigDecimal("Monto");
			detalle.montoInteres = rs.getBigDecimal("MontoInteres");
			detalles.add(detalle);
			tipos.add(Integer.valueOf(rs.getInt("tipoDoc")));
		}
		statement.close();

		// Move the first detail of each of these document types to the end of the list
		for (int i = 0; i < tipos.size(); i++) {
			if (((Integer) tipos.get(i)).intValue() == DocumentType.TIPO_PRIORITARIO) {
				DetallePago detalle = (DetallePago) detalles.get(i);
				detalles.remove(i);
				detalles.add(detalle);
				// tipos is rotated too, so its indexes still match detalles for the second pass.
				tipos.add(tipos.remove(i));
				break;
			}
		}

		// Then the first detail of TIPO_SECUNDARIO goes to the very end, after the one moved
		// above. Example: types A,P1,B,S,P2 become A,B,S,P2,P1 after the first pass and
		// A,B,P2,P1,S after this one. tipos is not rotated here because the loop stops at once and
		// tipos is not read again.
		for (int i = 0; i < tipos.size(); i++) {
			if (((Integer) tipos.get(i)).intValue() == DocumentType.TIPO_SECUNDARIO) {
				DetallePago detalle = (DetallePago) detalles.get(i);
				detalles.remove(i);
				detalles.add(detalle);
				break;
			}
		}
		return detalles;
	}

	/**
	 * Records one payment line and adds its amounts to the target document. Only the first branch
	 * whose probe matches the idDoc is updated. Any AppException stops the method before that
	 * document's UPDATE, but after the DetallePagoV insert has been issued.
	 */
	static void applyPayment(DbSession session, Payment pago, DetallePago detalle)
			throws SQLException, AppException {
		// A nonzero noAsignado flag skips the client match and the closed-day check. For invoices
		// and sales notes it also switches the overpayment message to one naming the document.
		boolean noAsignado = pago.noAsignado != 0;
		// The detail row is written first, ahead of every check below.
		DbHelper.executeUpdate(session,
				"INSERT INTO DetallePagoV (IdDoc, IdPago, Monto, MontoInteres) VALUES (" + detalle.idDoc + ","
						+ detalle.idPago + "," + detalle.monto + "," + detalle.montoInteres + ")");

		if (InvoiceService.invoiceExistsByDocId(session, detalle.idDoc)) {
			TaxDocument documento = InvoiceService.findInvoiceByDocId(session, detalle.idDoc);
			// The document must still belong to the payment's client; a mismatch is reported as
			// the caller working with outdated data.
			if (!noAsignado && documento.idCliente != pago.idCliente)
				throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");
			// Throws only when the session holds permission 3572 and DayClosing reports the
			// document's issue date as closed; without that permission a closed day does not block
			// the payment.
			if (!noAsignado && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, documento.fechaEmision))
				throw new AppException("El día " + documento.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para registrar el pago.");

			documento.montoPagado = documento.montoPagado.add(detalle.monto);
			documento.montoPagadoInteres = documento.montoPagadoInteres.add(detalle.montoInteres);
			// The document counts as settled only when both principal and interest paid reach
			// their totals. For example, with a total of 1000 and interest of 100, paying 800+200
			// principal and 100+0 interest gives 1000 and 100, so cancelada becomes 1.
			if (documento.montoPagado.compareTo(documento.totales.monto) >= 0
					&& documento.montoPagadoInteres.compareTo(documento.totales.montoInteres) >= 0) {
				documento.cancelada = 1;
			}
			// Overpayment is judged on principal only. With a total of 1000 and 800 already paid,
			// a detail of 250 gives 1050 and throws, so the UPDATE below never runs.
			if (documento.montoPagado.compareTo(documento.totales.monto) > 0) {
				if (noAsignado)
					throw new AppException("Se está pagando MÁS que el saldo no asignado a pagos\npara la " + DocumentType.nombreTipo(documento.tipo) + " N°" + documento.numero + ".");
				throw new AppException("Se está pagando MÁS que el saldo adeudado para un documento.\nEstá trabajando con información no actualizada.\nPor favor repita la operación desde el principio.");
			}

			// Writes the new running totals back, keyed by the Numero and Tipo of the loaded
			// document.
			DbHelper.executeUpdate(session,
					"UPDATE FacturaV SET MontoPagado = " + documento.montoPagado + ", MontoPagadoInteres = "
							+ documento.montoPagadoInteres + ", Cancelada = " + documento.cancelada + " WHERE Numero="
							+ documento.numero + " AND Tipo=" + documento.tipo);
		} else if (DebitNoteService.hasNotesForDoc(session, detalle.idDoc)) {
			// Debit notes go through the same checks as invoices, but an overpayment always gets
			// the outdated-data message whatever noAsignado is.
			TaxDocument documento = DebitNoteService.getNoteByDocId(session, detalle.idDoc);
			if (!noAsignado && documento.idCliente != pago.idCliente)
				throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");
			if (!noAsignado && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, documento.fechaEmision))
				throw new AppException("El día " + documento.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para registrar el pago.");
			documento.montoPagado = documento.montoPagado.add(detalle.monto);
			documento.montoPagadoInteres = documento.montoPagadoInteres.add(detalle.montoInteres);
			if (documento.montoPagado.compareTo(documento.totales.monto) >= 0
					&& documento.montoPagadoInteres.compareTo(documento.totales.montoInteres) >= 0) {
				documento.cancelada = 1;
			}
			if (documento.montoPagado.compareTo(documento.totales.monto) > 0)
				throw new AppException("Se está pagando más que el saldo adeudado para un documento.\nEstá trabajando con información no actualizada.");
			DbHelper.executeUpdate(session,
					"UPDATE NotaDV SET MontoPagado = " + documento.montoPagado + ", MontoPagadoInteres = "
							+ documento.montoPagadoInteres + ", Cancelada = " + documento.cancelada + " WHERE Numero="
							+ documento.numero + " AND Tipo=" + documento.tipo);
		} else if (BoletaService.existsByIdDoc(session, detalle.idDoc)) {
			// Boletas follow the same sequence as debit notes, writing to BoletaV.
			TaxDocument documento = BoletaService.findByIdDoc(session, detalle.idDoc);
			if (!noAsignado && documento.idCliente != pago.idCliente)
				throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");
			if (!noAsignado && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, documento.fechaEmision))
				throw new AppException("El día " + documento.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para registrar el pago.");
			documento.montoPagado = documento.montoPagado.add(detalle.monto);
			documento.montoPagadoInteres = documento.montoPagadoInteres.add(detalle.montoInteres);
			if (documento.montoPagado.compareTo(documento.totales.monto) >= 0
					&& documento.montoPagadoInteres.compareTo(documento.totales.montoInteres) >= 0) {
				documento.cancelada = 1;
			}
			if (documento.montoPagado.compareTo(documento.totales.monto) > 0)
				throw new AppException("Se está pagando más que el saldo adeudado para un documento.\nEstá trabajando con información no actualizada.");
			DbHelper.executeUpdate(session,
					"UPDATE BoletaV SET MontoPagado = " + documento.montoPagado + ", MontoPagadoInteres = "
							+ documento.montoPagadoInteres + ", Cancelada = " + documento.cancelada + " WHERE Numero="
							+ documento.numero + " AND Tipo=" + documento.tipo);
		} else if (PurchaseInvoiceDao.existsByDocId(session, detalle.idDoc)) {
			// Purchase invoices follow the same sequence; their UPDATE also filters by IdCliente.
			TaxDocument documento = PurchaseInvoiceDao.loadByDocId(session, detalle.idDoc);
			if (!noAsignado && documento.idCliente != pago.idCliente)
				throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");
			if (!noAsignado && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, documento.fechaEmision))
				throw new AppException("El día " + documento.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para registrar el pago.");
			documento.montoPagado = documento.montoPagado.add(detalle.monto);
			documento.montoPagadoInteres = documento.montoPagadoInteres.add(detalle.montoInteres);
			if (documento.montoPagado.compareTo(documento.totales.monto) >= 0
					&& documento.montoPagadoInteres.compareTo(documento.totales.montoInteres) >= 0) {
				documento.cancelada = 1;
			}
			if (documento.montoPagado.compareTo(documento.totales.monto) > 0)
				throw new AppException("Se está pagando más que el saldo adeudado para un documento.\nEstá trabajando con información no actualizada.");
			DbHelper.executeUpdate(session,
					"UPDATE FacturaCV SET MontoPagado = " + documento.montoPagado + ", MontoPagadoInteres = "
							+ documento.montoPagadoInteres + ", Cancelada = " + documento.cancelada + " WHERE Numero="
							+ documento.numero + " AND Tipo=" + documento.tipo + " AND IdCliente="
							+ documento.idCliente);
		} else if (GuiaDespachoDao2.cargarGuiaPorIdDoc(session, detalle.idDoc) != null) {
			// The guide is loaded once in the branch test and again here; a null result from the
			// loader is what marks the idDoc as not being a guide.
			GuiaDespacho guia = GuiaDespachoDao2.cargarGuiaPorIdDoc(session, detalle.idDoc);
			if (!noAsignado && guia.idCliente != pago.idCliente)
				throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");
			if (!noAsignado && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, guia.fecha))
				throw new AppException("El día " + guia.fecha + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para registrar el pago.");

			// Guides track no interest, so principal alone decides both cancelada and overpayment.
			guia.montoPagado = guia.montoPagado.add(detalle.monto);
			if (guia.montoPagado.compareTo(guia.totales.monto) >= 0)
				guia.cancelada = 1;
			if (guia.montoPagado.compareTo(guia.totales.monto) > 0)
				throw new AppException("Se está pagando más que el saldo adeudado para un documento.\nEstá trabajando con información no actualizada.");
			// A guide linked to an invoice is rejected only after the amount checks pass; the
			// payment must go to the invoice, not the guide.
			if (GuiaDespachoDao2.tieneDocRelFactura(session, detalle.idDoc))
				throw new AppException("La guía tiene factura relacionada. Debe pagar la factura y no la guía.");

			DbHelper.executeUpdate(session, "UPDATE GuiaV SET MontoPagado=" + guia.montoPagado + ", Cancelada="
					+ guia.cancelada + " WHERE Numero=" + guia.numero + " AND Tipo=" + guia.tipo);
		} else if (SalesNoteService.existsForDoc(session, detalle.idDoc)) {
			// Sales notes use clientId and totals.total, and have no closed-day check, unlike the
			// document types above.
			SalesNote nota = SalesNoteService.loadByDoc(session, detalle.idDoc);
			if (!noAsignado && nota.clientId != pago.idCliente)
				throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");

			nota.montoPagado = nota.montoPagado.add(detalle.monto);
			if (nota.montoPagado.compareTo(nota.totals.total) >= 0)
				nota.cancelada = 1;
			if (nota.montoPagado.compareTo(nota.totals.total) > 0) {
				if (noAsignado) {
					throw new AppException("Se está pagando MÁS que el saldo no asignado a pagos\npara la " + DocumentType.nombreTipo(nota.type) + " N°" + nota.number + ".");
				}
				throw new AppException("Se está pagando MÁS que el saldo adeudado para un documento.\nEstá trabajando con información no actualizada.\nPor favor repita la operación desde el principio.");
			}
			// As with guides, a sales note tied to an invoice is refused after the amount checks,
			// so the invoice must take the payment.
			if (SalesNoteService.hasInvoicedRelations(session, detalle.idDoc))
				throw new AppException("La Nota de Venta tiene factura relacionada. Debe pagar sobre la factura.");

			DbHelper.executeUpdate(session, "UPDATE NotaVenta SET MontoPagado = " + nota.montoPagado
					+ ", Cancelada = " + nota.cancelada + " WHERE Numero=" + nota.number + " AND Tipo=" + nota.type);
		} else {
			// No document table matched, so the idDoc is looked up as an advance (Adelanto) and,
			// failing that, as a payment surplus (SobrantePago). Only idCliente is selected, so
			// getInt(0, 0) is the owning client of the first row.
			DataTable adelantos = DbHelper.executeQueryTable(session,
					"SELECT idCliente FROM Adelanto WHERE idDoc=" + detalle.idDoc);
			if (adelantos.rowCount() != 0) {
				if (!noAsignado && adelantos.getInt(0, 0) != pago.idCliente)
					throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");
				// The increment is applied in SQL to the stored value, so no total is loaded or
				// compared for advances.
				DbHelper.executeUpdate(session, "UPDATE Adelanto SET MontoPagado=MontoPagado+" + detalle.monto
						+ " WHERE IdDoc=" + detalle.idDoc);
			} else {
				DataTable sobrantes = DbHelper.executeQueryTable(session,
						"SELECT idCliente FROM SobrantePago WHERE idDoc=" + detalle.idDoc);
				// An idDoc found in no table at all is reported as outdated data rather than
				// ignored.
				if (sobrantes.rowCount() == 0)
					throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");
				if (!noAsignado && sobrantes.getInt(0, 0) != pago.idCliente)
					throw new AppException("Está trabajando con información no actualizada!\nPor favor repita la operación desde el principio.");
				DbHelper.executeUpdate(session, "UPDATE SobrantePago SET MontoPagado=MontoPagado+" + detalle.monto
						+ " WHERE IdDoc=" + detalle.idDoc);
			}
		}
	}

	/**
	 * Undoes one payment line. The detail row is deleted before the document is located, and every
	 * branch sets cancelada to 0 whatever balance remains. Closed-day checks here use the
	 * "eliminar" message and are skipped when factoring is true.
	 */
	static void reversePayment(DbSession session, DetallePago detalle, boolean factoring)
			throws AppException, java.sql.SQLException {
		DbHelper.executeUpdate(session, "DELETE FROM DetallePagoV WHERE IdDoc=" + detalle.idDoc + " AND IdPago="
				+ detalle.idPago);

		if (InvoiceService.invoiceExistsByDocId(session, detalle.idDoc)) {
			// For an invoice under factoring, only montoPagadoFactoring is reduced and the method
			// returns, leaving MontoPagado, MontoPagadoInteres and Cancelada untouched.
			if (factoring) {
				DbHelper.executeUpdate(session, "UPDATE FacturaV SET montoPagadoFactoring=montoPagadoFactoring-"
						+ detalle.monto + " WHERE idDoc=" + detalle.idDoc);
				return;
			}

			TaxDocument documento = InvoiceService.findLoadedInvoiceByDocId(session, detalle.idDoc);
			// factoring is always false here because of the return above, so only the permission
			// and closed-day conditions decide.
			if (!factoring && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, documento.fechaEmision))
				throw new AppException("El día " + documento.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para eliminar el pago.");
			// Example: with 1000 principal paid, reversing a 300 detail leaves 700 with cancelada
			// 0.
			documento.montoPagado = documento.montoPagado.subtract(detalle.monto);
			documento.montoPagadoInteres = documento.montoPagadoInteres.subtract(detalle.montoInteres);
			documento.cancelada = 0;
			DbHelper.executeUpdate(session,
					"UPDATE FacturaV SET MontoPagado = " + documento.montoPagado + ", MontoPagadoInteres = "
							+ documento.montoPagadoInteres + ", Cancelada = " + documento.cancelada + " WHERE Numero="
							+ documento.numero + " AND Tipo=" + documento.tipo);
		} else if (DebitNoteService.hasNotesForDoc(session, detalle.idDoc)) {
			TaxDocument documento = DebitNoteService.getNoteByDocId(session, detalle.idDoc);
			// From this branch on, factoring can be true, and then the closed-day check is
			// skipped.
			if (!factoring && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, documento.fechaEmision))
				throw new AppException("El día " + documento.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para eliminar el pago.");
			documento.montoPagado = documento.montoPagado.subtract(detalle.monto);
			documento.montoPagadoInteres = documento.montoPagadoInteres.subtract(detalle.montoInteres);
			documento.cancelada = 0;
			DbHelper.executeUpdate(session,
					"UPDATE NotaDV SET MontoPagado = " + documento.montoPagado + ", MontoPagadoInteres = "
							+ documento.montoPagadoInteres + ", Cancelada = " + documento.cancelada + " WHERE Numero="
							+ documento.numero + " AND Tipo=" + documento.tipo);
		} else if (BoletaService.existsByIdDoc(session, detalle.idDoc)) {
			TaxDocument documento = BoletaService.findByIdDoc(session, detalle.idDoc);
			if (!factoring && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, documento.fechaEmision))
				throw new AppException("El día " + documento.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para eliminar el pago.");
			documento.montoPagado = documento.montoPagado.subtract(detalle.monto);
			documento.montoPagadoInteres = documento.montoPagadoInteres.subtract(detalle.montoInteres);
			documento.cancelada = 0;
			DbHelper.executeUpdate(session,
					"UPDATE BoletaV SET MontoPagado = " + documento.montoPagado + ", MontoPagadoInteres = "
							+ documento.montoPagadoInteres + ", Cancelada = " + documento.cancelada + " WHERE Numero="
							+ documento.numero + " AND Tipo=" + documento.tipo);
		} else if (PurchaseInvoiceDao.existsByDocId(session, detalle.idDoc)) {
			TaxDocument documento = PurchaseInvoiceDao.loadByDocId(session, detalle.idDoc);
			if (!factoring && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, documento.fechaEmision))
				throw new AppException("El día " + documento.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para eliminar el pago.");
			documento.montoPagado = documento.montoPagado.subtract(detalle.monto);
			documento.montoPagadoInteres = documento.montoPagadoInteres.subtract(detalle.montoInteres);
			documento.cancelada = 0;
			// As in applyPayment, the purchase-invoice UPDATE also filters by IdCliente.
			DbHelper.executeUpdate(session,
					"UPDATE FacturaCV SET MontoPagado = " + documento.montoPagado + ", MontoPagadoInteres = "
							+ documento.montoPagadoInteres + ", Cancelada = " + documento.cancelada + " WHERE Numero="
							+ documento.numero + " AND Tipo=" + documento.tipo + " AND IdCliente="
							+ documento.idCliente);
		} else if (GuiaDespachoDao2.cargarGuiaPorIdDoc(session, detalle.idDoc) != null) {
			// A guide reversal subtracts principal only, since guides carry no interest.
			GuiaDespacho guia = GuiaDespachoDao2.cargarGuiaPorIdDoc(session, detalle.idDoc);
			if (!factoring && Permisos.hasPermission(session, 3572)
					&& DayClosing.isClosed(session, guia.fecha))
				throw new AppException("El día " + guia.fecha + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para eliminar el pago.");
			guia.montoPagado = guia.montoPagado.subtract(detalle.monto);
			guia.cancelada = 0;
			DbHelper.executeUpdate(session, "UPDATE GuiaV SET MontoPagado=" + guia.montoPagado + ", Cancelada="
					+ guia.cancelada + " WHERE Numero=" + guia.numero + " AND Tipo=" + guia.tipo);
		} else if (SalesNoteService.existsForDoc(session, detalle.idDoc)) {
			// Reversing a sales note has no closed-day check in either mode.
			SalesNote nota = SalesNoteService.loadByDoc(session, detalle.idDoc);
			nota.montoPagado = nota.montoPagado.subtract(detalle.monto);
			nota.cancelada = 0;
			DbHelper.executeUpdate(session, "UPDATE NotaVenta SET MontoPagado=" + nota.montoPagado + ", Cancelada="
					+ nota.cancelada + " WHERE numero=" + nota.number + " AND tipo=" + nota.type);
		} else {
			// A reversal not matched above is subtracted from Adelanto when the idDoc is there, else
			// from SobrantePago. An UPDATE that matches no row changes nothing and raises no error.
			DataTable adelantos = DbHelper.executeQueryTable(session,
					"SELECT idCliente FROM Adelanto WHERE idDoc=" + detalle.idDoc);
			if (adelantos.rowCount() != 0)
				DbHelper.executeUpdate(session, "UPDATE Adelanto SET MontoPagado=MontoPagado-" + detalle.monto
						+ " WHERE IdDoc=" + detalle.idDoc);
			else
				DbHelper.executeUpdate(session, "UPDATE SobrantePago SET MontoPagado=MontoPagado-" + detalle.monto
						+ " WHERE IdDoc=" + detalle.idDoc);
		}
	}
}
