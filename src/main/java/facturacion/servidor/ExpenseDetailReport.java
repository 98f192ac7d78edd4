/*
 * Lists the expenses recorded on one day with their account, expense type, document, authorizer
 * and payment form, and totals them overall and for cash. A single query loads the rows, and it
 * switches to per-branch amounts when a branch is given. Each row then has its document type code
 * turned into a name and triggers one more query to find how it was paid.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * Impresion de desglose de egresos.
 */
public class ExpenseDetailReport {

    public static DataTable buildExpenseDetail(DbSession dbSession, int criterioOrden,
            int sucursalId, DateValue fecha) throws Exception {
        DataTable res = new DataTable("DESGLOSE EGRESOS");
        String sql = "SELECT b.id, d.nombre, a.nombre, b.tipoDoc, b.nDoc, b.Monto, "
                + "c.Nombre, b.prestador, '' "
                + "FROM CuentaContable d, TipoGasto a, Gasto b, Empleado c "
                + "WHERE d.id=b.idCuentaContable "
                + "AND a.Id=b.IdTipo AND b.IdQuienAutoriza=c.id "
                + "AND b.fecha='" + fecha.toSqlString() + "' ";
        // With a branch, the amount comes from the branch's GastoSucursal row instead of the
        // expense's own Monto.
        if (sucursalId != -1) {
            sql = "SELECT b.id, d.nombre, a.nombre, b.tipoDoc, b.nDoc, e.Monto, "
                    + "c.Nombre, b.prestador, '' "
                    + "FROM CuentaContable d, TipoGasto a, Gasto b, Empleado c, GastoSucursal e "
                    + "WHERE d.id=b.idCuentaContable "
                    + "AND a.Id=b.IdTipo AND b.IdQuienAutoriza=c.id "
                    + "AND b.id=e.idGasto "
                    + "AND b.fecha='" + fecha.toSqlString() + "' "
                    + "AND e.idSucursal=" + sucursalId + " ";
        }
        if (criterioOrden == 0) {
            sql += "ORDER BY b.Id ";
        }
        res.load(dbSession, sql);
        long efectivo = 0;
        for (int i = 0; i < res.rowCount(); i++) {
            int idGasto = res.getInt(i, 0);
            // Column 3 arrives as an Integer type code and is replaced by its printable name.
            res.setValue(i, 3, DocumentType.getName(((Integer) res.getValue(i, 3)).intValue()));
            // A document number of 0 is shown blank.
            if (((Integer) res.getValue(i, 4)).intValue() == 0) {
                res.setValue(i, 4, "");
            }
            // The payment form fills the empty column 8 placeholder; when the lookup returns null,
            // the cell stays empty and the amount is not counted as cash.
            String tipoPago = DbHelper.queryString(dbSession, "SELECT tipo FROM PagoC WHERE idGasto=" + idGasto);
            if (tipoPago != null) {
                res.setValue(i, 8, tipoPago);
                // Only "EF" rows feed the cash total; for example, rows of 5000 EF and 3000 of
                // another form give Monto Efectivo 5000 and Monto Total 8000.
                if (tipoPago.equals("EF")) {
                    efectivo += res.getLong(i, 5);
                }
            }
        }

        long totalEgresos = res.sumColumn(5);
        res.addTotal("Monto Efectivo", efectivo);
        res.addTotal("Monto Total", totalEgresos);

        res.setHeaders(new String[]{
            "Id", "Cta Contable", "Tipo Gasto", "Tipo Doc.", "N°Doc.", "Monto Gasto",
            "Autoriza", "Prestador", "FP"
        });
        res.setAmountColumns(new int[]{5});
        return res;
    }
}
