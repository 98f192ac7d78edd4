/*
 * Builds a report table of deleted received payments from PagoEliminado, joined to Cliente or
 * Proveedor for the name. Each optional argument that is set adds an AND clause to one shared
 * string, which is appended to every branch of a UNION ALL query and also recorded on the table as
 * a filter line. After loading, the method merges deletion date and time into one column, turns
 * currency codes into names, and writes a factoring prefix plus a DeletedPaymentStore allocation
 * description into the documents column. It also adds amounts into two AmountTotal objects that
 * produce the total lines. All column indexes used after loading depend on the code and key
 * columns registered right after cargarSql.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.AmountTotal;
import facturacion.ent.Payment;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.SqlTime;
import reutil.Util;

public class DeletedPaymentsReport2 {

	public static DataTable deletedPaymentsReport(DbSession sesion, int orden, int tipo, int idCliente,
			DateRange periodo, int idFormaPago, String idUsuarioAgrega, long nDoc, boolean anul, boolean factoring,
			boolean incluyeNDCR, boolean incluyeBoletas, boolean esCliente, DateRange periodoElim, String idUsuarioElim)
			throws Exception {
		DataTable tabla = new DataTable("LISTADO DE PAGOS RECIBIDOS ELIMINADOS");
		// Every clause starts with AND and ends with a space, so the string can follow any WHERE
		// join condition and be followed directly by UNION ALL or ORDER BY; left empty, only the
		// join condition applies.
		String sqlFiltro = "";
		if (periodoElim != null) {
			sqlFiltro += "AND a.FechaElim>='" + DateFormatter.formatFecha(periodoElim.start) + "' " +
					"AND a.FechaElim<='" + DateFormatter.formatFecha(periodoElim.end) + "' ";
			tabla.agregarFiltro("Período Eliminación", "" + periodoElim);
		}
		if (idUsuarioAgrega != null) {
			// Single quotes are doubled so the value stays inside the SQL string literal, e.g. x'y
			// is sent as x''y.
			sqlFiltro += "AND a.IdUsuarioAg='" + idUsuarioAgrega.replace("'", "''") + "' ";
			tabla.agregarFiltro("Usuario agregador", UserRemoteService.loadUserName(sesion, idUsuarioAgrega));
		}
		if (idUsuarioElim != null) {
			sqlFiltro += "AND a.IdUsuarioElim='" + idUsuarioElim.replace("'", "''") + "' ";
			tabla.agregarFiltro("Usuario eliminador", UserRemoteService.loadUserName(sesion, idUsuarioElim));
		}
		// A range with a null start adds no condition at all.
		if (periodo != null && periodo.start != null) {
			sqlFiltro += "AND a.Fecha>='" + DateFormatter.formatFecha(periodo.start) + "' " +
					"AND a.Fecha<='" + DateFormatter.formatFecha(periodo.end) + "' ";
			tabla.agregarFiltro("Período", "" + periodo);
		}
		if (idFormaPago != -1) {
			String tipoPago = Payment.tipoPorId(idFormaPago);
			sqlFiltro += "AND a.Tipo='" + tipoPago + "' ";
			tabla.agregarFiltro("Forma de Pago", Payment.etiqueta(tipoPago));
		}
		if (idCliente != -1) {
			sqlFiltro += "AND a.idCliente=" + idCliente + " ";
			tabla.agregarFiltro("Cliente", ClienteServicio.consultarNombre(sesion, idCliente));
		}
		if (idUsuarioAgrega != null) {
			sqlFiltro += "AND a.IdUsuarioAg='" + idUsuarioAgrega.replace("'", "''") + "' ";
			tabla.agregarFiltro("Usuario(agregador)", UserRemoteService.loadUserName(sesion, idUsuarioAgrega));
		}
		if (nDoc != -1) {
			// Keeps only deleted payments that have at least one DetallePagoElimV detail line with
			// that document number.
			sqlFiltro += "AND a.id IN (SELECT b.IdPagoElim FROM DetallePagoElimV b WHERE nDoc=" + nDoc + ") ";
			tabla.agregarFiltro("N°Documento", "" + nDoc);
		}
		String sql;
		// Each branch repeats sqlFiltro so the filters apply to customer and supplier rows alike;
		// all branches must keep the same column count and order because later code reads columns
		// by position.
		if (esCliente) {
			sql = "SELECT a.idFactoring, a.idFactoringCheques, a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '' FROM PagoEliminado a, Cliente b WHERE a.IdCliente=b.Id " + sqlFiltro
					+ "UNION ALL "
					+ "SELECT a.idFactoring, a.idFactoringCheques, a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
					+ "a.tipoMoneda, a.Monto AS A_MONTO, '' "
					+ "FROM PagoEliminado a, Proveedor b WHERE a.idProveedor=b.id " + sqlFiltro;
		} else {
			// Payments with and without a bank are split into separate branches because the Banco
			// join would drop rows whose idBanco is null; those rows get an empty cheque number, a
			// NULL cheque date and an empty bank name instead.
			sql = "SELECT a.idFactoring, a.idFactoringCheques, a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '' "
					+ ", '', NULL, '', a.comentario"
					+ " FROM PagoEliminado a, Cliente b WHERE a.IdCliente=b.Id AND a.idBanco IS NULL " + sqlFiltro
					+ "UNION ALL "
					+ "SELECT a.idFactoring, a.idFactoringCheques, a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, "
					+ "a.tipoMoneda, a.Monto AS A_MONTO, '' "
					+ ", a.numero, a.fechaCheque, c.nombre, a.comentario "
					+ "FROM PagoEliminado a, Cliente b, Banco c WHERE a.IdCliente=b.Id AND a.idBanco=c.id " + sqlFiltro
					+ "UNION ALL "
					+ "SELECT a.idFactoring, a.idFactoringCheques, a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
					+ "a.tipoMoneda, a.Monto AS A_MONTO, '' "
					+ ", '', NULL, '', a.comentario "
					+ "FROM PagoEliminado a, Proveedor b WHERE a.idProveedor=b.id AND a.idBanco IS NULL " + sqlFiltro
					+ "UNION ALL "
					+ "SELECT a.idFactoring, a.idFactoringCheques, a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
					+ "a.tipoMoneda, a.Monto AS A_MONTO, '' "
					+ ", a.numero, a.fechaCheque, c.nombre, a.comentario "
					+ "FROM PagoEliminado a, Proveedor b, Banco c WHERE a.idProveedor=b.id AND a.idBanco=c.id " + sqlFiltro;
		}
		// The sort refers to aliases because it applies to the whole UNION; A_ID comes last so
		// rows that tie on the other keys are ordered by id.
		if (orden == 0) {
			sql += "ORDER BY A_FECHAELIM, A_HORAELIM, A_ID";
		} else if (orden == 1) {
			sql += "ORDER BY A_IDPAGO, A_ID";
		} else {
			sql += "ORDER BY A_MONTO, A_FECHAELIM, A_HORAELIM, A_ID";
		}
		tabla.cargarSql(sesion, sql);
		// Column 10 becomes the currency code column and columns 2, 1 and 0 become keys; later
		// indexes are consistent with those key columns no longer being counted, so deletion date
		// is read at 0 and deletion time at 1.
		tabla.agregarColumnaCodigo(10, "tipoMoneda");
		tabla.agregarClave(2, "id");
		tabla.agregarClave(1, "idFactoringCheques");
		tabla.agregarClave(0, "idFactoring");
		// Fijar fechaHora en col 0 y eliminar col 1
		for (int fila = 0; fila < tabla.rowCount(); fila++) {
			DateValue fechaElim = tabla.getFecha(fila, 0);
			SqlTime horaElim = tabla.getHora(fila, 1);
			tabla.setValor(fila, 0, (Object) (fechaElim + " " + horaElim));
		}
		// After this removal the layout is 0 deletion date-time, 1 payment id, 2 date, 3 type, 4
		// C/P marker, 5 name, 6 currency, 7 amount, 8 documents, which the indexes below and the
		// headers rely on.
		tabla.eliminarColumna(1);
		AmountTotal totalTodosClpA = new AmountTotal();
		AmountTotal totalFactoringA = new AmountTotal();
		for (int fila = 0; fila < tabla.rowCount(); fila++) {
			// The currency is read by name from the code column, and column 6 is then overwritten
			// with its display name.
			int tipoMoneda = tabla.getEntero(fila, "tipoMoneda");
			tabla.setValor(fila, 6, (Object) Util.nombreMoneda(tipoMoneda));
			int idPago = tabla.getEntero(fila, "id");
			int idFactoring = tabla.getEntero(fila, "idFactoring");
			int idFactoringCheques = tabla.getEntero(fila, "idFactoringCheques");
			String idFact = "";
			// A non-zero idFactoring takes precedence; e.g. idFactoring 0 and idFactoringCheques
			// 57 give "[FTR(ch) 57]", and both 0 give an empty prefix.
			if (idFactoring != 0) {
				idFact = "[FTR(f) " + idFactoring + "]";
			} else if (idFactoringCheques != 0) {
				idFact = "[FTR(ch) " + idFactoringCheques + "]";
			}
			BigDecimal monto = tabla.getDecimal(fila, 7);
			String eliminado = idFact + DeletedPaymentStore.describeAllocations(sesion, idPago, monto, tipoMoneda);
			tabla.setValor(fila, 8, (Object) eliminado);
			String nDocPagoElim = "" + tabla.getValor(fila, 3);
			// Cheque-factoring payments are added to a separate total, so the main total leaves
			// them out.
			if (idFactoringCheques != 0) {
				totalFactoringA.agregar(monto, nDocPagoElim);
			} else {
				totalTodosClpA.agregar(monto, nDocPagoElim);
			}
		}
		// compareTo is used rather than equals so a zero of any scale, such as 0.00, counts as
		// zero; a non-zero factoring total changes the label to say those amounts are excluded.
		if (totalFactoringA.getTotal().compareTo(BigDecimal.ZERO) != 0) {
			tabla.agregarTotal("Monto Total(sin descuentos ni pagos de factoring de cheques)",
					totalTodosClpA.formatear(false));
		} else {
			tabla.agregarTotal("Monto Total(sin descuentos)", totalTodosClpA.formatear(false));
		}
		tabla.agregarTotal("", (Object) "");
		totalTodosClpA.volcar(tabla, false, true);
		// The factoring section is written only when its total is non-zero.
		if (totalFactoringA.getTotal().compareTo(BigDecimal.ZERO) != 0) {
			tabla.agregarTotal("", (Object) "");
			tabla.agregarTotal("Monto Recibido de Factoring de Cheques", totalFactoringA.getTotal());
			tabla.agregarTotal("", (Object) "");
			totalFactoringA.volcar(tabla, false);
		}
		// Nine headers match the two-branch query; thirteen match the wider query that adds cheque
		// number, cheque date, bank and comment.
		if (esCliente) {
			tabla.setEncabezados(new String[] { "Fecha-Hora Elim", "ID Pago", "Fecha", "Tipo", "CP", "Cliente", " ",
					"Monto", "Documentos" });
		} else {
			tabla.setEncabezados(new String[] { "Fecha-Hora Elim", "ID Pago", "Fecha", "Tipo", "CP", "Cliente", " ",
					"Monto", "Documentos", "N°Cheque", "Fecha Cheque", "Banco", "Obs" });
		}
		tabla.setColumnasSuma(new int[] { 1, 7 });
		return tabla;
	}
}
