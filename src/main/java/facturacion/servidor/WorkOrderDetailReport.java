/*
 * Builds the work order item detail table. Filters become SQL fragments plus captions, the price
 * columns are chosen by the requested price basis, and the main query loads one row per qualifying
 * item line. Each row is then relabelled (document type name, a (*) mark on edited descriptions,
 * an e/n/b price-basis flag) and expanded with one row per related sale document from a second
 * query, while distinct and pending work orders are counted. A total is added when the rows share
 * one price basis, a working column is dropped, and column types, lookups and currency symbols are
 * set.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import reutil.Util;

/**
 * Genera el informe de detalle de órdenes de trabajo.
 */
public class WorkOrderDetailReport {

    /**
     * RETORNA: DataTable(un grid con los datos de la funcion)
     * FUNCION: Genera el detalle de los ítems de las órdenes de trabajo que cumplen los filtros indicados,
     * agregando por cada ítem los documentos de venta relacionados y sus cantidades.
     */
    public static reutil.DataTable buildWorkOrderReport(
            reutil.DbSession session,
            int ordenar,
            int idCliente,
            reutil.DateRange rango,
            int idCategoria,
            int idSubCategoria,
            int idProducto,
            String strBusqueda,
            boolean buscarEnOficial,
            int idEncargado,
            int tipoPrecio,
            boolean soloPendientes,
            long nDocRelacionado,
            boolean mostrarTitulos) throws Exception {

	// strBusqueda: como string vacio ya no se busca, se pone null:
	if (strBusqueda != null && strBusqueda.length() == 0) {
	    strBusqueda = null;
	}

	reutil.DataTable dt = new reutil.DataTable("DETALLES DE ÓRDENES DE TRABAJO");
	// Every fragment begins with AND and ends with a space, since it is appended after the fixed
	// join conditions.
	String conFiltros = "";
	if (idCategoria != -1) {
	    conFiltros += "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
	    dt.addFilter("Categoría de ítems", CategoryStore.queryCategoryName(session, idCategoria));
	}
	// The category and subcategory filters both use the caption "Categoría de ítems", and if both
	// are given an item must satisfy both.
	if (idSubCategoria != -1) {
	    conFiltros += "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategoria + ") ";
	    dt.addFilter("Categoría de ítems", SubCategoryService.buildFullName(session, idSubCategoria));
	}
	if (idProducto != -1) {
	    conFiltros += "AND c.IdProducto=" + idProducto + " ";
	    dt.addFilter("Ítem", ProductoDao.queryDescripcion(session, idProducto));
	}
	if (rango != null) {
	    conFiltros += "AND a.FechaEmision>='" + reutil.DateFormatter.formatDate(rango.start) + "' ";
	    conFiltros += "AND a.FechaEmision<='" + reutil.DateFormatter.formatDate(rango.end) + "' ";
	    dt.addFilter("Período", "" + rango);
	}
	if (idCliente != -1) {
	    conFiltros += "AND a.IdCliente=" + idCliente + " ";
	    dt.addFilter("Cliente", ClienteServicio.consultarNombre(session, idCliente));
	}
	if (idEncargado != -1) {
	    conFiltros += "AND a.idEncargado=" + idEncargado + " ";
	    dt.addFilter("Encargado", EmpleadoDao.queryNombre(session, idEncargado));
	}
	if (strBusqueda != null) {
	    String strBusquedaLower = Util.normalize(strBusqueda);
	    // comillas simples duplicadas para no romper el literal SQL:
	    String strBusquedaSql = strBusquedaLower.replace("'", "''");
	    // Matches either a code starting with the text or a description containing every
	    // space-separated word; for "perno 10" it adds codigoNorm LIKE 'perno 10%' OR
	    // (descripcionNorm LIKE '%perno%' AND descripcionNorm LIKE '%10%').
	    conFiltros += "AND (d.codigoNorm LIKE '" + strBusquedaSql + "%' OR (";
	    String[] palabras = strBusquedaSql.split(" ");
	    for (int i = 0; i < palabras.length; i++) {
		String palabra = palabras[i];
		if (i > 0) {
		    conFiltros += "AND ";
		}
		// buscarEnOficial picks the product's current description (d) instead of the one written
		// on the work order line (c).
		if (buscarEnOficial) {
		    conFiltros += "d.descripcionNorm LIKE '%" + palabra + "%' ";
		} else {
		    conFiltros += "c.descripcionNorm LIKE '%" + palabra + "%' ";
		}
	    }
	    conFiltros += ")) ";
	    if (buscarEnOficial) {
		dt.addFilter("Filtro código/descripción oficial", strBusquedaLower);
	    } else {
		dt.addFilter("Filtro código/descripción en documento", strBusquedaLower);
	    }
	}
	if (soloPendientes) {
	    // Keeps orders that have at least one line whose quantity exceeds cantidadFBG, matching
	    // number and type together as one concatenated key.
	    conFiltros += "AND a.numero||'*'||a.tipo IN (SELECT c.nDoc||'*'||c.tipoDoc FROM DetalleOTTA c WHERE c.cantidad>c.cantidadFBG) ";
	    dt.addFilter("filtro", "sólo pendientes");
	}
	if (nDocRelacionado > 0L) {
	    // Keeps orders linked in CuadreOTTAV to the given number as invoice, guide or boleta.
	    conFiltros += "AND a.numero IN (SELECT a.nDoc FROM CuadreOTTAV a WHERE a.nDocF=" + nDocRelacionado + " OR a.nDocG=" + nDocRelacionado + " OR a.nDocB=" + nDocRelacionado + ") ";
	    dt.addFilter("filtro", "Órdenes de Trabajo relacionadas con N° de Factura/Boleta: " + nDocRelacionado);
	}

	// columnas de precio según el tipo de precio pedido:
	String nombrePrecio = "Precio";
	String nombrePrecioTotal = "PrecioTotal";
	// Any basis other than NEX or BRUTO keeps the plain Precio columns.
	if (tipoPrecio == facturacion.ent.DocumentType.TIPO_NEX) {
	    nombrePrecio = "PrecioNEX";
	    nombrePrecioTotal = "PrecioTotalNEX";
	} else if (tipoPrecio == facturacion.ent.DocumentType.TIPO_BRUTO) {
	    nombrePrecio = "PrecioBruto";
	    nombrePrecioTotal = "PrecioTotalBruto";
	}
	// The four empty strings reserve the columns later filled with the related sale document's
	// type, number, item and quantity.
	String sqlInicio =
		"SELECT a.idCliente, d.id, d.tipo, a.idDoc, a.Tipo AS A_TIPO, " +
			"a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, " +
			"c.nItem AS C_NITEM, c.Cantidad, d.descripcion AS D_DESCRIPCION, " +
			"c.Descripcion AS C_DESCRIPCION, a.tipoMoneda, c." + nombrePrecio + "*c.FactorDescuento, " +
			"-c.porcDescuento, -c.montoDescuento, c." + nombrePrecioTotal + ", a.MontosBrutos, " +
			"c.Exento, c.cantidad-c.cantidadFBG, '', '', '', '', e.nombre ";
	String sql =
		sqlInicio +
		"FROM OrdenTrabajoTA a, Cliente b, DetalleOTTA c, Producto d, Empleado e " +
		"WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " +
			"AND c.idProducto=d.id AND a.idEncargado=e.id AND (c.tipo=0 OR c.tipo=4) " +
			conFiltros;
	// Values outside 0 to 5 leave the query unsorted.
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
	dt.setColumnAlias(4, "tipoDoc");
	dt.setColumnName(3, "idOT");
	dt.setColumnName(2, "tipoProducto");
	dt.setColumnName(1, "idProducto");
	dt.setColumnName(0, "idCliente");
	dt.addDefaultColumn("tipoDocRel", Integer.valueOf(0));

	// Hold the distinct work order numbers, and those with any pending line, for the two count
	// captions.
	Vector listaOT = new Vector();
	Vector listaOTPen = new Vector();
	reutil.DataTable.computeRowTotals(dt, 10, 11);
	for (int fila = 0; fila < dt.rowCount(); fila++) {
	    // Column 0 holds the numeric document type here; the number is kept in tipoDoc for the
	    // related-documents query below before the column is turned into its name.
	    int tipoDoc = (int) dt.getValue(fila, 0);
	    dt.setValue(fila, 0, (Object) facturacion.ent.DocumentType.getNombreTipo(tipoDoc));
	    long nDocOT = dt.getLong(fila, 2);
	    int nItemOT = dt.getInt(fila, 4);
	    BigDecimal cantidadPendiente = (BigDecimal) dt.getValue(fila, 14);
	    if (!Util.contains(nDocOT, listaOT)) {
		listaOT.add(Long.valueOf(nDocOT));
	    }
	    // A work order counts as pending if any of its lines has a positive pending quantity in
	    // column 14.
	    if (cantidadPendiente.compareTo(BigDecimal.ZERO) > 0) {
		if (!Util.contains(nDocOT, listaOTPen)) {
		    listaOTPen.add(Long.valueOf(nDocOT));
		}
	    }
	    // marca con (*) las descripciones que difieren de la oficial:
	    String descripcionOficial = "" + dt.getValue(fila, 6);
	    String descripcionEnOT = "" + dt.getValue(fila, 7);
	    // Both values went through string concatenation, so two nulls compare equal as "null";
	    // case differences are ignored.
	    if (!descripcionEnOT.equalsIgnoreCase(descripcionOficial)) {
		dt.setValue(fila, 7, (Object) ("(*)" + descripcionEnOT));
	    }
	    // Exempt items get "e". Otherwise column 12 becomes "n" or "b" from the stored flag. When
	    // the requested basis is the other one, the price in column 9 is rounded to 2 decimals and
	    // the flag is switched: for example, flag 0 asked as BRUTO ends as "b".
	    int tipoNeb = (int) dt.getValue(fila, 12);
	    int exento = (int) dt.getValue(fila, 13);
	    // ítem exento:
	    if (exento == 1) {
		dt.setValue(fila, 12, (Object) "e");
	    } else if (tipoNeb == 0) {
		dt.setValue(fila, 12, (Object) "n");
		if (tipoPrecio == facturacion.ent.DocumentType.TIPO_BRUTO) {
		    dt.setValue(fila, 9, Util.round((BigDecimal) dt.getValue(fila, 9), 2));
		    dt.setValue(fila, 12, (Object) "b");
		}
	    } else {
		dt.setValue(fila, 12, (Object) "b");
		if (tipoPrecio == facturacion.ent.DocumentType.TIPO_NEX) {
		    dt.setValue(fila, 9, Util.round((BigDecimal) dt.getValue(fila, 9), 2));
		    dt.setValue(fila, 12, (Object) "n");
		}
	    }

	    // Gets this line's sale documents from the invoice, boleta and guide tables, plus links
	    // that carry none of the three numbers, ordered by date and number.
	    String sqlRelacionados =
		    "SELECT b.fechaEmision AS B_FECHA, a.tipoDocF, a.nDocF AS A_NDOC, a.nItemF, a.cantidad " +
		    "FROM CuadreOTTAV a, FacturaV b " +
		    "WHERE a.nDocF=b.numero AND a.tipoDocF=b.tipo AND a.nDoc=" + nDocOT + " AND a.tipoDoc=" + tipoDoc + " AND a.nItem=" + nItemOT +
		    "UNION ALL " +
		    "SELECT b.fechaEmision AS B_FECHA, a.tipoDocB, a.nDocB AS A_NDOC, a.nItemB, a.cantidad " +
		    "FROM CuadreOTTAV a, BoletaV b " +
		    "WHERE a.nDocB=b.numero AND a.tipoDocB=b.tipo AND a.nDoc=" + nDocOT + " AND a.tipoDoc=" + tipoDoc + " AND a.nItem=" + nItemOT +
			"UNION ALL " +
		    "SELECT b.fechaEmision AS B_FECHA, a.tipoDocG, a.nDocG AS A_NDOC, a.nItemG, a.cantidad " +
		    "FROM CuadreOTTAV a, GuiaV b " +
		    "WHERE a.nDocG=b.numero AND a.tipoDocG=b.tipo AND a.nDoc=" + nDocOT + " AND a.tipoDoc=" + tipoDoc + " AND a.nItem=" + nItemOT +
		    "UNION ALL " + // las no facturadas:
		    "SELECT NULL AS B_FECHA, a.tipoDocG, a.nDocG AS A_NDOC, a.nItemG, a.cantidad " +
		    "FROM CuadreOTTAV a " +
		    "WHERE a.nDoc=" + nDocOT + " AND a.tipoDoc=" + tipoDoc + " AND a.nItem=" + nItemOT +
			" AND a.nDocF IS NULL AND a.nDocG IS NULL AND a.nDocB IS NULL " +
		    "ORDER BY B_FECHA, A_NDOC";
	    // The date is only needed for the ORDER BY; removing it leaves type, number, item and
	    // quantity at columns 0 to 3.
	    reutil.DataTable relacionados = reutil.DbHelper.query(session, sqlRelacionados);
	    // quita la columna de fecha:
	    relacionados.removeColumn(0);
	    int tipoDocRel, nItemRel;
	    long docRel;
	    BigDecimal cantRel;
	    // The first related document fills the item's own row, and each further one a row inserted
	    // right after it; with no related documents the row keeps its empty placeholders and
	    // tipoDocRel stays 0.
	    for (int i = 0; i < relacionados.rowCount(); i++) {
		// una fila adicional por cada documento relacionado:
		if (i > 0) {
		    dt.insertRow(fila + i, true);
		}
		tipoDocRel = relacionados.getInt(i, 0);
		docRel = relacionados.getLong(i, 1);
		nItemRel = relacionados.getInt(i, 2);
		cantRel = relacionados.getDecimal(i, 3);
		dt.setValue(fila + i, 15, (Object) facturacion.ent.DocumentType.getNombreTipo(tipoDocRel));
		dt.setValue(fila + i, 16, Long.valueOf(docRel));
		dt.setValue(fila + i, 17, Integer.valueOf(nItemRel));
		dt.setValue(fila + i, 18, cantRel);
		// Type 0 is shown as "Vendido(F)" with its number and item cleared.
		if (tipoDocRel == 0) {
		    dt.setValue(fila + i, 15, (Object) "Vendido(F)");
		    dt.setValue(fila + i, 16, (Object) null);
		    dt.setValue(fila + i, 17, (Object) null);
		}
		dt.setNamedValue(fila + i, "tipoDocRel", Integer.valueOf(tipoDocRel));
	    }
	    // Skips the inserted rows: with 3 related documents at row 5, rows 6 and 7 are added, fila
	    // becomes 7, and the next pass starts at 8.
	    if (relacionados.rowCount() > 1) {
		fila += relacionados.rowCount() - 1;
	    }
	}
	dt.addFilter("Cantidad O.T.", listaOT.size());
	dt.addFilter("Cantidad O.T.Pendientes", listaOTPen.size());

	// si todas las filas son del mismo tipo (neto o bruto) se agrega un total:
	if (tipoPrecio == facturacion.ent.DocumentType.TIPO_NEX) {
	    // With an explicit basis, column 11 is summed under that basis's caption.
	    dt.addFilter("Total(neto)", dt.sumColumn(11));
	} else if (tipoPrecio == facturacion.ent.DocumentType.TIPO_BRUTO) {
	    dt.addFilter("Total(bruto)", dt.sumColumn(11));
	} else if (dt.rowCount() > 0) {
	    // Otherwise a total is added only when all rows are "b" or all are "n"/"e", judged against
	    // row 0: rows n, e, n give Total(neto), while rows b, n give no total.
	    boolean todasIguales = true;
	    String tipoNeb = "" + dt.getValue(0, 12);
	    for (int fila = 0; fila < dt.rowCount(); fila++) {
		if (("" + dt.getValue(fila, 12)).equals("b")) {
		    if (!tipoNeb.equals("b")) {
			todasIguales = false;
			break;
		    }
		} else {
		    if (!tipoNeb.equals("n") && !tipoNeb.equals("e")) {
			todasIguales = false;
			break;
		    }
		}
	    }
	    if (todasIguales) {
		if (tipoNeb.equals("n") || tipoNeb.equals("e")) {
		    dt.addFilter("Total(neto)", dt.sumColumn(11));
		} else {
		    dt.addFilter("Total(bruto)", dt.sumColumn(11));
		}
	    }
	}

	// The exempt flag is no longer needed; removing it shifts later columns left, so the pending
	// quantity becomes column 13 and the related-document columns become 14 to 17, matching the
	// headers.
	dt.removeColumn(13);
	dt.setHiddenColumns(new int[] { 13 });

	if (mostrarTitulos) {
	    dt.setHeaders(new String[] {
            "Doc", "Fecha", "Número", "Cliente", "N°Det.", // 0-4
            "Cantidad", "Desc.Oficial Actual", "Descripción en Documento", " ", "Precio", // 5-9
			"desc", "Total", "neb", "Pendiente", "doc.vta", // 10-14
            "N°doc.vta", "N°det.vta", "Cant.rel.", "encargado" });// 15-18
	}
	dt.addTotal("Total", 8, 11);
	// Rows whose column 8 holds no int are left as they are; the others get the currency symbol of
	// their stored currency type.
	for (int fila = 0; fila < dt.rowCount(); fila++) {
	    if (dt.hasIntValue(fila, 8)) {
		dt.setValue(fila, 8, (Object) Util.currencySymbol(dt.getInt(fila, 8)));
	    }
	}
	dt.setColumnType(5, reutil.DataTable.TIPO_CANTIDAD);
	dt.setColumnType(13, reutil.DataTable.TIPO_CANTIDAD);
	dt.setColumnType(17, reutil.DataTable.TIPO_CANTIDAD);
	dt.setColumnType(9, reutil.DataTable.TIPO_PRECIO);
	dt.setCurrencyColumns(new int[] { 2, 4, 5, 9, 10, 11, 13, 15, 16, 17 });
	// With one product filtered, column 6 is only set lookup-only; otherwise it gets a lookup on
	// Producto.descripcion keyed by the idProducto column.
	if (idProducto != -1) {
	    dt.setLookupOnly(6, true);
	} else {
	    dt.addLookup(6, "Producto.descripcion", "idProducto");
	}
	dt.addLookup(3, "Cliente.nombre", "idCliente", true, true);
	return dt;
    }

}
