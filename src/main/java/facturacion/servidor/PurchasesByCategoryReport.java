/*
 * Totals, per category of one classification, the quantity purchased and its amount, unioning line
 * items from five purchase document kinds with credit notes subtracted, optionally limited by
 * emission period and supplier. docType picks both the price column that is summed (each line
 * multiplied by its discount factor) and the title of the amount column. After loading, a quantity
 * total row and an amount total row are added.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * Builds the purchases by category report (Compras por Categoria) for
 * display in the application.
 */
public class PurchasesByCategoryReport
{
  public static DataTable buildPurchasesByCategoryReport(DbSession dbSession,
      int sortCode, int classificationId, int supplierId,
      DateRange fechaRango, int docType) throws Exception
  {
    DataTable ct;
    String sql2;
    String sql, condSQL;
    String compraCampo;

    ct = new DataTable("COMPRAS POR CATEGORÍA");

    condSQL = "";
    if (fechaRango != null)
    {
      // Both bounds are inclusive and are inserted as quoted SQL date strings.
      condSQL += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(fechaRango.start) + "' ";
      condSQL += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(fechaRango.end) + "' ";
      ct.addFilter("Período", "" + fechaRango);
    }

    if (supplierId != -1)
    {
      // A value of -1 means any supplier; like the period, this condition reaches all five
      // branches through condSQL.
      condSQL += "AND a.IdProveedor=" + supplierId + " ";
      ct.addFilter("Proveedor", ProveedorDao.queryNombre(dbSession, supplierId));
    }

    // Any docType other than GROSS_AMOUNT sums the net-plus-exempt total.
    compraCampo = "b.PrecioTotalNEX";
    if (docType == DocumentType.GROSS_AMOUNT)
    {
      compraCampo = "b.PrecioTotalBruto";
    }

    // A product assigned to several categories of the classification counts once in each. Debit
    // and credit notes use CantidadInf, and credit notes negate both quantity and amount, so a
    // credit-note line of 2 units at 50 with factor 1 adds -2 and -50 to its category.
    sql =
        "SELECT id, E_NOMBRE, SUM(B_CANTIDAD), SUM(PLATA) AS Monto " +
        "FROM (" +

        "SELECT e.id, e.Nombre AS E_NOMBRE, b.Cantidad AS B_CANTIDAD, " +
        "(" + compraCampo + "*b.FactorDescuento) AS PLATA " +
        "FROM FacturaC a, DetalleFC b, ProdCat d, Categoria e " +
        "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc " +
        "AND a.IdProveedor=b.IdProveedor " +
        "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id " +
        "AND e.IdClasificacion=" + classificationId + " " + condSQL +

        "UNION ALL " +
        "SELECT e.id, e.Nombre AS E_NOMBRE, b.Cantidad AS B_CANTIDAD, " +
        "(" + compraCampo + "*b.FactorDescuento) AS PLATA " +
        "FROM FacturaCC a, DetalleFCC b, ProdCat d, Categoria e " +
        "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc " +
        "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id " +
        "AND e.IdClasificacion=" + classificationId + ' ' + condSQL + ' ' +

        "UNION ALL " +
        "SELECT e.id, e.Nombre AS E_NOMBRE, b.Cantidad AS B_CANTIDAD, " +
        "(" + compraCampo + "*b.FactorDescuento) AS PLATA " +
        "FROM InvoiceC a, DetalleInvC b, ProdCat d, Categoria e " +
        "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc " +
        "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id " +
        "AND e.IdClasificacion=" + classificationId + ' ' + condSQL +

        "UNION ALL " +
        "SELECT e.id, e.Nombre AS E_NOMBRE, b.CantidadInf AS B_CANTIDAD, " +
        "(" + compraCampo + "*b.FactorDescuento) AS PLATA " +
        "FROM NotaDC a, DetalleNDC b, ProdCat d, Categoria e " +
        "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc " +
        "AND a.IdProveedor=b.IdProveedor " +
        "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id " +
        "AND e.IdClasificacion=" + classificationId + ' ' + condSQL + ' ' +

        "UNION ALL " +
        "SELECT e.id, e.Nombre AS E_NOMBRE, -b.CantidadInf AS B_CANTIDAD, " +
        "(-" + compraCampo + "*b.FactorDescuento) AS PLATA " +
        "FROM NotaCC a, DetalleNCC b, ProdCat d, Categoria e " +
        "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc " +
        "AND a.IdProveedor=b.IdProveedor " +
        "AND b.IdProducto=d.IdProducto AND d.IdCategoria=e.Id " +
        "AND e.IdClasificacion=" + classificationId + ' ' + condSQL + ") ";

    // Code 0 orders by name and code 1 by amount descending; any other code leaves the database
    // order.
    sql2 = sql + "GROUP BY id, E_NOMBRE ";
    if (sortCode == 0) //nombre
    {
      sql2 += "ORDER BY E_NOMBRE";
    }
    else if (sortCode == 1) //monto desc
    {
      sql2 += "ORDER BY Monto DESC";
    }

    ct.load(dbSession, sql2);
    // The indices below exclude the id column: name is 0, quantity 1 and amount 2.
    ct.setColumnId(0, "IdCategoria");

    ct.addTotalRow("Cantidad Comprada", ct.sumDecimal(1));

    String strColumnaCompra = "Neto+Exento";
    if (docType == DocumentType.GROSS_AMOUNT)
      strColumnaCompra = "Monto";
    // The total is rounded half-up to two decimals only when its scale exceeds 2: 1234.5678
    // becomes 1234.57, while 10.5 stays 10.5.
    BigDecimal valorTotal = ct.sumDecimal(2);
    if (valorTotal.scale() > 2)
      valorTotal = valorTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
    ct.addTotalRow(strColumnaCompra, valorTotal);
    ct.setMoneyColumn(2);

    ct.setColumnTitles(new String[]
        {
        "Categoría", "Cantidad", strColumnaCompra});
    ct.setRightAligned(new int[]
        {
        1, 2});
    ct.setDecimals(2, 2);
    return ct;

  } //buildPurchasesByCategoryReport();

} //PurchasesByCategoryReport{}
