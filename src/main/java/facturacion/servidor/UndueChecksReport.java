/*
 * Builds a report of post-dated checks received on a given day but applied to sales documents
 * issued on any other day, optionally limited to one branch. A shared filter is appended to three
 * SELECTs over invoices, receipts and debit notes merged with UNION ALL. The result gets a total
 * of applied amounts, headers and amount formatting.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;

/**
 * Impresion de cheques a fecha recibidos en el dia por documentos emitidos
 * otro dia.
 */
public class UndueChecksReport {

    public static DataTable buildUndueChecks(DbSession dbSession, int criterioOrden,
            int sucursalId, DateValue fecha) throws Exception {
        DataTable res = new DataTable("CHEQUES A FECHA(no v.d.)");

        // A check is post-dated when its date is strictly later than the receipt day; the trailing
        // spaces keep the fragments apart once concatenated.
        String vd = "AND b.fecha='" + fecha.toSqlString() + "' "
                + "AND b.fechaCheque>'" + fecha.toSqlString() + "' ";
        // The document must have been issued on a day other than the receipt day.
        vd += "AND e.fechaEmision<>'" + fecha.toSqlString() + "' ";
        // A value of -1 disables the branch filter; the branch is taken from the document, not
        // from the payment.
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
        // The sort uses the alias because it applies to the combined UNION result, and other
        // criteria keep the database's order.
        if (criterioOrden == 0) {
            sql += "ORDER BY B_FECHACHEQUE ";
        }
        res.load(dbSession, sql);
        res.nameColumn(1, "tipo");
        // Column 2 is the part of the check applied to each document, so a check paying several
        // documents is totaled by its parts.
        res.addTotal("Monto Total", res.sumColumn(2));
        res.setHeaders(new String[]{
            "Id Pago", "Cliente", "Monto que Paga", "Monto Cheque", "Fecha Cheque",
            "Banco", "N°Cheque"
        });
        res.setAmountColumns(new int[]{2, 3});
        return res;
    }
}
