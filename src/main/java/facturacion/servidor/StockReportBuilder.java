/*
 * Builds the stock report as a DataTable. One SQL query is assembled step by step from the
 * warehouse, classification, category, stock, activity and code/description filters, and it loads
 * product rows with stock, minimum, maximum, unit cost and an optional price-list price. When
 * sales or stock duration is requested, each loaded row runs its own sales query. Rows may then be
 * removed, or filled with period sales, duration, missing stock and pending import arrivals. A
 * second pass turns unit values into totals, and then titles, totals, info lines, hidden columns
 * and links are set. The three shorter entry points only fill in defaults for the full builder.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbSession;
import reutil.IdDate;
import reutil.Util;

/**
 * Holds only static builders and keeps no state between calls, because each call creates and
 * returns its own DataTable.
 */
public class StockReportBuilder {

	/**
	 * Short form. It keeps links, turns off the non-zero stock filter and turns off every sales,
	 * duration, missing-stock and arrival option, passing -1 for both month counts.
	 */
	public static DataTable buildStockReport(DbSession session, int orden, int idBodega, int idClasificacion,
			int idCategoria, int idSubCategoria, String filtro, boolean stockPositivo, boolean stockBajoMinimo, boolean stockNegativo, boolean stockCero, int idListaPrecios,
			boolean elegidoPrecioCosto, boolean elegidoPrecioUltimoCosto, boolean elegidoPrecioListaPrecios, int tipoPrecio, boolean llevaStock, int inactivo) throws Exception {

		return buildStockReport(session, false, orden, idBodega, idClasificacion, idCategoria, idSubCategoria, filtro, stockPositivo, stockBajoMinimo, stockNegativo, stockCero, false,
				idListaPrecios, elegidoPrecioCosto, elegidoPrecioUltimoCosto, elegidoPrecioListaPrecios, tipoPrecio, llevaStock, inactivo, false, false, false, -1, -1, false, false, false, false);
	}

	/**
	 * Public full form that only fixes sinEnlaces to false, so the category, subcategory and
	 * product columns get links.
	 */
	public static DataTable buildStockReport(DbSession session, int orden, int idBodega, int idClasificacion,
			int idCategoria, int idSubCategoria, String filtro, boolean stockPositivo, boolean stockBajoMinimo, boolean stockNegativo, boolean stockCero, boolean stockDistintoCero,
			int idListaPrecios, boolean elegidoPrecioCosto, boolean elegidoPrecioUltimoCosto, boolean elegidoPrecioListaPrecios, int tipoPrecio, 
			boolean llevaStock, int inactivo, boolean mostrarVentas, boolean elegidoTipoVentas, boolean duracionStock, int duracionVentas, int duracionStockDeseado, boolean mostrarStockFaltante, boolean criterioVentasXT, boolean criterioVentasXSMinimo, boolean criterioVentasXSMaximo) throws Exception {

		return buildStockReport(session, false, orden, idBodega, idClasificacion, idCategoria, idSubCategoria, filtro, stockPositivo, stockBajoMinimo, stockNegativo, stockCero, stockDistintoCero,
				idListaPrecios, elegidoPrecioCosto, elegidoPrecioUltimoCosto, elegidoPrecioListaPrecios, tipoPrecio, llevaStock, inactivo, mostrarVentas, elegidoTipoVentas, duracionStock, duracionVentas, duracionStockDeseado, mostrarStockFaltante, criterioVentasXT, criterioVentasXSMinimo, criterioVentasXSMaximo);
	}

	/**
	 * Same defaults as the short public form, but with sinEnlaces true, so setLink is never called
	 * on the result.
	 */
	static DataTable buildStockReportSinEnlaces(DbSession session, int orden, int idBodega, int idClasificacion,
			int idCategoria, int idSubCategoria, String filtro, boolean stockPositivo, boolean stockBajoMinimo, boolean stockNegativo, boolean stockCero, int idListaPrecios,
			boolean elegidoPrecioCosto, boolean elegidoPrecioUltimoCosto, boolean elegidoPrecioListaPrecios, int tipoPrecio, boolean llevaStock, int inactivo) throws Exception {

		return buildStockReport(session, true, orden, idBodega, idClasificacion, idCategoria, idSubCategoria, filtro, stockPositivo, stockBajoMinimo, stockNegativo, stockCero, false,
				idListaPrecios, elegidoPrecioCosto, elegidoPrecioUltimoCosto, elegidoPrecioListaPrecios, tipoPrecio, llevaStock, inactivo, false, false, false, -1, -1, false, false, false, false);
	}

	/**
	 * <p>Construye un reporte de stock a partir de una session de base de datos, las opciones de orden, filtros 
	 * y uso de precios.</p>
	 * 
	 * @param session Session de base de datos.
	 * @param sinEnlaces true para no enlazar las columnas de categoria, subcategoria y producto.
	 * @param orden Ordena resultado segun el tipo dado: 0:Descripcion, 1:Codigo, 2:Cat,SubCat,Descr,Cod, otro:Cat,SubCat,Cod,Descr.
	 * @param idBodega Id de bodega a usar o -1 si se quiere stock global.
	 * @param idClasificacion Id de la clasificacion con categorias a usar.
	 * @param idCategoria Id de la categoria de productos a usar (o -1 si es 'toda').
	 * @param idSubCategoria Id de subcategoria de productos a usar; o -1 si se selecciona 'todas'.
	 * @param filtro Filtro adicional de c&oacute;digo/descripci&oacute;n, o null para que no se use otro filtro.
	 * @param stockPositivo Especifica que se filtren productos con stock > 0.
	 * @param stockNegativo Especifica que se filtren productos con stock < 0.
	 * @param stockCero Especifica que se filtren productos con stock <= 0, si stockNegativo es false.
	 * @param idListaPrecios Id de la lista de precios de la cual se obtienen los precios.
	 * @return DataTable con resultado.
	 * @throws Exception
	 */
	static DataTable buildStockReport(DbSession session, boolean sinEnlaces, int orden, int idBodega, int idClasificacion,
			int idCategoria, int idSubCategoria, String filtro, boolean stockPositivo, boolean stockBajoMinimo, boolean stockNegativo, boolean stockCero, boolean stockDistintoCero,
			int idListaPrecios, boolean elegidoPrecioCosto, boolean elegidoPrecioUltimoCosto, boolean elegidoPrecioListaPrecios, int tipoPrecio, 
			boolean llevaStock, int inactivo, boolean mostrarVentas, boolean elegidoTipoVentas, boolean duracionStock, int duracionVentas, int duracionStockDeseado, boolean mostrarStockFaltante, boolean criterioVentasXT, boolean criterioVentasXSMinimo, boolean criterioVentasXSMaximo) throws Exception {

		// The filter is cleaned once here, and it is normalized again below only if it is still
		// non-empty.
		filtro = Util.cleanText(filtro);
		String comando;
		DataTable r = new DataTable("STOCK");

		// The title depends on the chosen valuations. Cost wins over last cost when both flags are
		// set, and when no valuation is chosen no title is set at all.
		if (elegidoPrecioCosto) {
			if (elegidoPrecioListaPrecios) {
				if (tipoPrecio == DocumentType.PRECIO_NETO)
					r.setTitle("STOCK VALORIZADO AL COSTO y al PRECIO VENTA(neto)");
				else
					r.setTitle("STOCK VALORIZADO AL COSTO y al PRECIO VENTA(c/IVA)");
			} else
				r.setTitle("STOCK VALORIZADO AL COSTO");
		} else if (elegidoPrecioUltimoCosto) {
			if (elegidoPrecioListaPrecios) {
				if (tipoPrecio == DocumentType.PRECIO_NETO)
					r.setTitle("STOCK VALORIZADO AL ÚLTIMO COSTO y al PRECIO VENTA(neto)");
				else
					r.setTitle("STOCK VALORIZADO AL ÚLTIMO COSTO y al PRECIO VENTA(c/IVA)");
			} else
				r.setTitle("STOCK VALORIZADO AL ÚLTIMO COSTO");
		} else {
			if (elegidoPrecioListaPrecios) {
				if (tipoPrecio == DocumentType.PRECIO_NETO)
					r.setTitle("STOCK VALORIZADO AL PRECIO VENTA(neto)");
				else
					r.setTitle("STOCK VALORIZADO AL PRECIO VENTA(c/IVA)");
			}
		}

		// Column spliced into the SELECT. Choosing last cost switches it to the adjusted last-cost
		// column.
		String costo = "costoNEX";
		if (elegidoPrecioUltimoCosto)
			costo = "costoNEXUCAjustado";

		// Any tipoPrecio other than PRECIO_NETO reads the gross price column instead of the net
		// one.
		String precio = "precioNEX";
		if (tipoPrecio != DocumentType.PRECIO_NETO)
			precio = "precioBruto";

		/* Usa la tabla de productos en memoria si corresponde */
		String prod = "Producto";
		if (ProductMemSync.isEnabled(session))
			prod = "ProductoMem";

		/* Si selecciona bodega especifica, adapta comando */
		if (idBodega != -1) {
			// All four SELECT variants share one column layout. Without a price list the price
			// slot is the literal 0, so the price totals computed later are zero. The empty-string
			// slots are placeholders for cost total, price total and the four sales-analysis
			// columns.
			if (!elegidoPrecioListaPrecios)
				comando = "SELECT d.id, e.id, a.Id, e.Nombre, d.Nombre, a.Codigo, a.Descripcion, b.Stock, a.StockMinimo, a.StockMaximo, "
						+ "a." + costo + ", " + "'', " + // INDICA COSTO
						"0, " + // INDICA PRECIO.
						"'', " + "a.ubicacionBodega, a.kilos, a.tieneImagen, '', '', '', '' " + "FROM " + prod + " a, ProdBod b, ProdSubCat c, SubCategoria d, Categoria e "
						+ "WHERE a.Id=b.IdProducto AND a.Id=c.IdProducto AND c.IdSubCategoria=d.Id " + "AND d.IdCategoria=e.Id AND e.IdClasificacion=" + idClasificacion + " " + "AND b.IdBodega="
						+ idBodega + " ";
			else
				comando = "SELECT d.id, e.id, a.Id, e.Nombre, d.Nombre, a.Codigo, a.Descripcion, b.Stock, a.StockMinimo, a.StockMaximo, " + "a." + costo + ", " + // INDICA COSTO
						"'', " + "f." + precio + ", " + // INDICA PRECIO.
						"'', " +
						"a.ubicacionBodega, a.kilos, a.tieneImagen, '', '', '', '' " + "FROM " + prod + " a, ProdBod b, ProdSubCat c, SubCategoria d, Categoria e, DetalleLP f " + "WHERE a.Id=b.IdProducto AND a.Id=c.IdProducto AND c.IdSubCategoria=d.Id "
						+ "AND d.IdCategoria=e.Id AND a.id=f.idProducto " + "AND e.IdClasificacion=" + idClasificacion + " " + "AND f.idListaPrecios=" + idListaPrecios + " AND b.IdBodega=" + idBodega + " ";

			r.addInfo("Bodega", BodegaService.cargarNombre(session, idBodega));

			// Negative takes precedence: when both flags are set, only Stock<0 is added. This
			// branch filters on b.Stock, the quantity in the chosen warehouse, not the product
			// total.
			if (stockNegativo) {
				comando += "AND b.Stock<0 ";
				r.addInfo("Filtro", "Con stock < 0");

			} else if (stockCero) {
				comando += "AND b.Stock<=0 ";
				r.addInfo("Filtro", "Con stock < ó = 0");
			}

		}
		/* Sino, toma stock total del producto y adapta comando */
		else {
			// Without a warehouse, the product's own Stock column is used and ProdBod is not
			// joined.
			if (!elegidoPrecioListaPrecios)
				comando = "SELECT d.id, e.id, a.Id, e.Nombre, d.Nombre, a.Codigo, a.Descripcion, a.Stock, a.StockMinimo, a.StockMaximo, " + "a." + costo + ", " + // INDICA COSTO
						"'', " + "0, " + // INDICA PRECIO.
						"'', " + "a.ubicacionBodega, a.kilos, a.tieneImagen, '', '', '', '' " + "FROM " + prod + " a, ProdSubCat c, SubCategoria d, Categoria e " + "WHERE a.Id=c.IdProducto AND c.IdSubCategoria=d.Id AND d.IdCategoria=e.Id "
						+ "AND e.IdClasificacion=" + idClasificacion + " ";
			else
				comando = "SELECT d.id, e.id, a.Id, e.Nombre, d.Nombre, a.Codigo, a.Descripcion, a.Stock, a.StockMinimo, a.StockMaximo, " + "a." + costo + ", " + "'', " + "f." + precio + ", " + "'', " + "a.ubicacionBodega, a.kilos, a.tieneImagen, '', '', '', '' " + "FROM " + prod + " a, " + "ProdSubCat c, SubCategoria d, Categoria e, DetalleLP f "
						+ "WHERE a.Id=c.IdProducto AND c.IdSubCategoria=d.Id AND d.IdCategoria=e.Id " + "AND a.id=f.idProducto AND f.idListaPrecios=" + idListaPrecios + " " + "AND e.IdClasificacion=" + idClasificacion
						+ " ";

			if (stockNegativo) {
				comando += "AND a.Stock<0 ";
				r.addInfo("Filtro", "Con stock < 0");
			}

			else if (stockCero) {
				comando += "AND a.Stock<=0 ";
				r.addInfo("Filtro", "Con stock < ó = 0");
			}
		}

		// The flag is exclusive. True keeps only products with llevaStock=1, false keeps only
		// those with 0, so the two groups never appear together.
		if (llevaStock)
			comando += "AND a.llevaStock=1 ";
		else {
			comando += "AND a.llevaStock=0 ";
			r.addInfo("Filtro", "productos que 'no' llevan stock");
		}

		// Any inactivo value other than SOLO_ACTIVOS or SOLO_INACTIVOS adds no condition, so
		// active and inactive products both appear.
		if (inactivo == DocumentType.SOLO_ACTIVOS) {
			comando += "AND a.Inactivo=0 ";
		}

		else if (inactivo == DocumentType.SOLO_INACTIVOS) {
			comando += "AND a.Inactivo=1 ";
			r.addInfo("Filtro", "productos inactivos");
		}

		if (idCategoria != -1) {

			// A category outside the chosen classification could never match e.Id, because e is
			// already restricted to that classification, so membership is checked through ProdCat
			// instead.
			if (CategoryStore.findCategoryById(session, idCategoria).idClasificacion == idClasificacion) // Chequea categoria pertenezca a clasificacion seleccionada
				comando += "AND e.Id=" + idCategoria + " ";
			else
				// Si no pertenece, es categoria extra de productos
				comando += "AND a.id IN " + "(SELECT idProducto FROM ProdCat WHERE idCategoria=" + idCategoria + ") ";

			r.addInfo("Categoría de Productos", CategoryStore.queryCategoryName(session, idCategoria));
		}

		// Subcategory filtering mirrors the category case. Both can be active at once, and both
		// add an info line under the same label.
		if (idSubCategoria != -1) {

			// Chequea que la categoria de la subcategoria pertenezca a la clasificacion seleccionada
			if (CategoryStore.findCategoryById(session, SubCategoryService.findSubCategory(session, idSubCategoria).idCategoria).idClasificacion == idClasificacion)
			{
				comando += "AND d.Id=" + idSubCategoria + " ";
			}
			// Si no pertenece, es sub-categoria extra de productos
			else
				comando += "AND a.id IN " + "(SELECT idProducto FROM ProdSubCat WHERE idSubCategoria=" + idSubCategoria + ") ";

			r.addInfo("Categoría de Productos", SubCategoryService.buildFullName(session, idSubCategoria));
		}

		// These conditions are added on top of the negative/zero ones, so a contradictory pair
		// such as positive plus negative yields no rows. The below-minimum filter exists only
		// without a warehouse, where it compares product Stock with StockMinimo.
		if (idBodega != -1) {
			if (stockPositivo) {
				comando += "AND b.Stock>0 ";
				r.addInfo("Filtro", "Con stock > 0");
			}

			if (stockDistintoCero) {
				comando += "AND b.Stock<>0 ";
				r.addInfo("Filtro", "Con stock distinto de 0");
			}
		} else {
			if (stockPositivo) {
				comando += "AND a.Stock>0 ";
				r.addInfo("Filtro", "Con stock > 0");
			}

			if (stockDistintoCero) {
				comando += "AND a.Stock<>0 ";
				r.addInfo("Filtro", "Con stock distinto de 0");
			}

			if (stockBajoMinimo) {
				comando += "AND a.Stock<a.StockMinimo ";
				r.addInfo("Filtro", "Con stock < mínimo definido");
			}

		}

		// Null or empty after cleaning means no text filter. Otherwise the condition comes from
		// DteImporter.buildCodeDescFilter against alias a.
		if (filtro != null && filtro.length() != 0) {
			filtro = Util.normalizeFilter(filtro);
			comando += DteImporter.buildCodeDescFilter(filtro, "a");
			r.addInfo("Filtro código/descripción", filtro);
		}

		if (elegidoPrecioListaPrecios)
			r.addInfo("Precios según Lista:", PriceListService.loadPriceListName(session, idListaPrecios)); 
		// Only info lines are written here. The matching row removals happen in the sales loop
		// after the query has run.
		if (duracionStock) {

			if (mostrarVentas) {
				r.addInfo("Se muestra duración de stock según promedio ventas en:", "Últimos " + duracionVentas + " meses,");
				if (duracionStockDeseado != -1) {
					r.addInfo("", "y cantidad de ventas del período,");
					r.addInfo("", "y stock faltante para completar al menos " + duracionStockDeseado + " meses.");
					if (mostrarStockFaltante)
						if (criterioVentasXT)
							r.addInfo("filtro", "stock faltante anterior > 0, o stock < mínimo si hay definido");
						else
							r.addInfo("filtro", "stock faltante anterior > 0");
				} else {
					r.addInfo("", "y cantidad de ventas del período.");
				}
			} else
				r.addInfo("Se muestra duración de stock según promedio ventas en:", "Últimos " + duracionVentas + " meses.");

			if (elegidoTipoVentas)
				if (criterioVentasXSMinimo)
					r.addInfo("filtro", "con venta en los últimos " + duracionVentas + " meses, o con stock < mínimo si hay definido");
				else
					r.addInfo("filtro", "con venta en los últimos " + duracionVentas + " meses");

		}

		// ORDER BY must be appended last, after every WHERE condition.
		if (orden == 0)
			comando += "ORDER BY a.Descripcion, a.Codigo ";
		else if (orden == 1)
			comando += "ORDER BY a.Codigo, a.Descripcion ";
		else if (orden == 2)
			comando += "ORDER BY e.Nombre, d.Nombre, a.Descripcion, a.Codigo ";
		else
			comando += "ORDER BY e.Nombre, d.Nombre, a.Codigo, a.Descripcion ";

		// Executes the assembled query. Every later step works on the rows loaded here.
		r.load(session, comando);

		// Naming the id columns lets getIntByName and setLink address them by name.
		r.setColumnName(2, "idProducto");
		r.setColumnName(1, "idCategoria");
		r.setColumnName(0, "idSubCategoria");

		if (mostrarVentas || duracionStock) {

			// Analysis columns are located from the end. With the eighteen titled columns they are
			// 14 sales, 15 duration, 16 missing stock and 17 next arrivals, while 4 and 5 are
			// stock and minimum.
			int COL_F = r.getColumnCount() - 4;
			int COL_DURAC = r.getColumnCount() - 3;
			int COL_STOCK = 4;
			int COL_STOCKM = 5;
			int COL_STOCKF = r.getColumnCount() - 2;
			int COL_ARRIBO = r.getColumnCount() - 1;

			Vector articulos = new Vector();
			Vector arribos = new Vector();

			DateValue fayer = new DateValue();
			// The sales window counts back duracionVentas times 30 days from a new DateValue; for
			// example, 6 months gives 180 days.
			DateValue fet = DateFormatter.addDays(fayer, -duracionVentas * 30);
			// Rows can be removed inside this loop. Each removal decrements pos so that the row
			// shifting into the same index is not skipped.
			for (int pos = 0; pos < r.getRowCount(); pos++) {
				// Suma las ventas netas del producto desde el inicio del periodo
				int idArticulo = r.getIntByName(pos, "idProducto");
				// Net sales add FacturaV, BoletaV and NotaDV quantities and subtract NotaCV
				// quantities, all from the window start onward. UNION ALL keeps equal quantities
				// that UNION would merge.
				comando = "SELECT b.cantidad FROM FacturaV a, DetalleFV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " + "AND b.idProducto=" + idArticulo + " AND a.fechaEmision>=" + fet.toSqlDate() + " " + "UNION ALL " + "SELECT b.cantidad FROM BoletaV a, DetalleBV b "
						+ "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.idProducto=" + idArticulo + " AND a.fechaEmision>=" + fet.toSqlDate() + " " + "UNION ALL " +
						"SELECT b.cantidadInf FROM NotaDV a, DetalleNDV b " + "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " + "AND b.idProducto=" + idArticulo + " AND a.fechaEmision>=" + fet.toSqlDate() + " " + "UNION ALL "
						+
						"SELECT -b.cantidadInf FROM NotaCV a, DetalleNCV b " + "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " + "AND b.idProducto=" + idArticulo + " AND a.fechaEmision>=" + fet.toSqlDate();
				DataTable tventas = reutil.DbHelper.query(session, comando);
				BigDecimal ventas = Util.toDecimal(tventas.sumDecimal(0));
				BigDecimal stock = r.getDecimal(pos, COL_STOCK);
				BigDecimal stockM = r.getDecimal(pos, COL_STOCKM);

				// With elegidoTipoVentas, a product without positive net sales is dropped, unless
				// criterioVentasXSMinimo is set and its stock is below its minimum.
				if (ventas.compareTo(BigDecimal.ZERO) <= 0 && elegidoTipoVentas && (!criterioVentasXSMinimo || stock.compareTo(stockM) >= 0)) {
					r.removeRow(pos);
					pos--;
				} else {
					// Zero or negative net sales leave the sales cell empty.
					if (mostrarVentas && ventas.compareTo(BigDecimal.ZERO) > 0)
						r.setValue(pos, COL_F, ventas);
					if (duracionStock) {
						int periodo = 30 * duracionVentas;
						// With mostrarStockFaltante, a product without sales is kept only when
						// criterioVentasXT is set, it has a positive minimum and its stock is
						// under that minimum.
						if (ventas.compareTo(BigDecimal.ZERO) <= 0) {
							if (mostrarStockFaltante) {
								if (!criterioVentasXT || stockM.compareTo(BigDecimal.ZERO) <= 0) {
									r.removeRow(pos);
									pos--;
									continue;
								}
								if (stock.compareTo(stockM) >= 0) {
									r.removeRow(pos);
									pos--;
									continue;
								}
							}
						} else {

							// Duration in months is stock times months divided by period sales, to
							// one decimal; for example, stock 30, 6 months and sales 90 give 2.0.
							// Non-positive stock leaves the cell empty.
							if (stock.compareTo(BigDecimal.ZERO) > 0)
								r.setValue(pos, COL_DURAC,
									stock.multiply(new BigDecimal(duracionVentas)).divide(ventas, 1, BigDecimal.ROUND_HALF_UP));

							// Stock necesario para la duración deseada segun el promedio de
							// ventas del período, menos el stock actual.

							BigDecimal Y = Util.toDecimal(ventas.multiply(new BigDecimal(duracionStockDeseado)).divide(new BigDecimal(duracionVentas), 6, BigDecimal.ROUND_HALF_UP).subtract(stock));

							// Missing stock is the average monthly sale times the desired months,
							// minus current stock. For example, sales of 90 over 6 months, 3
							// desired months and stock 30 give 45 - 30 = 15, which is written; a
							// result of zero or less is not written.
							if (Y.compareTo(BigDecimal.ZERO) > 0) {
								r.setValue(pos, COL_STOCKF, Y);
							} else if (mostrarStockFaltante) {
								// Same keep rule as for products without sales: only a stock below
								// a positive minimum keeps the row, and only when criterioVentasXT
								// is set.
								if (!criterioVentasXT || stockM.compareTo(BigDecimal.ZERO) <= 0) {
									r.removeRow(pos);
									pos--;
									continue;
								}
								if (stock.compareTo(stockM) >= 0) {
									r.removeRow(pos);
									pos--;
									continue;
								}
							}
						}
					}
					// Busca arribos pendientes de importaciones del producto
					if (criterioVentasXSMaximo) {
						// Pending import arrivals are documents with llego=0 and a known arrival
						// date, with quantities summed per document number and date. Only rows
						// that survived the removals above reach this query.
						comando = "SELECT a.idDoc, a.fechaArribo, SUM(b.cantidad) " +
								"FROM InvoiceC a, DetalleInvC b " +
								"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " +
								"AND b.idProducto=" + idArticulo + " " +
								"AND a.llego=0 AND a.fechaArribo IS NOT NULL "+
								"GROUP BY a.numero, a.fechaArribo";
						tventas = reutil.DbHelper.query(session, comando);
						if(tventas.getRowCount()>0){
							// Each arrival is rendered as date(quantity) and joined with spaces,
							// such as d1(10) d2(5), then trimmed before it is stored.
							String str="";
							for(int n=0; n<tventas.getRowCount();n++){
								int idDoc=tventas.getInt(n, 0);
								DateValue arribo=tventas.getDate(n, 1);
								BigDecimal cant=tventas.getDecimal(n, 2);
								str+=arribo+"("+Util.formatDecimal(cant)+") ";
								// Agrega id+fecha a vector de ids, si no esta ya
								if(!IdDate.containsId(idDoc, articulos))
									articulos.add(new IdDate(idDoc, arribo));
								arribos.add(new ArriboImportacion(idDoc, arribo, idArticulo, cant));
							}
							r.setValue(pos, COL_ARRIBO, (Object) str.trim());
						}
					}
				}
			}
		}

		////////////////////////////// CALCULA TOTALES DE COSTO, PRECIO Y KILOS POR PRODUCTO ////////////////////////

		int hayStockCero = 0;

		// Turns unit values into line totals. It runs only when some valuation is chosen, so kilos
		// are multiplied only in that case.
		if (elegidoPrecioCosto || elegidoPrecioUltimoCosto || elegidoPrecioListaPrecios) {
			for (int pos = 0; pos < r.getRowCount(); pos++) {

				// Column 4 holds the row's stock quantity, which multiplies unit cost, unit price
				// and unit kilos.
				BigDecimal costoENS = (BigDecimal) r.getValue(pos, 4);
				if (elegidoPrecioCosto || elegidoPrecioUltimoCosto || elegidoPrecioListaPrecios) {
					BigDecimal costoUnitario = (BigDecimal) r.getValue(pos, 7);
					// Totals are rounded to one decimal and then truncated by longValue: stock 3
					// at 1250.5 gives 3751.5, stored as 3751. The unit cost is read before it is
					// overwritten with its truncated whole value.
					long totcostoENS = costoENS.multiply(costoUnitario).setScale(1, BigDecimal.ROUND_HALF_UP).longValue();
					r.setValue(pos, 8, new Long(totcostoENS));
					r.setValue(pos, 7, Long.valueOf(costoUnitario.longValue()));

					// Counts rows whose unit cost is zero.
					if (costoUnitario.compareTo(BigDecimal.ZERO) == 0)
						hayStockCero++;

					// The price total uses the same rounding. Without a price list, column 9 holds
					// 0, so this total is 0.
					long totpreciolp = costoENS.multiply(r.getDecimal(pos, 9)).setScale(1, BigDecimal.ROUND_HALF_UP).longValue();

					r.setValue(pos, 10, new Long(totpreciolp));
				}

				// The kilos column is found from the end (12 in the titled layout). It becomes
				// stock times unit weight, rounded to three decimals.
				int columKilos = r.getColumnCount() - 6;
				r.setValue(pos, columKilos, (Util.round(costoENS.multiply(r.getDecimal(pos, columKilos)), 3)).setScale(3));

			}
		}

		////////////////////////////////////////////////////////////////////////////////////////////

		r.addInfo("Productos distintos", r.getRowCount());

		// Totals and info are computed after all removals, so they cover only the rows that
		// remain.
		r.addTotal("Stock Total", r.sumColumn(4));

		if (elegidoPrecioCosto || elegidoPrecioUltimoCosto) {

			r.addInfo("$ Costo Total Stock (neto)", r.totalColumn(8));
			// The zero-cost count is reported only for the plain cost valuation, not for last
			// cost.
			if (elegidoPrecioCosto && hayStockCero != 0)
				r.addInfo("Productos sin costo registrado", hayStockCero);
		}

		if (elegidoPrecioListaPrecios) {
			// Only PRECIO_CON_IVA selects the c/iva label; every other tipoPrecio is labeled neto.
			if (tipoPrecio == DocumentType.PRECIO_CON_IVA)
				r.addInfo("$ Precio Total Stock (c/iva)", r.totalColumn(10));
			else
				r.addInfo("$ Precio Total Stock (neto)", r.totalColumn(10));
		}

		// Reemplaza valores de categorias sin clasificar
		r.replaceValue(0, "* sin clasificar *", "");
		r.replaceValue(1, "* sin clasificar *", "");

		// This title embeds the desired months. It is reused below to find, hide or format that
		// column by name.
		String sFaltante = "Stock faltante p/" + duracionStockDeseado + " m";

		String colF = "F";
		// The order of these titles matches the numeric column indices used throughout this
		// method.
		r.setColumnTitles(new String[] { "Categoría", "SubCategoría", "Cód.", "Producto", "Stock", "Stock Mín", "Stock Máx",
				"Costo U.",
				"Costo Total", "Precio U.", "Valor Total",

				"Ubic.", "Kilos",

				colF, "Vta Últ." + duracionVentas + " m", "Durac.Stock", sFaltante, "Próx.arribo import." });

		// Column F carries tieneImagen and shows F when the flag is 1 and blank when it is 0.
		int COL_FIX = r.getColumnIndex(colF);
		r.replaceValue(COL_FIX, "0", "");
		r.replaceValue(COL_FIX, "1", colF);

		r.setColumnType(4, DataTable.COL_SIN_CLAVE);
		r.setColumnType(5, DataTable.COL_SIN_CLAVE);
		r.setColumnType(6, DataTable.COL_SIN_CLAVE);

		r.setColumnType(14, DataTable.COL_SIN_CLAVE);

		r.setColumnType(7, DataTable.COL_ENTERO);

		r.setColumnType(9, DataTable.COL_ENTERO);

		// The arrival column 17 is not listed because it holds text.
		r.setNumericColumns(new int[] { 4, 5, 6, 7, 8, 9, 10, 12, 14, 15, 16 });

		// Columns are only hidden, never removed, so indices stay the same whatever options are
		// chosen.
		if (!elegidoPrecioListaPrecios) { r.setHidden(10, true); r.setHidden(9, true); }

		if (!elegidoPrecioCosto && !elegidoPrecioUltimoCosto) {
			r.setHidden(8, true);
			r.setHidden(7, true);
		}
		// With a warehouse, stock is per warehouse while minimum and maximum are product-wide, and
		// these two are hidden.
		if (idBodega != -1) {
			r.setHidden(6, true);
			r.setHidden(5, true);
		}
		if (!criterioVentasXSMaximo)
			r.setHidden(r.getColumnCount() - 1, true);
		// -1 means no desired duration, so the missing-stock column is hidden; otherwise it shows
		// two decimals.
		if (duracionStockDeseado == -1)
			r.setHiddenByName(sFaltante, true);
		else
			r.setDecimals(r.getColumnIndex(sFaltante), 2);

		if (!duracionStock)
			r.setHiddenByName("Durac.Stock", true);
		// colF + 1 is the period-sales column.
		if (!mostrarVentas)
			r.setHidden(r.getColumnIndex(colF) + 1, true);
		// Links resolve through the id columns named right after load, so those names and these
		// calls must stay in step.
		if (!sinEnlaces) {
			r.setLink(0, "Categoria.nombre", "idCategoria", true, true);
			r.setLink(1, "SubCategoria.nombre", "idSubCategoria", true, true);
			r.setLink(2, "Producto.codigo", "idProducto", true);
			r.setLink(3, "Producto.descripcion", "idProducto");
		}
		// Kilos are always hidden, even though the totals pass fills them in.
		r.setHiddenByName("Kilos", true); // Oculta Kilos
		return r;

	}
}
