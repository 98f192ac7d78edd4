/*
 * Builds a per-item sales report by summing quantities and amounts over invoice, receipt,
 * FacturaCV, debit-note and credit-note lines. Each active filter is added to one shared SQL
 * condition string and also recorded as filter info on the table. That string is then inserted
 * into a UNION ALL query, whose rows are grouped by product. Afterwards the method fills in an
 * average-price column, totals, headers and column bindings.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class ItemSalesReport {
	/**
	 * Every int id uses -1 to mean "no filter". A null range applies no date limit, and orderBy
	 * only sorts for the values 0 to 3.
	 */
	public static DataTable buildItemSalesReport(DbSession db, int orderBy, int branchId, int clientId, DateRange range,
			int categoryId, int subCategoryId, int sellerId, String filter, int priceType, int clientTypeId, int rutaId)
			throws Exception {
		filter = Util.emptyToNull(filter);

		DataTable table = new DataTable("VENTAS POR ÍTEM");

		// Each fragment begins with "AND " and ends with a space because it is appended after the
		// fixed join conditions. The same string goes into all five UNION branches, so it may only
		// use aliases a, b, c and d, which every branch must define.
		String where = "";

		// Both date bounds are inclusive.
		if (range != null) {
			where += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(range.start) + "' " + "AND a.FechaEmision<='"
					+ DateFormatter.toSqlDate(range.end) + "' ";

			table.addFilterInfo("Período", "" + range);
		}

		// Alias d is the Cliente table, which only the alternate query below joins. That is why
		// either client filter makes the method rebuild the SQL.
		if (clientTypeId != -1) {
			where += ("AND d.idTipo=" + clientTypeId + " ");
			table.addFilterInfo("Tipo Cliente", CustomerTypeService.queryName(db, clientTypeId));
		}

		if (rutaId != -1) {
			where += ("AND d.idRuta=" + rutaId + " ");
			table.addFilterInfo("Ruta Despacho", RutaDespachoService.queryRutaNombre(db, rutaId));
		}

		if (branchId != -1) {
			where += ("AND a.idSucursal=" + branchId + " ");
			table.addFilterInfo("Sucursal", SucursalDao.loadNombreSucursal(db, branchId));
		}

		if (clientId != -1) {
			where += "AND a.IdCliente=" + clientId + " ";
			table.addFilterInfo("Cliente", ClienteServicio.consultarNombre(db, clientId));
		}

		if (categoryId != -1) {
			where += "AND c.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + categoryId + ") ";
			table.addFilterInfo("Categoría", CategoryStore.queryCategoryName(db, categoryId));
		}

		// When both category and subcategory are set, both IN conditions apply, so only products
		// in both sets remain.
		if (subCategoryId != -1) {
			where += "AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + subCategoryId + ") ";
			table.addFilterInfo("Categoría", SubCategoryService.buildFullName(db, subCategoryId));
		}

		if (sellerId != -1) {
			where += "AND a.IdVendedor=" + sellerId + " ";
			table.addFilterInfo("Vendedor", EmpleadoDao.queryNombre(db, sellerId));
		}

		if (filter != null) {
			filter = Util.normalizeText(filter);
			where += (DteImporter.buildCodeDescFilter(filter, "c"));
			table.addFilterInfo("Filtro código/descripción", filter);
		}

		// Every price type other than BRUTO, including NETO_EXENTO, sums the net-plus-exempt
		// column.
		String priceColumn = "PrecioTotalNEX";
		if (priceType == DocumentType.BRUTO)
			priceColumn = "PrecioTotalBruto";

		String productTable = ProductMemSync.isEnabled(db) ? "ProductoMem" : "Producto";
		// Each branch yields one row per detail line, with amount equal to price times
		// FactorDescuento. Notes read CantidadInf, and the NotaCV branch negates both quantity and
		// amount so credit notes subtract from the sums. The three empty literals reserve the
		// average-price and stock columns.
		String sql = ""
				+ "SELECT Id, Tipo, Codigo, Descripcion, SUM (Cantidad) AS B_CANTIDAD, SUM (PLATA) AS Monto, '', '', '' "
				+ "FROM ("
				+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, b.Cantidad, (b." + priceColumn
				+ "*b.FactorDescuento) AS PLATA "
				+ "FROM FacturaV a, DetalleFV b, " + productTable + " c " + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
				+ "AND b.IdProducto=c.Id " + where + " " + "UNION ALL "
				+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, b.Cantidad, " + "(b." + priceColumn
				+ "*b.FactorDescuento) AS PLATA "
				+ "FROM BoletaV a, DetalleBV b, " + productTable + " c " + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
				+ "AND b.IdProducto=c.Id " + where + "UNION ALL "
				+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, b.Cantidad, " + "(b." + priceColumn
				+ "*b.FactorDescuento) AS PLATA "
				+ "FROM FacturaCV a, DetalleFCV b, " + productTable + " c "
				+ "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdCliente=b.IdCliente "
				+ "AND b.IdProducto=c.Id " + where + " "
				+ "UNION ALL "
				+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, b.CantidadInf AS Cantidad, " + "(b." + priceColumn
				+ "*b.FactorDescuento) AS PLATA "
				+ "FROM NotaDV a, DetalleNDV b, " + productTable + " c " + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
				+ "AND b.IdProducto=c.Id " + where + " " + "UNION ALL "
				+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, -b.CantidadInf AS Cantidad, " + "(-b." + priceColumn
				+ "*b.FactorDescuento) AS PLATA "
				+ "FROM NotaCV a, DetalleNCV b, " + productTable + " c " + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
				+ "AND b.IdProducto=c.Id " + where + ") ";

		// client filters need the Cliente table joined in every branch
		if (clientTypeId != -1 || rutaId != -1) {
			sql = ""
					+ "SELECT Id, Tipo, Codigo, Descripcion, SUM (Cantidad) AS B_CANTIDAD, SUM (PLATA) AS Monto, '', '', '' "
					+ "FROM ("
					+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, b.Cantidad, (b." + priceColumn
					+ "*b.FactorDescuento) AS PLATA "
					+ "FROM FacturaV a, DetalleFV b, " + productTable + " c, Cliente d "
					+ "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
					+ "AND b.IdProducto=c.Id AND a.idCliente=d.id " + where + " "
					+ "UNION ALL "
					+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, b.Cantidad, " + "(b." + priceColumn
					+ "*b.FactorDescuento) AS PLATA "
					+ "FROM BoletaV a, DetalleBV b, " + productTable + " c, Cliente d "
					+ "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
					+ "AND b.IdProducto=c.Id AND a.idCliente=d.id " + where + "UNION ALL "
					+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, b.Cantidad, " + "(b." + priceColumn
					+ "*b.FactorDescuento) AS PLATA "
					+ "FROM FacturaCV a, DetalleFCV b, " + productTable + " c, Cliente d "
					+ "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdCliente=b.IdCliente "
					+ "AND b.IdProducto=c.Id AND a.idCliente=d.id " + where + " "
					+ "UNION ALL "
					+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, b.CantidadInf AS Cantidad, " + "(b."
					+ priceColumn + "*b.FactorDescuento) AS PLATA "
					+ "FROM NotaDV a, DetalleNDV b, " + productTable + " c, Cliente d "
					+ "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
					+ "AND b.IdProducto=c.Id AND a.idCliente=d.id " + where + " " + "UNION ALL "
					+ "SELECT c.Id, c.Tipo, c.Codigo, c.Descripcion, -b.CantidadInf AS Cantidad, " + "(-b."
					+ priceColumn + "*b.FactorDescuento) AS PLATA "
					+ "FROM NotaCV a, DetalleNCV b, " + productTable + " c, Cliente d "
					+ "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
					+ "AND b.IdProducto=c.Id AND a.idCliente=d.id " + where + ") ";
		}

		// Grouping runs over the union's derived rows, so each product appears once with its net
		// quantity and amount.
		sql += "GROUP BY Id, Tipo, Codigo, Descripcion ";
		if (orderBy == 0)
			sql += "ORDER BY Monto DESC";
		else if (orderBy == 1)
			sql += "ORDER BY Descripcion";
		else if (orderBy == 2)
			sql += "ORDER BY Codigo";
		else if (orderBy == 3)
			sql += "ORDER BY B_CANTIDAD DESC";
		table.loadQuery(db, sql);

		// Column 1 is hidden before column 0 so that Tipo is still at index 1. After both are
		// hidden, indices 2, 3 and 4 address quantity, amount and the first blank column, which
		// matches the seven headers.
		table.hideColumnAs(1, "Tipo");
		table.hideColumnAs(0, "IdProducto");

		// column 4 holds the average unit price
		for (int row = 0; row < table.getRowCount(); row++) {
			// The casts assume the database returns both SUM results as BigDecimal.
			BigDecimal qty = (BigDecimal) table.getValue(row, 2);
			BigDecimal amount = (BigDecimal) table.getValue(row, 3);
			// A quantity of zero, for instance when sales are fully offset by credit notes, would
			// make the division fail, so the row shows "n/a" instead.
			if (qty.compareTo(BigDecimal.ZERO) != 0) {
				// Rounding mode 4 is half-up at the amount's scale, and longValue then drops any
				// fraction. For example, 1000 over 3 gives 333, and 100.50 over 2 gives 50.25,
				// stored as 50.
				table.setValue(row, 4, new Long(amount.divide(qty, 4).longValue()));
			} else
				table.setValue(row, 4, (Object) "n/a");
		}

		table.addTotal("Cantidad Vendida", table.sumColumn(2));

		// The total is rounded to two decimals only when it carries more; for example, 1234.5678
		// becomes 1234.57, while 1234.5 is kept as is.
		BigDecimal total = table.sumDecimal(3);
		if (total.scale() > 2)
			total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
		// The two branches differ only in the total label and the amount header.
		if (priceType == DocumentType.NETO_EXENTO) {
			table.addTotal("Neto+Exento", total);
			table.setAmountColumn(3);
			table.setHeaders(new String[] { "Cod", "Ítem", "Cantidad", "Neto+Exento", "$ prom", "stock", "stock disp" });
		} else {
			table.addTotal("Monto", total);
			table.setAmountColumn(3);
			table.setHeaders(new String[] { "Cod", "Ítem", "Cantidad", "Monto", "$ prom", "stock", "stock disp" });
		}
		table.setColumnFormat(2, DataTable.QUANTITY_FORMAT);
		// Columns 5 and 6 stay empty from the query but are still marked numeric.
		table.setNumericColumns(new int[] { 2, 3, 4, 5, 6 });

		table.setColumnFlag("stock disp", true);
		table.setColumnFlag("stock", true);
		table.setDecimals(3, 2);
		table.bindKeyColumn(0, "Producto.codigo", "idProducto", true);
		table.bindColumn(1, "Producto.descripcion", "idProducto");

		return table;
	}
}
