/*
 * Lists employees holding the position identified by Cargo.idCargo, with their code, RUT, name,
 * comuna, phone and email. An optional period keeps only those who issued an invoice or boleta
 * within it. Rows can be ordered by name, RUT or code, and the row count is added as a caption.
 */
package facturacion.servidor;

import facturacion.ent.Cargo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class VendorListReport {

  public static DataTable buildVendorList(
    DbSession db,
    int order,
    DateRange period) throws Exception {

    DataTable table = new DataTable("LISTADO DE VENDEDORES");

    // Employee id 1 is always excluded, and each listed employee needs a comuna row to pass the
    // join.
    String sql =
      "SELECT a.id, c.Codigo, a.Rut, a.Nombre, b.Nombre, a.Fono1, a.Email "
        + "FROM EmpCar c, Empleado a, Comuna b "
        + "WHERE a.IdComuna=b.Id "
        + "AND c.IdEmpleado=a.id "
        + "AND c.IdCargo=" + Cargo.idCargo + " "
        + "AND c.IdEmpleado<>1 ";
    if (period != null) {
      // Membership comes from FacturaV and BoletaV dates only, with both bounds inclusive. IN
      // matches each employee at most once even if the union repeats ids.
      sql += "AND a.id IN "
        + "(SELECT IdVendedor FROM FacturaV "
        + "WHERE FechaEmision>='" + DateFormatter.toSqlDate(period.start) + "' "
        + "AND FechaEmision<='" + DateFormatter.toSqlDate(period.end) + "' "
        + "UNION ALL "
        + "SELECT IdVendedor FROM BoletaV "
        + "WHERE "
        + "FechaEmision>='" + DateFormatter.toSqlDate(period.start) + "' "
        + "AND FechaEmision<='" + DateFormatter.toSqlDate(period.end) + "') ";
      table.addInfo("Venta en Período", "" + period);
    }
    // Order 0 sorts by name, 1 by RUT and 2 by position code; other values leave database order.
    switch (order) {
      case 0:
        sql += "ORDER BY a.Nombre";
        break;
      case 1:
        sql += "ORDER BY a.Rut";
        break;
      case 2:
        sql += "ORDER BY c.Codigo";
        break;
    }
    table.loadQuery(db, sql);
    table.setKeyColumn(0, "idVendedor");
    // The count is taken after loading, so it reflects the filtered list.
    table.addInfo("Total de Vendedores", table.getRowCount());
    table.setColumnNames(new String[]{"Código", "RUT", "Nombre", "Comuna", "Fono", "Email"});

    return table;
  }
}
