/*
 * Builds a month-by-month table of sales and purchase totals (exempt, net, VAT), their VAT
 * difference and expenses, for one branch or for all when idSucursal is -1. Months are matched
 * either by accounting period or by the calendar month of the issue date. When desde or hasta is
 * null, the missing bound is first derived from accounting periods and document dates. The loop
 * then runs, for each month, a sales query, a boleta summary, an expense query and a purchase
 * query, and appends one row. At the end, the column totals are stored as named values on the
 * table.
 */
package facturacion.servidor;

import java.util.Vector;
import facturacion.ent.AccountingPeriod;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.YearMonth;

public class ComprasVentasTotalesReport {

  public static DataTable buildTotalesComprasVentas(DbSession D, int idSucursal, YearMonth desde, YearMonth hasta, boolean considerarPeriodosContables) throws Exception {
    DataTable T = new DataTable("Total de Compras y Ventas, IVAS y Gastos por Período Contable");
    // The title is replaced so the report says whether rows are accounting periods or issue
    // months.
    if(!considerarPeriodosContables) T = new DataTable("Total de Compras y Ventas e IVA por Mes (mes de emisión, NO período contable)");
    String sSucursal = "";
    String sSucursalAnd = "";
    // Two forms of the branch filter are built: sSucursal is for queries that have no WHERE yet,
    // and sSucursalAnd is appended after an existing condition.
    if(idSucursal != -1) {
      sSucursal = "WHERE a.idSucursal=" + idSucursal + " ";
      sSucursalAnd = "AND a.idSucursal=" + idSucursal + " ";
      T.put("Sucursal", SucursalDao.loadNombreSucursal(D, idSucursal));
    }
    if(desde == null || hasta == null) {
      if(considerarPeriodosContables) {
        // Periods come ordered by year and month, so the first and last rows give the earliest and
        // latest period used for the default bounds.
        DataTable TPE = DbHelper.table(D, "SELECT a.mes, a.ano FROM PeriodoContable a WHERE a.id>1 " + "ORDER BY a.ano, a.mes");
        if(TPE.size() == 0) throw new AppException("No se registran períodos contables registrados.");
        if(desde == null || hasta == null) {
          String sql = "";
          sql += "SELECT a.fechaEmision AS A_FECHA FROM BoletaV a " + sSucursal;
          sql += "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM FacturaV a " + sSucursal;
          sql += "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM FacturaCV a " + sSucursal;
          String sql2 = sql;
          if(idSucursal != -1) {
            // With a branch, expense dates come through that branch's GastoSucursal rows; without
            // one, every Gasto date is included.
            sql2 += "UNION ALL SELECT b.fecha AS A_FECHA FROM Gasto b, GastoSucursal a WHERE b.id=a.idGasto " + sSucursalAnd;
          } else {
            sql2 += "UNION ALL SELECT a.fecha AS A_FECHA FROM Gasto a ";
          }
          DataTable TF = DbHelper.table(D, sql2 + "ORDER BY A_FECHA");
          if(TF.size() == 0) throw new AppException("No se registran movimientos en el período.");
          // desde becomes the earlier of the first period and the first movement, e.g. first
          // period 2020-03 and first document 2019-11 give 2019-11; hasta likewise takes the later
          // of the two.
          if(desde == null) {
            desde = new YearMonth(TPE.getInt(0,0), TPE.getInt(0,1));
            DateValue fecha = TF.getDate(0,0);
            YearMonth temp = new YearMonth(fecha);
            if(temp.isBefore(desde)) desde = temp;
          }
          if(hasta == null) {
            hasta = new YearMonth(TPE.getInt(TPE.size() - 1,0), TPE.getInt(TPE.size() - 1,1));
            DateValue fecha = TF.getDate(TF.size() - 1,0);
            YearMonth temp = new YearMonth(fecha);
            if(temp.isAfter(hasta)) hasta = temp;
          }
        }
      } else {
        // In issue-month mode the default bounds come only from the first and last sale document
        // dates, including both note types.
        DataTable TF = DbHelper.table(D,
          "SELECT a.fechaEmision AS A_FECHA FROM FacturaV a " + sSucursal +
          "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM BoletaV a " + sSucursal +
          "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM NotaDV a " + sSucursal +
          "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM NotaCV a " + sSucursal +
          "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM FacturaCV a " + sSucursal + 
          "ORDER BY A_FECHA");
        if(TF.size() == 0) throw new AppException("No se registran documentos de venta ni gastos.");
        if(desde == null) {
          DateValue fecha = TF.getDate(0,0);
          desde = new YearMonth(fecha);
        }
        if(hasta == null) {
          DateValue fecha = TF.getDate(TF.size() - 1,0);
          hasta = new YearMonth(fecha);
        }
      }
    }
    T.put("Mes inicial", "" + desde);
    T.put("Mes final", "" + hasta);
    
    // Only the year fields are compared: desde 2010-12 and hasta 2021-01 fail because 2021 > 2010
    // + 10.
    if(hasta.year > desde.year + 10) throw new AppException("El período es demasiado grande.");
    YearMonth ym = desde;
    while(true) {
      String sPeriodo;
      String sFechaGasto;
      if(considerarPeriodosContables) {
        AccountingPeriod pe = PeriodoContableDao.consultarPeriodoPorAnoMes(D, ym);
        // A month with no accounting period produces no row; the end test is repeated here because
        // continue skips the one at the bottom of the loop.
        if(pe == null) { ym = ym.next(); if(ym.year > hasta.year || (ym.year == hasta.year && ym.month > hasta.month)) break; continue; }
        sPeriodo = "a.idPeriodoContable=" + pe.id + " ";
        // Expenses are always filtered by the calendar month's dates, even when documents are
        // matched by period id.
        sFechaGasto = "AND b.fecha>='" + ym.range().start.toSqlString() + "' AND b.fecha<='" + ym.range().end.toSqlString() + "' ";
      } else {
        sPeriodo = "a.fechaEmision>='" + ym.range().start.toSqlString() + "' AND a.fechaEmision<='" + ym.range().end.toSqlString() + "' ";
        sFechaGasto = "AND b.fecha>='" + ym.range().start.toSqlString() + "' AND b.fecha<='" + ym.range().end.toSqlString() + "' ";
      }
      Vector row = new Vector();
      row.add("" + ym);
      String sql = "";
      // FacturaCV counts VAT net of retained VAT; NotaCV is subtracted, with its VAT reduced by
      // ivaFueraPlazo before negating.
      sql += "SELECT SUM(A_NETO), SUM(A_EXENTO), SUM(A_IVA) FROM (" + "SELECT a.neto AS A_NETO, a.exento AS A_EXENTO, a."
          + "iva AS A_IVA FROM FacturaV a WHERE " + sPeriodo + sSucursalAnd + "UNION ALL "
          + "SELECT a.neto AS A_NETO, a.exento AS A_EXENTO, (a.iva-a.ivaRet) AS A_IVA FROM FacturaCV a " + "WHERE " + sPeriodo + sSucursalAnd + "UNION ALL "
          + "SELECT a.neto AS A_NETO, a.exento AS A_EXENTO, a.iva AS A_IVA FROM NotaDV a " + "WHERE " + sPeriodo + sSucursalAnd + "UNION ALL "
          + "SELECT -a.neto AS A_NETO, -a.exento AS A_EXENTO, -(a.iva-a.ivaFueraPlazo) AS A_IVA FROM NotaCV a " + "WHERE " + sPeriodo + sSucursalAnd + ")";
      DataTable TV = new DataTable();
      TV.fill(D, sql);
      long neto = 0, exento = 0, iva = 0;
      // Totals default to zero when the query returns no row.
      if(TV.size() != 0) {
        neto = TV.getLong(0, 0);
        exento = TV.getLong(0, 1);
        iva = TV.getLong(0, 2);
      }
      // Boleta totals are added from a summary over the calendar month's date range, not the
      // accounting period.
      DataTable resumen = ResumenVentasServidor.resumenBoletasRango(D, ym.range(), idSucursal);
      neto += resumen.totalByName("neto");
      exento += resumen.totalByName("exento");
      iva += resumen.totalByName("iva");
      // The GastoSucursal monto is summed, so in all-branch mode every branch share of an expense
      // is added.
      sql = "SELECT a.monto FROM Gasto b, GastoSucursal a " + "WHERE b.id=a.idGasto " + sFechaGasto + sSucursalAnd;
      DataTable TG = new DataTable();
      TG.fill(D, sql);
      long monto = TG.total(0);
      sql = "";
      // Purchases add FacturaC and NotaDC and subtract NotaCC.
      sql += "SELECT SUM(A_NETO), SUM(A_EXENTO), SUM(A_IVA) FROM (" + "SELECT a.neto AS A_NETO, a.exento AS A_EXENTO, "
          + "a.iva AS A_IVA FROM FacturaC a WHERE " + sPeriodo + sSucursalAnd + "UNION ALL "
          + "SELECT a.neto AS A_NETO, a.exento AS A_EXENTO, a.iva AS A_IVA FROM NotaDC a " + "WHERE " + sPeriodo + sSucursalAnd + "UNION ALL "
          + "SELECT -a.neto AS A_NETO, -a.exento AS A_EXENTO, -a.iva AS A_IVA FROM NotaCC a " + "WHERE " + sPeriodo + sSucursalAnd + ")";
      DataTable TC = new DataTable();
      TC.fill(D, sql);
      long neto2 = 0, exento2 = 0, iva2 = 0;
      if(TC.size() != 0) {
        neto2 = TC.getLong(0, 0);
        exento2 = TC.getLong(0, 1);
        iva2 = TC.getLong(0, 2);
      }
      // The row layout is 0 month, 1–2 exempt sale/purchase, 3–4 net, 5–6 VAT, 7 VAT difference
      // and 8 expenses, and the totals below read these indices.
      row.add(exento); row.add(exento2);
      row.add(neto); row.add(neto2);
      row.add(iva); row.add(iva2);
      row.add(iva - iva2);
      row.add(monto);
      T.addRowList(row);
      ym = ym.next();
      // The end test follows the first row, so a desde later than hasta still yields one month.
      if(ym.year > hasta.year || (ym.year == hasta.year && ym.month > hasta.month)) break;
    }
    long tExento_venta = T.total(1);
    long tExento_compras = T.total(2);
    long tNeto_venta= T.total(3);
    long tNeto_compras = T.total(4);
    long tIVA_venta = T.total(5);
    long tIVA_compras = T.total(6);
    long tMontoIVA = tIVA_venta - tIVA_compras;
    long tGastos = T.total(8);
    T.put("Total Exento Venta", tExento_venta);
    T.put("Total Exento Compra", tExento_compras);
    T.put("Total Neto Venta", tNeto_venta);
    T.put("Total Neto Compra", tNeto_compras);
    T.put("Total IVA Venta", tIVA_venta);
    T.put("Total IVA Compra", tIVA_compras);
    T.put("Total Dif.IVA", tMontoIVA);
    T.put("Total Gastos", tGastos);
    T.setHeaders(new String[] {"Período Contable", "Exento Venta", "Exento Compra", "Neto Venta",
        "Neto Compra", "IVA Venta", "IVA Compra", "Dif. IVA", "Gastos"});
    T.setColumnOrder(new int[] {1, 2, 3, 4, 5, 6, 7, 8});
    return T;
  }
}
