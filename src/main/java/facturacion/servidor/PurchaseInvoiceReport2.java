/*
 * Builds the listing of issued purchase invoices from a single SQL query whose second half adds
 * annulled invoices under a placeholder supplier name with a flag value of 1. Each active filter
 * adds a clause to the shared string b and an info line to the report. After loading, the column
 * totals are recorded first. Then columns are removed, type ids become type names, and amounts on
 * flagged rows are blanked before the flag column is dropped.
 */
package facturacion.servidor;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class PurchaseInvoiceReport2 {

    /**
     * Lista facturas de compra emitidas.
     *
     * @param s Sesión de base de datos
     * @param orden 0=Fecha,1=Proveedor
     * @param idProveedor Id del proveedor
     * @param periodo Rango de fechas con la emisión de la factura de compra.
     * @param idPeriodoContable Id del período contable.
     * @param idSucursal Id de sucursal (-1 para todas).
     * @return Datatable con listado de facturas emitidas.
     * @throws Exception Si falla la consulta
     */
    public static DataTable listPurchaseInvoices(DbSession s, int orden, int idProveedor,
        DateRange periodo, int idPeriodoContable, int idSucursal) throws Exception {

        DataTable out = new DataTable("LISTADO DE FACTURAS-DE-COMPRA EMITIDAS");
        // Each clause begins with AND and ends with a space so clauses can be chained. The string
        // is appended after both WHERE clauses, and the annulled half has no Proveedor table, so
        // every clause may use only alias a.
        String b = "";
                
        // A value of -1 means no filter here, and the same holds for idProveedor and
        // idPeriodoContable.
        if ( idSucursal != -1 ) {
            b +=  "AND a.idSucursal=" + idSucursal + " ";
            out.addInfo("Sucursal", SucursalDao.loadNombreSucursal(s, idSucursal));
        } // if
 
       if ( idProveedor != -1 ) {
            b += "AND a.IdProveedor=" + idProveedor + " ";
            out.addInfo("Proveedor", ProveedorDao.queryNombre(s, idProveedor));
        } 
        
        // A null periodo means no date filter; both bounds are inclusive, so a range from the 1st
        // to the 31st keeps invoices issued on both days.
        if ( periodo != null ) {
            b += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            b += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "' ";
            out.addInfo("Período Emisión", "" + periodo);
        }
       if ( idPeriodoContable != -1 ) {
            b += "AND a.idPeriodoContable=" + idPeriodoContable + " ";
            // The period is loaded only to label the report.
            AccountingPeriod pc = PeriodoContableDao.consultarPeriodo(s, idPeriodoContable);
            out.addInfo("Período Contable", "" + pc);
        }

        // Facturas de compra, más las anuladas marcadas como nulas
        String q = "SELECT a.Tipo, '', a.FechaEmision AS A_FECHAEMISION, a.Numero, "
            + "b.Nombre AS B_NOMBRE, b.Rut, "
            + "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, "
            + "a.Iva, a.IvaRetenido, a.ImpAdic, a.Monto, 0 "
            + "FROM FacturaCC a, Proveedor b "  
            + "WHERE a.IdProveedor=b.Id " + b
            + "UNION ALL "
            + "SELECT a.Tipo, '', a.FechaEmision AS A_FECHAEMISION, a.Numero, "
            + "'**  N U L A  **' AS B_NOMBRE, '', "
            + "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, "
            + "a.Iva, a.IvaRetenido, a.ImpAdic, a.Monto, 1 "
            + "FROM FacturaCC a "
            + "WHERE a.Anulada=1 " + b;

        // The ORDER BY uses the column aliases because it sorts the whole UNION ALL result; any
        // orden other than 0 or 1 adds no ORDER BY.
        if ( orden == 0 ) q += "ORDER BY A_FECHAEMISION, B_NOMBRE ";
        else if ( orden == 1 ) q += "ORDER BY B_NOMBRE, A_FECHAEMISION ";
        out.load(s, q);

        // The first column is renamed so the loop below can read it by the name Tipo.
        out.setColumnName(0, "Tipo");
        // Totals are summed before any column is removed and before annulled rows are blanked, so
        // they still include the amounts of annulled invoices.
        long recargoGlobal = out.sumColumn(5);
        long descuentoGlobal = out.sumColumn(6);
        long exento = out.sumColumn(7);
        long neto = out.sumColumn(8);
        long iva = out.sumColumn(9);
        long ivaRetenido = out.sumColumn(10);
        long impAdic = out.sumColumn(11);
        long monto = out.sumColumn(12);

        out.addTotal("Recargos globales (s/IVA)", recargoGlobal);
        out.addTotal("Desctos globales (s/IVA)", descuentoGlobal);
        out.addTotal("Exento", exento);
        out.addTotal("Neto", neto);
        out.addTotal("IVA", iva);
        out.addTotal("IVA retenido", ivaRetenido);
        out.addTotal("Imp. adicionales", impAdic);
        out.addTotal("Total", monto);

        // The higher index is removed first so the lower index still points at its original
        // column.
        out.removeColumn(6);
        out.removeColumn(5);
        int idTipo;
        for (int r=0; r<out.rowCount(); r++) {
            idTipo = (Integer) out.getValue(r,"Tipo");
            out.setValue(r, 0, DocumentType.getTypeName(idTipo));
            if ( out.getInt(r,11) == 1 ) {
                // Si es nula
                for ( int c=4; c<=10; c++ )
                    out.setValue(r,c,"");
            } // if
        } // for
        // The flag column is dropped only after the loop, because the loop reads it.
        out.removeColumn(11);
        
        out.setHeaders(new String[] { "Tipo", "Fecha", "Número", "Proveedor", "RUT", 
                             "Exento", "Neto", "IVA total", 
                             "IVA ret.", "+ Imp", "Monto" });
        out.setNumericColumns(new int[] { 5, 6, 7, 8, 9, 10 });
        return out;
    } // listPurchaseInvoices


} // class PurchaseInvoiceReport2
