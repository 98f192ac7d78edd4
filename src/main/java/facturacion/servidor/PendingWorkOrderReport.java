/*
 * Builds the report of work orders still in the EMITIDA or ACEPTADA state, optionally narrowed to
 * one client and an issue-date range. Each active filter adds an SQL fragment and a summary line;
 * then the rows are loaded, each numeric state is swapped for its name, and totals and headers are
 * set last.
 */
package facturacion.servidor;

import facturacion.ent.WorkOrder;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class PendingWorkOrderReport {

    public static DataTable buildReport(DbSession db, int orderBy, int clientId, DateRange dateRange) throws Exception {
        DataTable dt = new DataTable("LISTADO DE ÓRDENES DE TRABAJO PENDIENTES");
        String where = "";

        // Every fragment starts with AND and ends with a space so it can follow the join condition
        // directly; a clientId of -1 means no client filter.
        if (clientId != -1) {
            where += "AND a.IdCliente=" + clientId + " ";
            String clientName = ClienteServicio.consultarNombre(db, clientId);
            dt.addSummary("Cliente", clientName);
        }

        if (dateRange != null) {
            where += "AND a.FechaEmision>='" + DateFormatter.format(dateRange.start) + "' ";
            where += "AND a.FechaEmision<='" + DateFormatter.format(dateRange.end) + "' ";
            dt.addSummary("Período", "" + dateRange);
        }

        // Filter only EMITIDA and ACEPTADA
        where += "AND (a.Estado=" + WorkOrder.EMITIDA + " OR "
              +  "a.Estado=" + WorkOrder.ACEPTADA + ") ";

        String sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, "
                   + "a.Neto, a.Iva, a.Monto, a.Estado "
                   + "FROM OrdenTrabajoOrv a, Cliente b "
                   + "WHERE a.idCliente=b.id "
                   + where;

        if (orderBy == 0) {
            sql += "ORDER BY A_NUMERO";
        } else {
            sql += "ORDER BY B_NOMBRE, A_NUMERO";
        }

        dt.load(db, sql);
        int cntEmitidas = 0;
        int cntAceptadas = 0;

        // Column 7 holds the code from a.Estado; it is replaced in place by
        // WorkOrder.estadosNombre[code], so each code must be a valid index into that array.
        for (int i = 0; i < dt.rowCount(); i++) {
            int estado = (Integer) dt.getValue(i, 7);
            dt.setCell(i, 7, WorkOrder.estadosNombre[estado]);
            if (estado == WorkOrder.EMITIDA) {
                cntEmitidas++;
            } else {
                cntAceptadas++;
            }
        }

        // Columns 4, 5 and 6 are a.Neto, a.Iva and a.Monto in SELECT order, so these summaries
        // total net, tax and gross.
        dt.addSummary("Cantidad de órdenes de trabajo", dt.rowCount());
        dt.addSummary("Neto", dt.columnSum(4));
        dt.addSummary("IVA", dt.columnSum(5));
        dt.addSummary("Total", dt.columnSum(6));

        dt.setHeaders(new String[]{"Fecha", "Número", "Cliente", "RUT", "Neto", "IVA", "Total", "Estado"});
        dt.setNumericColumns(new int[]{4, 5, 6});
        return dt;
    }

}
