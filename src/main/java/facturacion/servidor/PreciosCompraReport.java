/*
 * Builds the purchase-price report, with one row per product-supplier pair from ProveProd, limited
 * to tipo 0 items. Optional supplier, category, subcategory, product, text and active-state
 * filters each add a condition and an info line. After loading, rows are grouped by product id.
 * Only the first row of each run of adjacent rows keeps the product's code, description and
 * average cost, and the runs are counted as the product total.
 */
package facturacion.servidor;

public class PreciosCompraReport {

	/**
	 * Id arguments use -1 for no filter. compareIndex 3 or any unlisted value orders by supplier,
	 * then code. An empty prodFilter counts as none, but it is not trimmed.
	 */
	public static reutil.DataTable buildPurchasePricesReport (reutil.DbSession session, int compareIndex, int idProveedor, int idCategory, int idSubCategory, int idProduct, String prodFilter, boolean showInactives) throws Exception {
		String sql;
		reutil.DataTable table;

		if (prodFilter != null && prodFilter.length() == 0)
			prodFilter = null;

		table = new reutil.DataTable("LISTA DE PRECIOS DE COMPRA");
		sql = "SELECT a.Id, c.id, a.Codigo, a.Descripcion, a.costoNEX, c.Nombre, b.CostoNEX, b.porcDescuento, b.Obs FROM Producto a, ProveProd b, Proveedor c WHERE a.Id=b.IdProducto AND b.IdProveedor=c.Id AND a.Tipo=0 ";

		if (idProveedor != -1) {
			sql = sql + "AND c.Id=" + idProveedor + " ";
			table.addInfo("Proveedor", ProveedorDao.queryNombre(session, idProveedor));
		}
		if (idCategory != -1) {
			sql = sql + "AND a.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategory + ") ";
			table.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(session, idCategory));
		}
		if (idSubCategory != -1) {
			sql = sql + "AND a.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategory + ") ";
			table.addInfo("Categoría de ítems", SubCategoryService.buildFullName(session, idSubCategory));
		}
		if (idProduct != -1) {
			sql = sql + "AND a.Id=" + idProduct + " ";
			table.addInfo("Producto", ProductoDao.queryDescripcion(session, idProduct));
		}
		if (prodFilter != null) {
			String filter = reutil.Util.cleanText(prodFilter);
			sql = sql + DteImporter.buildFilterCondition(filter, "a");
			table.addInfo("Filtro código/descripción", filter);
		}
		if (!showInactives) {
			sql = sql + "AND a.Inactivo=0 ";
			table.addInfo("Filtro", "No se incluyen inactivos");
		}

		if (compareIndex == 0)
			sql = sql + "ORDER BY a.Descripcion, a.Codigo, c.nombre";
		else if (compareIndex == 1)
			sql = sql + "ORDER BY a.Codigo, a.Descripcion, c.nombre";
		else if (compareIndex == 2)
			sql = sql + "ORDER BY c.nombre, a.descripcion, a.codigo";
		else
			sql = sql + "ORDER BY c.nombre, a.codigo, a.descripcion";

		table.loadQuery(session, sql);
		// Hiding 1 before 0 keeps both indices valid, leaving visible columns 0 Código through 6
		// Observación.
		table.hideColumn(1, "IdProveedor");
		table.hideColumn(0, "IdProducto");

		int nItems = 0, idProduct2;

		// Each pass counts one run and blanks the repeats. E.g. ids [5,5,7]: row 0 blanks row 1,
		// meets 7 at row 2, and sets row to 1 so the loop resumes at 2, giving a total of 2.
		for (int row = 0; row < table.getRowCount(); row++) {
			nItems ++;
			// The idProduct parameter is reused here because the query is already built.
			idProduct = table.getHiddenValue(row, "IdProducto");

			for (int row2 = row + 1; row2 < table.getRowCount(); row2++) {
				idProduct2 = table.getHiddenValue(row2, "IdProducto");

				if (idProduct != idProduct2) {
					// row2 se debe deja un paso adelante, pero ahora el for incrementar al row
					row = row2 - 1;
					break;
				}

				// Columns 0-2 are code, description and average cost, which repeat for every
				// supplier of the same product.
				table.setValue(row2, 0, (Object) "");
				table.setValue(row2, 1, (Object) "");
				table.setValue(row2, 2, (Object) "");

				// El último grupo llega al final: no volver a contar sus filas
				if (row2 == table.getRowCount() - 1)
					row = row2;
			}
		}

		// nItems counts runs of adjacent rows, not table rows.
		table.addCount("Total de Productos", nItems);
		table.setPercentColumns(new int[] {5});
		table.setColumnTitles(new String[] {"Código", "Descripción", "Costo promedio", "Proveedor", "Costo proveedor", "% desc", "Observación"});
		table.setRightAligned(new int[] {2, 4, 5});
		return table;
	}

}
