/*
 * Lists work orders for an optional client, issue-date range and state, with voided orders added
 * as placeholder rows through a UNION ALL whose last column is 0 for ordinary rows and 1 for
 * voided ones. After loading, that flag decides whether a row's state shows ANUL or its name, and
 * non-voided rows are tallied per state for the summary lines.
 */
package facturacion.servidor;

import facturacion.ent.WorkOrder;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class WorkOrderListReport {

    public static DataTable buildReport(DbSession db, int orderBy, int clientId, DateRange dateRange, int status) throws Exception {
        DataTable dt = new DataTable("LISTADO DE ÓRDENES DE TRABAJO");
        String where = "";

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

        // The voided branch keeps a.Estado and receives this fragment too, so a voided order is
        // listed only when its stored state matches.
        if (status != -1) {
            where += "AND a.Estado=" + status + " ";
            dt.addSummary("Estado", WorkOrder.estadosFiltro[status]);
        }

        // UNION ALL para incluir nulas
        String sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, "
                   + "a.Neto, a.Iva, a.Monto, a.Estado, 0 "
                   + "FROM OrdenTrabajoOrv a, Cliente b "
                   + "WHERE a.IdCliente=b.id "
                   + where
                   + "UNION ALL "
                   + "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '***  N U L A  ***' AS B_NOMBRE, "
                   + "'', 0, 0, 0, a.Estado, 1 "
                   + "FROM OrdenTrabajoOrv a WHERE a.Anulada=1 "
                   + where;

        // Only orderBy 0 adds a sort, by number; otherwise row order is left to the database.
        if (orderBy == 0) {
            sql += "ORDER BY A_NUMERO ";
        }

        dt.load(db, sql);
        int cntEmitidas = 0;
        int cntAceptadas = 0;
        int cntFacturadas = 0;
        int cntRechazadas = 0;
        int cntOther = 0;

        for (int i = 0; i < dt.rowCount(); i++) {
            int esAnulada = (Integer) dt.getValue(i, 8);
            if (esAnulada == 1) {
                // Nula: marcar como anulada
                dt.setCell(i, 7, "ANUL");
            } else {
                // Codes other than the four named states go to cntOther; for example three
                // emitted, one invoiced and one voided row give a count of 5, with 3 emitted, 1
                // invoiced and 0 in the rest.
                int estado = (Integer) dt.getValue(i, 7);
                dt.setCell(i, 7, WorkOrder.estadosNombre[estado]);
                if (estado == WorkOrder.EMITIDA) {
                    cntEmitidas++;
                } else if (estado == WorkOrder.ACEPTADA) {
                    cntAceptadas++;
                } else if (estado == WorkOrder.FACTURADA) {
                    cntFacturadas++;
                } else if (estado == WorkOrder.RECHAZADA) {
                    cntRechazadas++;
                } else {
                    cntOther++;
                }
            }
        }

        dt.addSummary("Cantidad de órdenes de trabajo", dt.rowCount());
        // Voided rows carry 0 in columns 4 to 6, so they add nothing to the net, tax and total
        // sums.
        dt.addSummary("Neto", dt.columnSum(4));
        dt.addSummary("IVA", dt.columnSum(5));
        dt.addSummary("Total", dt.columnSum(6));
        dt.addSummary("Órdenes recién emitidas", cntEmitidas);
        dt.addSummary("Órdenes aceptadas por facturar", cntAceptadas);
        dt.addSummary("Órdenes facturadas", cntFacturadas);
        dt.addSummary("Órdenes rechazadas", cntRechazadas);
        dt.addSummary("Órdenes no facturables", cntOther);

        dt.setRightAligned(8);
        dt.setHeaders(new String[]{"Fecha", "Número", "Cliente", "RUT", "Neto", "IVA", "Total", "Estado"});
        dt.setNumericColumns(new int[]{4, 5, 6});
        return dt;
    }

}
