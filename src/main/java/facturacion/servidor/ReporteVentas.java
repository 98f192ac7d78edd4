/*
 * Builds a sales report grouped by client type from the FacturaV, FacturaCV, BoletaV, NotaDV and
 * NotaCV tables and returns it as a DataTable. One UNION ALL subquery turns every document into a
 * type id, a type name and its amounts, and the outer query counts and sums per type. tipo chooses
 * whether Neto+Exento or Monto is summed, and orden chooses the sort.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ReporteVentas
{
	// Reporte ventas por tipo de cliente
	public static DataTable reportSalesByClientType(DbSession session, int orden, DateRange rango, int tipo)
		throws Exception
	{
		DataTable tabla = new DataTable("VENTAS POR TIPO DE CLIENTE");
		String filtroFecha = "";
		// Without a range no date filter applies and no Período header is added. Both bounds are
		// inclusive.
		if (rango != null) {
			filtroFecha = filtroFecha + "AND a.FechaEmision>='" + DateFormatter.toSql(rango.start) + "' "
							+ "AND a.FechaEmision<='" + DateFormatter.toSql(rango.end) + "' ";
			tabla.addHeader("Período", ""+rango);
		}
		// Any tipo other than MONTO_TOTAL sums Neto+Exento.
		String columnaMonto = "A_NETO+A_EXENTO";
		if (tipo == DocumentType.MONTO_TOTAL)
			columnaMonto = "A_MONTO";
		// BoletaV rows with IdCliente 1 form their own group with id -1, while all other rows take
		// their client's type. NotaCV amounts are negated so they subtract: a 1000 invoice and a
		// 300 NotaCV of the same type give 700, with a count of 2.
		String sql = "SELECT B_ID, B_NOMBRE, COUNT(*), SUM("+columnaMonto+") AS Monto "
				+ "FROM "
				// Select UNION ALL
				+ "(SELECT b.Id AS B_ID, b.Nombre AS B_NOMBRE, a.Neto AS A_NETO, a.Exento AS A_EXENTO, a.Monto AS A_MONTO "
				+ "FROM TipoCliente b, Cliente c, FacturaV a WHERE b.id=c.idTipo AND c.Id=a.IdCliente " + filtroFecha + " "
				+ "UNION ALL "
				+ "SELECT b.Id AS B_ID, b.Nombre AS B_NOMBRE, a.Neto AS A_NETO, a.Exento AS A_EXENTO, a.Monto AS A_MONTO "
				+ "FROM TipoCliente b, Cliente c, FacturaCV a WHERE b.id=c.idTipo AND c.Id=a.IdCliente " + filtroFecha + " "
				+ "UNION ALL "
				+ "SELECT b.Id AS B_ID, b.Nombre AS B_NOMBRE, a.Neto AS A_NETO, a.Exento AS A_EXENTO, a.Monto AS A_MONTO "
				+ "FROM TipoCliente b, Cliente c, BoletaV a WHERE b.id=c.idTipo AND c.Id=a.IdCliente "
				+ "AND a.idCliente<>1 " + filtroFecha + " "
				+ "UNION ALL "
				+ "SELECT -1 AS B_ID, 'MESÓN (boleta sin cliente)' AS B_NOMBRE, a.Neto AS A_NETO, a.Exento AS A_EXENTO, a.Monto AS A_MONTO "
				+ "FROM BoletaV a WHERE a.IdCliente=1 " + filtroFecha + " "
				+ "UNION ALL "
				+ "SELECT b.Id AS B_ID, b.Nombre AS B_NOMBRE, a.Neto AS A_NETO, a.Exento AS A_EXENTO, a.Monto AS A_MONTO "
				+ "FROM TipoCliente b, Cliente c, NotaDV a WHERE b.id=c.idTipo AND c.Id=a.IdCliente " + filtroFecha + " "
				+ "UNION ALL "
				+ "SELECT b.Id AS B_ID, b.Nombre AS B_NOMBRE, -a.Neto AS A_NETO, -a.Exento AS A_EXENTO, -a.Monto AS A_MONTO "
				+ "FROM TipoCliente b, Cliente c, NotaCV a WHERE b.id=c.idTipo AND c.Id=a.IdCliente " + filtroFecha + ") "
				;// FIN DE SELECT de UNION ALL
		String sqlOrdenado = sql + "GROUP BY B_ID, B_NOMBRE ";
		// Any orden other than 0 or 1 adds no ORDER BY.
		if (orden == 0)
			sqlOrdenado += "ORDER BY Monto DESC";
		else if (orden == 1)
			sqlOrdenado += "ORDER BY B_NOMBRE";
		// Llenando la tabla
		tabla.load(session, sqlOrdenado);
		tabla.setLinkColumn(0, "Id");
		// Columnas a mostrar
		if (tipo == DocumentType.NETO_EXENTO) {
			// The header totals use column 1 as the document count and column 2 as the summed
			// amount. The same indices are marked numeric and formatted below.
			tabla.addHeader("Cantidad Documentos", tabla.getColumnTotal(1));
			tabla.addHeader("Neto+Exento", tabla.getColumnTotal(2));
			tabla.setColumnNames(new String[] {"Tipo Cliente", "Cantidad Docs.", "Neto+Exento"});
		} else {
			tabla.addHeader("Cantidad Documentos", tabla.getColumnTotal(1));
			tabla.addHeader("Monto Total",tabla.getColumnTotal(2));
			tabla.setColumnNames(new String[] {"Tipo Cliente", "Cantidad Docs.", "Monto"});
		}
		tabla.setNumericColumns(new int[] {1,2});
		tabla.setColumnFormat(2,2);
		return tabla;
	}
}
