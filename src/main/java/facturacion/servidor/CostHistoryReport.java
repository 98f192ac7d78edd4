/*
 * Builds a table of product cost changes from entry vouchers and cost corrections, filtered by
 * date range, category or subcategory, product and a code/description text. The public method
 * collects the filters into one SQL condition and appends it to each branch of a five-part UNION
 * ALL query. It loads the rows ordered by voucher document id, then turns type codes and warehouse
 * ids into names and blanks cells that don't apply. Last it sets titles, numeric, linked and
 * hidden columns.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class CostHistoryReport
{
	public static DataTable buildCostHistoryReport(DbSession s, int orden, DateRange rango, int idCategoria, int idSubCategoria, int idProducto, String filtro, boolean agruparXVale) throws Exception
	{
		// Prepara el filtro
		filtro = Util.trim(filtro);
		// A filter that is blank after trimming is treated the same as no filter.
		if (filtro != null && filtro.length() == 0)
			filtro = null;

		// Prepara la tabla resultado
		DataTable t = new DataTable("HISTORIAL DE CAMBIOS DE COSTO DE PRODUCTOS");

		// Agrega condiciones según los parámetros
		String cond = "";
		// Both bounds are inclusive and apply to the voucher or correction date, since alias a is
		// that table in every branch.
		if (rango != null)
		{
			cond += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
			cond += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
			t.addParameter("Período", "" + rango);
		}
		// Subcategory takes precedence, so at most one of the two category conditions is applied.
		if (idSubCategoria != -1)
		{
			cond += "AND e.id IN (SELECT a.idProducto FROM ProdSubCat a WHERE a.idSubCategoria=" + idSubCategoria + ") ";
			t.addParameter("Categoría de ítems", SubCategoryService.buildFullName(s, idSubCategoria));
		}
		else
			if (idCategoria != -1)
			{
				cond += "AND e.id IN (SELECT a.idProducto FROM ProdCat a WHERE a.idCategoria=" + idCategoria + ") ";
				t.addParameter("Categoría de ítems", CategoryStore.queryCategoryName(s, idCategoria));
			}
		// The product condition is added on top of any category condition, so both must match.
		if (idProducto != -1)
		{
			cond += "AND e.id=" + idProducto + " ";
			t.addParameter("Producto", ProductoDao.queryDescripcion(s, idProducto));
		}
		if (filtro != null)
		{
			filtro = Util.normalize(filtro);
			// The normalized text is used both in the condition and in the parameter label.
			cond += DteImporter.buildCodeDescFilter(filtro, "e");
			t.addParameter("Filtro código/descripción", filtro);
		}

		// Obtiene el historial
		String sql = joinUnionAll("",
				"SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.tipoDoc, b.nDoc, 'P', c.Nombre AS C_NOMBRE, a.fechaEmision, "
						+ DocumentType.ENTRY_VOUCHER + ", a.numero, a.titulo, "
						+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, d.precioNEX, d.costoNEXAnterior, d.costoNEXPosterior "
						+ "FROM ValeEntrada a, DTC b, Proveedor c, DetalleVE d, Producto e "
						+ "WHERE a.idDocC=b.id AND b.idProveedor=c.id AND a.numero=d.nDoc AND d.idProducto=e.id " + cond
						+ "UNION ALL "
						+ "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.tipoDoc, b.nDoc, "
						+ "'C', c.Nombre AS C_NOMBRE, a.fechaEmision, " + DocumentType.ENTRY_VOUCHER + ", a.numero, a.titulo, "
						+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, d.precioNEX, d.costoNEXAnterior, d.costoNEXPosterior "
						+ "FROM ValeEntrada a, DTV b, Cliente c, DetalleVE d, Producto e "
						+ "WHERE a.idDocV=b.id AND b.idCliente=c.id AND a.numero=d.nDoc AND d.idProducto=e.id " + cond
						+ "UNION ALL "
						+ "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.tipoDoc, b.nDoc, "
						+ "'', '' AS C_NOMBRE, a.fechaEmision, " + DocumentType.ENTRY_VOUCHER + ", a.numero, a.titulo, "
						+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, d.precioNEX, d.costoNEXAnterior, d.costoNEXPosterior "
						+ "FROM ValeEntrada a, DTV b, DetalleVE d, Producto e "
						+ "WHERE a.idDocV=b.id AND a.anulado=0 AND b.idCliente IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id " + cond
						+ "UNION ALL "
						+ "SELECT a.idDoc AS A_IDDOC, e.id, NULL, 0, 0, "
						+ "'', '' AS C_NOMBRE, a.fechaEmision, " + DocumentType.ENTRY_VOUCHER + ", a.numero, a.titulo, "
						+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, d.precioNEX, d.costoNEXAnterior, d.costoNEXPosterior "
						+ "FROM ValeEntrada a, DetalleVE d, Producto e "
						+ "WHERE a.idDocC IS NULL AND a.idDocV IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id " + cond
						+ "UNION ALL "
						+ "SELECT a.idDoc AS A_IDDOC, e.id, NULL, 0, 0, "
						+ "'', '' AS C_NOMBRE, a.fechaEmision, " + DocumentType.COST_CORRECTION + ", a.numero, a.titulo, "
						+ "0, e.codigo, e.descripcion, 0, 0, 0, d.costoNEX, 0, d.costoNEX "
						+ "FROM CorreccionCosto a, DetalleCC d, Producto e "
						+ "WHERE a.numero=d.nDoc AND d.idProducto=e.id " + cond);
		// The same condition is repeated in all branches, so it may only refer to aliases a and e,
		// which every branch defines.
		t.loadQuery(s, sql + "ORDER BY A_IDDOC ");

		// Cambia los códigos por nombres
		t.copyToHidden(9, "nVale");
		t.copyToHidden(8, "tipoVale");
		t.setKeyColumn(1, "idProducto");
		// Warehouse codes are read once here and looked up for each row by findValueByKey.
		DataTable buf = DbHelper.query(s, "SELECT id, codigo FROM Bodega");
		// From here on, indices follow the titled layout: 2 is the related document type, 7 the
		// voucher type and 15 the warehouse.
		for (int i = 0; i < t.getRowCount(); i++)
		{
			// Cambia el tipo de doc. rel.
			int tipoDoc = (Integer) t.getValue(i, 2);
			// Type 0 comes from the last two branches, which have no related document, so the type
			// and number cells are left empty.
			if (tipoDoc != 0)
				t.setValue(i, 2, (Object) DocumentType.getDocTypeName(tipoDoc));
			else
			{
				t.setValue(i, 2, (Object) "");
				t.setValue(i, 3, (Object) "");
			}
			// Cambia el tipo de vale
			int tipoVale = (Integer) t.getValue(i, 7);
			t.setValue(i, 7, (Object) DocumentType.getVoucherTypeName(tipoVale));
			// Cambia el id de bodega por su código
			if (tipoVale != DocumentType.COST_CORRECTION)
				t.setValue(i, 15, (Object) findValueByKey(buf, t.getInt(i, 15)));
			else
			{
				// Corrections select zeros for quantity, stock, warehouse and previous cost, so
				// these cells are blanked instead of showing 0.
				t.setValue(i, 10, (Object) "");
				t.setValue(i, 13, (Object) "");
				t.setValue(i, 14, (Object) "");
				t.setValue(i, 15, (Object) "");
				t.setValue(i, 17, (Object) "");
			}
		}

		// Configura las columnas de la tabla
		t.setColumnTitles(new String[] { "Orden", "Fecha doc.rel.", "Tipo doc.rel.", "N° doc.rel.", "CP", "Cliente/proveedor", "Fecha Vale", "Tipo Vale", "N° Vale", "Título Vale", "Cantidad", "Código",
				"Producto", "S.Post.Bod.", "S.Post.Tot.", "Bodega", "Costo U.", "Costo Ant.", "Costo Post." });
		// Numeric columns hold the order, related number, voucher number, quantity, both stocks
		// and the three costs.
		t.setNumericColumns(new int[] { 0, 3, 8, 10, 13, 14, 16, 17, 18 });
		t.setLinkedColumn(11, "Producto.codigo", "idProducto", true);
		t.linkColumn(12, "Producto.descripcion", "idProducto");
		t.setColumnHidden("Bodega", true);
		t.setColumnHiddenAt(14, true);
		// When grouping by voucher, the per-voucher date, title and order columns are hidden.
		if (agruparXVale)
		{
			t.setColumnHidden("Fecha Vale", true);
			t.setColumnHidden("Título Vale", true);
			t.setColumnHidden("Orden", true);
		}
		return t;
	}

	/**
	 * Linear scan that returns the second column of the first row whose id matches, or "" when no
	 * warehouse has that id.
	 */
	private static String findValueByKey(DataTable buf, int id)
	{
		for (int i = 0; i < buf.getRowCount(); i++)
			if (buf.getInt(i, 0) == id)
				return "" + buf.getValue(i, 1);
		return "";
	}

	/**
	 * With an empty first part the second is returned as is. Otherwise the first part needs a
	 * trailing space before the added UNION ALL keyword.
	 */
	private static String joinUnionAll(String s1, String s2)
	{
		if (s1.length() != 0)
			return s1 + "UNION ALL " + s2;
		else
			return s2;
	}
}
