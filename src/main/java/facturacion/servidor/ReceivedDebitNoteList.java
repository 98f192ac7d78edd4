/*
 * Builds the received debit-note report from NotaDC joined to Proveedor, following the same steps
 * as the received credit-note listing. Optional filters become AND clauses plus caption
 * parameters, and rows are ordered by date or by supplier name. The supplier id is hidden and the
 * type code is kept hidden for naming, columns 5 to 11 are totalled, and the surcharge and
 * discount columns are removed before headers are set.
 */
package facturacion.servidor;

/**
 * Notas de débito recibidas
 */
public class ReceivedDebitNoteList {

    public static reutil.DataTable buildReport(
            reutil.DbSession con,
            int orden,
            int idProveedor,
            reutil.DateRange rangoEmision,
            reutil.DateRange rangoVencimiento,
            int idSucursal,
            int modalidad) throws Exception {
        reutil.DataTable dt = new reutil.DataTable("LISTADO DE NOTAS DE DÉBITO RECIBIDAS");
        // Obtener Compras
        String sql = "SELECT a.Tipo, a.IdProveedor, a.FechaEmision, a.Numero, b.Nombre AS Proveedor, b.Rut, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto FROM NotaDC a, Proveedor b WHERE a.IdProveedor=b.Id ";
        // An id of -1 or a null range means no filter, so it adds neither a clause nor a caption.
        String cond = "";
        if (idSucursal != -1) {
            cond += "AND a.idSucursal=" + idSucursal + " ";
            dt.addParameter("Sucursal", SucursalDao.loadNombreSucursal(con, idSucursal));
        }
        if (idProveedor != -1) {
            cond += "AND a.IdProveedor=" + idProveedor + " ";
            dt.addParameter("Proveedor", ProveedorDao.queryNombre(con, idProveedor));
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
        // Only CORRECCION_CANTIDAD_ND gets its own caption; every other code passed here is shown
        // as a price correction.
        if (modalidad != -1) {
            cond += "AND a.modalidad=" + modalidad + " ";
            if (modalidad == facturacion.ent.TaxDocument.CORRECCION_CANTIDAD_ND) {
                dt.addParameter("Modalidad", "Corrección Cantidad");
            } else {
                dt.addParameter("Modalidad", "Corrección Precio");
            }
        }
        sql += cond;
        // An orden of 0 sorts by emission date then supplier, and 1 sorts by supplier then date;
        // any other value adds no ORDER BY.
        if (orden == 0) {
            sql += "ORDER BY a.FechaEmision, b.Nombre ";
        } else if (orden == 1) {
            sql += "ORDER BY b.Nombre, a.FechaEmision ";
        }

        dt.load(con, sql);

        // Formatear DataTable
        dt.moveColumnToHidden(1, "IdProveedor");
        // The code is kept hidden because column 0 is overwritten with the type name in the loop
        // further down.
        dt.copyColumnToHidden(0, "Tipo");

        // Sumar lineas
        long totalRecAd = dt.sumColumn(5);
        // These indexes already exclude IdProveedor, running from 5 RecargoNEX and 6 DescuentoNEX
        // through to 11 Monto.
        long totalDescAd = dt.sumColumn(6);
        long totalExento = dt.sumColumn(7);
        long totalAfecto = dt.sumColumn(8);
        long totalIva = dt.sumColumn(9);
        long totalImpAd = dt.sumColumn(10);
        long totalGlob = dt.sumColumn(11);

        dt.addTotal("Recargos globales (s/IVA)", totalRecAd);
        dt.addTotal("Desctos globales (s/IVA)", totalDescAd);
        dt.addTotal("Exento", totalExento);
        dt.addTotal("Neto", totalAfecto);
        dt.addTotal("IVA", totalIva);
        dt.addTotal("Imp. adicionales", totalImpAd);
        dt.addTotal("Total", totalGlob);

        // Removing 6 before 5 keeps index 5 pointing at RecargoNEX for the second call.
        dt.removeColumn(6);
        dt.removeColumn(5);

        for (int i = 0; i < dt.rowCount(); i++) {
            dt.setValue(i, 0, facturacion.ent.DocumentType.nombreTipo(dt.getHiddenValue(i, "Tipo")));
        }

        // Definir columnas visibles
        dt.setHeaders(new String[]{"Tipo", "Fecha", "Número", "Proveedor", "RUT", "Exento", "Neto", "IVA", "+ Imp", "Monto"});
        // Right-aligns Exento, Neto, IVA, additional taxes and Monto.
        dt.setRightAlignedColumns(new int[]{5, 6, 7, 8, 9});
        return dt;
    }
}
