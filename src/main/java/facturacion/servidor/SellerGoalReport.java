/*
 * Lists each vendor's monthly sales goal for one month and year by joining employees to their goal
 * rows. Rows can be ordered by name or by goal, and a total of all goals is added as a caption.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbSession;
import reutil.MonthYear;

public class SellerGoalReport {

  public static DataTable buildSellerGoals(
    DbSession db,
    int order,
    MonthYear period) throws Exception {

    DataTable table = new DataTable("METAS MENSUALES DE VENDEDORES");

    // Only employees that have a goal row for the requested month and year appear, because the
    // join filters on both values.
    String sql =
      "SELECT a.id, a.Rut, a.Nombre, b.neto "
        + "FROM Empleado a, MetaMensualVend b "
        + "WHERE a.id=b.idVendedor "
        + "AND b.mes=" + period.month + " "
        + "AND b.ano=" + period.year + " ";
    // Order 0 sorts by name and order 1 by goal amount, descending; other values leave database
    // order.
    switch (order) {
      case 0:
        sql += "ORDER BY Nombre ";
        break;
      case 1:
        sql += "ORDER BY neto DESC";
        break;
    }

    table.loadQuery(db, sql);
    table.setKeyColumn(0, "id");
    // Once the id becomes the key, index 2 is the goal amount, after RUT and name.
    table.addInfo("Total Metas", table.sumColumn(2));
    table.setColumnNames(new String[]{"RUT", "Nombre", "$ Meta"});
    table.setNumericColumns(new int[]{2});

    return table;
  }
}
