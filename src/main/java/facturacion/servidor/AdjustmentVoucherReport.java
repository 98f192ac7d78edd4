/*
 * Builds the inventory adjustment voucher listing, with optional filters for date range,
 * warehouse, storekeeper and "with detail only". Each active filter appends an AND clause to one
 * shared WHERE fragment and records a caption on the table. That fragment is repeated in all three
 * UNION ALL branches: single-warehouse vouchers, vouchers without a single warehouse labelled "-
 * VARIAS -", and voided vouchers. After loading, the voucher count is recorded and the voided-flag
 * column is dropped before the columns are named.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class AdjustmentVoucherReport {

  public static DataTable buildAdjustmentReport(DbSession conn, DateRange fecha, int idBodega, int idBodeguero, boolean soloDetalle) throws Exception
  {
    String header = "LISTADO DE VALES DE AJUSTE DE INVENTARIO";
    DataTable tb = new DataTable(header);

    String sqlWhere = "";
    if (fecha != null) {
      sqlWhere = sqlWhere + "AND a.FechaEmision>='" + DateFormatter.toSql(fecha.start) + "' ";

      sqlWhere = sqlWhere + "AND a.FechaEmision<='" + DateFormatter.toSql(fecha.end) + "' ";

      tb.addParam("Período", fecha+"");
    }
    // -1 means no warehouse filter. A voucher matches if its single warehouse is the given one or
    // if any of its detail lines uses it, so multi-warehouse vouchers are caught too.
    if (idBodega != -1) {
      sqlWhere = sqlWhere + "AND (a.idBodegaUnica=" + idBodega + " OR a.numero IN (SELECT nDoc FROM DetalleVA WHERE idBodega=" + idBodega + ")) ";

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

    // Every branch yields five columns in the same order: date, number, warehouse label, title and
    // a flag that is 1 only in the voided branch. Here a NULL Anulado counts as not voided.
    String sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, a.titulo, 0 FROM ValeAjuste a, Bodega b WHERE a.IdBodegaUnica=b.Id AND (a.Anulado IS NULL OR a.Anulado<>1) " + sqlWhere +

    "UNION ALL " +
      "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '- VARIAS -' AS B_NOMBRE, " + 
      "a.titulo, 0 " + 
      "FROM ValeAjuste a  " + 
      "WHERE a.IdBodegaUnica IS NULL AND (a.Anulado IS NULL OR a.Anulado<>1) " + 
      sqlWhere + 
      "UNION ALL " + 
      "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '***  N U L O  ***' AS B_NOMBRE, " + 
      "'', 1 " + 
      "FROM ValeAjuste a WHERE a.Anulado=1 " + 
      sqlWhere;

    // Rows from all three branches are interleaved by voucher number.
    tb.load(conn, sql + "ORDER BY A_NUMERO ");

    // The count covers every loaded row, voided ones included.
    tb.addParam("Cantidad de Vales", tb.getRowCount() );

    // drop the voided flag column
    tb.removeColumn(4);
    // Four names match the columns left after removing the flag.
    String[] cols = { "Fecha", "Número", 

      "Bodega", "Título" };

    tb.setColumnNames(cols);

    return tb;
  }
}
