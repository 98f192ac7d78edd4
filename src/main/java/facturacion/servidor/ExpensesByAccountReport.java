/*
 * Groups one day's expenses by accounting account, giving how many expenses each account has and
 * their sum, optionally counting only one branch's shares, and adds a grand total.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;

/**
 * Impresion de total de gastos por cuenta contable.
 */
public class ExpensesByAccountReport {

    public static DataTable buildExpensesByAccount(DbSession dbSession, int criterioOrden,
            int sucursalId, DateValue fecha) throws Exception {
        DataTable res = new DataTable("TOTAL GASTOS POR CTA CONTABLE");
        String sql = "SELECT a.Id, a.Nombre, COUNT(b.Monto), SUM(b.Monto) "
                + "FROM CuentaContable a, Gasto b "
                + "WHERE a.Id=b.IdCuentaContable "
                + "AND b.Fecha='" + fecha.toSqlString() + "' ";
        // The branch variant counts and sums the GastoSucursal amounts instead of the expense
        // totals.
        if (sucursalId != -1) {
            sql = "SELECT a.Id, a.Nombre, COUNT(c.Monto), SUM(c.Monto) "
                    + "FROM CuentaContable a, Gasto b, GastoSucursal c "
                    + "WHERE a.Id=b.IdCuentaContable AND b.id=c.idGasto "
                    + "AND b.Fecha='" + fecha.toSqlString() + "' "
                    + "AND c.idSucursal=" + sucursalId + " ";
        }
        // It is appended after either variant, so grouping always follows that variant's WHERE
        // clause.
        sql += "GROUP BY a.Id, a.Nombre ";
        if (criterioOrden == 0) {
            sql += "ORDER BY a.Nombre ";
        } else if (criterioOrden == 1) {
            sql += "ORDER BY SUM(b.Monto) DESC";
        }
        res.load(dbSession, sql);
        // Once the account id is moved out as the key, name, count and sum sit at columns 0 to 2,
        // so column 2 is the sum totaled below.
        res.moveToKey(0, "IdCuentaContable");
        res.addTotal("Total Egresos", res.sumColumn(2));
        res.setHeaders(new String[]{
            "Cuenta Contable", "Ocurrencias", "Monto"
        });
        res.setAmountColumns(new int[]{2});
        return res;
    }
}
