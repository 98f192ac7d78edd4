/*
 * Builds the sales debit-note report from NotaDV joined to Cliente, in the same shape as the sales
 * credit-note listing. One filter clause feeds both halves of a UNION ALL, column 0 becomes the
 * type name and annulled rows are blanked. Columns are then totalled, and three columns are
 * removed before headers are set. Here the placeholder half keeps the note's stored amounts, and
 * the IVA total is summed straight from the Iva column.
 */
package facturacion.servidor;

/**
 * Notas de débito de venta
 */
public class SalesDebitNoteList {

    public static reutil.DataTable buildReport(
            reutil.DbSession con,
            int orden,
            int idCliente,
            reutil.DateRange rangoEmision,
            reutil.DateRange rangoVencimiento,
            int idSucursal,
            int idVendedor,
            int modalidad) throws Exception {
        reutil.DataTable dt = new reutil.DataTable("LISTADO DE NOTAS DE DÉBITO DE VENTA");
        // Obtener Ventas
        String cond = "";

        // Every clause uses the alias "a", which matches NotaDV in both union halves.
        if (idSucursal != -1) {
            cond += "AND a.idSucursal=" + idSucursal + " ";
            dt.addParameter("Sucursal", SucursalDao.loadNombreSucursal(con, idSucursal));
        }
        if (idCliente != -1) {
            cond += "AND a.IdCliente=" + idCliente + " ";
            dt.addParameter("Cliente", ClienteServicio.consultarNombre(con, idCliente));
        }
        if (rangoEmision != null) {
            cond += "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rangoEmision.start) + "' ";
            cond += "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rangoEmision.end) + "' ";
            dt.addParameter("Período Emisión", "" + rangoEmision);
        }
        if (rangoVencimiento != null) {
            cond += "AND a.FechaVencimiento>='" + reutil.DateFormatter.toSql(rangoVencimiento.start) + "' ";
            cond += "AND a.FechaVencimiento<='" + reutil.DateFormatter.toSql(rangoVencimiento.end) + "' ";
            dt.addParameter("Período Vencto.", "" + rangoVencimiento);
        }
        if (idVendedor != -1) {
            cond += "AND a.IdVendedor=" + idVendedor + " ";
            dt.addParameter("Vendedor", EmpleadoDao.queryNombre(con, idVendedor));
        }
        // ANULACION_NOTA_CREDITO and CORRECCION_CANTIDAD_ND have their own captions; any other
        // code is shown as a price correction.
        if (modalidad != -1) {
            cond += "AND a.modalidad=" + modalidad + " ";
            if (modalidad == facturacion.ent.TaxDocument.ANULACION_NOTA_CREDITO) {
                dt.addParameter("Modalidad", "Anulación de Nota Crédito");
            } else if (modalidad == facturacion.ent.TaxDocument.CORRECCION_CANTIDAD_ND) {
                dt.addParameter("Modalidad", "Corrección Cantidad");
            } else {
                dt.addParameter("Modalidad", "Corrección Precio");
            }
        }
        String sql = "SELECT a.tipo AS A_TIPO, a.fechaEmision, a.Numero AS A_NUMERO, b.Nombre AS Cliente, b.Rut AS B_RUT, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, a.Anulada FROM NotaDV a, Cliente b WHERE a.IdCliente=b.Id ";
        sql += cond;
        // An annulled note matches both halves, giving one row under the customer name and one
        // under the NULA label, both with flag 1 in column 12.
        sql += "UNION ALL ";
        sql += "SELECT a.tipo AS A_TIPO, a.fechaEmision, a.Numero AS A_NUMERO, '**  N U L A  **' AS Cliente, '' AS B_RUT, ";
        sql += "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, ";
        sql += "1 FROM NotaDV a WHERE a.Anulada=1 ";
        sql += cond;

        // The sort keys are the select aliases, so they act on the combined result; any other
        // orden value adds no ORDER BY.
        if (orden == 0) {
            sql += "ORDER BY A_TIPO, A_NUMERO ";
        } else if (orden == 1) {
            sql += "ORDER BY B_RUT, A_TIPO, A_NUMERO ";
        }
        dt.load(con, sql);

        // Formatear
        dt.copyColumnToHidden(0, "tipo");
        // The numeric code was copied to hidden "tipo" before column 0 is replaced by its name
        // here.
        for (int i = 0; i < dt.rowCount(); i++) {
            dt.setValue(i, 0, facturacion.ent.DocumentType.nombreTipo(dt.getInt(i, 0)));
            // Clears RUT, the amounts and the flag on every annulled row, whichever half it came
            // from.
            if (dt.getInt(i, 12) == 1) {
                for (int j = 4; j <= 12; j++) {
                    dt.setValue(i, j, "");
                }
            }
        }

        // This total uses the stored Iva in column 9, with no recomputation per period or rate.
        long totalIva = dt.sumColumn(9);

        long totalRecAd = dt.sumColumn(5);
        long totalDescAd = dt.sumColumn(6);
        long totalExento = dt.sumColumn(7);
        long totalAfecto = dt.sumColumn(8);
        long totalImpAd = dt.sumColumn(10);
        long totalGlob = dt.sumColumn(11);
        dt.addTotal("Recargos globales (s/IVA)", totalRecAd);
        dt.addTotal("Descuentos globales (s/IVA)", totalDescAd);
        dt.addTotal("Exento", totalExento);
        dt.addTotal("Neto", totalAfecto);
        dt.addTotal("IVA", totalIva);
        dt.addTotal("Imp. adicionales", totalImpAd);
        dt.addTotal("Total", totalGlob);

        // Ocultar columnas
        dt.removeColumn(12);
        // Dropping 12, then 6, then 5 keeps each lower index valid while the higher columns go.
        dt.removeColumn(6);
        dt.removeColumn(5);

        // Definir columnas visibles
        dt.setHeaders(new String[]{"Doc.", "Fecha", "Número", "Cliente", "RUT", "Exento", "Neto", "IVA", "+ Imp.", "Monto"});
        // Right-aligns Exento, Neto, IVA, additional taxes and Monto.
        dt.setRightAlignedColumns(new int[]{5, 6, 7, 8, 9});
        return dt;
    }

}
