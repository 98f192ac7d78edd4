/*
 * Builds the production order detail table from one query over orders and work warehouses. The
 * query reads the produced-item lines, the raw-material lines, or both joined by UNION ALL. The
 * same filter fragment is appended to every SELECT, and each filter also adds a caption.
 * Raw-material quantities are negated in SQL, so after loading their sign alone tells the two
 * kinds apart when the two summary totals are added up. The numeric status column is then replaced
 * by its label.
 */
package facturacion.servidor;

import java.math.BigDecimal;

public class ProductionOrderDetailReport {

    /**
     * RETORNA: DataTable (tabla a ser presentada en el cliente)
     * FUNCION: Genera y retorna una tabla con un informe de detalle de las órdenes de producción, segun los filtros ingresados.
     * Puede incluir las materias primas, los productos fabricados o ambos.
     */
    public static reutil.DataTable buildProductionOrderReport(
            reutil.DbSession session,
            int orden,
            reutil.DateRange rango,
            int idBodegaTrabajo,
            int idProducto,
            int estadoOrden,
            boolean soloMateriasPrimas,
            boolean soloProductosFabricados) throws Exception {

	reutil.DataTable dt = new reutil.DataTable("DETALLES DE ÓRDENES DE PRODUCCIÓN");
	// Each fragment starts with AND and ends with a space, so it can follow the fixed join
	// conditions of any of the SELECTs.
	String conFiltro = "";
	if (rango != null) {
	    conFiltro += "AND a.FechaEmision>='" + reutil.DateFormatter.formatDate(rango.start) + "' ";
	    conFiltro += "AND a.FechaEmision<='" + reutil.DateFormatter.formatDate(rango.end) + "' ";
	    dt.addFilter("Período", "" + rango);
	}
	if (idBodegaTrabajo != -1) {
	    conFiltro += "AND a.idBodegaTrabajo=" + idBodegaTrabajo + " ";
	    dt.addFilter("Bodega Trabajo", BodegaService.cargarNombre(session, idBodegaTrabajo));
	}
	if (idProducto != -1) {
	    conFiltro += "AND c.idProducto=" + idProducto + " ";
	    dt.addFilter("Ítem", ProductoDao.queryDescripcion(session, idProducto));
	}
	if (estadoOrden != -1) {
	    conFiltro += "AND a.Estado=" + estadoOrden + " ";
	    dt.addFilter("Estado", facturacion.ent.OrderStatus.ESTADOS_FILTRO[estadoOrden]);
	}

	// Branch choice: both flags true gives the union; soloMateriasPrimas false gives produced
	// items only, whatever the other flag is; only soloMateriasPrimas true with
	// soloProductosFabricados false gives raw materials only.
	String sql;
	if (soloMateriasPrimas && soloProductosFabricados) {
	    dt.addFilter("Incluye", "Materias Primas y Producidos");
	    sql =
		    "SELECT a.fechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre, c.CantidadReal, " +
				"c.Descripcion AS C_DESCRIPCION, a.Estado " +
		    "FROM OrdenProduccion a, Bodega b, DetalleOP c " +
		    "WHERE a.IdBodegaTrabajo=b.Id AND a.Numero=c.NDoc " +
			conFiltro +
		    "UNION ALL " +
			"SELECT a.fechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre, -c.CantidadReal, " +
				"c.Descripcion AS C_DESCRIPCION, a.Estado " +
		    "FROM OrdenProduccion a, Bodega b, SubDetalleOP c " +
		    "WHERE a.IdBodegaTrabajo=b.Id AND a.Numero=c.NDoc " +
			conFiltro;
	} else if (!soloMateriasPrimas) {
	    dt.addFilter("Incluye", "Sólo Producidos");
	    sql =
		    "SELECT a.fechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre, c.CantidadReal, " +
				"c.Descripcion AS C_DESCRIPCION, a.Estado " +
		    "FROM OrdenProduccion a, Bodega b, DetalleOP c " +
		    "WHERE a.IdBodegaTrabajo=b.Id AND a.Numero=c.NDoc " +
			conFiltro;
	} else {
	    dt.addFilter("Incluye", "Sólo Materias Primas");
	    sql =
		    "SELECT a.fechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre, -c.CantidadReal, " +
				"c.Descripcion AS C_DESCRIPCION, a.Estado " +
		    "FROM OrdenProduccion a, Bodega b, SubDetalleOP c " +
		    "WHERE a.IdBodegaTrabajo=b.Id AND a.Numero=c.NDoc " +
			conFiltro;
	}

	// The sort uses the column aliases, so it applies to the whole union; any orden other than 0
	// or 1 leaves the query unsorted.
	if (orden == 0) {
	    sql += "ORDER BY A_NUMERO, C_DESCRIPCION ";
	} else if (orden == 1) {
	    sql += "ORDER BY C_DESCRIPCION, A_NUMERO ";
	}
	dt.load(session, sql);

	BigDecimal cantMatPrimas = BigDecimal.ZERO;
	BigDecimal cantProdFabricados = BigDecimal.ZERO;
	// Example: quantities 5 and -3 add 5 to the produced total and 3 to the raw-material total; a
	// zero quantity falls into the raw-material branch and adds nothing.
	for (int fila = 0; fila < dt.rowCount(); fila++) {
	    BigDecimal cantidad = dt.getDecimal(fila, 3);
	    if (cantidad.compareTo(BigDecimal.ZERO) > 0) {
		cantProdFabricados = cantProdFabricados.add(cantidad);
	    } else {
		cantMatPrimas = cantMatPrimas.add(cantidad.negate());
	    }
	    // The stored status is used as an index into ESTADOS_TABLA, so it must lie within that
	    // array's range.
	    int idEstadoOrden = (int) dt.getValue(fila, 5);
	    dt.setValue(fila, 5, (Object) facturacion.ent.OrderStatus.ESTADOS_TABLA[idEstadoOrden]);
	}
	dt.addSummary("Cantidad Producida", cantProdFabricados);
	dt.addSummary("Cantidad Mat. Primas", cantMatPrimas);
	dt.setHeaders(new String[] { "Fecha", "Número", "Bodega Trabajo", "Cantidad(real)", "Descripción", "Estado" });
	dt.setCurrencyColumns(new int[] { 3 });
	return dt;
    }

}
