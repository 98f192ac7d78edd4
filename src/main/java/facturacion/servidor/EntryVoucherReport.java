/*
 * Builds the entry voucher listing, with optional filters for date range, warehouse, storekeeper
 * and "with detail only". All of them are held in one WHERE fragment shared by three UNION ALL
 * branches: single-warehouse vouchers, vouchers without a single warehouse labelled "- VARIAS -",
 * and voided vouchers flagged 1. Amounts are blanked on voided rows. The total and the amount
 * column appear only when Configuracion.showAmounts is set.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class EntryVoucherReport {

  public static DataTable buildEntryReport(DbSession conn, DateRange fecha, int idBodega, int idBodeguero, boolean soloDetalle) throws Exception
  {
    String header = "LISTADO DE VALES DE ENTRADA";
    DataTable tb = new DataTable(header);

    String sqlWhere = "";
    if (fecha != null) {
      sqlWhere = sqlWhere + "AND a.FechaEmision>='" + DateFormatter.toSql(fecha.start) + "' ";

      sqlWhere = sqlWhere + "AND a.FechaEmision<='" + DateFormatter.toSql(fecha.end) + "' ";

      tb.addParam("Período", fecha+"");
    }
    // Matches the single warehouse or any detail line in it.
    if (idBodega != -1) {
      sqlWhere = sqlWhere + "AND (a.idBodegaUnica=" + idBodega + " OR a.numero IN (SELECT nDoc FROM DetalleVE WHERE idBodega=" + idBodega + ")) ";

      tb.addParam("Bodega", BodegaService.cargarNombre(conn, idBodega));
    }

    if (idBodeguero != -1) {
      sqlWhere = sqlWhere + "AND a.IdBodeguero=" + idBodeguero + " ";
      tb.addParam("Bodeguero", EmpleadoDao.queryNombre(conn, idBodeguero));
    }

    if (soloDetalle) {
      sqlWhere = sqlWhere + "AND a.nItems>0 ";
      tb.addParam("filtro", "sólo vales c/detalle");
    }

    // Six columns: date, number, warehouse, title, MontoNEX amount and the voided flag. Active
    // branches require Anulado=0.
    String sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, a.Titulo, a.MontoNEX, 0 FROM ValeEntrada a, Bodega b WHERE a.IdBodegaUnica=b.Id AND a.Anulado=0 " + sqlWhere +

    "UNION ALL " +
      "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '- VARIAS -' AS B_NOMBRE, " + 
      "a.Titulo, a.MontoNEX, 0 " + 
      "FROM ValeEntrada a " + 
      "WHERE a.IdBodegaUnica IS NULL AND a.Anulado=0 " + 
      sqlWhere + 
      "UNION ALL " + 
      "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '***  N U L O  ***' AS B_NOMBRE, " + 
      "'', 0, 1 " + 
      "FROM ValeEntrada a WHERE a.Anulado=1 " + 
      sqlWhere;

    tb.load(conn, sql + "ORDER BY A_NUMERO ");

    // voided vouchers (flag in column 5) show no amount
    for (int i = 0; i < tb.getRowCount(); i++) {
      if (((Integer)tb.getValueAt(i, 5)).intValue() == 1)
        tb.setValueAt(i, 4, (Object) "");
    }
    tb.addParam("Cantidad de Vales", tb.getRowCount());
    // When amounts are off, the total is omitted and column 4 is hidden below, but it is still
    // loaded.
    if (Configuracion.showAmounts) {
      tb.addParam("Total (s/IVA) $", tb.sumColumn(4) );
    }
    // After the flag column goes, column 4 is the amount.
    tb.removeColumn(5);
    String[] cols = { "Fecha", "Número", 

      "Bodega", "Título", "$ (s/IVA)" };

    tb.setColumnNames(cols);

    int[] intCols = { 4 };
    tb.setNumericColumns(intCols);
    if (!Configuracion.showAmounts) {
      tb.setColumnHidden(4, true);
    }
    return tb;
  }
}
