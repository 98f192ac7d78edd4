/*
 * Summarises the receipts in BoletaV issued within a date range, optionally for one branch, in a
 * non-taxable group and a taxable group chosen by document type. For each group it counts
 * documents, totals the exento column, and derives net and IVA from the gross neto+iva using the
 * stored IVA rate. resumenBoletas covers one accounting period for all branches by passing -1 as
 * the branch.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.Util;

public class ResumenVentasServidor {

  public reutil.DataTable resumenBoletas(reutil.DbSession sesion, int idPeriodo) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(sesion);
      reutil.DataTable tabla = resumenBoletasPeriodo(sesion, idPeriodo, -1);

      reutil.DbHelper.release(sesion);
      return tabla;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }


  /**
   * Builds a range from the period's start date to its end date and delegates to
   * resumenBoletasRango.
   */
  static reutil.DataTable resumenBoletasPeriodo(reutil.DbSession sesion, int idPeriodo, int idSucursal) throws Exception {
    facturacion.ent.AccountingPeriod per = PeriodoContableDao.consultarPeriodo(sesion, idPeriodo);
    reutil.DateRange rango = new reutil.DateRange(per.startDate, per.endDate);
    return resumenBoletasRango(sesion, rango, idSucursal);
  }

  static reutil.DataTable resumenBoletasRango(reutil.DbSession sesion, reutil.DateRange rango, int idSucursal) throws Exception {
    reutil.DataTable tabla = new reutil.DataTable("BOLETAS");
    // Both ends of the range are inclusive; an idSucursal of -1 adds no branch filter.
    String filtro = "WHERE a.fechaEmision>='" + reutil.DateFormatter.formatSql(rango.start) + "' " +
      "AND a.fechaEmision<='" + reutil.DateFormatter.formatSql(rango.end) + "' ";
    if (idSucursal != -1)
      filtro += "AND a.idSucursal=" + idSucursal + " ";
    tabla.load(sesion, "SELECT a.tipo, a.exento, a.neto+a.iva " +
      "FROM BoletaV a " + filtro);
    long brutoAfecto = 0, brutoExento = 0, bruAfe = 0, bruExe = 0;
    int ndocs1 = 0, ndocs2 = 0;
    for (int i = 0; i < tabla.rowCount(); i++) {
      int tipo = tabla.getInt(i, 0);
      long exento = tabla.getLong(i, 1);
      long bruto = tabla.getLong(i, 2);
      // For taxable types the exento column adds to brutoAfecto and neto+iva adds to bruAfe; for
      // other types they add to brutoExento and bruExe.
      if (facturacion.ent.DocumentType.isTaxable(tipo)) {
        brutoAfecto += exento;
        bruAfe += bruto;
        ndocs1++;
      } else {
        brutoExento += exento;
        bruExe += bruto;
        ndocs2++;
      }
    }
    BigDecimal p20 = CodigoSecuencia.loadPorcIva(sesion);
    // el bruto incluye IVA; se descuenta para obtener el neto
    long netoAfecto = Math.round(bruAfe / (1 + p20.doubleValue() / 100.0));
    long netoExento = Math.round(bruExe / (1 + p20.doubleValue() / 100.0));
    long ivaAfecto = Util.computeIva(netoAfecto, p20);
    long ivaExento = Util.computeIva(netoExento, p20);
    long neto = netoAfecto + netoExento;
    // The total IVA is computed once from the combined net, not added up from the two group
    // values.
    long iva = Util.computeIva(neto, p20);
    // The named values hold the totals. Row 0 is the non-taxable group and row 1 the taxable one,
    // each as count, exento, net and IVA. An empty range still yields both rows, with all values
    // zero.
    reutil.DataTable datos = new reutil.DataTable();
    datos.putValue("neto", neto);
    datos.putValue("exento", brutoAfecto + brutoExento);
    datos.putValue("iva", iva);
    datos.addRow(new Object[] {
      Integer.valueOf(ndocs2),
      Long.valueOf(brutoExento),
      Long.valueOf(netoExento),
      Long.valueOf(ivaExento) });
    datos.addRow(new Object[] {
      Integer.valueOf(ndocs1),
      Long.valueOf(brutoAfecto),
      Long.valueOf(netoAfecto),
      Long.valueOf(ivaAfecto) });
    return datos;
  }

}
