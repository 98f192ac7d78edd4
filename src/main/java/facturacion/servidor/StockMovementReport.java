/*
 * Builds two stock-movement reports for the products of one classification: a detail table listing
 * each voucher line (entry, exit, adjustment and, for a single warehouse, transfer) that passes
 * the filters, and a per-product totals table derived from it. getStockMovementTotals calls
 * getStockMovementDetail and then walks the detail rows one product at a time. For each product it
 * sums entries and exits and works back from the stock left after that product's last row to the
 * stock before the period. getStockMovementDetail turns the filters into SQL clauses and a UNION
 * ALL query per voucher type, loads the result, then drops rows in Java for the document-type
 * filters, querying guide modality row by row where needed. Both tables carry header lines that
 * describe the applied filters, and the totals table copies those of the detail table.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/**
 * Has only static methods and no fields, so calls share no state.
 */
public class StockMovementReport {
	/**
	 * Returns one row per product with Entrada (sum of non-negative quantities), Salida (sum of
	 * negative ones, so zero or below), net E-S and stock before and after. With idBodega -1 it
	 * reports only total stock; for a given warehouse it also reports that warehouse's stock and
	 * leaves transfers out of the total. All filter arguments go unchanged to the detail query.
	 */
	public static DataTable getStockMovementTotals(DbSession session, final int groupBy, final int idClasificacion, final int idBodega, final DateRange range, final int subCategoryId, final int categoryId, final int productId, final String codigoNombre, final boolean excludeSalida, final boolean excludeEntrada, final boolean includeFacturas, final boolean includeNotas, final boolean includeGuiasVentaCompra, final boolean includeOtrasGuias, final boolean includeValesMovimiento, final boolean includeValesAjuste) throws Exception {
		final DataTable dt = getStockMovementDetail(session, groupBy, idClasificacion, idBodega, range, subCategoryId, categoryId, productId, codigoNombre, excludeSalida, excludeEntrada, includeFacturas, includeNotas, includeGuiasVentaCompra, includeOtrasGuias, includeValesMovimiento, includeValesAjuste);
		final DataTable table = new DataTable("MOVIMIENTO TOTAL DE STOCK POR PRODUCTO");
		// Copies the detail table's filter headers so the totals report describes the same
		// selection.
		table.setHeaderInfo(dt.getHeaderInfo());
		if (idBodega == -1) {
			for (int begin = 0; begin < dt.getRowCount(); ++begin) {
				// begin is the first row of the current product's run; the scan below finds end,
				// its last row.
				final int idProducto = (Integer)dt.getValue(begin, "IdProducto");
				// rows of the same product are contiguous; find the last one
				int end = dt.getRowCount() - 1;
				// Stops at the first row with a different id; if none is found, end stays at the
				// table's last row.
				for (int i = begin + 1; i < dt.getRowCount(); ++i) {
					if (idProducto != (Integer)dt.getValue(i, "IdProducto")) {
						end = i - 1;
						break;
					}
				}
				BigDecimal entrada = BigDecimal.ZERO;
				BigDecimal salida = BigDecimal.ZERO;
				// Consumes the whole run, leaving begin one row past end.
				for (; begin <= end; ++begin) {
					final BigDecimal cantStock = dt.getDecimal(begin, 4);
					// A zero quantity goes to entrada, which leaves both sums unchanged.
					if (cantStock.compareTo(BigDecimal.ZERO) >= 0) {
						entrada = entrada.add(cantStock);
					}
					else {
						salida = salida.add(cantStock);
					}
				}
				// Steps back to the run's last row so the outer ++begin lands on the next
				// product's first row; without it, that row would be skipped.
				--begin;
				final BigDecimal movimiento = entrada.add(salida);
				// Total stock after the run's last row, which the detail query sorts last by
				// A_IDDOC.
				final BigDecimal stockPostTotal = dt.getDecimal(begin, 6);
				// Example: quantities +10, -3 and +5 with a final total stock of 40 give entrada
				// 15, salida -3, movimiento 12 and a previous total of 28.
				final BigDecimal stockAntTotal = stockPostTotal.subtract(movimiento);
				final Vector<Object> dr = new Vector<Object>();
				// Category, subcategory, code and description are taken from the run's last row.
				dr.add(dt.getCell(begin, 0));
				dr.add(dt.getCell(begin, 1));
				dr.add(dt.getCell(begin, 2));
				dr.add(dt.getCell(begin, 3));
				dr.add(entrada);
				dr.add(salida);
				dr.add(movimiento);
				dr.add(stockAntTotal);
				dr.add(stockPostTotal);
				// Appended as a tenth column with no title (nine titles are set below) and keyed
				// as IdProducto.
				dr.add(idProducto);
				table.addRow(dr);
			}
			table.setColumnKey(9, "IdProducto");
			// Blanks the placeholder label in the category and subcategory columns.
			table.replaceValue(0, "* sin clasificar *", "");
			table.replaceValue(1, "* sin clasificar *", "");
			table.setColumnTitles(new String[] { "Categoría", "SubCat.", "Cód", "Ítem", "Entrada", "Salida", "E-S", "S.Ant.Tot.", "S.Post.Tot." });
			table.setColumnFormat(4, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(5, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(6, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(7, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(8, DataTable.FORMAT_DECIMAL);
			// Marks the five numeric columns for summing in the rendered table.
			table.setSumColumns(new int[] { 4, 5, 6, 7, 8 });
		}
		else {
			for (int begin = 0; begin < dt.getRowCount(); ++begin) {
				final int idProducto = (Integer)dt.getValue(begin, "IdProducto");
				// rows of the same product are contiguous; find the last one
				int end = dt.getRowCount() - 1;
				for (int i = begin + 1; i < dt.getRowCount(); ++i) {
					if (idProducto != (Integer)dt.getValue(i, "IdProducto")) {
						end = i - 1;
						break;
					}
				}
				BigDecimal entrada = BigDecimal.ZERO;
				BigDecimal salida = BigDecimal.ZERO;
				BigDecimal entradaSinTraspaso = BigDecimal.ZERO;
				BigDecimal salidaSinTraspaso = BigDecimal.ZERO;
				for (; begin <= end; ++begin) {
					final BigDecimal cantStock = dt.getDecimal(begin, 4);
					// tipoVale is the voucher type from the first select column; it tells
					// transfers apart from other vouchers.
					final int tipoVale = (Integer)dt.getValue(begin, "tipoVale");
					if (cantStock.compareTo(BigDecimal.ZERO) >= 0) {
						entrada = entrada.add(cantStock);
						// transfers between warehouses do not change the total stock
						if (tipoVale != DocumentType.VALE_TRASPASO) {
							entradaSinTraspaso = entradaSinTraspaso.add(cantStock);
						}
					}
					else {
						salida = salida.add(cantStock);
						if (tipoVale != DocumentType.VALE_TRASPASO) {
							salidaSinTraspaso = salidaSinTraspaso.add(cantStock);
						}
					}
				}
				--begin;
				// Net movement in this warehouse, transfers included.
				final BigDecimal movimiento = entrada.add(salida);
				final BigDecimal movimientoSinTraspaso = entradaSinTraspaso.add(salidaSinTraspaso);
				// Stock in this warehouse and total stock, both after the run's last row.
				final BigDecimal stockPostBodega = dt.getDecimal(begin, 5);
				final BigDecimal stockPostTotal = dt.getDecimal(begin, 6);
				// Warehouse stock is rolled back by every movement, including transfers in and
				// out.
				final BigDecimal stockAntBodega = stockPostBodega.subtract(movimiento);
				// Example: a +10 entry voucher and a -4 transfer out with warehouse stock 20 and
				// total 50 after give movimiento 6 and movimientoSinTraspaso 10, so 14 before in
				// the warehouse and 40 before in total.
				final BigDecimal stockAntTotal = stockPostTotal.subtract(movimientoSinTraspaso);
				final Vector<Object> dr = new Vector<Object>();
				dr.add(dt.getCell(begin, 0));
				dr.add(dt.getCell(begin, 1));
				dr.add(dt.getCell(begin, 2));
				dr.add(dt.getCell(begin, 3));
				dr.add(entrada);
				dr.add(salida);
				dr.add(movimiento);
				dr.add(stockAntBodega);
				dr.add(stockPostBodega);
				dr.add(stockAntTotal);
				dr.add(stockPostTotal);
				// Twelfth column, left without a title and keyed as IdProducto.
				dr.add(idProducto);
				table.addRow(dr);
			}
			table.setColumnKey(11, "IdProducto");
			table.replaceValue(0, "* sin clasificar *", "");
			table.replaceValue(1, "* sin clasificar *", "");
			table.setColumnTitles(new String[] { "Categoría", "SubCat.", "Cód", "Ítem", "Entrada", "Salida", "E-S", "S.Ant.Bod.", "S.Post.Bod.", "S.Ant.Tot.", "S.Post.Tot." });
			table.setColumnFormat(4, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(5, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(6, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(7, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(8, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(9, DataTable.FORMAT_DECIMAL);
			table.setColumnFormat(10, DataTable.FORMAT_DECIMAL);
			table.setSumColumns(new int[] { 4, 5, 6, 7, 8, 9, 10 });
		}
		// Salida is already negative, so the overall E-S total is the plain sum of the two column
		// totals.
		final BigDecimal totalEntrada = table.sumDecimal(4);
		final BigDecimal totalSalida = table.sumDecimal(5);
		table.addTotal("Total Entrada", totalEntrada);
		table.addTotal("Total Salida", totalSalida);
		table.addTotal("Total E-S", totalEntrada.add(totalSalida));
		return table;
	}
	/**
	 * Returns the voucher lines of one classification that match the filters, sorted by the
	 * groupBy choice, with tipoVale, idProducto, tipoDocRel, cp and idDocRel available by key. -1
	 * means no filter for the warehouse, category, subcategory and product ids, and null means no
	 * filter for range and codigoNombre. The include flags for document kinds are applied in Java
	 * after loading; the exclude flags and the warehouse shape the SQL.
	 */
	private static DataTable getStockMovementDetail(final DbSession session, final int groupBy, final int idClasificacion, final int idBodega, final DateRange range, final int subCategoryId, final int categoryId, final int productId, final String codigoNombre, final boolean excludeSalida, final boolean excludeEntrada, final boolean includeFacturas, final boolean includeNotas, final boolean includeGuiasVentaCompra, final boolean includeOtrasGuias, final boolean includeValesMovimiento, final boolean includeValesAjuste) throws Exception {
		final DataTable table = new DataTable("HISTORIAL DE MOVIMIENTOS DE STOCK (vista detalle)");
		// Each clause starts with AND and ends with a space so it can follow the fixed WHERE
		// predicates of every select.
		String condition = "";
		if (range != null) {
			// Both ends of the range are inclusive.
			condition = condition + "AND a.FechaEmision>='" + DateFormatter.toSql(range.start) + "' ";
			condition = condition + "AND a.FechaEmision<='" + DateFormatter.toSql(range.end) + "' ";
			table.addHeader("Período", "" + range);
		}
		if (subCategoryId != -1) {
			// A subcategory filter takes precedence over a category filter; the subquery reuses
			// alias a inside its own scope.
			condition = condition + "AND e.id IN (SELECT a.idProducto FROM ProdSubCat a WHERE a.idSubCategoria=" + subCategoryId + ") ";
			table.addHeader("Categoría de Productos", SubCategoryService.buildFullName(session, subCategoryId));
		}
		else if (categoryId != -1) {
			condition = condition + "AND e.id IN (SELECT a.idProducto FROM ProdCat a WHERE a.idCategoria=" + categoryId + ") ";
			table.addHeader("Categoría de Productos", CategoryStore.queryCategoryName(session, categoryId));
		}
		if (productId != -1) {
			condition = condition + "AND e.id=" + productId + " ";
			table.addHeader("Producto", ProductoDao.queryDescripcion(session, productId));
		}
		if (codigoNombre != null) {
			// The normalized text feeds both the filter and the header, so the header shows what
			// was actually matched.
			final String s = Util.normalize(codigoNombre);
			condition += DteImporter.buildCodeDescFilter(s, "e");
			table.addHeader("Filtro código/descripción", s);
		}
		// transfers filter the warehouse by origin/destination instead of d.idBodega
		final String conditionSinBodega = condition;
		if (idBodega != -1) {
			// Appended after conditionSinBodega is taken, so the transfer selects are not
			// restricted by d.idBodega.
			condition = condition + "AND d.idBodega=" + idBodega + " ";
			table.addHeader("Bodega", BodegaService.cargarNombre(session, idBodega));
		}
		// These headers only describe the document filters; the rows are removed in the loop after
		// loading.
		if (!includeFacturas) {
			table.addHeader("Filtro", "no se incluyen facturas ni boletas");
		}
		if (!includeNotas) {
			table.addHeader("Filtro", "no se incluyen notas de crédito/débito");
		}
		if (!includeGuiasVentaCompra) {
			if (!includeOtrasGuias) {
				table.addHeader("Filtro", "no se incluyen guías de despacho");
			}
			else {
				table.addHeader("Filtro", "no se incluyen guías de despacho de venta/compra");
			}
		}
		else if (!includeOtrasGuias) {
			table.addHeader("Filtro", "no se incluyen guías de despacho que no sean de venta/compra");
		}
		if (!includeValesMovimiento) {
			if (!includeValesAjuste) {
				table.addHeader("Filtro", "no se incluyen vales no relacionados a documento de compra o venta.");
			}
			else {
				table.addHeader("Filtro", "no se incluyen vales de entrada/salida/traspaso.");
			}
		}
		else if (!includeValesAjuste) {
			table.addHeader("Filtro", "no se incluyen vales de ajuste sin documento, o vales de toma de inventario.");
		}
		String query = "";
		if (!excludeEntrada) {
			// Four entry branches: vouchers with no sale or purchase document (NULL type, cp
			// empty), tied to a sale document with a client (cp C), tied to one without a client
			// (cp empty), and tied to a purchase document (cp P). cp and idDocRel later decide
			// which guide table holds the modality.
			query = appendUnion(query, "SELECT " + DocumentType.VALE_ENTRADA + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, NULL, '', NULL FROM ValeEntrada a, DetalleVE d, Producto e, ProdSubCat f, SubCategoria g, Categoria h WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV IS NULL AND a.idDocC IS NULL " + condition + "UNION ALL SELECT " + DocumentType.VALE_ENTRADA + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, i.tipoDoc, 'C', i.id FROM ValeEntrada a, DetalleVE d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, DTV i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV=i.id AND i.idCliente IS NOT NULL " + condition + "UNION ALL SELECT " + DocumentType.VALE_ENTRADA + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, i.tipoDoc, '', i.id FROM ValeEntrada a, DetalleVE d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, DTV i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV=i.id AND i.idCliente IS NULL " + condition + "UNION ALL SELECT " + DocumentType.VALE_ENTRADA + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, i.tipoDoc, 'P', i.id FROM ValeEntrada a, DetalleVE d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, DTC i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocC=i.id " + condition);
		}
		if (!excludeSalida) {
			// The same four kinds of branches for exit vouchers, listed in a different order; the
			// order is irrelevant because of the ORDER BY.
			query = appendUnion(query, "SELECT " + DocumentType.VALE_SALIDA + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, i.tipoDoc, 'C', i.id FROM ValeSalida a, DetalleVS d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, DTV i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV=i.id AND i.idCliente IS NOT NULL " + condition + "UNION ALL SELECT " + DocumentType.VALE_SALIDA + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, i.tipoDoc, '', i.id FROM ValeSalida a, DetalleVS d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, DTV i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV=i.id AND i.idCliente IS NULL " + condition + "UNION ALL SELECT " + DocumentType.VALE_SALIDA + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, i.tipoDoc, 'P', i.id FROM ValeSalida a, DetalleVS d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, DTC i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocC=i.id " + condition + "UNION ALL SELECT " + DocumentType.VALE_SALIDA + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, NULL, '', NULL FROM ValeSalida a, DetalleVS d, Producto e, ProdSubCat f, SubCategoria g, Categoria h WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV IS NULL AND a.idDocC IS NULL " + condition);
		}
		// Added only after the entry and exit parts, which are included or left out as a whole, so
		// the sign filter affects the adjustment parts built next. Example: with excludeEntrada,
		// adjustment lines with a positive quantity are dropped.
		if (excludeSalida) {
			condition += "AND d.cantidad>0 ";
		}
		if (excludeEntrada) {
			condition += "AND d.cantidad<0 ";
		}
		if (includeValesAjuste) {
			// Three adjustment branches: inventory counts, tagged TOMA_INVENTARIO in tipoDocRel;
			// adjustments tied to a sale document (cp C); and adjustments with neither. This text
			// is prefixed with UNION ALL directly instead of going through appendUnion.
			query = query + "UNION ALL SELECT " + DocumentType.VALE_AJUSTE + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " + DocumentType.TOMA_INVENTARIO + ", '', NULL FROM ValeAjuste a, DetalleVA d, Producto e, ProdSubCat f, SubCategoria g, Categoria h WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.nTomaInventario>0 " + condition + "UNION ALL SELECT " + DocumentType.VALE_AJUSTE + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, i.tipoDoc, 'C', i.id FROM ValeAjuste a, DetalleVA d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, DTV i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV=i.id " + condition + "UNION ALL SELECT " + DocumentType.VALE_AJUSTE + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, NULL, '', NULL FROM ValeAjuste a, DetalleVA d, Producto e, ProdSubCat f, SubCategoria g, Categoria h WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.nTomaInventario IS NULL AND a.idDocV IS NULL " + condition;
		}
		// Transfers appear only for a single warehouse; across all warehouses they leave total
		// stock unchanged.
		if (includeValesMovimiento && idBodega != -1) {
			if (!excludeSalida) {
				// Origin leg: the quantity is negated so the sign-based split in the totals counts
				// it as an exit, and stockPosterior is the origin's stock after. Rows tied to a
				// sale document get DOC_TRASPASO as tipoDocRel.
				query = query + "UNION ALL SELECT " + DocumentType.VALE_TRASPASO + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, -d.cantidad, d.stockPosterior, d.stockPosteriorTotal, NULL, '', NULL FROM ValeTraspaso a, DetalleVT d, Producto e, ProdSubCat f, SubCategoria g, Categoria h WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV IS NULL " + conditionSinBodega + " AND a.idBodegaOrigen=" + idBodega + " " + "UNION ALL " + "SELECT " + DocumentType.VALE_TRASPASO + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, -d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " + DocumentType.DOC_TRASPASO + ", '', i.id " + "FROM ValeTraspaso a, DetalleVT d, Producto e, ProdSubCat f, SubCategoria g, " + "Categoria h, DTV i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto " + "AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV=i.id " + conditionSinBodega + " AND a.idBodegaOrigen=" + idBodega + " ";
			}
			if (!excludeEntrada) {
				// Destination leg: the quantity keeps its sign, and stockPosteriorDestinoTraspaso
				// is used as the warehouse stock after.
				query = query + "UNION ALL SELECT " + DocumentType.VALE_TRASPASO + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosteriorDestinoTraspaso, d.stockPosteriorTotal, NULL, '', NULL FROM ValeTraspaso a, DetalleVT d, Producto e, ProdSubCat f, SubCategoria g, Categoria h WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV IS NULL " + conditionSinBodega + " AND a.idBodegaDestino=" + idBodega + " " + "UNION ALL " + "SELECT " + DocumentType.VALE_TRASPASO + ", e.id AS E_ID, a.idDoc AS A_IDDOC, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosteriorDestinoTraspaso, d.stockPosteriorTotal, " + DocumentType.DOC_TRASPASO + ", '', i.id " + "FROM ValeTraspaso a, DetalleVT d, Producto e, ProdSubCat f, SubCategoria g, " + "Categoria h, DTV i WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto " + "AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion=" + idClasificacion + " AND a.idDocV=i.id " + conditionSinBodega + " AND a.idBodegaDestino=" + idBodega + " ";
			}
		}
		// E_ID after the name or code keeps each product's rows together, and A_IDDOC orders them
		// within it; the totals take the stock after from the last of these rows.
		if (groupBy == 0) {
			query += "ORDER BY E_DESCRIPCION, E_CODIGO, E_ID, A_IDDOC";
		}
		else if (groupBy == 1) {
			query += "ORDER BY E_CODIGO, E_DESCRIPCION, E_ID, A_IDDOC";
		}
		else if (groupBy == 2) {
			query += "ORDER BY H_NOMBRE, E_DESCRIPCION, E_CODIGO, E_ID, A_IDDOC";
		}
		else {
			query += "ORDER BY H_NOMBRE, E_CODIGO, E_DESCRIPCION, E_ID, A_IDDOC";
		}
		if (ProductMemSync.isEnabled(session)) {
			// Swaps the table name; this relies on it appearing with a space on each side, as in
			// ", Producto e,".
			query = query.replace(" Producto ", " ProductoMem ");
		}
		table.load(session, query);
		// Keys for columns 10 to 12 are set while the indexes still match the select list, before
		// A_IDDOC is removed and the later columns shift left.
		table.setColumnKey(12, "idDocRel");
		table.setColumnKey(11, "cp");
		table.setColumnKey(10, "tipoDocRel");
		table.removeColumn("A_IDDOC", true);
		table.setColumnKey(1, "idProducto");
		table.setColumnKey(0, "tipoVale");
		// After each removeRow, i is decremented so that the row moved into position i is still
		// checked.
		for (int i = 0; i < table.getRowCount(); ++i) {
			final int tipoDocRel = table.getInt(i, "tipoDocRel");
			// A tipoDocRel of 0 takes the branch for rows without a related document type.
			if (tipoDocRel != 0) {
				if (!includeFacturas && (DocumentType.isFactura(tipoDocRel) || DocumentType.isBoleta(tipoDocRel))) {
					table.removeRow(i);
					--i;
				}
				else if (!includeNotas && (DocumentType.isNotaCredito(tipoDocRel) || DocumentType.isNotaDebito(tipoDocRel))) {
					table.removeRow(i);
					--i;
				}
				else if (DocumentType.isGuia(tipoDocRel) && (!includeGuiasVentaCompra || !includeOtrasGuias)) {
					if (!includeGuiasVentaCompra && !includeOtrasGuias) {
						table.removeRow(i);
						--i;
					}
					else {
						final String tipoCompraVenta = "" + table.getValue(i, "cp");
						// An empty cp means no client or purchase document to look up, so the
						// guide counts as an other guide.
						if (tipoCompraVenta.length() == 0) {
							if (!includeOtrasGuias) {
								table.removeRow(i);
								--i;
							}
						}
						else {
							// One query per such row: cp C reads the sale guide table, any other
							// value the purchase guide table.
							final int idDocRel = table.getInt(i, "idDocRel");
							final int modalidad;
							if (tipoCompraVenta.equals("C")) {
								modalidad = DbHelper.queryInt(session, "SELECT modalidad FROM GuiaV WHERE idDoc=" + idDocRel);
							}
							else {
								modalidad = DbHelper.queryInt(session, "SELECT modalidad FROM GuiaC WHERE idDoc=" + idDocRel);
							}
							if (modalidad == GuiaDespacho.MODALIDAD_VENTA_COMPRA) {
								if (!includeGuiasVentaCompra) {
									table.removeRow(i);
									--i;
								}
							}
							else if (!includeOtrasGuias) {
								table.removeRow(i);
								--i;
							}
						}
					}
				}
				// Drops inventory-count adjustment rows, identified by the TOMA_INVENTARIO tag
				// from the query, when adjustments are excluded.
				if (tipoDocRel == DocumentType.TOMA_INVENTARIO && !includeValesAjuste) {
					table.removeRow(i);
					--i;
				}
			}
			else if (!includeValesMovimiento && (!includeValesAjuste || table.getInt(i, "tipoVale") != DocumentType.VALE_AJUSTE)) {
				table.removeRow(i);
				--i;
			}
		}
		// Seven titles cover category through total stock after; the keyed columns get no title.
		table.setColumnTitles(new String[] { "Categoría", "SubCategoría", "Código", "Producto", "Cantidad", "S.Post.Bod.", "S.Post.Tot." });
		return table;
	}
	/**
	 * Adds the UNION ALL separator only between parts, so the first part starts the query with no
	 * leading separator.
	 */
	private static String appendUnion(String query, final String append) {
		if (query.length() != 0) {
			query += "UNION ALL ";
		}
		return query + append;
	}
}
