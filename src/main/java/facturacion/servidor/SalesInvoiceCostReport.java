/*
 * Lists documents from FacturaV, FacturaCV and BoletaV together with cost, sale amount and margin,
 * through one UNION ALL query whose branches share the same filters. A product filter needs a
 * clause per detail table, so invoice and receipt branches get their own copies of the filter
 * string. A setting read first, tipoMargenInf, decides whether the margin percentage is taken over
 * cost or over sale, both per row and in the summary. Orderings 0 to 2 happen in SQL, 3 and 4 in
 * an in-memory sort after titles are set.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;

public class SalesInvoiceCostReport {

    /**
     * Construye el reporte de costos de venta. Devuelve una DataTable que contiene:
     * Doc(0), fecha(1), número(2), razonSocial(3), rut(4), costo(5), venta(6),
     * margen(7) y %margen(8).
     * Soporta múltiples criterios de filtrado (sucursal, cliente, rango de fechas,
     * grupo excluido, vendedor, tipo de cliente y estado de facturas).
     */
    public static reutil.DataTable buildSalesCostReport(
            reutil.DbSession sesion,
            int orden,
            int idSucursTodas,
            int idCliTodos,
            reutil.DateRange rango,
            int idProd,
            int idVen,
            int vistaDollars,
            int idGrupoClientesExcluido,
            int idTipoCli,
            boolean excluirFactsAnuladas) throws Exception {


        reutil.DataTable resp = new reutil.DataTable("LISTADO DE FACTURAS y BOLETAS DE VENTA, con Costos");

        // "M" selects margin over cost; any other value gives margin over sale.
        String tipoMargenInf = CodigoSecuencia.loadTipoMargenInf(sesion);

        String filtro = "";

        if (idSucursTodas != -1) {
            filtro += "AND a.IdSucursal=" + idSucursTodas + " ";

            resp.addHeader("Sucursal", SucursalDao.loadNombreSucursal(sesion, idSucursTodas));
        }


        if (idCliTodos != -1) {
            filtro += "AND a.IdCliente=" + idCliTodos + " ";

            resp.addHeader("Cliente", facturacion.servidor.ClienteServicio.consultarNombre(sesion, idCliTodos));
        }

        if (rango != null) {
            filtro += "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rango.start) + "' ";
            filtro += "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rango.end) + "' ";

            resp.addHeader("Período", "" + rango);
        }

        // Excludes every customer that is a member of the given group.
        if (idGrupoClientesExcluido != -1) {
            filtro += "AND a.idCliente NOT IN (SELECT idCliente FROM ElemGrupoClientes WHERE idGrupo=" + idGrupoClientesExcluido + ") ";

            String nombreGrupo = GrupoClientesStore.getNombre(sesion, idGrupoClientesExcluido);
            resp.addHeader("Grupo de Clientes excluidos", nombreGrupo);
        }

        if (idVen != -1) {
            filtro += "AND a.IdVendedor=" + idVen + " ";

            resp.addHeader("Vendedor", EmpleadoDao.queryNombre(sesion, idVen));
        }

        if (idTipoCli != -1) {
            filtro += "AND b.idTipo=" + idTipoCli + " ";

            resp.addHeader("Tipo Cliente", CustomerTypeService.queryName(sesion, idTipoCli));
        }

        // anuladaPost=0 keeps only unflagged rows; when the flag is false a header notes that
        // annulled documents are included.
        if (excluirFactsAnuladas) {
            filtro += "AND a.anuladaPost=0 ";

            resp.addHeader("Filtro", "se excluyen anuladas");
        } else {
            resp.addHeader("Obs", "se incluyen anuladas");
        }


        // Separate copies let the product clause target DetalleFV for both invoice tables and
        // DetalleBV for receipts.
        String filtroF = filtro;
        String filtroBol = filtro;

        if (idProd!=-1) {
            // Number and type are folded into one value, numero*100+tipo, so pairs match with a
            // single IN; e.g. numero 345, tipo 7 gives 34507. This relies on tipo staying below
            // 100.
            filtroF += "AND (a.numero*100)+a.tipo IN (SELECT (a.nDoc*100)+a.tipoDoc FROM DetalleFV a WHERE a.idProducto=" + idProd + ") ";
            filtroBol += "AND (a.numero*100)+a.tipo IN (SELECT (a.nDoc*100)+a.tipoDoc FROM DetalleBV a WHERE a.idProducto=" + idProd + ") ";

            resp.addHeader("con Producto", ProductoDao.queryDescripcion(sesion, idProd));
        }


        String campo$venta;

        // columna Monto, dependiendo si es c/imp o no
        if (vistaDollars == DocumentType.NET_VIEW) {
            campo$venta = "a.Neto+a.Exento";

            resp.addHeader("Vista $ Venta", "s/IVA");
        } else {
            campo$venta = "a.Monto";

            resp.addHeader("Vista $ Venta", "c/IVA");
        }

        // The trailing 0 reserves the percentage column.
        String sql = "SELECT a.idCliente, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, a.CostoNEX, " + campo$venta + ", " + campo$venta + "-a.CostoNEX, 0 "
                + "FROM FacturaV a, Cliente b "
                + "WHERE a.IdCliente=b.Id "
                + filtroF
                + "UNION ALL "
                + "SELECT a.idCliente, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, "
                + "a.CostoNEX, " + campo$venta + ", " + campo$venta + "-a.CostoNEX, 0 "
                + "FROM FacturaCV a, Cliente b "
                + "WHERE a.IdCliente=b.Id "
                + filtroF
                + "UNION ALL "
                + "SELECT a.idCliente, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, "
                + "a.CostoNEX, " + campo$venta + ", " + campo$venta + "-a.CostoNEX, 0 "
                + "FROM BoletaV a, Cliente b "
                + "WHERE a.IdCliente=b.Id "
                + filtroBol;



        if (orden == 0) {
            sql += "ORDER BY A_FECHAEMISION, A_TIPO, A_NUMERO ";
        } else if (orden == 1) {
            sql += "ORDER BY A_TIPO, A_NUMERO ";
        } else if (orden == 2) {
            sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO ";
        }

        resp.loadQuery(sesion, sql);



        // With the type copied and idCliente extracted, indices become: type 0, date 1, number 2,
        // name 3, RUT 4, cost 5, sale 6, margin 7, percent slot 8.
        resp.copyColumn(1, "tipo");
        resp.extractColumn(0, "idCliente");

        // transformar los tipos textuales
        for (int x=0; x<resp.getRowCount(); x++) {
            resp.setValue(x, 0, DocumentType.getName(resp.getHiddenValue(x,"Tipo")));
        }



        // recalcular MARGEN
        if (tipoMargenInf.equals("M"))
            resp.computePercentColumn(8, 7, 5, 2);
        else
            resp.computePercentColumn(8, 7, 6, 2);


        // totales y %margen correspondiente
        long totalCosto = resp.sumColumn(5);
        long totalVenta = resp.sumColumn(6);
        long margen = resp.sumColumn(7);


        resp.addTotal("Total Costo", totalCosto);
        resp.addTotal("Total Venta", totalVenta);
        resp.addTotal("Margen", margen);

        // With zero sales no percentage summary is added in either mode. Example: cost 800, sale
        // 1000, margin 200 gives 200*100/800 = 25.00 in mode M, else 200*100/1000 = 20.00 shown as
        // "20.00%", rounded half up to two decimals.
        if (totalVenta!=0) {
            BigDecimal valorM = new BigDecimal(margen);
            BigDecimal by100 = new BigDecimal("100");
            BigDecimal margenp = valorM.multiply(by100);


            if (tipoMargenInf.equals("M")) {
                // margen s/costo; n/a si el costo es cero
                if (totalCosto!=0) {
                    BigDecimal marM = margenp.divide(new BigDecimal(totalCosto), 2, BigDecimal.ROUND_HALF_UP);
                    resp.addSummary("Margen(%)", marM);
                } else {
                    resp.addSummary("Margen(%)", "n/a");
                }
            } else {
                BigDecimal margenf = margenp.divide(new BigDecimal(totalVenta), 2, BigDecimal.ROUND_HALF_UP);
                resp.addSummary("% Margen", margenf + "%"); // agregar % al final para clarificar
            }
        }


        if (vistaDollars == DocumentType.NET_VIEW)
            resp.setColumnTitles(new String[]{"Doc.", "Fecha", "Número", "Cliente", "RUT", "Costo", "$ Venta(neto)", "Margen", "% Margen"});
        else
            resp.setColumnTitles(new String[]{"Doc.", "Fecha", "Número", "Cliente", "RUT", "Costo", "$ Venta(c/IVA)", "Margen", "% Margen"});

        // The sort keys match the titles set just above, so this sort must come after
        // setColumnTitles; orden 3 and 4 added no ORDER BY to the SQL.
        if (orden == 3) {
            // ordenar por margen, después fecha y número
            resp.sortBy("% Margen;Fecha;e*tipo;Número", false);
        } else if (orden == 4) {
            // ordenar por margen, después tipo y número
            resp.sortBy("% Margen;e*tipo;Número", false);
        }

        // Blanks the placeholder customer name.
        resp.replaceInColumn(3, "* no indicado *", "");


        // formato numérico para columnas
        resp.setNumericColumns(new int[]{5, 6, 7, 8});

            // redondear margen
            resp.roundColumn(8, 2);


        resp.setLinkWithOptions(3, "Cliente.nombre", "idCliente", true, false);


        return resp;
    }
}
