/*
 * Builds the return voucher listing, with optional filters for date range, cost center, warehouse,
 * storekeeper and the person who delivers the goods. One shared WHERE fragment is appended to
 * three UNION ALL branches. The first has single-warehouse vouchers, whose warehouse comes from
 * detail item 1. The second has voided vouchers with blank names and flag 1. The third has
 * multi-warehouse vouchers labelled "- VARIAS -". After loading, "(oficina)" names are blanked,
 * voided amounts are cleared, the count and net total are captioned, and the flag column is
 * dropped.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ReturnVoucherReport {

  public static DataTable buildReturnReport(DbSession conn, int idCentroCosto, DateRange fecha, int idBodega, int idBodeguero, int idEntregador) throws Exception
  {
    String header = "LISTADO DE VALES DE DEVOLUCIÓN";
    DataTable tb = new DataTable(header);

    String sqlWhere = "";
    if (fecha != null) {
      sqlWhere = sqlWhere + "AND a.FechaEmision>='" + DateFormatter.toSql(fecha.start) + "' ";

      sqlWhere = sqlWhere + "AND a.FechaEmision<='" + DateFormatter.toSql(fecha.end) + "' ";

      tb.addParam("Período", fecha+"");
    }
    if (idCentroCosto != -1) {
      sqlWhere = sqlWhere + "AND a.idCentroCosto=" + idCentroCosto + " ";
      tb.addParam("Centro de Costo", CostCenterService.queryNameById(conn, idCentroCosto));
    }
    if (idBodega != -1) {
      // Matches any voucher with a detail line in that warehouse, so multi-warehouse vouchers pass
      // too.
      sqlWhere = sqlWhere + "AND a.Numero IN (SELECT a.nDoc FROM DetalleVD a WHERE a.IdBodega=" + idBodega + ") ";

      tb.addParam("Bodega", BodegaService.cargarNombre(conn, idBodega));
    }

    if (idBodeguero != -1) {
      sqlWhere = sqlWhere + "AND a.IdBodeguero=" + idBodeguero + " ";
      tb.addParam("Bodeguero", EmpleadoDao.queryNombre(conn, idBodeguero));
    }

    if (idEntregador != -1) {
      sqlWhere = sqlWhere + "AND a.IdEntregador=" + idEntregador + " ";
      tb.addParam("Quien Entrega", EmpleadoDao.queryNombre(conn, idEntregador));
    }

    // Eight columns per branch: date, number, warehouse, cost center, storekeeper, deliverer, net
    // plus exempt amount, and the voided flag (column 7). Employee is joined twice, as d and e.
    String sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Nombre AS C_NOMBRE, d.Nombre AS D_NOMBRE, e.Nombre AS E_NOMBRE, a.Neto+a.Exento, 0 FROM DetalleVD x, ValeDevolucion a, Bodega b, CentroCosto c, Empleado d, Empleado e WHERE a.IdCentroCosto=c.Id AND a.IdBodeguero=d.id AND a.idEntregador=e.id AND x.nDoc=a.Numero AND x.IdBodega=b.Id AND x.NItem=1 AND a.BodegaUnica=1 " + sqlWhere +

    "UNION ALL " +
      "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '***  N U L O  ***' AS B_NOMBRE, " + 
      "'' AS C_NOMBRE, '' AS D_NOMBRE, '' AS E_NOMBRE, 0, 1 " + 
      "FROM ValeDevolucion a WHERE a.Anulado=1 " + 
      sqlWhere + 
      "UNION ALL " + 
      "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '- VARIAS -' AS B_NOMBRE, " + 
      "c.Nombre AS C_NOMBRE, d.Nombre AS D_NOMBRE, e.Nombre AS E_NOMBRE, a.Neto+a.Exento, 0 " + 
      "FROM ValeDevolucion a, CentroCosto c, Empleado d, Empleado e " + 
      "WHERE a.IdCentroCosto=c.Id AND a.IdBodeguero=d.id AND a.idEntregador=e.id " + 
      "AND a.BodegaUnica=0 " + 
      sqlWhere;
    tb.load(conn, sql + "ORDER BY A_NUMERO ");

    // Blanks the placeholder name in the storekeeper and deliverer columns.
    tb.replaceInColumn(4, "(oficina)", "");
    tb.replaceInColumn(5, "(oficina)", "");
    // voided vouchers (flag in column 7) show no amount
    for (int i = 0; i < tb.getRowCount(); i++)
      if (((Integer)tb.getValueAt(i, 7)).intValue() == 1) {
        tb.setValueAt(i, 6, (Object) "");
      }
    // The count includes voided rows, which the query loads with a zero amount.
    tb.addParam("Cantidad de Vales", tb.getRowCount());
    tb.addParam("Total Neto", tb.sumColumn(6) );

    // The flag is read in the loop above, so it can only be removed afterwards, leaving seven
    // columns.
    tb.removeColumn(7);
    String[] cols = { "Fecha", "Número", 

      "Bodega", "Obra", "Bodeguero", "Quien Entrega", "$ Neto" };

    tb.setColumnNames(cols);

    // Column 6 is the amount, "$ Neto".
    int[] intCols = { 6 };
    tb.setNumericColumns(intCols);

    return tb;
  }
}
