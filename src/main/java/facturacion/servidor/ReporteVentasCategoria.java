/*
 * Builds the sales-by-category report for one classification as a DataTable: it assembles one SQL
 * statement, runs it once, then adds totals, titles and number formats. The statement unions
 * detail lines from five document kinds (FacturaV, BoletaV, FacturaCV, NotaDV, and NotaCV with its
 * sign flipped) and groups them by category. Optional filters are built as shared WHERE text that
 * goes into every union branch, and each one is also recorded as a report header. The price
 * setting chooses the summed price column and the total labels.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.EntidadPrecio;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ReporteVentasCategoria {

    /**
     * Returns one row per category of classification idClasificacion, holding summed quantity and
     * discounted amount. An int filter equal to -1 is skipped, and a null rangoFecha skips the
     * date filter. criterioOrden 0 sorts by name, 1 by amount descending, and any other value adds
     * no ORDER BY. Exceptions from the query or from the name lookups propagate to the caller.
     */
    public static DataTable generarReporte(DbSession sesion, int criterioOrden, int idClasificacion, int
            idCliente, DateRange rangoFecha, int idTipoCliente, int idRutaDespacho, int mostrarBrutoConfiguracion)
            throws Exception {
        DataTable tabla = new DataTable("VENTAS POR CATEGORÍA");
        // Each fragment starts with AND so the whole string can follow the fixed join conditions
        // of every branch.
        String vcFiltrosWhere = "";
        if(rangoFecha != null) {
            // Both date bounds are inclusive, and the formatted values are quoted as SQL strings.
            vcFiltrosWhere += "AND a.FechaEmision>='"+DateFormatter.aFechaSql(rangoFecha.start) + "' " +
                    "AND a.FechaEmision<='"+DateFormatter.aFechaSql(rangoFecha.end) + "' ";
            tabla.agregarEncabezado("Período", ""+rangoFecha);
        }
        if(idCliente != -1) {
            vcFiltrosWhere += "AND a.IdCliente="+idCliente+" ";
            tabla.agregarEncabezado("Cliente", ClienteServicio.consultarNombre(sesion, idCliente));
        }
        // Only EntidadPrecio.BRUTO switches to the gross column; any other setting sums
        // PrecioTotalNEX.
        String columnaMonto = "PrecioTotalNEX";
        if(mostrarBrutoConfiguracion == EntidadPrecio.BRUTO)
            columnaMonto = "PrecioTotalBruto";

        String vcSelectInterno;
        // The Cliente table is joined only when a customer type or route filter needs it.
        if( idTipoCliente == -1 && idRutaDespacho == -1 ) {
            vcSelectInterno=
            "SELECT Id, Nombre, SUM(Cantidad), SUM(PLATA) AS Monto FROM ("+
            "SELECT e.id, e.Nombre, b.Cantidad, (b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
            "FROM FacturaV a, DetalleFV b, ProdCat d, Categoria e "+
            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id "+
            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+"UNION ALL "+
            "SELECT e.id, e.Nombre, b.Cantidad, (b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
            "FROM BoletaV a, DetalleBV b, ProdCat d, Categoria e "+
            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id "+
            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+"UNION ALL "+
            "SELECT e.id, e.Nombre, b.Cantidad, (b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
            "FROM FacturaCV a, DetalleFCV b, ProdCat d, Categoria e "+
            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdCliente=b.IdCliente "+
            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id "+
            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+" "+
            "UNION ALL "+
            "SELECT e.id, e.Nombre, b.CantidadInf AS Cantidad, (b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
            "FROM NotaDV a, DetalleNDV b, ProdCat d, Categoria e "+
            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id "+
            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+" "+
            "UNION ALL "+
            "SELECT e.id, e.Nombre, -b.CantidadInf AS Cantidad, (-b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
            "FROM NotaCV a, DetalleNCV b, ProdCat d, Categoria e "+
            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id "+
            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+") ";
        } else {
            // These filters use alias c, which exists only in this branch's join with Cliente, so
            // they are appended here and never reach the first query.
            if(idTipoCliente != -1) {
                vcFiltrosWhere += "AND c.idTipo="+idTipoCliente+" ";
                tabla.agregarEncabezado("Tipo Cliente", CustomerTypeService.queryName(sesion, idTipoCliente));
            }
            if(idRutaDespacho != -1) {
                vcFiltrosWhere += "AND c.idRuta="+idRutaDespacho+" ";
                tabla.agregarEncabezado("Ruta Despacho", RutaDespachoService.queryRutaNombre(sesion, idRutaDespacho));
            }
            vcSelectInterno=
                    "SELECT Id, Nombre, SUM(Cantidad), SUM(PLATA) AS Monto FROM ("+
                            "SELECT e.id, e.Nombre, b.Cantidad, (b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
                            "FROM FacturaV a, DetalleFV b, ProdCat d, Categoria e, Cliente c "+
                            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
                            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id AND a.idCliente=c.id " +
                            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+"UNION ALL "+
                            "SELECT e.id, e.Nombre, b.Cantidad, (b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
                            "FROM BoletaV a, DetalleBV b, ProdCat d, Categoria e, Cliente c "+
                            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
                            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id AND a.idCliente=c.id " +
                            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+"UNION ALL "+
                            "SELECT e.id, e.Nombre, b.Cantidad, (b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
                            "FROM FacturaCV a, DetalleFCV b, ProdCat d, Categoria e, Cliente c "+
                            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdCliente=b.IdCliente "+
                            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id AND a.idCliente=c.id " +
                            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+" "+
                            "UNION ALL "+
                            "SELECT e.id, e.Nombre, b.CantidadInf AS Cantidad, (b."+columnaMonto+"*b.FactorDescuento) AS PLATA "+
                            "FROM NotaDV a, DetalleNDV b, ProdCat d, Categoria e, Cliente c "+
                            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
                            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id AND a.idCliente=c.id " +
                            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+" "+
                            "UNION ALL "+
                            "SELECT e.id, e.Nombre, -b.CantidadInf AS Cantidad, (-b."+columnaMonto+"*b.FactorDescuento) " +
                            "AS PLATA FROM NotaCV a, DetalleNCV b, ProdCat d, Categoria e, Cliente c "+
                            "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
                            "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id AND a.idCliente=c.id " +
                            "AND e.IdClasificacion="+idClasificacion+" "+vcFiltrosWhere+") ";
        }
        // GROUP BY merges the rows of all five branches into one sum per category.
        String vcFinal = vcSelectInterno + "GROUP BY Id, Nombre ";
        if(criterioOrden == 0)
            vcFinal += "ORDER BY Nombre";
        else if(criterioOrden == 1)
            vcFinal += "ORDER BY Monto DESC";
        tabla.ejecutarConsulta(sesion, vcFinal);

        // With column 0 used as the row key, the remaining columns are addressed as name, quantity
        // and amount, which matches the three titles set below.
        tabla.asignarClaveColumna(0, "IdCategoria");
        tabla.agregarTotal("Cantidad Vendida", tabla.sumarColumna(1));
        // The grand amount is rounded half-up to two decimals only when it carries more: 10.125
        // becomes 10.13, while 10.1 stays as it is.
        BigDecimal montoTotal = tabla.sumarColumna(2);
        if (montoTotal.scale()>2)
            montoTotal = montoTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
        // The two branches differ only in labels; both format column 2 the same way.
        if (mostrarBrutoConfiguracion == EntidadPrecio.NETO) {
            tabla.agregarTotal("Neto+Exento", montoTotal);
            tabla.formatearMonto(2);
            tabla.fijarTitulos(new String[]{"Categoría", "Cantidad", "Neto+Exento"});
        } else {
            tabla.agregarTotal("Monto Total", montoTotal);
            tabla.formatearMonto(2);
            tabla.fijarTitulos(new String[]{"Categoría", "Cantidad", "Monto"});
        }

        // Quantity and amount are marked numeric, and the amount column shows two decimals.
        tabla.marcarColumnasNumericas(new int[]{1, 2});
        tabla.fijarDecimales(2, 2);

        return tabla;
    }
}
