/*
 * Lists purchase invoices with their supplier, book order number and amounts, narrowed by
 * whichever optional criteria are set. Each active criterion appends an AND clause to one shared
 * filter string and adds a header describing it to the result table. The order of those blocks
 * decides what the string holds when the cost-center subquery copies it. After loading, the
 * document number, supplier id and type code go to hidden columns, type codes become names and
 * cost-center rows may be filled in. Column sums then become totals before two columns are dropped
 * and the display is set up.
 */
package facturacion.servidor;

import java.util.Vector;

import reutil.Util;

public class PurchaseInvoiceAccountingReport {


    /**
     * A value of -1 in any int filter argument, a null range or an empty type vector leaves that
     * criterion out; orden 0 sorts by date then supplier, 1 by supplier then date.
     */
    public static reutil.DataTable buildPurchaseInvoiceAccountingReport(
            reutil.DbSession sesion,
            int orden,
            int idProveedorTodos,
            reutil.DateRange rango,
            int idPeriodoTodos,
            int idSucursalTodos,
            int idCentroCostoTodos,
            boolean con_detalle_cc,
            int idMotivoCompra,
            Vector fltTiposDoc,
            int idCuentaContableTodas) throws Exception {

        reutil.DataTable resp = new reutil.DataTable("LISTADO DE FACTURAS DE COMPRA");

        // The two trailing empty literals reserve the cells later filled with cost-center code and
        // name.
        String sql = "SELECT c.nOrdenLibro, a.Tipo, a.idProveedor, a.FechaEmision, a.numero, a.numeroReal, b.Nombre AS Proveedor, b.Rut, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, '', '' "
                + "FROM FacturaC a, Proveedor b, DTC c "
                + "WHERE a.IdProveedor=b.Id "
                + "AND a.idDoc=c.id ";

        String filtro = "";

        if (idSucursalTodos != -1) {
            filtro += "AND a.idSucursal=" + idSucursalTodos + " ";

            resp.addHeader("Sucursal", SucursalDao.loadNombreSucursal(sesion, idSucursalTodos));
        }

        if (idProveedorTodos != -1) {
            filtro += "AND a.IdProveedor='" + idProveedorTodos + "' ";

            resp.addHeader("Proveedor", facturacion.servidor.ProveedorDao.queryNombre(sesion, idProveedorTodos));
        }

        if (rango != null) {
            filtro += "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rango.start) + "' ";
            filtro += "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rango.end) + "' ";

            resp.addHeader("Período Emisión", "" + rango);
        }

        if (idPeriodoTodos != -1) {
            filtro += "AND a.idPeriodoContable=" + idPeriodoTodos + " ";

            facturacion.ent.AccountingPeriod per = PeriodoContableDao.consultarPeriodo(sesion, idPeriodoTodos);
            resp.addHeader("Período Contable", "" + per);
        }

        if (idCuentaContableTodas != -1) {
            filtro += "AND a.idCuentaContable=" + idCuentaContableTodas + " ";

            resp.addHeader("Cuenta Contable", LedgerAccountService.queryAccountName(sesion, idCuentaContableTodas));
        }

        if (fltTiposDoc != null && fltTiposDoc.size() > 0) {
            filtro += DteImporter.buildIdFilter("a.tipo", fltTiposDoc);

            resp.addHeader("de los tipos sgtes", Util.toText(facturacion.ent.DocumentType.getNames(fltTiposDoc)));
        }

        if (idCentroCostoTodos != -1) {
            // The subquery repeats every filter added so far (branch, supplier, dates, period,
            // account, types), so an invoice qualifies only if it matches them and has a detail
            // line of tipo 0 or 4 assigned to this cost center; the purchase-reason filter is
            // added afterwards and reaches only the outer query.
            filtro += "AND a.idDoc IN (SELECT a.IdDoc FROM FacturaC a, DetalleFC b, AsigCCDetFC c WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdProveedor=b.IdProveedor AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc AND b.idProveedor=c.idProveedor AND b.nItem=c.nItem AND c.idCentroCosto=" + idCentroCostoTodos + " AND (b.tipo=0 OR b.tipo=4) " + filtro + ") ";

            resp.addHeader("Centro de Costo (rel. a algún detalle)", CostCenterService.queryNameById(sesion, idCentroCostoTodos));
        }

        if (idMotivoCompra != -1) {
            filtro += "AND a.idMotivoCompra=" + idMotivoCompra + " ";

            resp.addHeader("Motivo Compra", facturacion.servidor.PurchaseReasonDao.queryPurchaseReasonName(sesion, idMotivoCompra));
        }


        // agregar a la condición
        sql += filtro;


        // Any other orden value adds no ORDER BY, leaving row order to the database.
        if (orden == 0) {
            sql += "ORDER BY a.FechaEmision, b.Nombre ";
        } else if (orden == 1) {
            sql += "ORDER BY b.Nombre, a.FechaEmision ";
        }

        resp.loadQuery(sesion, sql);

        // Once numero and the supplier id are extracted, the indices used below count from the
        // shrunk layout: type 1, date 2, Recargo 6, Descuento 7, Exento 8 through Monto 12,
        // cost-center slots 13 and 14.
        resp.extractColumn(4, "numero");
        resp.extractColumn(2, "IdProveedor");
        // The type stays visible at index 1 so the loop can overwrite it with its name, while the
        // hidden copy keeps the code for the cost-center lookup.
        resp.copyColumn(1, "Tipo"); // números correspondientes a los tipos documento

        // transformar los tipos textuales
        for (int x=0; x<resp.getRowCount(); x++) {
            int idtipo = resp.getHiddenValue(x,"Tipo");
            resp.setValue(x, 1, facturacion.ent.DocumentType.getName(idtipo));


            if (con_detalle_cc) {

                long nDoc = resp.getHiddenLong(x,"numero");
                int idProveedor = resp.getHiddenInt(x,"idProveedor");


                // DISTINCT returns each cost center once per invoice even when several detail
                // lines share it.
                reutil.DataTable tabla = reutil.DbHelper.queryTable(sesion, "SELECT DISTINCT b.codigo, b.nombre FROM AsigCCDetFC a, CentroCosto b WHERE a.idCentroCosto=b.id AND a.nDoc=" + nDoc + " AND a.tipoDoc=" + idtipo + " AND idProveedor=" + idProveedor);

                for (int y=0; y<tabla.getRowCount(); y++) {

                    // The first cost center goes on the invoice's own row; each further one gets a
                    // row inserted just below it.
                    if (y>0)
                        resp.insertRow(x+y, true);

                    String cod_cc = ""+tabla.getValue(y,0);
                    String nombre_cc = ""+tabla.getValue(y,1);

                    resp.setValue(x+y, 13, cod_cc);
                    resp.setValue(x+y, 14, nombre_cc);
                }

                // Skips the inserted rows so the loop's increment lands on the next invoice; e.g.
                // three cost centers fill rows x to x+2 and x grows by 2. With no cost center the
                // slots stay empty.
                if (tabla.getRowCount()>1)
                    x += tabla.getRowCount()-1;
            }
        }


        // totales
        long recargosGlobales = resp.sumColumn(6);
        long descuentosGlobales = resp.sumColumn(7);
        long exento = resp.sumColumn(8);
        long neto = resp.sumColumn(9);
        long iva = resp.sumColumn(10);
        long impAdic = resp.sumColumn(11);
        long total = resp.sumColumn(12);


        resp.addTotal("Recargos globales (s/IVA)", recargosGlobales);
        resp.addTotal("Desctos globales (s/IVA)", descuentosGlobales);
        resp.addTotal("Exento", exento);
        resp.addTotal("Neto", neto);
        resp.addTotal("IVA", iva);
        resp.addTotal("Imp. adicionales", impAdic);
        resp.addTotal("Total", total);



        // Removing 7 before 6 keeps index 6 pointing at Recargo; afterwards Exento to Monto sit at
        // 6 to 10 and the cost-center columns at 11 and 12, matching the titles below.
        resp.removeColumn(7);
        resp.removeColumn(6);

        // poner títulos de columnas
        resp.setColumnTitles(new String[]{"Corr", "Tipo", "Fecha", "Número", "Proveedor", "RUT", "Exento", "Neto", "IVA", "+ Imp", "Monto", "Código CC", "Nombre CC"});

        // formato numérico para columna
        resp.setNumericColumns(new int[]{3, 6, 7, 8, 9, 10});
        resp.setLink(4, "Proveedor.nombre", "idProveedor");



        // Without cost-center detail the two slot columns stay in the table but are hidden.
        if (!con_detalle_cc) {
            resp.setColumnHidden(12,true);
            resp.setColumnHidden(11,true);
        }



        return resp;
    }
}
