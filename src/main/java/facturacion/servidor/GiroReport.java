/*
 * Builds the transfer (Giro) listing: the optional account and period filters are collected first,
 * then wrapped into a SELECT joining Giro with its own account and bank, loaded and labelled.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class GiroReport {

  /**
   * idcuenta -1 and a null range skip their filters; only header 0 adds an ORDER BY.
   */
  public static DataTable buildGiroReport(DbSession ses, int header, int idcuenta, DateRange range) throws Exception {
    DataTable table = new DataTable("LISTADO DE GIROS");

    String sql = "";

    if (idcuenta != -1) {
      sql += "AND b.Id=" + idcuenta + " ";
      table.addFilter("Cuenta", OwnAccountDao.buildDisplayName(ses, idcuenta));
    }

    if (range != null) {
      sql += "AND a.Fecha>='" + DateFormatter.format(range.start) + "' ";
      sql += "AND a.Fecha<='" + DateFormatter.format(range.end) + "' ";
      table.addFilter("Período", range + "");
    }

    // sql is reused, so the filter clauses collected above end up after the WHERE of the full
    // query.
    sql = "SELECT a.Id AS A_ID, a.nBoleta, a.Fecha AS A_FECHA, c.Nombre, b.numero, " +
        "a.monto, a.obs " +
        "FROM Giro a, CuentaPropia b, Banco c " +
        "WHERE a.IdCuenta=b.id AND b.idBanco=c.id " +
        sql + " ";

    if (header == 0)
      sql += "ORDER BY A_FECHA, A_ID ";

    table.load(ses, sql);
    // Once column 0 becomes the key, the six headers line up with the rest: index 0 is the slip
    // number, where 0 is shown blank, and index 4 is the amount summed for the total.
    table.setKeyColumn(0, "id");
    table.replaceValue(0, "0", "");

    table.addFilter("Monto Total", table.sumColumn(4));

    table.setHeaders(new String[]{"N°Boleta", "Fecha", "Banco", "N°Cuenta", "Monto", "Obs"});
    table.setNumericColumns(new int[]{4});
    return table;
  }


}
