/*
 * Builds the sales credit-note report from NotaCV joined to Cliente. The filter clause is built
 * once and reused in three queries: the two halves of a UNION ALL that adds a placeholder row for
 * each annulled note, and a grouped query used only for the VAT total. After loading, column 0
 * becomes the type name and annulled rows are blanked. The remaining totals come from the loaded
 * columns, and the global surcharge, discount and annulled-flag columns are then removed.
 */
package facturacion.servidor;

import reutil.Util;

/**
 * Notas de crédito de venta
 */
public class SalesCreditNoteList {

    public static reutil.DataTable buildReport(
            reutil.DbSession con,
            int orden,
            int idCliente,
            reutil.DateRange rangoEmision,
            reutil.DateRange rangoVencimiento,
            int idSucursal,
            int idVendedor,
            int modalidad) throws Exception {
        reutil.DataTable dt = new reutil.DataTable("LISTADO DE NOTAS DE CRÉDITO DE VENTA");
        // Obtener Ventas
        String cond = "";
        // Clauses are built before any SQL because the same text is appended to three queries,
        // each of which aliases NotaCV as "a".
        if (idSucursal != -1) {
            cond += "AND a.idSucursal=" + idSucursal + " ";
            dt.addParameter("Sucursal", SucursalDao.loadNombreSucursal(con, idSucursal));
        }
        if (idCliente != -1) {
            cond += "AND a.IdCliente=" + idCliente + " ";
            dt.addParameter("Cliente", ClienteServicio.consultarNombre(con, idCliente));
        }
        if (idVendedor != -1) {
            cond += "AND a.IdVendedor=" + idVendedor + " ";
            dt.addParameter("Vendedor", EmpleadoDao.queryNombre(con, idVendedor));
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
        if (modalidad != -1) {
            cond += "AND a.modalidad=" + modalidad + " ";
            if (modalidad == facturacion.ent.TaxDocument.ANULACION) {
                dt.addParameter("Modalidad", "Anulación de documento");
            } else if (modalidad == facturacion.ent.TaxDocument.FE_ERRATAS) {
                dt.addParameter("Modalidad", "Fe de Erratas");
            } else if (modalidad == facturacion.ent.TaxDocument.CORRECCION_CANTIDAD) {
                dt.addParameter("Modalidad", "Corrección Cantidad");
            } else if (modalidad == facturacion.ent.TaxDocument.DEVOLUCION) {
                dt.addParameter("Modalidad", "Devolución");
            } else {
                dt.addParameter("Modalidad", "Corrección Precio");
            }
        }

        // Column 12 carries Anulada so that the loop below can spot annulled rows.
        String sql = "SELECT a.tipo AS A_TIPO, a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS A_NOMBRE, b.Rut AS B_RUT, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, a.Anulada FROM NotaCV a, Cliente b WHERE a.IdCliente=b.Id ";
        sql += cond;
        // An annulled note matches both halves. It is listed once under its customer and once as
        // the NULA placeholder, which has zero amounts and flag 1.
        sql += "UNION ALL ";
        sql += "SELECT a.tipo AS A_TIPO, a.FechaEmision, a.Numero AS A_NUMERO, '**  N U L A  **' AS A_NOMBRE, '' AS B_RUT, ";
        sql += "0, 0, 0, 0, 0, 0, 0, ";
        sql += "1 FROM NotaCV a WHERE a.Anulada=1 ";
        sql += cond;

        // ORDER BY uses the select aliases so it applies to the whole union; with orden 1,
        // placeholder rows sort with an empty RUT.
        if (orden == 0) {
            sql += "ORDER BY A_TIPO, A_NUMERO ";
        } else if (orden == 1) {
            sql += "ORDER BY B_RUT, A_TIPO, A_NUMERO ";
        }
        dt.load(con, sql);

        dt.copyColumnToHidden(0, "tipo");
        for (int i = 0; i < dt.rowCount(); i++) {
            dt.setValue(i, 0, facturacion.ent.DocumentType.nombreTipo(dt.getInt(i, 0)));
            // For annulled rows, columns 4 to 12 (RUT, all amounts and the flag) are set to empty
            // text.
            if (dt.getInt(i, 12) == 1) {
                for (int j = 4; j <= 12; j++) {
                    dt.setValue(i, j, "");
                }
            }
        }

        // Sumar lineas
        long totalIva = 0;
        // The IVA total is not the sum of the Iva column. Non-annulled Neto is summed per
        // accounting period and VAT rate, Util.computeIva is applied to each group's sum, and the
        // results are added up.
        reutil.DataTable dtKL = reutil.DbHelper.query(con, "SELECT a.IdPeriodoContable, a.PorcIva, SUM(a.Neto) FROM NotaCV a WHERE a.Anulada=0 " + cond + "GROUP BY a.IdPeriodoContable, a.PorcIva");
        for (int i = 0; i < dtKL.rowCount(); i++) {
            totalIva += Util.computeIva(dtKL.getLong(i, 2), dtKL.getDecimal(i, 1));
        }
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
        // Columns go from 12 downward so that indexes 6 and 5 still point at DescuentoNEX and
        // RecargoNEX when they are removed.
        dt.removeColumn(6);
        dt.removeColumn(5);

        // Definir columnas visibles
        dt.setHeaders(new String[]{"Doc", "Fecha", "Número", "Cliente", "RUT", "Exento", "Neto", "IVA", "+ Imp.", "Monto"});
        // The ten headers match the thirteen loaded columns minus the three removed, with money in
        // columns 5 to 9.
        dt.setRightAlignedColumns(new int[]{5, 6, 7, 8, 9});
        return dt;
    }
}
