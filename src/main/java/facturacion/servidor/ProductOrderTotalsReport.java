/*
 * Sums ordered quantities per product across scheduled deliveries (EntregaProgramada joined with
 * DetalleEP), limited to product type 0 and narrowed by optional client, category, subcategory,
 * weekday and morning/afternoon filters. Each filter appends an AND clause to one shared string
 * and adds a matching table parameter. The grouped query is then sorted by the chosen order, and a
 * quantity total is added.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.ShiftCode;
import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class ProductOrderTotalsReport {

	/** Crea y retorna el reporte "Sumatoria cantidades de productos solicitadas en pedidos" */
	public static DataTable buildReport(DbSession db, int orden, int idCliente, int idCategoria,
			int idSubCategoria, Vector dias, boolean manana, boolean tarde) throws Exception {
		// Generamos el reporte
		DataTable tabla = new DataTable("TOTALES PEDIDOS POR PRODUCTO");

		// The filter clauses are accumulated in this string and inserted into the WHERE clause.
		String filtro = "";
		// Cliente
		if (idCliente != -1) {
			filtro += "AND a.IdCliente=" + idCliente + " ";
			tabla.addParam("Cliente", ClienteServicio.consultarNombre(db, idCliente));
		}
		// Categoría
		if (idCategoria != -1) {
			filtro += "AND c.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
			tabla.addParam("Categoría", CategoryStore.queryCategoryName(db, idCategoria));
		}
		// SubCategoria
		if (idSubCategoria != -1) {
			filtro += "AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategoria + ") ";
			tabla.addParam("Categoría", SubCategoryService.buildFullName(db, idSubCategoria));
		}
		// Dias
		if (dias.size() != 0) {
			// For days [1, 3] this appends "AND a.numero IN (SELECT nDoc FROM DiaEP WHERE
			// diaSemana=1 OR diaSemana=3 ) ", so an order matches if it is scheduled on any listed
			// day.
			String sqlDias = filtro + "AND a.numero IN (SELECT nDoc FROM DiaEP WHERE ";
			for (int idx = 0; idx < dias.size(); idx++) {
				int dia = ((Integer) dias.get(idx)).intValue();
				if (idx == 0)
					sqlDias += "diaSemana=" + dia + " ";
				else
					sqlDias += "OR diaSemana=" + dia + " ";
			}
			filtro = sqlDias + ") ";
			// Each digit in the joined day list is replaced by a two-letter day abbreviation.
			String diasTexto = Util.join(dias).replace("1", "Lu").replace("2", "Ma")
					.replace("3", "Mi").replace("4", "Ju").replace("5", "Vi").replace("6", "Sá")
					.replace("7", "Do");
			if (dias.size() == 1) {
				// DAY_NAMES is indexed directly by the day number, not by the number minus one.
				tabla.addParam("día", Util.DAY_NAMES[((Integer) dias.get(0)).intValue()]);
			} else {
				tabla.addParam("c/algún día de los sgtes", diasTexto);
			}
		}
		// Maniana/Tarde
		if (manana) {
			filtro += "AND a.mot=" + ShiftCode.MORNING + " ";
			tabla.addParam("Mañana/Tarde", "Mañana");
		}
		if (tarde) {
			filtro += "AND a.mot=" + ShiftCode.AFTERNOON + " ";
			tabla.addParam("Mañana/Tarde", "Tarde");
		}

		// Buscamos en la base de datos
		String sqlBase = "SELECT c.Id, c.Codigo, c.Descripcion, SUM(b.Cantidad) "
				+ "FROM EntregaProgramada a, DetalleEP b, Producto c WHERE "
				+ "a.Numero=b.NDoc AND b.IdProducto=c.Id AND c.tipo=0 " + filtro + " ";
		String sql = sqlBase + "GROUP BY c.Id, c.Codigo, c.Descripcion ";
		// An orden other than 0, 1 or 2 adds no ORDER BY.
		if (orden == 0)
			sql += "ORDER BY SUM(b.Cantidad) DESC";
		else if (orden == 1)
			sql += "ORDER BY c.Descripcion";
		else if (orden == 2)
			sql += "ORDER BY c.Codigo";

		tabla.load(db, sql);
		tabla.hideColumn(0, "IdProducto");
		// Column 2 is the summed quantity once the product id is hidden.
		tabla.addTotal("Cantidad Total", tabla.sumColumn(2));
		tabla.setHeaders(new String[] { "Cod", "Producto", "Cantidad" });
		tabla.setColumnFormat(2, DataTable.FORMAT_QUANTITY);
		tabla.setNumericColumns(new int[] { 2 });

		return tabla;
	}
}
