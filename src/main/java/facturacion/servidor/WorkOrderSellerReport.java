/*
 * Lists work orders by seller, client, issue-date range and state, with voided orders added as
 * placeholder rows through a UNION ALL. Every active filter, including the exclusion of seller id
 * 1, goes into both branches, so voided orders are narrowed by the same criteria. After loading,
 * placeholder rows are found by their empty RUT and have their amounts blanked before the count
 * and totals are added.
 */
package facturacion.servidor;

import facturacion.ent.Cotizacion;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class WorkOrderSellerReport {

    public static DataTable buildReport(DbSession db, int orderBy, int sellerId,
                                            int clientId, DateRange dateRange, int status,
                                            boolean includeSeller1) throws Exception {
        DataTable dt = new DataTable("LISTADO DE ÓRDENES DE TRABAJO");
        String where = "";

        if (sellerId != -1) {
            where += "AND a.IdVendedor=" + sellerId + " ";
            String sellerName = EmpleadoDao.queryNombre(db, sellerId);
            dt.addSummary("Vendedor", sellerName);
        }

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

        // The summary label comes from Cotizacion.estados indexed by the status code, so the code
        // must be a valid index there.
        if (status != -1) {
            where += "AND a.Estado=" + status + " ";
            dt.addSummary("Estado", Cotizacion.estados[status]);
        }

        if (includeSeller1 == false) {
            where += "AND a.IdVendedor<>1 ";
            dt.addSummary("Filtro", "Sin incluir oficina como vendedor");
        }

        // UNION ALL para incluir nulas
        String sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut AS B_RUT, "
                   + "a.Monto, c.Nombre AS C_NOMBRE, a.Exento+a.Neto, a.fechaInicio AS A_FECHAINICIO, a.fechaEntrega AS A_FECHAENTREGA "
                   + "FROM OrdenTrabajo a, Cliente b, Empleado c "
                   + "WHERE a.IdCliente=b.id AND a.IdVendedor=c.id "
                   + where
                   + "UNION ALL "
                   + "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '***  N U L A  ***' AS B_NOMBRE, "
                   + "'' AS B_RUT, 0, '' AS C_NOMBRE, 0, null AS A_FECHAINICIO, null AS A_FECHAENTREGA "
                   + "FROM OrdenTrabajo a WHERE a.Anulada=1 "
                   + where;

        // orderBy 0 sorts by number, 1 by seller name and 2 by client name and RUT; other values
        // add no ORDER BY.
        if (orderBy == 0) {
            sql += "ORDER BY A_NUMERO ";
        } else if (orderBy == 1) {
            sql += "ORDER BY C_NOMBRE, A_NUMERO ";
        } else if (orderBy == 2) {
            sql += "ORDER BY B_NOMBRE, B_RUT, A_NUMERO ";
        }

        dt.load(db, sql);

        // The voided branch puts an empty string in column 3 (B_RUT), which is how a placeholder
        // row is recognised; its Monto (4) and Exento+Neto (6) are then cleared.
        for (int i = 0; i < dt.rowCount(); i++) {
            String rut = "" + dt.getValue(i, 3);
            if (rut.length() == 0) {
                // Nula: limpiar montos
                dt.setCell(i, 4, "");  // monto
                dt.setCell(i, 6, "");  // neto
            }
        }

        // Sums are taken after the clearing above, over column 6 for net plus exempt and column 4
        // for the amount.
        dt.addSummary("Cantidad de O.T.", dt.rowCount());
        dt.addSummary("Total Neto+Exento", dt.columnSum(6));
        dt.addSummary("Total Montos", dt.columnSum(4));

        dt.setRightAligned(6);
        dt.setHeaders(new String[]{"Fecha", "Número", "Cliente", "RUT",
                                       "Monto", "Vendedor", "Fecha Inicio", "Fecha Entrega"});
        dt.setNumericColumns(new int[]{4});
        return dt;
    }

}
