/*
 * Builds the sale-note line report with an optional state filter as a DataTable. Parameters become
 * SQL conditions and info lines, and one query loads the note lines. Each line is then relabelled
 * and joined to its warehouse stock rows, with rows inserted when a line draws from several
 * warehouses. Column positions follow the SELECT list and shift as columns are moved to hidden,
 * merged or removed, so later indices depend on earlier steps. A -1 id or state, a null period, or
 * a null or empty filter adds no restriction.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.Cotizacion;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class ReporteDetalleNotaVentaSinAprobar {

	public static DataTable buildDetalleNotaVentaSinAprobar(DbSession session, int ordenar, int idCliente, DateRange periodo, int idCategoria, int idSubCategoria, int idProducto, String filtro, boolean noConsultar, int idVendedor, int tipoPrecio, int estado) throws Exception {

		// An empty filter counts as no filter.
		if (filtro != null && filtro.length() == 0) filtro = null;

		DataTable dt = new DataTable("DETALLES DE NOTAS DE VENTA SIN APROBAR");
		String sqlWhere = "";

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
		// estado also indexes Cotizacion.ESTADOS to get the info label.
		if (estado != -1) {
			sqlWhere += "AND a.Estado=" + estado + " ";
			dt.addInfo("Estado", Cotizacion.ESTADOS[estado]);
		}

		// Matches a code prefix or every space-separated word. noConsultar selects the official
		// description (d) instead of the document's own (c).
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

		String cpoPrecio = "Precio", cpoTotal = "PrecioTotal";
		if (tipoPrecio == DocumentType.PRECIO_NETO) {
			cpoPrecio = "PrecioNEX";
			cpoTotal = "PrecioTotalNEX";
		} else if (tipoPrecio == DocumentType.PRECIO_BRUTO) {
			cpoPrecio = "PrecioBruto";
			cpoTotal = "PrecioTotalBruto";
		}

		// The SELECT order fixes the indices below. The four trailing empty strings reserve the
		// warehouse, quantity, code and description columns, and no condition restricts the line
		// type.
		String sql
			= "SELECT a.idCliente, d.id, d.tipo, a.idDoc, a.tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.nItem AS C_NITEM, c.Cantidad, d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION, a.tipoMoneda, c." + cpoPrecio + "*c.FactorDescuento, -c.porcDescuento, -c.montoDescuento, c." + cpoTotal + ", a.MontosBrutos, "
			+ "c.Exento, '', '', '', '' "
			+ "FROM NotaVenta a, Cliente b, DetalleNV c, Producto d "
			+ "WHERE a.IdCliente=b.Id AND a.Numero=c.nDoc AND a.tipo=c.tipoDoc AND c.idProducto=d.id "
			+ sqlWhere;

		// 0 sorts by number and item and 1–6 follow the chain below; any other value appends no
		// ORDER BY.
		if (ordenar == 0) {
			sql += "ORDER BY A_NUMERO, C_NITEM";
		}
		if (ordenar == 1) {
			sql += "ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM";
		} else if (ordenar == 2) {
			sql += "ORDER BY A_FECHA, D_DESCRIPCION";
		} else if (ordenar == 3) {
			sql += "ORDER BY A_FECHA, C_DESCRIPCION";
		} else if (ordenar == 4) {
			sql += "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
		} else if (ordenar == 5) {
			sql += "ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
		} else if (ordenar == 6) {
			sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM";
		}

		dt.loadWithVersion(session, sql, ProductMemSync.version);

		// Columns are moved highest first so the lower indices stay valid. Afterwards 0 is the
		// type, 2 the number, 4 the item, 5 the quantity, 7 the official description and 8 the
		// document description.
		dt.copyToHidden(4, "tipoDoc");
		dt.moveToHidden(3, "idDoc");
		dt.moveToHidden(2, "tipoProducto");
		dt.moveToHidden(1, "idProducto");
		dt.moveToHidden(0, "idCliente");

		Vector nvs = new Vector();

		// After the merge the total is at 12, MontosBrutos at 13 and Exento at 14.
		DataTable.mergeDiscountColumns(dt, 11, 12); // montos

		for (int row1 = 0; row1 < dt.rowCount(); row1++) {

			dt.setValue(row1, 0, (Object) DocumentType.label((Integer) dt.getValue(row1, 0)));

			long nDoc = dt.getLong(row1, 2);
			int nItem = dt.getInt(row1, 4);
			BigDecimal cantidad = dt.getDecimal(row1, 5);

			if (!Util.contains(nDoc, nvs)) {
				nvs.add(nDoc);
			}

			String nombreCli = "" + dt.getValue(row1, 7);
			String descrip = dt.getValue(row1, 8) + "";
			// Prefixes "(*)" when the document description differs, ignoring case, from the
			// official one.
			if (!descrip.equalsIgnoreCase(nombreCli)) {
				dt.setValue(row1, 8, (Object) ("(*)" + descrip));
			}
			// Column 13 becomes "e" for exempt lines, otherwise "n" or "b". When tipoPrecio
			// requests the other kind, the letter is flipped and the price is rounded to two
			// decimals.
			int neb = (Integer) dt.getValue(row1, 13);

			if ((Integer) dt.getValue(row1, 14) == 1) {
				dt.setValue(row1, 13, (Object) "e");
			} else if (neb == 0) {
				dt.setValue(row1, 13, (Object) "n");
				if (tipoPrecio == DocumentType.PRECIO_BRUTO) {
					dt.setValue(row1, 10, Util.round((BigDecimal) dt.getValue(row1, 10), 2));
					dt.setValue(row1, 13, (Object) "b");
				}
			} else {
				dt.setValue(row1, 13, (Object) "b");
				if (tipoPrecio == DocumentType.PRECIO_NETO) {
					dt.setValue(row1, 10, Util.round((BigDecimal) dt.getValue(row1, 10), 2));
					dt.setValue(row1, 13, (Object) "n");
				}
			}

			// Fetches the stock rows of this line in sub-item order, always looked up under the
			// NOTA_VENTA type.
			DataTable bodegas = DbHelper.queryWithVersion(session,
					"SELECT g.id, f.nombre, e.cantidad, g.codigo, g.descripcion "
					+ "FROM DetalleStockNV e, Bodega f, Producto g "
					+ "WHERE e.idBodega=f.id AND e.idProducto=g.id "
					+ "AND e.nDoc=" + nDoc + " AND e.tipoDoc=" + DocumentType.NOTA_VENTA + " AND e.nItem=" + nItem + " "
					+ "ORDER BY e.nSubItem", ProductMemSync.version);

			for (int i = 0; i < bodegas.rowCount(); i++) {
				if (i > 0) {
					dt.insertBlankRow(row1 + i, true);
				}

				int idProductoEnBodega = bodegas.getInt(i, 0);
				String nombreBodega = "" + bodegas.getValue(i, 1);
				BigDecimal cantidadEnBodega = bodegas.getDecimal(i, 2);
				String codigoEnBodega = "" + bodegas.getValue(i, 3);
				String descripcionEnBodega = "" + bodegas.getValue(i, 4);

				dt.setValue(row1 + i, 15, (Object) nombreBodega);
				// When the only stock row has the line's quantity and product, just the warehouse
				// name is shown. E.g. 5 units of product 7 against one row of 5 units of product 7
				// shows the name alone, while two rows or another product also show quantity, code
				// and description.
				if (!(i == 0 && bodegas.rowCount() == 1
					&& cantidad.compareTo(cantidadEnBodega) == 0
					&& idProductoEnBodega == dt.getHiddenValue(row1, "idProducto").intValue())) {
					dt.setValue(row1 + i, 16, cantidadEnBodega);
					dt.setValue(row1 + i, 17, (Object) codigoEnBodega);
					dt.setValue(row1 + i, 18, (Object) descripcionEnBodega);
				}
			}

			// Skips the rows just inserted so the next pass reaches the next loaded line.
			if (bodegas.rowCount() > 1) row1 += bodegas.rowCount() - 1;
		}

		// Counts distinct note numbers.
		dt.addInfo("Cantidad Notas de Venta", nvs.size());

		// Turns currency codes into names, skipping rows with no value there.
		for (int row1 = 0; row1 < dt.rowCount(); row1++) {
			if (dt.hasValue(row1, 9)) {
				dt.setValue(row1, 9, (Object) Util.currencyName(dt.getInt(row1, 9)));
			}
		}

		// Dropping Exento leaves 18 columns, matching the headers.
		dt.removeColumn(14);
		dt.setHeaders(new String[]{"Doc", "Fecha", "Número", "Cliente", "N°Det.", "Cantidad", "Código", "Desc.Oficial Actual", "Descripción en Documento", " ", "Precio", "desc", "Total", "neb", "Bodega", "Cantidad", "Cód", "Descripción"});
		dt.setFormat(5, DataTable.QUANTITY_FORMAT);
		dt.setFormat(10, DataTable.PRICE_FORMAT);

		dt.alignRight(new int[]{2, 4, 5, 10, 11, 12, 15});

		// With one product selected, the official description would repeat on every row, so it is
		// hidden.
		if (idProducto != -1) {
			dt.setColumnHidden(7, true);
		} else {
			dt.setLookup(7, "Producto.descripcion", "idProducto");
		}
		dt.setLookupLink(3, "Cliente.nombre", "idCliente", true, true);
		// The type column is hidden from view, and its value stays available in the hidden
		// tipoDoc.
		dt.setColumnHidden(0, true);

		return dt;
	}
}
