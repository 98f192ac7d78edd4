/*
 * Lists the uncancelled purchase invoices, debit notes and fee receipts owed to one supplier,
 * ordered by due date, type and number, with the supplier's name as subtitle. Fee receipts use
 * their net Liquido as the amount. A pass over the rows turns type codes into names and the
 * retention flag into a note, and the total owed is the sum of the pending column.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;

public class SupplierDebtReport {
    public static reutil.DataTable buildSupplierDebts(reutil.DbSession session,
                                                      int idProveedor) throws Exception {
        String select = 
            "SELECT "+
            "a.Tipo AS A_TIPO, "+
            "a.Numero AS A_NUMERO, "+
            "a.FechaEmision, "+
            "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "+
            "a.Monto, "+
            "a.MontoPagado, "+
            "a.Monto-a.MontoPagado, "+
            "a.pagoRet "+
            "FROM FacturaC a "+
            "WHERE a.IdProveedor="+idProveedor+" "+
            "AND a.Cancelada=0 "+
            "UNION ALL "+
            "SELECT "+
            "a.Tipo AS A_TIPO, "+
            "a.Numero AS A_NUMERO, "+
            "a.FechaEmision, "+
            "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "+
            "a.Monto, "+
            "a.MontoPagado, "+
            "a.Monto-a.MontoPagado, "+
            "a.pagoRet "+
            "FROM NotaDC a "+
            "WHERE a.IdProveedor="+idProveedor+" "+
            "AND a.Cancelada=0 "+
            "UNION ALL "+
            "SELECT "+
            "a.Tipo AS A_TIPO, "+
            "a.Numero AS A_NUMERO, "+
            "a.FechaEmision, "+
            "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "+
            "a.Liquido, "+
            "a.MontoPagado, "+
            "a.Liquido-a.MontoPagado, "+
            "a.pagoRet "+
            "FROM BoletaHC a "+
            "WHERE a.IdProveedor="+idProveedor+" "+
            "AND a.Cancelada=0 "+
            "ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO";

        DataTable t = new DataTable("DOCUMENTOS POR PAGAR AL PROVEEDOR");
        t.addSubtitle(ProveedorDao.queryProveedorById(session,idProveedor).nombre);
        t.load(session, select);
        // Keeps the numeric type hidden, since column 0 is rewritten with the display name.
        t.copyColumn(0, "Tipo");

        for (int i=0;i<t.rowCount();i++) {
            t.setValue(i, 0, DocumentType.documentName((Integer) t.getHidden(i,"Tipo")));
            // A pagoRet of 1 shows as a retained-payment note; any other value leaves the cell
            // blank.
            if (t.getInt(i,7) == 1)
                t.setValue(i, 7, "Pago RETENIDO");
            else
                t.setValue(i, 7, "");
        }
        t.addTotal("Total Deuda", t.sumColumn(6));
        t.setHeaders(new String[] {"Doc.","Número","Fecha Emisión","Fecha Vcto.","Monto","Pagado","Pendiente","Obs"});
        t.setAmountColumns(new int[] {4,5,6});
        return t;
    }
}
