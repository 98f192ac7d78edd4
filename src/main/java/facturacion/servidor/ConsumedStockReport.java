/*
 * Builds a per-product table of stock sent out on consumption vouchers and returned on return
 * vouchers, optionally filtered by cost centre, category, subcategory and description text. One
 * SQL union sums quantities and CostoNEX-valued amounts per product. Java then fills the consumed
 * columns as sent minus returned and drops the helper columns, and the valued variant keeps the
 * net consumed value.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbSession;

public class ConsumedStockReport {

		public static DataTable build(DbSession db, int orden, int idCentroCosto, int idCategoria, int idSubCategoria, String buscar, boolean valorizado) throws Exception {
		DataTable tabla = new DataTable("STOCK CONSUMIDO");
		if (valorizado) {
			tabla.setTitle("STOCK CONSUMIDO VALORIZADO");
		}

		// Clauses start with AND and are appended to both union branches, where a is the voucher,
		// b its detail and c the product; category and subcategory filters may both apply.
		String filtro = "";
		if (idCentroCosto != -1) {
			filtro += "AND a.idCentroCosto=" + idCentroCosto + " ";
			tabla.addInfo("Obra", CostCenterService.queryNameById(db, idCentroCosto));
		}

		if (idCategoria != -1) {
			filtro += "AND c.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
			tabla.addInfo("Categoría de Productos", CategoryStore.queryCategoryName(db, idCategoria));
		}

		if (idSubCategoria != -1) {
			filtro+="AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria="+idSubCategoria+") ";
			tabla.addInfo("Categoría de Productos", SubCategoryService.buildFullName(db, idSubCategoria));
		}

		if (buscar != null) {
			// Single quotes are doubled so the search text stays inside the SQL string literal.
			filtro += "AND c.Descripcion LIKE '%" + buscar.replace("'", "''") + "%' ";
			tabla.addInfo("Filtro", "Con '" + buscar + "' en descripción");
		}

		String sql;
		// The result columns are Id, Codigo, Descripcion, sent, returned, a 0 placeholder for
		// consumed, sent value, returned value, and a 0 placeholder for consumed value.
		sql = "SELECT Id, Codigo, Descripcion, SUM(ENVIADO), SUM(DEVUELTO), 0, SUM(V_ENVIADO), SUM(V_DEVUELTO), 0 " +
				"FROM " +
				"(SELECT c.Id, c.Codigo, c.Descripcion, b.Cantidad AS ENVIADO, 0 AS DEVUELTO, 0 AS TOTAL, c.CostoNEX*b.Cantidad AS V_ENVIADO, 0 AS V_DEVUELTO " +
					"FROM ValeConsumo a, DetalleVC b, Producto c " +
					"WHERE a.Numero=b.NDoc AND b.IdProducto=c.Id AND c.LlevaStock=1 " + filtro + " " +
					"UNION ALL " +
					"SELECT c.Id, c.Codigo, c.Descripcion, " +
					"0 AS ENVIADO, " +
					"b.Cantidad AS DEVUELTO, " +
					"0 AS TOTAL, " +
					"0 AS V_ENVIADO, " +
					"c.CostoNEX*b.Cantidad AS V_DEVUELTO " +
					"FROM ValeDevolucion a, DetalleVD b, Producto c " +
					"WHERE a.Numero=b.NDoc AND b.IdProducto=c.Id AND c.LlevaStock=1 " + filtro + ") ";

		sql += "GROUP BY Id, Codigo, Descripcion ";

		if(orden==0) {
			sql+="ORDER BY Descripcion ";
		} else if(orden==1) {
			sql+="ORDER BY Codigo ";
		}
		tabla.loadQuery(db, sql);

		tabla.extractKeyColumn(0, "IdProducto");
    // With the Id taken out, sent, returned and consumed sit at 2, 3 and 4, and their values at 5,
    // 6 and 7. For example, 10 sent and 3 returned gives 7 consumed, and at a CostoNEX of 1500 the
    // value is 15000 - 4500 = 10500.
    for(int f=0; f<tabla.rowCount(); f++) {
      tabla.setValue(f, 4, tabla.getDecimal(f, 2).subtract(tabla.getDecimal(f, 3)));
      tabla.setValue(f, 7, tabla.getDecimal(f, 5).subtract(tabla.getDecimal(f, 6)));
    }
    // Removing 6 before 5 drops the returned and sent values without either removal shifting the
    // other, which leaves the consumed value at index 5.
    tabla.removeColumn(6);
    tabla.removeColumn(5);

		tabla.addInfoCount("Total de Productos", tabla.rowCount());
		if (valorizado) {
			tabla.addInfo("$ Neto Consumido", tabla.formatColumnTotal(5));
			tabla.setHeaders(new String[]{"Cód.", "Producto", "Enviado", "Devuelto", "Consumido", "$ Neto"});
			tabla.setColumnFormat(2, DataTable.FORMAT_QUANTITY);
			tabla.setColumnFormat(3, DataTable.FORMAT_QUANTITY);
			tabla.setColumnFormat(4, DataTable.FORMAT_QUANTITY);
			tabla.setDecimals(5, 2);
			tabla.setNumericColumns(new int[]{2, 3, 4, 5});
		} else {
			// Without valuation the consumed value column is dropped, leaving only quantities.
			tabla.removeColumn(5);
			tabla.setHeaders(new String[]{"Cód.", "Producto", "Enviado", "Devuelto", "Consumido"});
			tabla.setColumnFormat(2, DataTable.FORMAT_QUANTITY);
			tabla.setColumnFormat(3, DataTable.FORMAT_QUANTITY);
			tabla.setColumnFormat(4, DataTable.FORMAT_QUANTITY);
			tabla.setNumericColumns(new int[]{2, 3, 4});
		}

		return tabla;
	}
}
