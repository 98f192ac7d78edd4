/*
 * Builds a yearly sales report with one row per client, twelve month columns and a total. One SQL
 * statement sums sales per client and month over five document kinds, subtracting NotaCV. It reads
 * header amounts, or detail line amounts when a product category or subcategory filter is set. The
 * query returns one row per client-month. The code then pivots each client's rows into month
 * columns of that client's first row, totals them and deletes the leftover rows, which relies on
 * the query keeping each client's rows adjacent.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.EntidadPrecio;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DbSession;
import reutil.SqlFormat;

public class ReporteVentasClienteMes {

    /**
     * Filters equal to -1 are skipped. criterioOrden 0 or 1 orders the query by client name then
     * id; 0 also re-sorts the final rows by total. Exceptions from the query or the name lookups
     * propagate.
     */
    public static DataTable generarReporte(DbSession sesion, int criterioOrden, int anio, int idCliente, int idTipo,
                                           int idCategoria, int idSubCategoria, int idVendedor, int mostrarBrutoConfiguracion)
            throws Exception {
        // Column layout once the key column is set: 0 RUT, 1 name (COL_CLIENTE), 2 to 13 the
        // months, and COL_TOTAL = 2 + 12 = 14.
        final int CANT_MESES = 12, COL_CLIENTE = 1, COL_MES_INI = 2, COL_TOTAL = COL_MES_INI+CANT_MESES;
        DataTable tabla = new DataTable("VENTAS POR CLIENTE POR MES (AÑO "+anio+")");
        String vcFiltrosWhere = "";
        // The year bounds are always applied and are inclusive.
        vcFiltrosWhere += "AND a.fechaEmision>=" + SqlFormat.inicioAnio(anio)+" AND a.fechaEmision<="+SqlFormat.finAnio(anio)+" ";
        if(idCliente != -1) {
            vcFiltrosWhere += "AND b.Id="+idCliente+" ";
            tabla.agregarEncabezado("Cliente", ClienteServicio.consultarNombre(sesion, idCliente));
        }
        if(idTipo != -1) {
            vcFiltrosWhere += "AND b.IdTipo="+idTipo+" ";
            tabla.agregarEncabezado("Tipo de Cliente", CustomerTypeService.queryName(sesion, idTipo));
        }
        if(idVendedor != -1) {
            vcFiltrosWhere += "AND a.IdVendedor="+idVendedor+" ";
            tabla.agregarEncabezado("Vendedor", EmpleadoDao.queryNombre(sesion, idVendedor));
        }
        if(idCategoria != -1) {
            // These IN filters use detail alias c, which exists only in the detail-line branch;
            // that branch is chosen below whenever a category or subcategory is set. Both filters
            // can apply together.
            vcFiltrosWhere += "AND c.idProducto IN (SELECT idProducto FROM ProdCat WHERE IdCategoria="+idCategoria+") ";
            tabla.agregarEncabezado("Categoría de Productos", CategoryStore.queryCategoryName(sesion, idCategoria));
        }
        if(idSubCategoria != -1) {
            vcFiltrosWhere += "AND c.idProducto IN (SELECT idProducto FROM ProdSubCat " +
                    "WHERE IdSubCategoria="+idSubCategoria+") ";
            tabla.agregarEncabezado("Categoría de Productos", SubCategoryService.buildFullName(sesion, idSubCategoria));
        }

        String cadenaSelects, vbDetallesListos = "";
        if(idCategoria!=-1 || idSubCategoria!=-1) {
            // The c. prefix is needed only by the detail branch; the header branch builds its own
            // amount expression and does not use vcMontoPrecioAjust.
            vbDetallesListos = "c.";
        }
        String vcMontoPrecioAjust = vbDetallesListos+"precioTotalBrutoAjustado";
        // Gross is the default here, and only NETO switches to the net adjusted column.
        if(mostrarBrutoConfiguracion == EntidadPrecio.NETO)
            vcMontoPrecioAjust = vbDetallesListos+"precioTotalNEXAjustado";

        if(idCategoria==-1 && idSubCategoria==-1) {
            String vcMontoNeg;
            if(mostrarBrutoConfiguracion == EntidadPrecio.NETO)
                vcMontoNeg = "(a.neto+a.exento)";
            else
                vcMontoNeg = "a.monto";
            cadenaSelects = "SELECT B_ID, B_RUT, B_NOMBRE, A_MES, SUM(A_MONTO) FROM (" +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, a.fechaEmision/100 AS A_MES, " +
                    vcMontoNeg+" AS A_MONTO " +
                    "FROM FacturaV a, Cliente b " +
                    "WHERE a.idCliente=b.id " + vcFiltrosWhere + " UNION ALL " +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, " + vcMontoNeg + " AS A_MONTO " +
                    "FROM FacturaCV a, Cliente b " +
                    "WHERE a.idCliente=b.id " + vcFiltrosWhere + " UNION ALL "+
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, " + vcMontoNeg + " AS A_MONTO " +
                    "FROM BoletaV a, Cliente b " +
                    "WHERE a.idCliente=b.id " + vcFiltrosWhere + " UNION ALL " +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, " + vcMontoNeg + " AS A_MONTO " +
                    "FROM NotaDV a, Cliente b " +
                    "WHERE a.idCliente=b.id " + vcFiltrosWhere + " UNION ALL " +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, -" + vcMontoNeg + " AS A_MONTO " +
                    "FROM NotaCV a, Cliente b " +
                    "WHERE a.idCliente=b.id " + vcFiltrosWhere + ") ";
        } else {
            cadenaSelects = "SELECT B_ID, B_RUT, B_NOMBRE, A_MES, SUM(A_MONTO) FROM (" +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, a.fechaEmision/100 AS A_MES, " +
                    vcMontoPrecioAjust+" AS A_MONTO " +
                    "FROM FacturaV a, Cliente b, DetalleFV c " +
                    "WHERE a.idCliente=b.id AND a.numero=c.nDoc AND a.tipo=c.tipoDoc " + vcFiltrosWhere + " " +
                    "UNION ALL " +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, " + vcMontoPrecioAjust + " AS A_MONTO " +
                    "FROM FacturaCV a, Cliente b, DetalleFCV c " +
                    "WHERE a.idCliente=b.id AND a.numero=c.nDoc AND a.tipo=c.tipoDoc AND a.idCliente=c.idCliente " + vcFiltrosWhere + " " +
                    "UNION ALL " +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, " + vcMontoPrecioAjust + " AS A_MONTO " +
                    "FROM BoletaV a, Cliente b, DetalleBV c " +
                    "WHERE a.idCliente=b.id AND a.numero=c.nDoc AND a.tipo=c.tipoDoc " + vcFiltrosWhere + " "+
                    "UNION ALL " +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, " + vcMontoPrecioAjust + " AS A_MONTO " +
                    "FROM NotaDV a, Cliente b, DetalleNDV c " +
                    "WHERE a.idCliente=b.id AND a.numero=c.nDoc AND a.tipo=c.tipoDoc " + vcFiltrosWhere + " "+
                    "UNION ALL " +
                    "SELECT b.Id AS B_ID, b.Rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, -" + vcMontoPrecioAjust + " AS A_MONTO " +
                    "FROM NotaCV a, Cliente b, DetalleNCV c " +
                    "WHERE a.idCliente=b.id AND a.numero=c.nDoc AND a.tipo=c.tipoDoc " + vcFiltrosWhere + ") ";
        }

        // Grouping gives one row per client and month; ordering by name then id keeps each
        // client's rows adjacent, as the pivot below requires.
        String vcFinal = cadenaSelects + "GROUP BY B_ID, B_RUT, B_NOMBRE, A_MES ";
        if(criterioOrden == 0)
            vcFinal += "ORDER BY B_NOMBRE, B_ID";
        else if(criterioOrden == 1)
            vcFinal += "ORDER BY B_NOMBRE, B_ID";
        tabla.ejecutarConsulta(sesion, vcFinal);
        tabla.asignarClaveColumna(0, "IdCliente");
        // Ten new columns extend the two existing month-key and amount columns (2 and 3) to the
        // twelve month columns 2 to 13; Total becomes column 14.
        for(int i=2; i<=11; i++) {
            tabla.agregarColumna("", 0);
        }
        tabla.agregarColumna("Total", 0);

        //Armando la estructura de letreros
        //Primero se juntan por idCliente
        for(int i=0; i<tabla.cantidadFilas(); ) {
            int intCliSup = (int)tabla.obtenerValor(i, "idCliente");
            int j;
            for(j=i; j<tabla.cantidadFilas(); j++)
                if( intCliSup != (int)tabla.obtenerValor(j, "idCliente") ) {
                    break;
                }
            for(int k=i; k<j; k++) { //SOLO se pasan los meses correspondientes
                // Month m goes to column 1+m of the run's first row, so month 1 lands in column 2
                // and month 12 in column 13. Row i's own columns 2 and 3 are cleared while k
                // equals i, before any later row of the run writes its month into them.
                int index = tabla.obtenerEntero(k, COL_MES_INI) % 100;
                BigDecimal montoMensual = tabla.obtenerDecimal(k, COL_MES_INI+1);
                //Ya se pone 0, no necesariamente serán 0
                tabla.fijarValor(k, COL_MES_INI, BigDecimal.ZERO);
                tabla.fijarValor(k, COL_MES_INI+1, BigDecimal.ZERO);
                tabla.fijarValor(i, COL_MES_INI-1+index, montoMensual);
            }
            // Jumps to the first row of the next client.
            i = j;
        }
        //Luego, se toma el total por cliente
        for(int i=0; i<tabla.cantidadFilas(); ) {
            int intCliSup = (int)tabla.obtenerValor(i, "idCliente");
            BigDecimal acumulador = BigDecimal.ZERO;
            // Sums the twelve month columns of the client's row, for example 100 in March and 50
            // in May give a total of 150.
            for(int k=2; k<14; k++)
                acumulador = acumulador.add( tabla.obtenerDecimal(i, k) );
            tabla.fijarValor(i, COL_TOTAL, acumulador);
            int j;
            // Al eliminar una fila la siguiente ocupa su posición, por eso j no avanza
            for(j=i+1; j<tabla.cantidadFilas(); ) {
                if( intCliSup == (int)tabla.obtenerValor(j, "idCliente") )
                    tabla.eliminarFila(j); //Para eliminar las sobrantes
                else {
                    // Stepping back makes i = j+1 land on the next client's first row; when the
                    // table end is reached, j equals the row count and the outer loop stops.
                    j = j-1;
                    break;
                }
            }
            i = j+1;
        }
        //Finalmente se coloca un letrero debajo (si no hay no se pone)
        if(tabla.cantidadFilas()>0){
            // After the merge each row is one client, so the row count is the number of distinct
            // clients.
            tabla.agregarEncabezadoEntero("Clientes distintos", tabla.cantidadFilas());
            BigDecimal montoTotal = BigDecimal.ZERO;
            for (int i=1; i<=12; i++) {
                // Month i sits in column i+1. Total General is the sum of the twelve monthly
                // totals.
                BigDecimal totalMes = tabla.sumarColumna(i+1);
                tabla.agregarTotal("Total "+DateFormatter.nombresMeses[i], totalMes );
                montoTotal = montoTotal.add(totalMes);
            }
            tabla.agregarTotal("Total General", montoTotal);
        }

        // Only criterioOrden 0 re-sorts by the total column; otherwise the name order from the
        // query remains.
        if(criterioOrden == 0)
            tabla.ordenarPor(COL_TOTAL, false);
        tabla.fijarTitulos(new String[] { "RUT", "Cliente", "ENE", "FEB", "MAR", "ABR", "MAY", "JUN",
                        "JUL", "AGO", "SEP", "OCT", "NOV", "DIC", "Total"} );
        for (int i=2; i<14; i++)
                tabla.asignarFormatoColumna(i, DataTable.formatoNumero);
        tabla.marcarColumnasNumericas(new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
        // The month and total columns are shown with no decimals.
        for (int i=2; i<=14; i++)
            tabla.fijarDecimales(i, 0);
        tabla.obtenerResumen().fijarDecimales(COL_CLIENTE, 0);
        return tabla;
    }

}
