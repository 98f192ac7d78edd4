/*
 * Builds a per-branch table of cost, sales and margin from three sales-document tables (invoices
 * and boletas), with optional period, client-type, category, subcategory and cancellation filters.
 * Each active filter appends an "AND ..." clause to one shared string and records a caption
 * through addInfo, and that one string is spliced into every UNION ALL branch so all document
 * kinds are filtered alike. When a category or subcategory is chosen, a query over detail lines
 * replaces the document-level one. After loading, the method fills the percent column, optionally
 * re-sorts, adds totals and a margin-percent summary, and then sets headers and number formats.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import java.math.BigDecimal;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class BranchMarginReport {

  public static DataTable buildBranchMargins(
    DbSession database,
    int order,
    DateRange period,
    int clientTypeId,
    int categoryId,
    int subCategoryId,
    boolean excludeCancelled) throws Exception {

    // The margin-basis code read here drives both the per-row percent column and the summary
    // percentage further down; "M" selects cost as the base.
    String marginType = CodigoSecuencia.loadTipoMargenInf(database);
    DataTable table = new DataTable("MÁRGENES POR SUCURSAL(facturas y boletas)");

    // Every clause starts with "AND " and ends with a space so it can follow the join conditions
    // directly; left empty, the query is unfiltered. Both date bounds are inclusive.
    String filter = "";
    if (period != null) {
      filter += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(period.start) + "' ";
      filter += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(period.end) + "' ";
      table.addInfo("Período", "" + period);
    }
    // A value of -1 in any id parameter means that dimension is not filtered.
    if (clientTypeId != -1) {
      filter += "AND b.idTipo=" + clientTypeId + " ";
      table.addInfo("Tipo Cliente", CustomerTypeService.queryName(database, clientTypeId));
    }
    // These subselects refer to alias d, which exists only in the detail-line query built below,
    // so choosing a category or subcategory must also switch to that query.
    if (categoryId != -1) {
      filter += "AND d.idProducto IN (SELECT IdProducto FROM ProdCat "
          + "WHERE IdCategoria=" + categoryId + ") ";
      table.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(database, categoryId));
    }
    if (subCategoryId != -1) {
      filter += "AND d.idProducto IN (SELECT IdProducto FROM ProdSubCat "
          + "WHERE IdSubCategoria=" + subCategoryId + ") ";
      table.addInfo("Categoría de ítems", SubCategoryService.buildFullName(database, subCategoryId));
    }
    if (excludeCancelled) {
      filter += "AND a.anuladaPost=0 ";
      table.addInfo("Filtro", "se excluyen facturas anuladas");
    } else {
      table.addInfo("Obs", "se incluyen facturas anuladas");
    }

    String revenueExpr = "(a.Neto+a.Exento)";
    if (DocumentType.NETO != DocumentType.NETO) {
      revenueExpr = "a.Monto";
      table.addInfo("Vista $ Venta", "c/IVA");
    }

    // Each inner branch yields one row per document with its branch, cost, revenue and margin, and
    // the outer query sums them per branch. The trailing constant 0 reserves the percent column
    // that is filled after loading.
    String sql =
      "SELECT C_ID, C_NOMBRE, SUM(A_COSTONEX), SUM(NEX), SUM(MARGEN), 0 "
        + "FROM "
        + "(SELECT c.id AS C_ID, c.Nombre AS C_NOMBRE, "
        + "a.CostoNEX AS A_COSTONEX, "
        + revenueExpr + " AS NEX, "
        + revenueExpr + "-a.costoNEX AS MARGEN "
        + "FROM FacturaV a, Cliente b, Sucursal c "
        + "WHERE a.IdCliente=b.Id AND a.idSucursal=c.id "
        + filter
        + "UNION ALL "
        + "SELECT c.id AS C_ID, c.Nombre AS C_NOMBRE, "
        + "a.CostoNEX AS A_COSTONEX, "
        + revenueExpr + " AS NEX, "
        + revenueExpr + "-a.costoNEX AS MARGEN "
        + "FROM FacturaCV a, Cliente b, Sucursal c "
        + "WHERE a.IdCliente=b.Id AND a.idSucursal=c.id "
        + filter
        + "UNION ALL "
        + "SELECT c.id AS C_ID, c.Nombre AS C_NOMBRE, "
        + "a.CostoNEX AS A_COSTONEX, "
        + revenueExpr + " AS NEX, "
        + revenueExpr + "-a.costoNEX AS MARGEN "
        + "FROM BoletaV a, Cliente b, Sucursal c "
        + "WHERE a.IdCliente=b.Id AND a.idSucursal=c.id "
        + filter + ") "
        + "GROUP BY C_ID, C_NOMBRE ";
    // Order 0 sorts by branch name and order 1 by total margin, descending. Order 2 adds no SQL
    // clause because it sorts by the computed percentage after loading. Any other value leaves
    // rows in database order.
    switch (order) {
      case 0: sql += "ORDER BY C_NOMBRE"; break;
      case 1: sql += "ORDER BY SUM(MARGEN) DESC"; break;
    }

    // category filters refer to detail lines, so the totals come from the detail tables
    if (categoryId != -1 || subCategoryId != -1) {
      String detailRevenue = "precioTotalNEXAjustado";
      if (DocumentType.NETO == DocumentType.BRUTO) {
        detailRevenue = "precioTotalBrutoAjustado";
      }
      // This query has the same column shape as the one above, with '' in place of 0, but cost and
      // revenue are summed from detail rows joined to each document by number and type. The
      // FacturaCV detail join also matches on client.
      sql = "SELECT id, nombre, SUM(costoTotalNEX), SUM ("
          + detailRevenue + "), SUM(" + detailRevenue + "-costoTotalNEX), '' "
          + "FROM "
          + "(SELECT c.id, c.nombre, d.costoTotalNEX, d." + detailRevenue + " "
          + "FROM FacturaV a, Cliente b, Sucursal c, DetalleFV d "
          + "WHERE a.Numero=d.NDoc AND a.Tipo=d.TipoDoc "
          + "AND a.IdCliente=b.Id AND a.idSucursal=c.id "
          + filter
          + "UNION ALL "
          + "SELECT c.id, c.nombre, d.costoTotalNEX, d." + detailRevenue + " "
          + "FROM FacturaCV a, Cliente b, Sucursal c, DetalleFCV d "
          + "WHERE a.Numero=d.NDoc AND a.Tipo=d.TipoDoc AND a.idCliente=d.idCliente "
          + "AND a.IdCliente=b.Id AND a.idSucursal=c.id "
          + filter
          + "UNION ALL "
          + "SELECT c.id, c.nombre, d.costoTotalNEX, d." + detailRevenue + " "
          + "FROM BoletaV a, Cliente b, Sucursal c, DetalleBV d "
          + "WHERE a.numero=d.nDoc AND a.Tipo=d.TipoDoc "
          + "AND a.IdCliente=b.Id AND a.idSucursal=c.id "
          + filter + ") ";
      sql += "GROUP BY id, nombre ";
      switch (order) {
        case 0: sql += "ORDER BY nombre"; break;
        // The summed expression is repeated here because this query has no MARGEN alias.
        case 1: sql += "ORDER BY SUM(" + detailRevenue + "-costoTotalNEX) DESC"; break;
      }
    }

    table.loadQuery(database, sql);
    // Once column 0 becomes the key, the visible columns are name, cost, sales, margin and percent
    // at indexes 0 to 4; every index below relies on this.
    table.setKeyColumn(0, "idSucursal");
    // "M": margin relative to cost; otherwise relative to sales
    if (marginType.equals("M")) {
      // Fills percent column 4 from margin column 3 over cost column 1 here, or over sales column
      // 2 in the other branch, to two decimals.
      table.computeRatioColumn(4, 3, 1, 2);
    } else {
      table.computeRatioColumn(4, 3, 2, 2);
    }
    // This sort must run after the percent column is computed, since SQL only placed a 0 there.
    if (order == 2) {
      table.sortByColumn(4, false);
    }

    long costTotal = table.sumColumn(1);
    long revenueTotal = table.sumColumn(2);
    long marginTotal = table.sumColumn(3);
    table.addInfo("Total Costo", costTotal);
    table.addInfo("Total Venta", revenueTotal);
    table.addInfo("Margen", marginTotal);
    // If there are no sales, no summary percentage is added. Example: margin 250 with cost 1000
    // gives 25.00 in cost mode, while sales of 1250 give 20.00% otherwise, both rounded half up to
    // two decimals.
    if (revenueTotal != 0) {
      BigDecimal marginPercent = new BigDecimal(marginTotal).multiply(new BigDecimal("100"));
      if (marginType.equals("M")) {
        if (costTotal != 0) {
          table.addSummary("% Margen", marginPercent.divide(
              new BigDecimal(costTotal), 2, BigDecimal.ROUND_HALF_UP));
        } else {
          // When cost totals zero but sales do not, "n/a" is shown instead of dividing by zero.
          table.addSummary("% Margen", (Object) "n/a");
        }
      } else {
        BigDecimal ratio = new BigDecimal(marginTotal)
            .multiply(new BigDecimal("100"))
            .divide(new BigDecimal(revenueTotal), 2, BigDecimal.ROUND_HALF_UP);
        // In sales mode the summary is a string that carries a percent sign, whereas cost mode
        // stores the bare BigDecimal.
        table.addSummary("% Margen", (Object) (ratio + "%"));
      }
    }

    if (DocumentType.NETO == DocumentType.NETO) {
      table.setColumnNames(new String[]{"Sucursal", "$ Costo", "$ Venta(neto)", "Margen", "% Margen"});
    } else {
      table.setColumnNames(new String[]{"Cliente", "RUT", "$ Costo", "$ Venta(c/IVA)", "Margen", "% Margen"});
    }
    // Visible indexes 1 to 4 are numeric: sales and margin get zero decimals and the percent
    // column gets two.
    table.setNumericColumns(new int[]{1, 2, 3, 4});
    table.setDecimalFormat(2, 0);
    table.setDecimalFormat(3, 0);
    table.setPercentFormat(4, 2);

    return table;
  }
}
