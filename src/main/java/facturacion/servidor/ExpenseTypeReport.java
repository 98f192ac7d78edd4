/*
 * Builds a report table of expense count and amount per expense type, optionally limited to one
 * branch, one date range and one cost center, where -1 or null means no filter. Each active filter
 * appends an AND clause to the base join and adds a caption line; after loading, the amount column
 * is totalled into a caption and the headers are set.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * Generates expense totals grouped by type.
 */
public class ExpenseTypeReport {

    public static DataTable buildExpenseTypeTotals(DbSession con, int orderedBy,
            DateRange dr, int idCentroCosto, int idSucursal) throws Exception {

        DataTable result = new DataTable("TOTALES DE GASTOS POR TIPO");
        String sql = "SELECT a.Id, a.Nombre, COUNT(b.Monto), SUM(b.Monto) FROM TipoGasto a, Gasto b WHERE a.Id=b.IdTipo ";

        // Must run first because it replaces the base query; with a branch both count and sum come
        // from the GastoSucursal rows.
        if (idSucursal != -1) {
            sql = "SELECT a.Id, a.Nombre, COUNT(c.Monto), SUM(c.Monto) FROM TipoGasto a, Gasto b, GastoSucursal c WHERE a.Id=b.IdTipo AND b.id=c.idGasto ";
            sql += "AND c.idSucursal=" + idSucursal + " ";
            result.addInfo("Sucursal", SucursalDao.loadNombreSucursal(con, idSucursal));
        }
        if (dr != null) {
            sql += "AND b.Fecha>='" + DateFormatter.toSqlDate(dr.start) + "' ";
            sql += "AND b.Fecha<='" + DateFormatter.toSqlDate(dr.end) + "' ";
            result.addInfo("Período", "" + dr);
        }
        if (idCentroCosto != -1) {
            sql += "AND b.IdCentroCosto=" + idCentroCosto + " ";
            result.addInfo("Centro de Costo",
                    CostCenterService.queryNameById(con, idCentroCosto));
        }

        sql += "GROUP BY a.Id, a.Nombre ";

        // Any orderedBy other than 0 or 1 adds no ORDER BY clause.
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
        result.setKeyColumn(0, "IdTipoGasto"); // columna de clave
        result.addInfo("Total Gastos", result.columnTotal(2));
        result.setHeaders(new String[]{"Tipo", "Ocurrencias", "Monto"});
        result.setNumberColumns(new int[]{2});

        return result;
    }
}
