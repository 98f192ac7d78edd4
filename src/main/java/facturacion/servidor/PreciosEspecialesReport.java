/*
 * Builds the report of client-specific product prices from PEC, joined to product, category,
 * subcategory and client, for one classification. Optional client, seller, category, subcategory
 * and text filters each add a condition and an info line. Id columns are hidden, both prices are
 * rounded to money decimals, and one price column is hidden unless both are requested.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;

import java.math.BigDecimal;

public class PreciosEspecialesReport {

	/**
	 * Id arguments use -1 for no filter; a compareIndex outside 0 to 5 leaves the query without
	 * ORDER BY.
	 */
	public static reutil.DataTable buildSpecialPricesReport (reutil.DbSession session, int compareIndex, int idCliente, int idVendedor, int idClasificacion, int idCategoria, int idSubCategoria, int idOferta, String prodFilter, int saleType) throws Exception {
		String sql;
		reutil.DataTable table = new reutil.DataTable("Lista de Precios especiales a Clientes");
		String condicion = "";

		sql = "SELECT a.id, a.tipo, f.id, f.nombre, d.nombre, c.nombre, a.codigo, a.descripcion, e.precioNEX, e.precioBruto FROM Producto a, ProdSubCat b, SubCategoria c, Categoria d, PEC e, Cliente f WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND e.idCliente=f.id AND d.IdClasificacion=" + idClasificacion + " ";
		if (idCliente != -1) {
			condicion = condicion + "AND e.IdCliente=" + idCliente + " ";
			table.addInfo("Cliente", ClienteServicio.consultarNombre(session, idCliente));
		}
		if (idVendedor != -1) {
			condicion = condicion + "AND f.IdVendedor=" + idVendedor + " ";
			table.addInfo("Vendedor", EmpleadoDao.queryNombre(session, idVendedor));
		}
		if (idCategoria != -1) {
			condicion = condicion + "AND d.Id=" + idCategoria + " ";
			table.addInfo("Categoría de Productos", CategoryStore.queryCategoryName(session, idCategoria));
		}
		if (idSubCategoria != -1) {
			condicion = condicion + "AND c.Id=" + idSubCategoria + " ";
			table.addInfo("Categoría de Productos", SubCategoryService.buildFullName(session, idSubCategoria));
		}
		if (prodFilter != null) {
			String filter = reutil.Util.cleanText(prodFilter);
			condicion = condicion + DteImporter.buildFilterCondition(filter, "a");
			table.addInfo("Filtro código/descripción", filter);
		}

		sql = sql + condicion;

		if (compareIndex == 0)
			sql = sql + "ORDER BY a.descripcion, a.codigo, f.nombre";
		else if (compareIndex == 1)
			sql = sql + "ORDER BY a.codigo, a.descripcion, f.nombre";
		else if (compareIndex == 2)
			sql = sql + "ORDER BY d.nombre, c.nombre, a.descripcion, a.codigo";
		else if (compareIndex == 3)
			sql = sql + "ORDER BY d.nombre, c.nombre, a.codigo, a.descripcion";
		else if (compareIndex == 4)
			sql = sql + "ORDER BY f.nombre, a.descripcion, a.codigo";
		else if (compareIndex == 5)
			sql = sql + "ORDER BY f.nombre, a.codigo, a.descripcion";

		table.loadQuery(session, sql);
		// Hiding from index 2 down keeps the indices valid, leaving 0 Cliente, 1 Categoría, 2
		// SubCategoría, 3 Código, 4 Ítem, 5 net price and 6 gross price.
		table.hideColumn(2, "idCliente");
		table.hideColumn(1, "tipo");
		table.hideColumn(0, "idProducto");

		// Both prices are rounded to MONEY_DECIMALS before they are formatted as money.
		for (int i = 0; i < table.getRowCount(); i++) {
			BigDecimal precioNEX = table.getDecimal(i, 5);
			BigDecimal precioBruto = table.getDecimal(i, 6);
			table.setValue(i, 5, reutil.Util.round(precioNEX, reutil.DataTable.MONEY_DECIMALS));
			table.setValue(i, 6, reutil.Util.round(precioBruto, reutil.DataTable.MONEY_DECIMALS));
		}

		// Columns 1 and 2 are category and subcategory; the unclassified placeholder is blanked
		// there.
		table.replaceInColumn(1, "* sin clasificar *", "");
		table.replaceInColumn(2, "* sin clasificar *", "");

		// The six-element array's length makes the condition true, so the seven titles starting
		// with Cliente are applied, one per visible column.
		table.setColumnTitles(new String[] {"Categoría", "SubCategoría", "Código", "Ítem", "$ s/IVA", "$ c/IVA"}.length == 6 ? new String[] {"Cliente", "Categoría", "SubCategoría", "Código", "Ítem", "$ s/IVA", "$ c/IVA"} : null);
		table.setColumnFormat(5, reutil.DataTable.MONEY_FORMAT);
		table.setColumnFormat(6, reutil.DataTable.MONEY_FORMAT);
		table.setRightAligned(new int[] {5, 6});

		// The unwanted price is hidden, not removed, so columns 5 and 6 keep their indices.
		if (saleType == DocumentType.BOTH_PRICES)
			;
		else if (saleType == DocumentType.NET_PRICE)
			table.setColumnHidden(6, true);
		else
			table.setColumnHidden(5, true);

		return table;
	}

}
