/*
 * Builds a table of sales by issue day, with one column per document type, optionally limited to a
 * date range and a branch. All sale documents are read in one date-ordered query. Consecutive rows
 * with the same date are folded into one result row by adding each amount to its type's column,
 * and the column totals are stored as named values.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;

public class VentasPorDiaReport {

  public static DataTable buildVentasPorDiaTipo(DbSession D, int tipoDoc, DateRange dr, int idSucursal, int tipoPrecios) throws Exception {
    DataTable RT = new DataTable("TOTAL VENTAS POR DÍA Y TIPO DOCUMENTO");
    String sSucursal = "";
    if(dr != null) {
      sSucursal += "AND fechaEmision>='" + dr.start.toSqlString() + "' AND fechaEmision<='"
          + dr.end.toSqlString() + "' ";
      RT.put("Período", dr.toString());
    }
    if(idSucursal != -1) {
      sSucursal += "AND idSucursal=" + idSucursal + " ";
      RT.put("Sucursal", SucursalDao.loadNombreSucursal(D, idSucursal));
    }
    if(tipoPrecios == DocumentType.NETOS) RT.put("tipo precios", "netos");
    else RT.put("tipo precios", "brutos");
    // Each filter piece starts with "AND ", so dropping the first four characters and prefixing
    // WHERE yields a valid clause.
    if(sSucursal.length() > 0) sSucursal = "WHERE " + sSucursal.substring(4);
    String sql = "";
    sql += "SELECT a.fechaEmision AS A_FECHA, a.tipo, a.neto+a.exento, a.monto FROM BoletaV a " + sSucursal + "UNION ALL ";
    sql += "SELECT a.fechaEmision AS A_FECHA, a.tipo, a.neto+a.exento, a.monto FROM FacturaV a " + sSucursal + "UNION ALL ";
    sql += "SELECT a.fechaEmision AS A_FECHA, a.tipo, a.neto+a.exento, a.monto FROM FacturaCV a " + sSucursal + "UNION ALL ";
    // Credit notes are negated so they reduce the day's totals.
    sql += "SELECT a.fechaEmision AS A_FECHA, a.tipo, -a.neto-a.exento, -a.monto FROM NotaCV a " + sSucursal + "UNION ALL ";
    sql += "SELECT a.fechaEmision AS A_FECHA, a.tipo, a.neto+a.exento, a.monto FROM NotaDV a " + sSucursal + "ORDER BY A_FECHA ";
    DataTable T = new DataTable();
    T.fill(D, sql);
    RT.setHeaders(new String[] {"Día", "F.", "F.EL.", "F.EXE", "F.EXE.EL.", "F.EXP", "F.EXP.EL.", "B.",
        "B.EL.", "B.EXE.", "B.EXE.EL.", "N.C.", "N.C.EL.", "N.D.", "N.D.EL.", "F.CO.", "F.CO.E", "Total"});
    // Rows are sorted by date, so the inner loop gathers every row of the current date; setting i
    // = j - 1 makes the outer i++ land on the next date. Rows d1, d1, d2 fill the first result row
    // from rows 0 and 1, then start the next at row 2.
    for(int i = 0; i < T.size(); i++) {
      DateValue fecha = T.getDate(i, 0);
      RT.addRowValues(new Object[] {fecha, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
      int j;
      for(j = i; j < T.size(); j++) {
        if(T.getDate(j, 0).compareTo(fecha) != 0) break;
        int tipo = T.getInt(j, 1);
        long total = T.getLong(j, 2);
        // Net-plus-exempt is used unless tipoPrecios is MONTO, which takes the gross monto.
        if(tipoPrecios == DocumentType.MONTO) total = T.getLong(j, 3);
        // column index of each document type in the result table
        int[] cols = {0, DocumentType.FACTURA, DocumentType.FACTURA_ELEC, DocumentType.FACTURA_EXENTA, DocumentType.FACTURA_EXENTA_ELEC,
            DocumentType.FACTURA_EXPORT, DocumentType.FACTURA_EXPORT_ELEC, DocumentType.BOLETA, DocumentType.BOLETA_ELEC, DocumentType.BOLETA_EXENTA,
            DocumentType.BOLETA_EXENTA_ELEC, DocumentType.NOTA_CREDITO, DocumentType.NOTA_CREDITO_ELEC, DocumentType.NOTA_DEBITO, DocumentType.NOTA_DEBITO_ELEC,
            DocumentType.FACTURA_COMPRA, DocumentType.FACTURA_COMPRA_ELEC};
        // The index k where cols[k] equals the document type is the result column it accumulates
        // into.
        int col = -1;
        for(int k = 0; k < cols.length; k++)
          if(cols[k] == tipo) { col = k; break; }
        long total2 = RT.getLong(RT.size() - 1, col) + total;
        RT.setValue(RT.size() - 1, col, total2);
      }
      i = j - 1;
    }
    // Column 17 is never written in the loop; mergeColumns is called with columns 1 through 16 and
    // target 17 to produce the total.
    RT.mergeColumns(1, 16, 17);
    long t_f = RT.total(1), t_fe = RT.total(2);
    long t_fex = RT.total(3), t_fexel = RT.total(4), t_fexp = RT.total(5), t_fexpel = RT.total(6);
    long t_b = RT.total(7), t_bel = RT.total(8), t_bex = RT.total(9), t_bexel = RT.total(10);
    long t_nc = RT.total(11), t_ncel = RT.total(12), t_nd = RT.total(13), t_ndel = RT.total(14);
    long t_fco = RT.total(15), t_fcoe = RT.total(16), t_g = RT.total(17);
    RT.put("$ Facturas", t_f);
    RT.put("$ Facturas Elec.", t_fe);
    RT.put("$ Facturas Exentas", t_fex);
    RT.put("$ Facturas Exentas Elec.", t_fexel);
    RT.put("$ Facturas Export.", t_fexp);
    RT.put("$ Facturas Export. Elec.", t_fexpel);
    RT.put("$ Boletas", t_b);
    RT.put("$ Boletas Elec.", t_bel);
    RT.put("$ Boletas Exentas", t_bex);
    RT.put("$ Boletas Exentas Elec.", t_bexel);
    RT.put("$ N.Crédito", t_nc);
    RT.put("$ N.Crédito Elec.", t_ncel);
    RT.put("$ N.Débito", t_nd);
    RT.put("$ N.Débito Elec.", t_ndel);
    RT.put("$ Facturas-de-Compra", t_fco);
    RT.put("$ Facturas-de-Compra Elec.", t_fcoe);
    RT.put("Total General", t_g);
    RT.setColumnOrder(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
    // Unless detail display is configured, columns 5 and 6 (export invoices) are hidden.
    if(!Configuracion.mostrarDetalle) {
      RT.setHidden(6, true);
      RT.setHidden(5, true);
    }
    return RT;
  }
}
