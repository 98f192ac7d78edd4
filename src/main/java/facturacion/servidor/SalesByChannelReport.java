/*
 * Sums sales amounts by sales channel name over FacturaV, FacturaCV and BoletaV headers in one
 * grouped query. Optional period, client, client type and seller filters apply to each of the
 * three SELECTs. The amount is neto plus exento unless MONTO_BRUTO selects the document's monto,
 * and the single total is added as a summary.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class SalesByChannelReport {
    public static DataTable buildSalesByChannelReport(DbSession dbSession, int orden, int idCliente, int idTipo, DateRange dateRange, int idVendedor, int tipoMonto) throws Exception {
        DataTable dataTable = new DataTable("VENTAS POR CANAL DE VENTA (no toma en cuenta N.Crédito/Débito)");
        String where = "";
        // Each filter is built once and appended to all three SELECTs; both range ends are
        // inclusive.
        if (dateRange != null) {
            where = (where + "AND a.FechaEmision>='" + DateFormatter.toSqlDate(dateRange.start) + "' ") + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(dateRange.end) + "' ";
            dataTable.addParameter("Período", "" + dateRange);
        }
        if (idCliente != -1) {
            where += "AND a.IdCliente=" + idCliente + " ";
            dataTable.addParameter("Cliente", ClienteServicio.consultarNombre(dbSession, idCliente));
        }
        // Restricts to clients of the given type through the Cliente table.
        if (idTipo != -1) {
            where += "AND a.IdCliente IN (SELECT id FROM Cliente WHERE idTipo=" + idTipo + ") ";
            dataTable.addParameter("Cliente", ClienteServicio.consultarNombre(dbSession, idCliente));
        }
        if (idVendedor != -1) {
            where += "AND a.IdVendedor=" + idVendedor + " ";
            dataTable.addParameter("Vendedor", EmpleadoDao.queryNombre(dbSession, idVendedor));
        }
        String montoExpr = "a.neto+a.exento";
        if (tipoMonto == DocumentType.MONTO_BRUTO) {
            montoExpr = "a.monto";
        }
        // Headers are inner-joined to CanalVenta, so channels with no matching documents do not
        // appear. Grouping by name merges channels that share a name.
        String sqlFacturas = "SELECT B_NOMBRE, SUM (PLATA) AS Monto FROM (SELECT b.nombre AS B_NOMBRE, (" + montoExpr + ") AS PLATA " + "FROM FacturaV a, CanalVenta b " + "WHERE a.idCanalVenta=b.id " + where + " " + "UNION ALL ";
        String sqlUnion = sqlFacturas + "SELECT b.nombre AS B_NOMBRE, (" + montoExpr + ") AS PLATA " + "FROM FacturaCV a, CanalVenta b " + "WHERE a.idCanalVenta=b.id " + where + " " + "UNION ALL " + "SELECT b.nombre AS B_NOMBRE, (" + montoExpr + ") AS PLATA " + "FROM BoletaV a, CanalVenta b " + "WHERE a.idCanalVenta=b.id " + where + ") ";
        String sql = sqlUnion + "GROUP BY B_NOMBRE ";
        // orden 0 sorts by channel name and 1 by summed amount descending; any other value leaves
        // the result unordered.
        if (orden == 0) {
            sql = sql + "ORDER BY B_NOMBRE";
        } else if (orden == 1) {
            sql = sql + "ORDER BY Monto DESC";
        }
        dataTable.loadQuery(dbSession, sql);
        dataTable.setNumericColumn(1);
        long total = dataTable.sumLong(1);
        // Only MONTO_NETO gets the Neto+Exento label and title; any other tipoMonto is labelled
        // Monto.
        if (tipoMonto == DocumentType.MONTO_NETO) {
            dataTable.addLongSummary("Neto+Exento", total);
            dataTable.setColumnTitles(new String[]{"Canal de Venta", "Neto+Exento"});
        } else {
            dataTable.addLongSummary("Monto", total);
            dataTable.setColumnTitles(new String[]{"Canal de Venta", "Monto"});
        }
        dataTable.setTotalColumns(new int[]{1});
        return dataTable;
    }
}
