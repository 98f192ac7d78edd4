/*
 * Builds a ranking of clients by summed sales amount within each category of one classification,
 * over an optional emission date range. For each category it runs one grouped query that merges
 * detail lines from FacturaV, BoletaV, NotaDV, NotaCV and FacturaCV, then appends up to `limite`
 * ranked rows, so a single table holds all categories one after another. After the loop it hides
 * the client id, totals the amount column and sets headers according to the requested amount type.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Category2;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

public class ClientCategoryRankingReport {

	/**
	 * Crea y retorna el reporte "Ranking de clientes por categoría de items" 
	 */
	public static DataTable buildReport(DbSession db, int indice, int idClasificacion, DateRange periodo,
			int limite, int tipoDoc) throws Exception {
		DataTable tabla = new DataTable("RÁNKING DE CLIENTES POR CATEGORÍA DE ÍTEMS");
		String filtroFecha = "";

		// Fecha
		if (periodo != null) {
			// Both bounds are inclusive, and the same fragment is appended to every branch of the
			// union, so all five document sources share one date window.
			filtroFecha += "AND b.FechaEmision>='" + DateFormatter.formatSql(periodo.start) + "' "
					+ "AND b.FechaEmision<='" + DateFormatter.formatSql(periodo.end) + "' ";
			tabla.addParam("Período", "" + periodo);
		}
		// Filtro
		if (limite != -1)
			tabla.addParam("Filtro", "hasta " + limite + " clientes por categoría");

		// Tomamos las categorias de la clasificacion seleccionada
		Vector categorias = CategoryStore.queryByClassification(db, idClasificacion);

		// Añadimos los clientes a la tabla
		for (int idx = 0; idx < categorias.size(); idx++) {
			// One query runs per category, so the rank numbering restarts at 1 for each category.
			Category2 categoria = (Category2) categorias.get(idx);

			// Ejecutamos la consulta sobre la base de datos
			String columnaMonto = "PrecioTotalNEX";
			// BRUTO sums the gross line total; any other tipoDoc sums the PrecioTotalNEX column.
			if (tipoDoc == DocumentType.BRUTO)
				columnaMonto = "PrecioTotalBruto";
			// Each line contributes its total times FactorDescuento. The NotaCV branch negates
			// that factor, so its lines reduce a client's amount: a line of 1000 with factor 1
			// adds -1000. UNION ALL keeps identical lines from different sources instead of
			// merging them.
			String sql = "SELECT Id, rut, Nombre, SUM ("
					+ columnaMonto + "*FactorDescuento"
					+ ") AS Monto "
					+ "FROM ("
					+ "SELECT a.Id, a.rut, a.Nombre, c."
					+ "PrecioTotalNEX, c.PrecioTotalBruto, c.FactorDescuento FROM Cliente a, FacturaV b, "
					+ "DetalleFV c, ProdCat e WHERE "
					+ "a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc AND "
					+ "c.IdProducto=e.IdProducto AND e.IdCategoria="
					+ categoria.id
					+ " "
					+ filtroFecha
					+ "UNION ALL "
					+ "SELECT a.Id, a.rut, a.Nombre, c."
					+ "PrecioTotalNEX, c.PrecioTotalBruto, c.FactorDescuento FROM Cliente a, BoletaV b, "
					+ "DetalleBV c, ProdCat e WHERE "
					+ "a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc AND "
					+ "c.IdProducto=e.IdProducto AND e.IdCategoria="
					+ categoria.id
					+ " "
					+ filtroFecha
					+ "UNION ALL "
					+ "SELECT a.Id, a.rut, a.Nombre, c."
					+ "PrecioTotalNEX, c.PrecioTotalBruto, c.FactorDescuento FROM Cliente a, NotaDV b, "
					+ "DetalleNDV c, ProdCat e WHERE "
					+ "a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc AND "
					+ "c.IdProducto=e.IdProducto AND e.IdCategoria="
					+ categoria.id
					+ " "
					+ filtroFecha
					+ "UNION ALL "
					+ "SELECT a.Id, a.rut, a.Nombre, c."
					+ "PrecioTotalNEX, c.PrecioTotalBruto, -c.FactorDescuento FROM Cliente a, NotaCV b, "
					+ "DetalleNCV c, ProdCat e WHERE "
					+ "a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc AND "
					+ "c.IdProducto=e.IdProducto AND e.IdCategoria="
					+ categoria.id
					+ " "
					+ filtroFecha
					+ "UNION ALL "
					+ "SELECT a.Id, a.rut, a.Nombre, c."
					+ "PrecioTotalNEX, c.PrecioTotalBruto, c.FactorDescuento FROM Cliente a, FacturaCV b, "
					+ "DetalleFCV c, ProdCat e WHERE "
					+ "a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc AND "
					+ "b.IdCliente=c.IdCliente AND "
					+ "c.IdProducto=e.IdProducto AND "
					+ "e.IdCategoria="
					+ categoria.id
					+ " "
					+ filtroFecha
					+ ") ";
			// Grouping per client and sorting by amount descending makes the first row read the
			// top client, which gets rank 1.
			sql += "GROUP BY Id, rut, Nombre ORDER BY Monto DESC";
			Statement stm = DbHelper.createStatement(db);
			ResultSet rs = stm.executeQuery(sql);

			// Enviamos los registros encontrados en la consulta a la base de datos a la tabla
			for (int fila = 0; (fila < limite) || (limite == -1); fila++) {
				// Verificamos si ya no hay nada
				if (!rs.next())
					break;
				// Creamos el vector
				Vector fc = new Vector();
				// The client id goes into column 0, which is hidden after the loop, so visible
				// column 4 ends up being the amount.
				fc.add(Integer.valueOf(rs.getInt("Id")));
				fc.add(categoria.nombre);
				fc.add(Integer.valueOf(fila + 1));
				fc.add(rs.getString("rut"));
				fc.add(rs.getString("Nombre"));
				BigDecimal monto = rs.getBigDecimal("Monto");
				// A null sum becomes zero so the total below never meets a null.
				fc.add(monto != null ? monto : BigDecimal.ZERO);

				// Enviamos
				tabla.addRow(fc);
			}
			// The statement is closed per category before the next query opens a new one.
			stm.close();
		}
		// Sumamos totales
		tabla.hideColumn(0, "IdCliente");
		// The total spans every category's rows, not just one category.
		BigDecimal total = tabla.sumDecimal(4);
		// Only sums with more than two decimals are rounded, half-up: 1234.5678 becomes 1234.57,
		// while 1234.5 keeps its scale.
		if (total.scale() > 2)
			total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
		// Only NETO_EXENTO gets the Neto+Exento labels; every other type is labelled as a generic
		// amount.
		if (tipoDoc == DocumentType.NETO_EXENTO) {
			tabla.addTotal("Neto+Exento", total);
			tabla.setHeaders(new String[] { "Categoría", "R", "RUT", "Cliente", "Neto+Exento" });
		} else {
			tabla.addTotal("Monto Total", total);
			tabla.setHeaders(new String[] { "Categoría", "R", "RUT", "Cliente", "Monto" });
		}
		tabla.setNumericColumns(new int[] { 4 });
		tabla.setColumnDecimals(4, 2);

		return tabla;
	}
}
