/*
 * Builds the price-list report. It turns the arguments into SQL conditions and loads one price
 * list's products for one classification into a reutil.DataTable, then reshapes the table column
 * by column, using indices. When quantity rules are requested, they are loaded first and their
 * neutral details are dropped. The longest rule sets how many columns get appended, and
 * addPriceColumns fills them with "quantity+:price" text. A later pass moves a shared quantity
 * into the column title and turns the cells into numbers. Hiding and removing columns shifts the
 * indices that later steps use, so the order of these steps matters.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.CompanySettings;
import facturacion.ent.DetallePonderamiento;
import facturacion.ent.DocumentType;
import facturacion.ent.FormatoValor;
import facturacion.ent.PonderamientoPxc;
import facturacion.ent.PriceList;
import facturacion.ent.RedondeoPrecios;

import java.math.BigDecimal;
import java.util.Vector;

public class ListaPreciosReport {

	/**
	 * Each id argument uses -1 for no filter. compareIndex picks the ORDER BY, and any value
	 * outside 0 to 9 leaves the query without one. saleType selects net, gross or both price
	 * columns.
	 */
	public static reutil.DataTable buildPriceListReport (reutil.DbSession session, int compareIndex, int idPriceList, int idClasificacion, int idCategory, int idSubCategory, String prodFilter, int saleType, boolean onlyProds, boolean onlyServices, boolean conPexc, int idPondPXC, int idProducto, boolean onSale, boolean conStock, reutil.DateRange range, int seVende, int showInactives) throws Exception {
		int maxPexcs = 0;
		Vector pexcs = new Vector();

		if (conPexc) {
			pexcs = PonderamientoPxcService.loadPonderamientos(session);

			// maxPexcs ends as the largest detail count left in any rule, which sizes the appended
			// rule columns.
			for (int i = 0; i < pexcs.size(); i ++) {
				// Eliminar los descuentos vacíos
				PonderamientoPxc pexc = (PonderamientoPxc) pexcs.get(i);

				for (int i2 = 0; i2 < pexc.detalles.size(); i2 ++) {
					DetallePonderamiento pondPedido = (DetallePonderamiento) pexc.detalles.get(i2);

					// A detail with minimum quantity 0 and factor 1 counts as empty and is
					// removed. i2 steps back because removeElementAt shifts the following details
					// left; without it the next detail would be skipped.
					if (pondPedido.cantidadMin.compareTo(BigDecimal.ZERO) == 0 && pondPedido.factor.compareTo(BigDecimal.ONE) == 0) {
						pexc.detalles.removeElementAt(i2);
						i2 --;
					}
				}

				if (pexc.detalles.size() > maxPexcs)
					maxPexcs = pexc.detalles.size();
			}
		}

		// Both prices need a net block and a gross block of rule columns, e.g. a longest rule of 3
		// details gives 6 columns.
		if (saleType == DocumentType.BOTH_PRICES)
			maxPexcs = maxPexcs * 2;

		// Filtro de prodFilter
		if (prodFilter != null) {
			// A filter that is empty after trimming becomes null, so it adds no condition or info
			// line.
			prodFilter = reutil.Util.trim(prodFilter);
			if (prodFilter.length() == 0)
				prodFilter = null;
		}

		// The elapsed time printed after loading also covers the price-list lookup and the filter
		// queries in between.
		long timeBegin = System.currentTimeMillis();

		PriceList priceList = PriceListService.loadPriceListById(session, idPriceList, false);
		reutil.DataTable table = new reutil.DataTable("Lista de Precios : " + priceList.nombre);
		String sql;
		String condicion = "";

		if (idCategory != -1) {
			// Si la cat a filtrar tiene la clas de la lista de precios, y el
			// producto viene en la lista bastará con filtrar por categoría,
			// caso contrario hacer el cruce relacional
			if (CategoryStore.findCategoryById(session, idCategory).idClasificacion == idClasificacion)
				condicion = condicion + "AND d.Id=" + idCategory + " ";
			else
				condicion = condicion + "AND a.id IN (SELECT idProducto FROM ProdCat WHERE idCategoria=" + idCategory + ") ";

			table.addInfo("Categoría de Productos", CategoryStore.queryCategoryName(session, idCategory));
		}

		if (idSubCategory != -1) {
			// Same choice as for categories, tested with the classification of the subcategory's
			// parent category.
			if (CategoryStore.findCategoryById(session, SubCategoryService.findSubCategory(session, idSubCategory).idCategoria).idClasificacion == idClasificacion)
				condicion = condicion + "AND c.Id=" + idSubCategory + " ";
			else
				condicion = condicion + "AND a.id IN (SELECT idProducto FROM ProdSubCat WHERE idSubCategoria=" + idSubCategory + ") ";

			table.addInfo("Categoría de Productos", SubCategoryService.buildFullName(session, idSubCategory));
		}

		// Tipo 0 is a product and 4 a service; with neither flag set, both kinds are kept.
		if (onlyProds) {
			condicion = condicion + "AND a.tipo=0 ";
			table.addInfo("filtro", "sólo productos");
		} else if (onlyServices) {
			condicion = condicion + "AND a.tipo=4 ";
			table.addInfo("filtro", "sólo servicios");
		} else {
			condicion = condicion + "AND (a.tipo=0 OR a.tipo=4) ";
		}

		if (idPondPXC != -1) {
			condicion = condicion + "AND a.idPondPXC=" + idPondPXC + " ";
			table.addInfo("Regla precios x cantidad", PonderamientoPxcService.queryPonderamientoNombre(session, idPondPXC));
		}

		if (idProducto != -1) {
			condicion = condicion + "AND a.id=" + idProducto + " ";
			table.addInfo("Producto", ProductoDao.queryDescripcion(session, idProducto));
		}

		if (seVende == 1) {
			condicion = condicion + "AND a.seVende=1 ";
			table.addInfo("Filtro", "Sólo c/indicador de 'Se Vende'");
		} else if (seVende == 0) {
			condicion = condicion + "AND a.seVende=0 ";
			table.addInfo("Filtro", "Sólo sin indicador de 'Se Vende'");
		}

		// Any other showInactives value adds no condition, so active and inactive items both
		// appear.
		if (showInactives == DocumentType.ACTIVE_ONLY) {
			condicion = condicion + "AND a.Inactivo=0 ";
			table.addInfo("Filtro", "No se incluyen inactivos");
		} else if (showInactives == DocumentType.INACTIVE_ONLY) {
			condicion = condicion + "AND a.Inactivo=1 ";
			table.addInfo("Filtro", "Sólo productos inactivos");
		}

		if (onSale) {
			condicion = condicion + "AND e.enOferta=1 ";
			table.addInfo("filtro", "sólo en oferta");
		}

		if (prodFilter != null) {
			String filter = reutil.Util.cleanText(prodFilter);
			condicion = condicion + DteImporter.buildFilterCondition(filter, "a");
			table.addInfo("Filtro código/descripción", filter);
		}

		if (conStock) {
			condicion = condicion + "AND a.stock>0 ";
			table.addInfo("filtro", "stock > 0");
		}

		// The three subqueries reuse alias a for the document header, so a.FechaEmision there is
		// the document date. A product qualifies if it appears in any invoice, boleta or guía
		// detail dated from start to end inclusive.
		if (range != null) {
			condicion = condicion +
				"AND (a.id IN (SELECT idProducto FROM FacturaV a, DetalleFV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.FechaEmision>='" + reutil.DateFormatter.toSqlDate(range.start) + "' " +
				"AND a.FechaEmision<='" + reutil.DateFormatter.toSqlDate(range.end) + "') OR " +
				"a.id IN " + "(SELECT idProducto FROM BoletaV a, DetalleBV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " +
				"AND a.FechaEmision>='" + reutil.DateFormatter.toSqlDate(range.start) + "' " +
				"AND a.FechaEmision<='" + reutil.DateFormatter.toSqlDate(range.end) + "') OR " +
				"a.id IN " + "(SELECT idProducto FROM GuiaV a, DetalleGV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " +
				"AND a.FechaEmision>='" + reutil.DateFormatter.toSqlDate(range.start) + "' " +
				"AND a.FechaEmision<='" + reutil.DateFormatter.toSqlDate(range.end) + "')) ";
			table.addInfo("Período Venta o Despacho", "" + range);
		}

		// The in-memory product table replaces Producto whenever ProductMemSync reports it
		// enabled; both are read through alias a.
		String tablaProducto = ProductMemSync.isEnabled(session) ? "ProductoMem" : "Producto";

		// The order of this SELECT fixes every index used below. Columns 0-4 hold ids, tipo and
		// valorAdic and are hidden, leaving 0 Categoría through 11 idPondPXC.
		sql = "SELECT c.id, d.id, a.Id, a.Tipo, e.valorAdic, d.Nombre, c.Nombre, a.Codigo, a.Descripcion, a.costoNEX, e.margen, e.factorListaBase, e.precioNEX, e.precioBruto, e.quienManda, e.porcMaxDescuento, a.idPondPXC, e.enOferta FROM " + tablaProducto + " a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e " +
			"WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.idCategoria=d.Id " +
			"AND a.id=e.idProducto AND e.idListaPrecios=" + idPriceList + " " +
			"AND d.idClasificacion=" + idClasificacion + " " + condicion;

		// Index 8 sorts by the gross price only for GROSS_PRICE; net-only and both-prices reports
		// sort by the net price.
		if (compareIndex == 0)
			sql = sql + "ORDER BY a.descripcionNorm, a.codigo";
		else if (compareIndex == 1)
			sql = sql + "ORDER BY a.Codigo, a.descripcionNorm";
		else if (compareIndex == 2)
			sql = sql + "ORDER BY d.Nombre, c.Nombre, a.descripcionNorm, a.Codigo";
		else if (compareIndex == 3)
			sql = sql + "ORDER BY d.Nombre, c.Nombre, a.Codigo, a.descripcionNorm";
		else if (compareIndex == 4)
			sql = sql + "ORDER BY e.margen, a.descripcionNorm, a.Codigo";
		else if (compareIndex == 5)
			sql = sql + "ORDER BY e.quienManda, a.descripcionNorm, a.Codigo";
		else if (compareIndex == 6)
			sql = sql + "ORDER BY e.porcMaxDescuento, a.descripcionNorm, a.Codigo";
		else if (compareIndex == 7)
			sql = sql + "ORDER BY a.costoNEX";
		else if (compareIndex == 8)
			if (saleType == DocumentType.GROSS_PRICE)
				sql = sql + "ORDER BY e.precioBruto";
			else
				sql = sql + "ORDER BY e.precioNEX";
		else if (compareIndex == 9)
			sql = sql + "ORDER BY e.factorListaBase, a.descripcionNorm, a.codigo";

		table.loadQuery(session, sql);

		// Columns are hidden from the highest index down, so each index still points at its
		// intended column. Afterwards the visible columns 0-11 line up with the titles set below.
		table.hideNamedColumn ("enOferta", "enOferta");
		table.hideColumn(4, "valorAdic");
		table.hideColumn(3, "tipo");
		table.hideColumn(2, "idProducto");
		table.hideColumn(1, "idCategoria");
		table.hideColumn(0, "idSubCategoria");
		// quienManda is copied to a hidden column before column 9 is overwritten with a letter, so
		// the loop can still read the code.
		table.copyToHidden(9, "quienManda");

		System.out.println("LP en " + (System.currentTimeMillis() - timeBegin) + " milisegundos.");


		for (int row = 0; row < table.getRowCount(); row ++) {
			// Any code other than margin or price is shown as "D".
			int quienManda = table.getHiddenValue(row, "quienManda");

			if (quienManda == PriceList.QUIEN_MANDA_MARGEN)
				table.setValue(row, 9, (Object) "M");
			else if (quienManda == PriceList.QUIEN_MANDA_PRECIO)
				table.setValue(row, 9, (Object) "P");
			else
				table.setValue(row, 9, (Object) "D");

			// Both prices are rounded to MONEY_DECIMALS, and the base-list factor in column 6 is
			// replaced by its FormatoValor text.
			BigDecimal pvpNEX = table.getDecimal(row, 7);
			BigDecimal pvpBruto = table.getDecimal(row, 8);
			table.setValue(row, 7, reutil.Util.round(pvpNEX, reutil.DataTable.MONEY_DECIMALS));
			table.setValue(row, 8, reutil.Util.round(pvpBruto, reutil.DataTable.MONEY_DECIMALS));
			table.setValue(row, 6, (Object) FormatoValor.format (table.getDecimal(row, 6)));
		}

		// Columns 0 and 1 are category and subcategory; the unclassified placeholder is blanked
		// there.
		table.replaceInColumn(0, "* sin clasificar *", "");
		table.replaceInColumn(1, "* sin clasificar *", "");
		table.addCount("Cantidad de Productos", table.getRowCount());
		table.setColumnTitles(new String[] {"Categoría", "SubCategoría", "Código", "Ítem", "Costo s/IVA", "% Margen", "% Delta", "$ s/IVA", "$ c/IVA", "QM", "% MD", "Pond"});
		table.setColumnFormat(7, reutil.DataTable.MONEY_FORMAT);
		table.setColumnFormat(8, reutil.DataTable.MONEY_FORMAT);
		table.setRightAligned(new int[] {4, 5, 6, 7, 8, 9, 10});
		table.setColumnDecimals(4, 0);
		table.setColumnDecimals(5, 2);
		table.setColumnDecimals(6, 4);
		table.linkColumn(0, "Categoria.nombre", "idCategoria", true, true);
		table.linkColumn(1, "SubCategoria.nombre", "idSubCategoria", true, true);
		table.linkColumn(2, "Producto.codigo", "idProducto", true);
		table.linkColumn(3, "Producto.descripcion", "idProducto");

		// Removing column 8 or 7 shifts the later columns left by one. For gross-only the gross
		// price moves to 7 and Pond to 10, so addPriceColumns reads the price from 7 in either
		// single-price case.
		if (saleType == DocumentType.BOTH_PRICES)
			;
		else if (saleType == DocumentType.NET_PRICE)
			table.removeColumn(8);
		else
			table.removeColumn(7);

		// Indices count visible columns: with one price removed, Pond sits at 10; with both prices
		// it stays at 11.
		int startPexcCols = 10;

		if (saleType == DocumentType.BOTH_PRICES)
			startPexcCols ++;

		// Precalcular los precios c/pond
		if (conPexc) {
			int i2, i3;
			table.addColumns (maxPexcs, (Object) "", "");
			// The settings supply the IVA rate and decimals that each quantity price is computed
			// with.
			CompanySettings comp = CodigoSecuencia.loadConfigPrecios(session);
			Vector roundingList = new Vector();

			// The rounding table is only loaded when the list rounds either kind of price;
			// otherwise it stays an empty Vector.
			if (priceList.redondearPreciosNEX != 0 || priceList.redondearPreciosBrutos != 0)
				roundingList = RoundingDao.queryRoundings(session);

			// Rule columns start right after Pond: at 12 with both prices, 11 otherwise. The gross
			// block starts after the net half, e.g. maxPexcs 6 puts net at 12-14 and gross at
			// 15-17.
			if (saleType == DocumentType.BOTH_PRICES) {
				addPriceColumns(table, priceList, pexcs, roundingList, comp, 7, startPexcCols, 12, DocumentType.NET_PRICE);
				addPriceColumns(table, priceList, pexcs, roundingList, comp, 8, startPexcCols, 12 + maxPexcs / 2, DocumentType.GROSS_PRICE);
			} else {
				addPriceColumns(table, priceList, pexcs, roundingList, comp, 7, startPexcCols, 11, saleType);
			}

			// Ahora, colocar el formatValue y eliminar las pcc q sobran
			for (i3 = startPexcCols; i3 < table.getColumnCount(); i3 ++) {
				table.setColumnFormat(i3, reutil.DataTable.MONEY_FORMAT);
				// With both prices, a column is net up to count-1-maxPexcs/2, e.g. 18 columns and
				// maxPexcs 6 give a limit of 14.
				if (saleType == DocumentType.NET_PRICE || (saleType == DocumentType.BOTH_PRICES && i3 <= table.getColumnCount() - 1 - maxPexcs / 2))
					table.setColumnTitle(i3, "$ s/IVA(xC)");
				else
					table.setColumnTitle(i3, "$ c/IVA(xC)");
			}

			// Only the appended rule columns are checked; any of them with no data in any row is
			// hidden.
			for (i3 = table.getColumnCount() - 1, i2 = table.getColumnCount() - maxPexcs; i3 >= i2; i3 --) {
				if (!table.columnHasData(i3))
					table.setColumnHidden(i3, true);
			}
		}

		// Pond is hidden whether or not rule columns were added; it only serves to look up each
		// row's rule.
		table.setColumnHidden(startPexcCols, true);

		// Fusionar los ítems de encima
		if (conPexc) {
			String text, prevText, newText, formatValue, nuevoNexCol;

			// If every cell holding "+:" in a column has the same quantity before it, that
			// quantity moves to the header. E.g. "10+:1.500" and "10+:2.300" under "$ s/IVA(xC)"
			// become title "Desde 10 $ s/IVA(xC)" with 1500 and 2300. A differing quantity stops
			// the scan and leaves the column as text.
			for (int col = 3; col < table.getColumnCount(); col++) {
				prevText = null;

				for (int row = 0; row < table.getRowCount(); row++) {
					if (table.hasValue(row, col)) {
						text = "" + table.getValue(row, col);
						if (text.indexOf("+:") != -1) {
							newText = text.substring(0, text.indexOf("+:"));

							if (prevText == null)
								prevText = newText;
							else if (prevText.compareTo(newText) != 0) {
								prevText = null;
								break;
							}
						}
					}
				}

				if (prevText != null) {
					formatValue = table.getColumnTitle(col);
					table.setColumnTitle (col, "Desde " + prevText + " " + formatValue);

					for (int row = 0; row < table.getRowCount(); row++) {
						if (table.hasValue(row, col)) {
							text = "" + table.getValue(row, col);
							if (text.indexOf("+:") != -1) {
								// The price part is parsed with dots dropped and the comma read as
								// the decimal point, so "1.234,50" becomes 1234.50.
								nuevoNexCol = text.substring(text.indexOf("+:") + 2);

								// Si es numérico se guarda como BigDecimal, si no queda el texto
								if (reutil.CodeValidator.isNumber(nuevoNexCol, 0L, true, 6))
									table.setValue (row, col, new BigDecimal(nuevoNexCol.replace(".", "").replace(",", ".")));
								else
									table.setValue (row, col, (Object) nuevoNexCol);
							}
						}
					}

					table.setHeaderMerged (col, true);
				}
			}
		}

		// Margen adicional
		if (!Configuracion.mostrarMargenAdic) {
			table.removeHidden("valorAdic");
		} else {
			table.restoreHidden("valorAdic", 6, "Margen adic");
			table.setRightAligned(new int[] {6});
			table.setColumnFormat(6, reutil.DataTable.MONEY_FORMAT);
		}

		return table;
	}


	/**
	 * For each row, looks up the rule whose id is in pexcCol and writes one cell per detail,
	 * starting at pccStart. Each price is computed from that detail's minimum quantity and the
	 * base price in precioCol. Rows whose rule has fewer details leave the rest of the block as
	 * added.
	 */
	private static void addPriceColumns (reutil.DataTable table, PriceList priceList, Vector pexcs, Vector roundingList, CompanySettings companySettings, int precioCol, int pexcCol, int pccStart, int saleType) {
		DetallePonderamiento dp;
		PonderamientoPxc pxc;
		BigDecimal precioCalc;

		for (int row = 0; row < table.getRowCount(); row ++) {
			BigDecimal precioItem = table.getDecimal(row, precioCol);
			pxc = PonderamientoPxc.find(table.getInt(row, pexcCol), pexcs);

			for (int pccIndex = 0, col = pccStart; pccIndex < pxc.detalles.size(); pccIndex ++, col ++) {
				dp = (DetallePonderamiento) pxc.detalles.get(pccIndex);
				// Rounding applies only when the list's flag for this price kind and
				// redondearPondPXC are both 1.
				precioCalc = pxc.calculatePrice(dp.cantidadMin, precioItem, companySettings.iva, companySettings.decimales);

				// Redondear si la lista de precios así lo indica
				if (priceList.redondearPreciosNEX == 1 && priceList.redondearPondPXC == 1 && saleType == DocumentType.NET_PRICE)
					precioCalc = RedondeoPrecios.round(precioCalc, roundingList);
				else if (priceList.redondearPreciosBrutos == 1 && priceList.redondearPondPXC == 1 && saleType == DocumentType.GROSS_PRICE)
					precioCalc = RedondeoPrecios.round(precioCalc, roundingList);

				// The cell holds the quantity, "+:", then the formatted price; the merge pass
				// later splits on that marker.
				table.setValue (row, col, (Object) (dp.cantidadMin + "+:" + reutil.Util.formatDecimal(precioCalc)));
			}
		}
	}

}
