/*
 * Builds the factored invoice listing. Each optional argument that is set appends an AND clause to
 * a shared filter string and records a matching report parameter. A fixed four-table join then
 * runs with that filter and with an ordering chosen by orden. After loading, the numeric document
 * type in column 0 is replaced by its short name, the Monto column is totalled, and headers and
 * money formatting are applied.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;

/**
 * Report builder for the factored invoice listing.
 */
public class FactoringInvoiceReport {

	/**
	 * Reporte de facturas factorizadas
	 */
	public static DataTable buildFactoringReport(DbSession session, int orden, int idCliente, int idProveedor, reutil.DateRange rangoFactoring,
			reutil.DateRange rangoEmision, reutil.DateRange rangoVencimiento, boolean soloDeuda, boolean soloVencidas) throws Exception {
		DataTable reporte = new DataTable("LISTADO DE FACTURAS FACTORIZADAS");
		// Every clause starts with AND and ends with a space, so any combination of clauses can
		// follow the fixed WHERE conditions; an empty filter leaves only the join.
		String filtro = "";
		// -1 means no filter for either id argument, and a null range likewise skips its date
		// bounds.
		if (idCliente != -1) {
			filtro += "AND a.IdCliente=" + idCliente + " ";
			reporte.addParameter("Cliente", ClienteServicio.consultarNombre(session,idCliente));
		}
		if (idProveedor != -1) {
			filtro += "AND c.idProveedor=" + idProveedor + " ";
			reporte.addParameter("Proveedor", ProveedorDao.queryNombre(session, idProveedor));
		}
		if (rangoFactoring != null) {
			// Both bounds use >= and <=, so documents dated exactly on the start or the end are
			// kept.
			filtro = filtro + "AND c.fecha>='" + reutil.DateFormatter.toSql(rangoFactoring.start) + "' ";
			filtro = filtro + "AND c.fecha<='" + reutil.DateFormatter.toSql(rangoFactoring.end) + "' ";
			reporte.addParameter("Período Factoring", rangoFactoring + "");
		}
		if (rangoEmision != null) {
			filtro = filtro + "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rangoEmision.start) + "' ";
			filtro = filtro + "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rangoEmision.end) + "' ";
			reporte.addParameter("Período Emisión", rangoEmision + "");
		}
		if (rangoVencimiento != null) {
			filtro = filtro + "AND a.FechaVencimiento>='" + reutil.DateFormatter.toSql(rangoVencimiento.start) + "' ";
			filtro = filtro + "AND a.FechaVencimiento<='" + reutil.DateFormatter.toSql(rangoVencimiento.end) + "' ";
			reporte.addParameter("Período Vencto.", rangoVencimiento + "");
		}
		if (soloDeuda) {
			filtro += "AND d.docCancelado=0 ";
			reporte.addParameter("Filtro", "Sólo facturas con deuda");
		}
		if (soloVencidas) {
			// Overdue means not cancelled in the factoring detail and due on or before the date
			// taken when the report runs; it repeats the soloDeuda condition, so it works on its
			// own.
			filtro += "AND d.docCancelado=0 AND a.fechaVencimiento<='" + new DateValue().toSqlString() + "' ";
			reporte.addParameter("Filtro", "Sólo facturas vencidas");
		}

		String sql = "SELECT a.tipo, a.fechaEmision, a.fechaVencimiento, a.Numero, b.Nombre, a.Monto, " +
				"c.fecha, c.id " +
				"FROM FacturaV a, Cliente b, Factoring c, DetalleFactoring d " +
				"WHERE a.IdCliente=b.Id AND a.idDoc=d.idDoc AND c.id=d.nDoc AND a.idFactoring=c.id " + filtro;
		// A value of orden outside 0 to 3 adds no ORDER BY and leaves row order to the database.
		if (orden == 0) {
			sql += "ORDER BY a.Tipo, a.Numero ";

		} else if (orden == 1) {
			sql += "ORDER BY b.Nombre, a.Tipo, a.Numero ";

		} else if (orden == 2) {
			sql += "ORDER BY a.Monto ";

		} else if (orden == 3) {
			sql += "ORDER BY a.FechaVencimiento, a.Tipo, a.Numero ";
		}
		reporte.loadQuery(session, sql);
		reporte.registerColumn(0, "Tipo");

		// Replaces the numeric type code in column 0 with its short document name, read back
		// through the column name registered just above.
		for (int i = 0; i < reporte.rowCount(); i++) {
			reporte.setValue(i, 0, facturacion.ent.DocumentType.nombreCorto((Integer) reporte.getNamed(i, "Tipo")));
		}
		// Column 5 is a.Monto in the SELECT order, and the total covers every loaded row.
		long total = reporte.sumColumn(5);
		reporte.addTotal("Monto Total", total);
		reporte.setHeaders(new String[]{"Doc", "Fecha", "Vencimiento", "Número", "Cliente", "Monto","Fecha Factoring","Id Factoring"});
		reporte.setMoneyColumns(new int[]{5});
		return reporte;
	}
}
