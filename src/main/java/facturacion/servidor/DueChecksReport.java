/*
 * Builds a report of post-dated checks received on a given day and applied to sales documents
 * issued that same day, optionally for one branch. One filter string restricts the payment date,
 * check date and document issue date, and it is appended to three matching SELECTs over invoices,
 * receipts and debit notes joined by UNION ALL. The loaded table then gets a total, headers and
 * amount formatting.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;

/**
 * Impresion de cheques a fecha recibidos en el dia por documentos emitidos ese mismo dia.
 */
public class DueChecksReport {

    public static DataTable buildDueChecks(DbSession dbSession, int criterioOrden,
            int sucursalId, DateValue fecha) throws Exception {
        DataTable res = new DataTable("CHEQUES A FECHA(v.d.)");

        // A check counts as post-dated when its date is strictly later than the day it was
        // received; the trailing spaces keep each fragment separated when the strings are
        // concatenated.
        String vd = "AND b.fecha='" + fecha.toSqlString() + "' "
                + "AND b.fechaCheque>'" + fecha.toSqlString() + "' ";
        vd += "AND e.fechaEmision='" + fecha.toSqlString() + "' ";
        // A sucursalId of -1 skips the branch filter, so documents from every branch are included.
        if (sucursalId != -1) {
            vd += "AND e.idSucursal=" + sucursalId + " ";
        }

        String sql = "SELECT b.id, a.Nombre, d.Monto, b.monto, b.fechaCheque AS B_FECHACHEQUE, "
                + "c.Nombre, b.numero "
                + "FROM Cliente a, Pago b, Banco c, DetallePagoV d, FacturaV e "
                + "WHERE a.id=b.IdCliente AND b.IdBanco=c.Id AND b.Id=d.IdPago "
                + "AND d.idDoc=e.idDoc " + vd
                + "UNION ALL "
                + "SELECT b.id, a.Nombre, d.Monto, b.monto, b.fechaCheque AS B_FECHACHEQUE, "
                + "c.Nombre, b.numero "
                + "FROM Cliente a, Pago b, Banco c, DetallePagoV d, BoletaV e "
                + "WHERE a.id=b.idCliente AND b.IdBanco=c.Id AND b.Id=d.IdPago "
                + "AND d.idDoc=e.idDoc " + vd
                + "UNION ALL "
                + "SELECT b.id, a.Nombre, d.Monto, b.monto, b.fechaCheque AS B_FECHACHEQUE, "
                + "c.Nombre, b.numero "
                + "FROM Cliente a, Pago b, Banco c, DetallePagoV d, NotaDV e "
                + "WHERE a.id=b.idCliente AND b.IdBanco=c.Id AND b.Id=d.IdPago "
                + "AND d.idDoc=e.idDoc " + vd;
        // ORDER BY sorts the whole UNION result, so it relies on the alias B_FECHACHEQUE that all
        // three SELECTs share; any other criterion leaves the database's order.
        if (criterioOrden == 0) {
            sql += "ORDER BY B_FECHACHEQUE ";
        }
        res.load(dbSession, sql);
        res.nameColumn(1, "tipo");
        // Column 2 is the amount applied to each document, so a check split across two documents
        // adds each part once rather than its face value twice.
        res.addTotal("Monto Total", res.sumColumn(2));
        res.setHeaders(new String[]{
            "Id Pago", "Cliente", "Monto que Paga", "Monto Cheque", "Fecha Cheque",
            "Banco", "N°Cheque"
        });
        res.setAmountColumns(new int[]{2, 3});
        return res;
    }
}
