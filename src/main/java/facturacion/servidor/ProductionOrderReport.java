/*
 * Lists production orders with their work, raw-material and output warehouses, manager and state,
 * optionally filtered by issue date, by each warehouse and by state. One WHERE fragment is built,
 * with a summary line per active filter, and pasted into all three branches of a UNION ALL: orders
 * with a manager, orders whose manager is null (shown with an empty name), and voided orders shown
 * as placeholder rows. After loading, each row's state column is rewritten as text.
 */
package facturacion.servidor;

import facturacion.ent.OrderStatus;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ProductionOrderReport {

    public static DataTable buildReport(DbSession db, int orderBy, DateRange dateRange,
                                            int wsId, int mpId, int fgId, int estado) throws Exception {

        DataTable dt = new DataTable("LISTADO DE ÓRDENES DE PRODUCCIÓN");
        // Each fragment ends with a space because the string is pasted directly before UNION ALL
        // and before ORDER BY.
        String where = "";

        if (dateRange != null) {
            where += "AND a.FechaEmision>='" + DateFormatter.format(dateRange.start) + "' ";
            where += "AND a.FechaEmision<='" + DateFormatter.format(dateRange.end) + "' ";
            dt.addSummary("Período", "" + dateRange);
        }

        if (wsId != -1) {
            where += "AND a.idBodegaTrabajo=" + wsId + " ";
            String wsName = BodegaService.cargarNombre(db, wsId);
            dt.addSummary("Bodega Trabajo", wsName);
        }

        if (mpId != -1) {
            where += "AND a.idBodegaMP=" + mpId + " ";
            String mpName = BodegaService.cargarNombre(db, mpId);
            dt.addSummary("Bodega Mat.Primas", mpName);
        }

        if (fgId != -1) {
            where += "AND a.idBodegaProduccion=" + fgId + " ";
            String fgName = BodegaService.cargarNombre(db, fgId);
            dt.addSummary("Bodega Producción", fgName);
        }

        // This fragment also requires Anulada=0; the voided branch receives the same fragment and
        // demands Anulada=1, so no placeholder rows appear once a state is chosen.
        if (estado != -1) {
            where += "AND a.Estado=" + estado + " AND a.Anulada=0 ";
            dt.addSummary("Estado", OrderStatus.filterNames[estado]);
        }

        // UNION ALL para incluir nulas
        String sql = "SELECT a.fechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre, c.Nombre, "
                   + "d.Nombre, e.Nombre, a.Estado FROM OrdenProduccion a, Bodega b, Bodega c, "
                   + "Bodega d, Empleado e WHERE a.IdBodegaTrabajo=b.Id AND a.IdBodegaMP=c.Id "
                   + "AND a.IdBodegaProduccion=d.Id "
                   + " AND a.IdEncargado=e.id "
                   + where
                   + "UNION ALL "
                   + "SELECT a.fechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre, "
                   + "c.Nombre, d.Nombre, '', a.Estado "
                   + "FROM OrdenProduccion a, Bodega b, Bodega c, Bodega d "
                   + "WHERE a.IdBodegaTrabajo=b.Id AND a.IdBodegaMP=c.Id AND a.IdBodegaProduccion=d.Id "
                   + " AND a.IdEncargado IS NULL "
                   + where
                   + "UNION ALL "
                   + "SELECT a.fechaEmision AS A_FECHA, a.Numero AS A_NUMERO, '**  N U L A  **', "
                   + "'', '', '', 0 "
                   + "FROM OrdenProduccion a WHERE a.Anulada=1 "
                   + where;

        // Only orderBy 0 sorts, by number; any other value adds no ORDER BY, so row order is left
        // to the database.
        if (orderBy == 0) {
            sql += "ORDER BY A_NUMERO ";
        }

        dt.load(db, sql);
        // The voided branch returns empty strings in its fourth to sixth columns and 0 as state,
        // so an empty column 3 marks a placeholder row whose manager and state are blanked; other
        // rows get OrderStatus.displayNames[code] in column 6.
        for (int i = 0; i < dt.rowCount(); i++) {
            String nombreEmp = "" + dt.getValue(i, 3);
            if (nombreEmp.length() == 0) {
                // Nula: vaciar datos
                dt.setCell(i, 5, "");
                dt.setCell(i, 6, "");
            } else {
                int estadoRecord = (Integer) dt.getValue(i, 6);
                dt.setCell(i, 6, OrderStatus.displayNames[estadoRecord]);
            }
        }

        dt.addSummary("Cantidad de Órdenes", dt.rowCount());
        String[] headers = {"Fecha", "Número", "Bod. Trabajo", "Bod. Mat.Primas",
                            "Bod. Producción", "Encargado", "Estado"};

        dt.setHeaders(headers);
        dt.setNumericColumns(new int[]{5});
        return dt;
    }

}
