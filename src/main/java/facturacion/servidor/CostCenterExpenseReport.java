/*
 * Builds a report table of expense count and amount per cost center, optionally limited to one
 * branch, one date range, one expense type and one accounting account, where -1 or null means no
 * filter. Each active filter appends an AND clause to the base join of cost centers and expenses
 * and adds a caption line to the table. After loading, the amount column is totalled into a
 * caption and the headers and number column are set.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * Generates expense totals grouped by cost center.
 */
public class CostCenterExpenseReport {

    public static DataTable buildCostCenterExpenses(DbSession con, int orderedBy,
            DateRange dr, int idTipoGasto, int idCuentaContable, int idSucursal) throws Exception {

        DataTable result = new DataTable("TOTALES DE GASTOS POR CENTRO DE COSTO");
        String sql = "SELECT a.Id, a.Nombre, COUNT(b.Monto), SUM(b.Monto) FROM CentroCosto a, Gasto b WHERE a.Id=b.IdCentroCosto ";

        // Must run before the other filters because it reassigns sql; with a branch the summed
        // amount is the branch share from GastoSucursal rather than the full expense amount.
        if (idSucursal != -1) {
            sql = "SELECT a.Id, a.Nombre, COUNT(b.Monto), SUM(c.Monto) FROM CentroCosto a, Gasto b, GastoSucursal c WHERE a.Id=b.IdCentroCosto AND b.id=c.idGasto ";
            sql += "AND c.idSucursal=" + idSucursal + " ";
            result.addInfo("Sucursal", SucursalDao.loadNombreSucursal(con, idSucursal));
        }
        if (dr != null) {
            sql += "AND b.Fecha>='" + DateFormatter.toSqlDate(dr.start) + "' ";
            sql += "AND b.Fecha<='" + DateFormatter.toSqlDate(dr.end) + "' ";
            result.addInfo("Período", "" + dr);
        }
        if (idTipoGasto != -1) {
            sql += "AND b.idTipo=" + idTipoGasto + " ";
            result.addInfo("Tipo de Gasto",
                    ExpenseTypeService.queryExpenseTypeName(con, idTipoGasto));
        }
        if (idCuentaContable != -1) {
            sql += "AND b.idCuentaContable=" + idCuentaContable + " ";
            result.addInfo("Cuenta Contable",
                    LedgerAccountService.queryAccountName(con, idCuentaContable));
        }

        sql += "GROUP BY a.Id, a.Nombre ";

        // 0 orders by name, 1 by summed amount highest first using the same column the select sums
        // for the chosen branch case; other values add no ORDER BY.
        if (orderedBy == 0) {
            sql += "ORDER BY a.Nombre ";
        } else if (orderedBy == 1) {
            if (idSucursal != -1) {
                sql += "ORDER BY SUM(c.Monto) DESC";
            } else {
                sql += "ORDER BY SUM(b.Monto) DESC";
            }
        }

        result.load(con, sql);
        result.setKeyColumn(0, "IdCentroCosto"); // columna de clave
        // Column 2 lines up with the Monto header, so this total is the sum of the per-center
        // amounts shown.
        result.addInfo("Total Gastos", result.columnTotal(2));
        result.setHeaders(new String[]{"Centro de Costo", "Ocurrencias", "Monto"});
        result.setNumberColumns(new int[]{2});

        return result;
    }
}
