/*
 * Lists purchase invoices issued against sales (FacturaCV) with customer name and RUT, narrowed by
 * optional branch, customer, seller and issue-date filters, each of which adds an AND clause and a
 * header. After loading, the type and customer id move to hidden columns and the type name is
 * written into an empty slot column. Amount columns are summed into totals, and the surcharge and
 * discount columns are dropped before titles and numeric formatting are applied.
 */
package facturacion.servidor;

public class PurchaseInvoiceBySalesReport {
    public static reutil.DataTable buildPurchaseInvoiceBySalesReport(
            reutil.DbSession sesion,
            int orden,
            int idClienteTodos,
            reutil.DateRange rango,
            int idVendTodos,
            int idSucurTodas) throws Exception {


        reutil.DataTable resp = new reutil.DataTable("LISTADO DE FACTURAS-DE-COMPRA POR VENTAS");

        String filtro = "";

        // -1 means the criterion is not applied; the same holds for customer and seller, and a
        // null range skips the date bounds.
        if (idSucurTodas != -1) {
            filtro += "AND a.idSucursal=" + idSucurTodas + " ";

            resp.addHeader("Sucursal", SucursalDao.loadNombreSucursal(sesion, idSucurTodas));
        }


        if (idClienteTodos != -1) {
            filtro += "AND a.IdCliente=" + idClienteTodos + " ";

            resp.addHeader("Cliente", facturacion.servidor.ClienteServicio.consultarNombre(sesion, idClienteTodos));
        }

        if (idVendTodos != -1) {
            filtro += "AND a.IdVendedor=" + idVendTodos + " ";

            resp.addHeader("Vendedor", EmpleadoDao.queryNombre(sesion, idVendTodos));
        }

        if (rango != null) {
            filtro += "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rango.start) + "' ";
            filtro += "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rango.end) + "' ";

            resp.addHeader("Período", "" + rango);
        }



        // seleccionar las facturas de compra por ventas que cumplen los filtros, en algún orden
        String sql = "SELECT a.IdCliente, a.Tipo AS A_TIPO, '', a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, (a.iva-a.ivaRet), a.ImpAdic, a.Monto "
                + "FROM FacturaCV a, Cliente b "
                + "WHERE a.IdCliente=b.Id "
                + filtro;

        // Any other orden leaves row order to the database.
        if (orden == 0) {
            sql += "ORDER BY A_TIPO, A_NUMERO ";
        } else if (orden == 1) {
            sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO ";
        }

        resp.loadQuery(sesion, sql);

        // After both extractions the empty literal sits at index 0, so the loop writes the type
        // name there; Recargo is then 5, Descuento 6, Exento 7 through Monto 12.
        resp.extractColumn(1, "tipo");
        resp.extractColumn(0, "idCliente");


        // transformar los tipos textuales
        for (int x=0; x<resp.getRowCount(); x++) {
            resp.setValue(x, 0, facturacion.ent.DocumentType.getName(resp.getHiddenValue(x,"Tipo")));
        }

        // totales
        long recargo = resp.sumColumn(5);
        long descuento = resp.sumColumn(6);
        long exento = resp.sumColumn(7);
        long neto = resp.sumColumn(8);
        long iva = resp.sumColumn(9);
        // Column 10 holds iva minus ivaRet from the query, which is why its total is labeled as
        // VAT not withheld; e.g. iva 190 and ivaRet 150 add 40.
        long ivaRet = resp.sumColumn(10);
        long otroImp = resp.sumColumn(11);
        long montoTotal = resp.sumColumn(12);


        resp.addTotal("Recargos globales (s/IVA)", recargo);
        resp.addTotal("Descuentos globales (s/IVA)", descuento);
        resp.addTotal("Exento", exento);
        resp.addTotal("Neto", neto);
        resp.addTotal("IVA", iva);
        resp.addTotal("IVA NO Retenido", ivaRet);
        resp.addTotal("Impuestos adic.", otroImp);
        resp.addTotal("Monto Total", montoTotal);


        // Higher index first, so index 5 still points at the surcharge column when it is removed.
        resp.removeColumn(6); // descuentos globales
        resp.removeColumn(5); // recargos globales

        // poner títulos de columnas
        resp.setColumnTitles(new String[]{"Doc.", "Fecha", "Número", "Cliente", "RUT", "Exento", "Neto", "IVA", "IVA no ret", "+ Imp.", "Monto"});

        // formato numérico para columna
        resp.setNumericColumns(new int[]{5, 6, 7, 8, 9, 10});


        return resp;

    }
}
