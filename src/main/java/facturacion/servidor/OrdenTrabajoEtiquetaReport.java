/*
 * Lists label work orders from OrdenTrabajoJ, joined with client, label shape and substrate, with
 * optional filters by seller, client, intake date, state, number and quote. The same filter is
 * appended to both halves of a UNION ALL. Annulled orders appear in the second half with a NULA
 * marker and zero placeholders, which are blanked after the table is filled.
 */
package facturacion.servidor;

import facturacion.ent.Cotizacion;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class OrdenTrabajoEtiquetaReport {

	public static DataTable build(DbSession db, int orden, int idVendedor, int idCliente, DateRange rangoFechaEmision,
			int estado, int numero, int nCotizacion) throws Exception {
		DataTable q = new DataTable("LISTADO DE \u00d3RDENES DE TRABAJO");
		String filtro = "";
		if (idVendedor != -1) {
			filtro += "AND a.IdVendedor='" + idVendedor + "' ";
			String nombreVendedor = EmpleadoDao.queryNombre(db, idVendedor);
			q.addInfo("Vendedor", nombreVendedor);
		}
		if (idCliente != -1) {
			filtro += "AND a.IdCliente=" + idCliente + " ";
			String nombreCliente = ClienteServicio.consultarNombre(db, idCliente);
			q.addInfo("Cliente", nombreCliente);
		}
		if (rangoFechaEmision != null) {
			filtro += "AND a.FechaIngreso>='" + DateFormatter.formatDate(rangoFechaEmision.start) + "' ";
			filtro += "AND a.FechaIngreso<='" + DateFormatter.formatDate(rangoFechaEmision.end) + "' ";
			q.addInfo("Período", rangoFechaEmision + "");
		}
		if (estado != -1) {
			filtro += "AND a.Estado=" + estado + " ";
			// A state other than -1 is used as an index into Cotizacion.estados for the info line,
			// so it must be a valid index.
			q.addInfo("Estado", Cotizacion.estados[estado]);
		}
		if (numero != -1) {
			filtro += "AND a.numero=" + numero + " ";
			q.addInfo("Filtro", "OT n\u00famero " + numero);
		}
		if (nCotizacion != -1) {
			filtro += "AND a.nCotizacion=" + nCotizacion + " ";
			// The number and quote filters both add info under the key "Filtro", one call each
			// when both are set.
			q.addInfo("Filtro", "Cotizaci\u00f3n N\u00b0" + nCotizacion);
		}
		String sql = "SELECT a.nCotizacion AS A_NCOT, a.numero AS A_NUMERO, a.fechaIngreso, b.Nombre AS B_NOMBRE, b.rut AS B_RUT, c.nombre, "
				+ "a.ancho, a.avance, a.repeticion, a.nColores, d.nombre, a.cantEtiquetasSol "
				+ "FROM OrdenTrabajoJ a, Cliente b, FormaEtiqueta c, Sustrato d "
				+ "WHERE a.idCliente=b.id AND a.idFormaEtiqueta=c.id AND a.idSustrato=d.id "
				+ filtro + "UNION ALL " + "SELECT NULL AS A_NCOT, a.numero AS A_NUMERO, a.fechaIngreso, '***  N U L A  ***' AS B_NOMBRE, "
				+ "'' AS B_RUT, " + "'', 0, 0, 0, 0, '', 0 " + "FROM OrdenTrabajoJ a WHERE a.Anulada=1 " + filtro;
		// orden 0 sorts by OT number, 1 by client name then RUT, and 2 by quote then number; any
		// other value adds no ORDER BY.
		if (orden == 0) {
			sql += "ORDER BY A_NUMERO ";
		} else if (orden == 1) {
			sql += "ORDER BY B_NOMBRE, B_RUT, A_NUMERO ";
		} else if (orden == 2) {
			sql += "ORDER BY A_NCOT, A_NUMERO ";
		}
		q.fill(db, sql);
		// Removes the RUT, which was needed only for sorting. From here column 3 is the client and
		// column 10 the requested label count.
		q.removeColumn(4);
		for (int i = 0; i < q.rowCount(); i++) {
			// Annulled rows, named as such in column 3, get their zero placeholders blanked. Other
			// rows keep their values, with or without a quote number.
			if ("***  N U L A  ***".equals(q.getValue(i, 3))) {
				q.setCell(i, 5, (Object) "");
				q.setCell(i, 6, (Object) "");
				q.setCell(i, 7, (Object) "");
				q.setCell(i, 8, (Object) "");
				q.setCell(i, 10, (Object) "");
			}
		}
		q.addInfo("Cantidad de O.T.", q.rowCount());
		q.setHeaders(new String[] { "N\u00b0Cotiz.", "N\u00b0 O.T.", "F.Ingreso", "Cliente", "Forma Etiqueta", "Ancho",
				"Avance", "Repetici\u00f3n", "N\u00b0Colores", "Material", "N\u00b0Etiquetas Solic." });
		// Marks quote, OT number, width, advance, repetition, color count and label count as
		// numeric; the zero placeholders blanked above sit in these columns.
		q.setNumericColumns(new int[] { 0, 1, 5, 6, 7, 8, 10 });
		return q;
	}
}
