/*
 * Builds the sale-note line report as a DataTable. Request parameters become SQL conditions and
 * info lines, and one query loads the note lines. Each line is then relabelled and joined to the
 * purchase orders linked to it, with extra rows inserted when a line has several orders. Column
 * positions follow the SELECT list and shift as columns are moved to hidden, merged or removed, so
 * every later index depends on the steps before it. A -1 id or number, a null period, or a null or
 * empty filter adds no restriction.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class ReporteDetalleNotaVenta {

	/**
	 * tipoPrecio picks which stored price and total columns are read. Any value other than
	 * PRECIO_NETO or PRECIO_BRUTO reads the plain columns, and the total info line then depends on
	 * whether all rows agree.
	 */
	public static DataTable buildDetalleNotaVenta(DbSession session, int ordenar, int idCliente, DateRange periodo, int idCategoria, int idSubCategoria, int idProducto, String filtro, boolean noConsultar, int idVendedor, long numero, int tipoPrecio, boolean soloPendientes) throws Exception {

		// An empty filter counts as no filter, so no LIKE clause and no info line are added.
		if (filtro != null && filtro.length() == 0) filtro = null;

		DataTable dt = new DataTable("DETALLES DE NOTAS DE VENTA");
		String sqlWhere = "";

		// Each condition starts with AND and ends with a space, so conditions can be appended in
		// any order after the fixed joins.
		if (numero != -1) {
			sqlWhere += "AND a.numero=" + numero + " ";
			dt.addInfo("Número N.V.", Util.formatNumber(numero));
		}
		if (idCategoria != -1) {
			sqlWhere += "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
			dt.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(session, idCategoria));
		}
		if (idSubCategoria != -1) {
			sqlWhere += "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategoria + ") ";
			dt.addInfo("Categoría de ítems", SubCategoryService.buildFullName(session, idSubCategoria));
		}
		if (idProducto != -1) {
			sqlWhere += "AND c.IdProducto=" + idProducto + " ";
			dt.addInfo("Ítem", ProductoDao.queryDescripcion(session, idProducto));
		}
		if (periodo != null) {
			sqlWhere += "AND a.FechaEmision>='" + DateFormatter.toSql(periodo.start) + "' ";
			sqlWhere += "AND a.FechaEmision<='" + DateFormatter.toSql(periodo.end) + "' ";
			dt.addInfo("Período", "" + periodo);
		}
		if (idCliente != -1) {
			sqlWhere += "AND a.IdCliente=" + idCliente + " ";
			dt.addInfo("Cliente", ClienteServicio.consultarNombre(session, idCliente));
		}
		if (idVendedor != -1) {
			sqlWhere += "AND a.IdVendedor=" + idVendedor + " ";
			dt.addInfo("Vendedor", EmpleadoDao.queryNombre(session, idVendedor));
		}
		// The normalized filter matches either a code prefix or every space-separated word in the
		// description; e.g. "perno 10" gives codigoNorm LIKE 'perno 10%' OR (desc LIKE '%perno%'
		// AND desc LIKE '%10%'). noConsultar selects the official product description (d) instead
		// of the one written in the document (c).
		if (filtro != null) {
			filtro = Util.normalize(filtro);
			// quotes doubled so the filter stays inside the SQL literal
			String filtroSql = filtro.replace("'", "''");
			sqlWhere += "AND (d.codigoNorm LIKE '" + filtroSql + "%' OR (";
			String[] partes = filtroSql.split(" ");
			for (int i = 0; i < partes.length; i++) {
				String parte = partes[i];
				if (i > 0) {
					sqlWhere += "AND ";
				}
				if (noConsultar) {
					sqlWhere += "d.descripcionNorm LIKE '%" + parte + "%' ";
				} else {
					sqlWhere += "c.descripcionNorm LIKE '%" + parte + "%' ";
				}
			}
			sqlWhere += ")) ";
			if (noConsultar) {
				dt.addInfo("Filtro código/descripción oficial", filtro);
			} else {
				dt.addInfo("Filtro código/descripción en documento", filtro);
			}
		}
		if (soloPendientes) {
			// Keeps whole notes that still have at least one line with cantidad above cantidadFBG,
			// matched on a number*type key, so fully served lines of those notes also remain.
			sqlWhere += "AND a.numero||'*'||a.tipo IN (SELECT c.nDoc||'*'||c.tipoDoc FROM DetalleNV c WHERE c.cantidad>c.cantidadFBG) ";
			dt.addInfo("filtro", "sólo pendientes");
		}

		// The unit price read here is multiplied by FactorDescuento in the SELECT.
		String cpoPrecio = "Precio", cpoTotal = "PrecioTotal";
		if (tipoPrecio == DocumentType.PRECIO_NETO) {
			cpoPrecio = "PrecioNEX";
			cpoTotal = "PrecioTotalNEX";
		} else if (tipoPrecio == DocumentType.PRECIO_BRUTO) {
			cpoPrecio = "PrecioBruto";
			cpoTotal = "PrecioTotalBruto";
		}

		// The SELECT order fixes the column indices used below. cantidad-cantidadFBG yields the
		// pending quantity, and the five trailing empty strings reserve the purchase-order columns
		// filled in the loop.
		String sql
			= "SELECT a.idCliente, d.id, d.tipo, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.nItem AS C_NITEM, c.Cantidad, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION, a.tipoMoneda, c." + cpoPrecio + "*c.FactorDescuento, -c.porcDescuento, -c.montoDescuento, c." + cpoTotal + ", a.MontosBrutos, "
			+ "c.Exento, c.cantidad-c.cantidadFBG, '', '', '', '', '' "
			+ "FROM NotaVenta a, Cliente b, DetalleNV c, Producto d "
			+ "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
			+ "AND c.idProducto=d.id AND (c.tipo=0 OR c.tipo=4) "
			+ sqlWhere;
		// Only the token with a space on both sides is replaced, so the Producto table is swapped
		// while names such as ProdCat stay intact.
		if (ProductMemSync.isEnabled(session)) {
			sql = sql.replace(" Producto ", " ProductoMem ");
		}

		// A value outside 0–5 appends no ORDER BY.
		if (ordenar == 0) {
			sql += "ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM";
		} else if (ordenar == 1) {
			sql += "ORDER BY A_FECHA, D_DESCRIPCION";
		} else if (ordenar == 2) {
			sql += "ORDER BY A_FECHA, C_DESCRIPCION";
		} else if (ordenar == 3) {
			sql += "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
		} else if (ordenar == 4) {
			sql += "ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
		} else if (ordenar == 5) {
			sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM";
		}

		dt.load(session, sql);

		// Columns are moved from the highest index down, so each removal leaves the lower indices
		// unchanged. The type is copied, not moved, because column 0 still shows it; afterwards 2
		// is the note number and 4 the item number.
		dt.copyToHidden(3, "tipoDoc");
		dt.moveToHidden(2, "tipoProducto");
		dt.moveToHidden(1, "idProducto");
		dt.moveToHidden(0, "idCliente");

		dt.addHiddenColumn("tipoDocRel", Integer.valueOf(0));
		dt.addHiddenColumn("idProveedorRel", Integer.valueOf(0));

		// After the merge the total sits at column 11, MontosBrutos at 12 and Exento at 13, as the
		// loop below assumes.
		DataTable.mergeDiscountColumns(dt, 10, 11); // montos

		BigDecimal tot = BigDecimal.ZERO;
		// Collects distinct note numbers for the count info line.
		Vector docs = new Vector();

		for (int row1 = 0; row1 < dt.rowCount(); row1++) {

			// The numeric type is read before column 0 is overwritten with its label, because the
			// purchase-order query needs the number.
			int tipoDoc = (Integer) dt.getValue(row1, 0);
			dt.setValue(row1, 0, (Object) DocumentType.label(tipoDoc));

			long nDoc = dt.getLong(row1, 2);
			int nItem = dt.getInt(row1, 4);

			if (!Util.contains(nDoc, docs)) {
				docs.add(nDoc);
			}

			String nombreCli = "" + dt.getValue(row1, 6);
			String descrip = dt.getValue(row1, 7) + "";

			// Lines whose document description differs, ignoring case, from the official
			// description in column 6 get a "(*)" prefix.
			if (!descrip.equalsIgnoreCase(nombreCli)) {
				dt.setValue(row1, 7, (Object) ("(*)" + descrip));
			}

			// Column 12 becomes a letter: "e" for exempt lines, otherwise "n" or "b" from
			// MontosBrutos. When tipoPrecio asks for the other kind, the letter is flipped and the
			// price is rounded to two decimals.
			int neb = (Integer) dt.getValue(row1, 12);


			if ((Integer) dt.getValue(row1, 13) == 1) {
				dt.setValue(row1, 12, (Object) "e");
			} else if (neb == 0) {
				dt.setValue(row1, 12, (Object) "n");
				if (tipoPrecio == DocumentType.PRECIO_BRUTO) {
					dt.setValue(row1, 9, Util.round((BigDecimal) dt.getValue(row1, 9), 2));
					dt.setValue(row1, 12, (Object) "b");
				}
			} else {
				dt.setValue(row1, 12, (Object) "b");
				if (tipoPrecio == DocumentType.PRECIO_NETO) {
					dt.setValue(row1, 9, Util.round((BigDecimal) dt.getValue(row1, 9), 2));
					dt.setValue(row1, 12, (Object) "n");
				}
			}

			// Finds the purchase orders matched to this note line. The date only serves the
			// ordering and is dropped next, which leaves number, type, supplier id, supplier name,
			// item and quantity at 0–5.
			DataTable ocp = DbHelper.query(session, ""
				+ "SELECT b.fechaEmision AS B_FECHA, b.numero AS A_NDOC, b.tipo, c.id, c.nombre, a.nItemOC, a.cantidad "
				+ "FROM CuadreNVC a, OrdenCompra b, Proveedor c "
				+ "WHERE a.nOC=b.numero AND a.tipoOC=b.tipo AND b.idProveedor=c.id "
				+ "AND a.nDoc=" + nDoc + " AND a.tipoDoc=" + tipoDoc + " AND a.nItem=" + nItem + " "
				+ "ORDER BY B_FECHA, A_NDOC");

			ocp.removeColumn(0);

			// The first order fills columns 15–19 of the current row, and each further order gets
			// an inserted row below it.
			for (int i = 0; i < ocp.rowCount(); i++) {
				if (i > 0) {
					dt.insertRow(row1 + i, true);
				}
				long nDocCpa = ocp.getLong(i, 0);
				int tipoDocCpa = ocp.getInt(i, 1);
				int idProveedor = ocp.getInt(i, 2);
				String nombreProveedor = ocp.getValue(i, 3) + "";
				int nItemCpa = ocp.getInt(i, 4);
				BigDecimal cant = ocp.getDecimal(i, 5);
				dt.setValue(row1 + i, 15, (Object) DocumentType.label(tipoDocCpa));
				dt.setValue(row1 + i, 16, Long.valueOf(nDocCpa));
				dt.setValue(row1 + i, 17, (Object) nombreProveedor);
				dt.setValue(row1 + i, 18, Integer.valueOf(nItemCpa));
				dt.setValue(row1 + i, 19, cant);
				dt.setHiddenValue(row1 + i, "tipoDocRel", Integer.valueOf(tipoDocCpa));
				dt.setHiddenValue(row1 + i, "idProveedorRel", Integer.valueOf(idProveedor));
			}
			// Skips the inserted rows; e.g. 3 orders fill row1..row1+2, row1 advances by 2 and the
			// loop's increment reaches the next loaded line.
			if (ocp.rowCount() > 1) {
				row1 += ocp.rowCount() - 1;
			}
		}

		dt.addInfo("Cantidad N.V.", docs.size());

		// With an explicit price type the total column is already of that kind and is summed
		// directly.
		if (tipoPrecio == DocumentType.PRECIO_NETO) {
			dt.addInfo("Total(neto)", dt.sumColumn(11));
		} else if (tipoPrecio == DocumentType.PRECIO_BRUTO) {
			dt.addInfo("Total(bruto)", dt.sumColumn(11));
		} else {
			// Otherwise a total appears only when every row is "b", or every row is "n" or "e";
			// e.g. n, e, n gives Total(neto), n, b gives none, and an empty table gives none.
			boolean todosTienenMismoNeb = false;
			if (dt.rowCount() > 0) {
				todosTienenMismoNeb = true;
				String neb0 = dt.getValue(0, 12) + "";
				for (int row1 = 0; row1 < dt.rowCount(); row1++) {
					String neb1 = dt.getValue(row1, 12) + "";
					if (neb1.equals("b")) {
						if (neb0.equals("b")) {
							continue;
						}
					} else {
						if (neb0.equals("n") || neb0.equals("e")) {
							continue;
						}
					}
					todosTienenMismoNeb = false;
					break;
				}
				if (todosTienenMismoNeb) {
					if (!neb0.equals("b")) {
						dt.addInfo("Total(neto)", dt.sumColumn(11));
					} else {
						dt.addInfo("Total(bruto)", dt.sumColumn(11));
					}
				}
			}
		}

		// Removing Exento moves the pending quantity to column 13, which is then highlighted and
		// formatted.
		dt.removeColumn(13);
		dt.highlightColumns(new int[]{13});

		dt.setHeaders(new String[]{"Doc", "Fecha", "Número", "Cliente", "N°Det.", "Cantidad", "Desc.Oficial Actual", "Descripción en Documento", " ", "Precio",
			"desc", "Total", "neb", "Pendiente", "doc.cpa", "N°doc.cpa", "Proveedor", "N°det.cpa", "Cant.rel."});

		dt.setFormat(5, DataTable.QUANTITY_FORMAT);
		dt.setFormat(13, DataTable.QUANTITY_FORMAT);
		dt.setFormat(18, DataTable.QUANTITY_FORMAT);
		dt.setFormat(9, DataTable.PRICE_FORMAT);

		dt.alignRight(new int[]{2, 4, 5, 9, 10, 11, 13, 15, 17, 18});

		dt.addTotalRow("Total", 8, 11);

		// Turns currency codes in column 8 into names and skips rows with no value there.
		for (int row1 = 0; row1 < dt.rowCount(); row1++) {
			if (dt.hasValue(row1, 8)) {
				dt.setValue(row1, 8, (Object) Util.currencyName(dt.getInt(row1, 8)));
			}
		}

		// With one product selected, the official description is the same on every row, so the
		// column is hidden; otherwise it looks up the hidden idProducto.
		if (idProducto != -1) {
			dt.setColumnHidden(6, true);
		} else {
			dt.setLookup(6, "Producto.descripcion", "idProducto");
		}
		dt.setLookupLink(3, "Cliente.nombre", "idCliente", true, true);
		dt.setLookupLink(16, "Proveedor.nombre", "idProveedorRel", true, false);

		return dt;
	}
}
