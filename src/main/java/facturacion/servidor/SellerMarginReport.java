/*
 * Builds a per-seller table of cost, sales and margin over invoices and boletas, joining each
 * document to the employee recorded as its seller. Optional branch, client, seller, period and
 * cancellation filters each add one "AND ..." clause and a caption, and that shared string is
 * reused in every UNION ALL branch. After loading, the method computes the percent column, may
 * re-sort by it, and adds totals and a margin-percent summary.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import java.math.BigDecimal;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class SellerMarginReport {

  public static DataTable buildSellerMargins(
    DbSession database,
    int order,
    int branchId,
    int clientId,
    DateRange period,
    int sellerId,
    int revenueFilter,
    boolean excludeCancelled) throws Exception {

    // "M" makes cost the percentage base for rows and summary; otherwise sales are the base.
    String marginType = CodigoSecuencia.loadTipoMargenInf(database);
    DataTable table = new DataTable("MÁRGENES POR VENDEDOR(facturas y boletas)");

    // Clauses begin with "AND " and end with a space so they follow the join condition directly.
    // An id of -1 skips that filter, and both dates are inclusive.
    String filter = "";
    if (branchId != -1) {
      filter += "AND a.idSucursal=" + branchId + " ";
      table.addInfo("Sucursal", SucursalDao.loadNombreSucursal(database, branchId));
    }
    if (clientId != -1) {
      filter += "AND a.IdCliente=" + clientId + " ";
      table.addInfo("Cliente", ClienteServicio.consultarNombre(database, clientId));
    }
    if (sellerId != -1) {
      filter += "AND a.IdVendedor=" + sellerId + " ";
      table.addInfo("Vendedor", EmpleadoDao.queryNombre(database, sellerId));
    }
    if (period != null) {
      filter += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(period.start) + "' ";
      filter += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(period.end) + "' ";
      table.addInfo("Período", "" + period);
    }
    if (excludeCancelled) {
      filter += "AND a.anuladaPost=0 ";
      table.addInfo("Filtro", "se excluyen facturas anuladas");
    } else {
      table.addInfo("Obs", "se incluyen facturas anuladas");
    }

    String revenueExpr;
    // Net view uses net plus exempt; any other value uses the document amount, captioned as
    // including VAT.
    if (revenueFilter == DocumentType.NETO) {
      revenueExpr = "a.Neto+a.Exento";
      table.addInfo("Vista $ Venta", "s/IVA");
    } else {
      revenueExpr = "a.Monto";
      table.addInfo("Vista $ Venta", "c/IVA");
    }

    // Groups per seller on id, RUT and name. The final 0 is a placeholder for the percent column.
    String sql =
      "SELECT B_ID, B_RUT, B_NOMBRE, SUM(A_COSTONEX), SUM(NEX), SUM(MARGEN), 0 "
        + "FROM "
        + "(SELECT b.id AS B_ID, b.rut AS B_RUT, b.Nombre AS B_NOMBRE, "
        + "a.CostoNEX AS A_COSTONEX, "
        + revenueExpr + " AS NEX, "
        + revenueExpr + "-a.costoNEX AS MARGEN "
        + "FROM FacturaV a, Empleado b "
        + "WHERE a.IdVendedor=b.id "
        + filter
        + "UNION ALL "
        + "SELECT b.id AS B_ID, b.rut AS B_RUT, b.Nombre AS B_NOMBRE, "
        + "a.CostoNEX AS A_COSTONEX, "
        + revenueExpr + " AS NEX, "
        + revenueExpr + "-a.costoNEX AS MARGEN "
        + "FROM FacturaCV a, Empleado b "
        + "WHERE a.IdVendedor=b.id "
        + filter
        + "UNION ALL "
        + "SELECT b.id AS B_ID, b.rut AS B_RUT, b.Nombre AS B_NOMBRE, "
        + "a.CostoNEX AS A_COSTONEX, "
        + revenueExpr + " AS NEX, "
        + revenueExpr + "-a.costoNEX AS MARGEN "
        + "FROM BoletaV a, Empleado b "
        + "WHERE a.IdVendedor=b.id "
        + filter + ") "
        + "GROUP BY B_ID, B_RUT, B_NOMBRE ";
    // Order 0 sorts by seller name and order 1 by margin, descending. Order 2 sorts by percent
    // after loading, and other values leave database order.
    switch (order) {
      case 0: sql += "ORDER BY B_NOMBRE"; break;
      case 1: sql += "ORDER BY SUM(MARGEN) DESC"; break;
    }

    table.loadQuery(database, sql);
    // After the key is set, the visible columns are RUT, name, cost, sales, margin and percent at
    // indexes 0 to 5.
    table.setKeyColumn(0, "idVendedor");
    // "M": margin relative to cost; otherwise relative to sales
    if (marginType.equals("M")) {
      // Column 5 is filled from margin column 4 over cost column 2, or over sales column 3 below.
      table.computeRatioColumn(5, 4, 2, 2);
    } else {
      table.computeRatioColumn(5, 4, 3, 2);
    }
    if (order == 2) {
      table.sortByColumn(5, false);
    }

    long costTotal = table.sumColumn(2);
    long revenueTotal = table.sumColumn(3);
    long marginTotal = table.sumColumn(4);
    table.addInfo("Total Costo", costTotal);
    table.addInfo("Total Venta", revenueTotal);
    table.addInfo("Margen", marginTotal);
    // Example: margin 100 with cost 400 gives 25.00 in cost mode, while sales of 500 give
    // "20.00%". Zero sales add no summary, and zero cost shows "n/a".
    if (revenueTotal != 0) {
      BigDecimal marginPercent = new BigDecimal(marginTotal).multiply(new BigDecimal("100"));
      if (marginType.equals("M")) {
        if (costTotal != 0) {
          table.addSummary("Margen(%)", marginPercent.divide(
              new BigDecimal(costTotal), 2, BigDecimal.ROUND_HALF_UP));
        } else {
          table.addSummary("Margen(%)", (Object) "n/a");
        }
      } else {
        // The margin already multiplied by 100 is reused here, so the result is a percentage and
        // not a fraction.
        BigDecimal ratio = marginPercent.divide(
            new BigDecimal(revenueTotal), 2, BigDecimal.ROUND_HALF_UP);
        table.addSummary("% Margen", (Object) (ratio + "%"));
      }
    }

    if (revenueFilter == DocumentType.NETO) {
      table.setColumnNames(new String[]{"RUT", "Vendedor", "$ Costo", "$ Venta(neto)", "Margen", "% Margen"});
    } else {
      table.setColumnNames(new String[]{"RUT", "Vendedor", "$ Costo", "$ Venta(c/IVA)", "Margen", "% Margen"});
    }
    table.setNumericColumns(new int[]{2, 3, 4, 5});
    table.setPercentFormat(5, 2);

    return table;
  }
}
