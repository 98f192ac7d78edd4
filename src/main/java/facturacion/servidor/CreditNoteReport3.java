/*
 * Builds a report table of credit-note requests from SolicitudNCV. A join to Cliente supplies the
 * name and RUT, and a second select, joined with UNION ALL, lists annulled requests with a "NULA"
 * placeholder and zero amounts. Optional filters become one SQL fragment that is appended to both
 * branches and also echoed as report parameters. The table is then queried, its codes are turned
 * into labels row by row, Monto is totalled, the helper columns are removed and headers are set.
 * Column positions shift as the id column is set and as columns are removed, so these steps must
 * stay in this order.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * LISTADO DE SOLICITUDES DE NOTAS DE CRÉDITO.
 */
public class CreditNoteReport3 {
    /**
     * Passing -1 for an id, or null for period or registradorUserId, skips that filter. orderBy 0
     * sorts by number and 1 by RUT then number; any other value adds no ORDER BY.
     */
    public static DataTable buildCreditNoteList(final DbSession db, final int orderBy, final int clientId, final DateRange period, final int branchId, final int sellerId, final String registradorUserId) throws Exception {
        final DataTable dt = new DataTable("LISTADO DE SOLICITUDES DE NOTAS DE CR\u00c9DITO");
        // The fragment may only reference alias a, because it is also appended to the second
        // branch, which has no Cliente table; for example branchId 3 alone yields "AND
        // a.idSucursal=3 " in both branches.
        String where = "";
        if (branchId != -1) {
            where = where + "AND a.idSucursal=" + branchId + " ";
            dt.addParam("Sucursal", SucursalDao.loadNombreSucursal(db, branchId));
        }
        if (clientId != -1) {
            where = where + "AND a.IdCliente=" + clientId + " ";
            dt.addParam("Cliente", ClienteServicio.consultarNombre(db, clientId));
        }
        if (sellerId != -1) {
            where = where + "AND a.IdVendedor=" + sellerId + " ";
            dt.addParam("Vendedor", EmpleadoDao.queryNombre(db, sellerId));
        }
        if (period != null) {
            where = where + "AND a.FechaEmision>='" + DateFormatter.format(period.start) + "' ";
            where = where + "AND a.FechaEmision<='" + DateFormatter.format(period.end) + "' ";
            dt.addParam("Per\u00edodo Emisi\u00f3n", "" + period);
        }
        if (registradorUserId != null) {
            // Single quotes are doubled so the id cannot break out of the SQL literal.
            where = where + "AND a.idUsuarioAgregador='" + registradorUserId.replace("'", "''") + "' ";
            dt.addParam("Usuario(registrador)", UserRemoteService.loadUserName(db, registradorUserId));
        }
        String sql = "SELECT a.modalidad, a.fechaEmision, a.tipo, a.numero AS A_NUMERO, b.nombre AS A_NOMBRE, b.rut AS B_RUT, a.exento, a.neto, a.iva, a.impAdic, a.monto, a.anulada, a.estadoSolicitudNC, a.numeroNC, a.tipoNC FROM SolicitudNCV a, Cliente b WHERE a.idCliente=b.id " + where + "UNION ALL " + "SELECT a.modalidad, a.fechaEmision, a.tipo, a.numero AS A_NUMERO, '**  N U L A  **' AS A_NOMBRE, '' AS B_RUT, " + "0, 0, 0, 0, 0, " + "1, 0, NULL, NULL " + "FROM SolicitudNCV a WHERE a.anulada=1 " + where;
        if (orderBy == 0) {
            sql += "ORDER BY A_NUMERO ";
        }
        else if (orderBy == 1) {
            sql += "ORDER BY B_RUT, A_NUMERO ";
        }
        dt.query(db, sql);
        // Once tipo is taken out as the id column, the indexes are 0 modalidad, 1 fecha, 2 number,
        // 3 name, 4 RUT, 5-9 amounts, 10 anulada, 11 state, 12 numeroNC and 13 tipoNC; the loop
        // relies on these.
        dt.setIdColumn(2, "tipo");
        for (int i = 0; i < dt.rowCount(); ++i) {
            // Column 0 holds the modalidad code: the four known codes become short labels and any
            // other value becomes "F.E.".
            final int dteType = dt.getInt(i, 0);
            if (dteType == TaxDocument.ANULACION) {
                dt.setValue(i, 0, "ANU");
            }
            else if (dteType == TaxDocument.DEVOLUCION) {
                dt.setValue(i, 0, "DEV");
            }
            else if (dteType == TaxDocument.CANTIDAD) {
                dt.setValue(i, 0, "CANT");
            }
            else if (dteType == TaxDocument.PRECIO) {
                dt.setValue(i, 0, "PREC");
            }
            else {
                dt.setValue(i, 0, "F.E.");
            }
            dt.setValue(i, 11, TaxDocument.nombreEstado(dt.getInt(i, 11)));
            final long numeroNC = dt.getLong(i, 12);
            final int tipoNC = dt.getInt(i, 13);
            // Only a positive number is replaced, by the document type description, a space and
            // the number.
            if (numeroNC > 0L) {
                dt.setValue(i, 12, DocumentType.describe(tipoNC) + " " + numeroNC);
            }
            final int anulada = dt.getInt(i, 10);
            // For annulled rows, RUT through the anulada flag are blanked and the state shows
            // "ANUL".
            if (anulada == 1) {
                for (int j = 4; j <= 10; ++j) {
                    dt.setValue(i, j, "");
                }
                dt.setValue(i, 11, "ANUL");
            }
        }
        dt.addParam("Total", dt.sumColumn(9));
        // Removing 13 before 10 keeps index 10 pointing at anulada; removing 10 first would move
        // tipoNC to index 12.
        dt.removeColumn(13);
        dt.removeColumn(10);
        dt.setHeaders(new String[] { "Mod", "Fecha", "N\u00famero", "Cliente", "RUT", "Exento", "Neto", "IVA", "+ Imp.", "Monto", "Estado", "N.Cr\u00e9dito" });
        // After the removals, 2 is the number and 5-9 are amounts; 5-8 (exento, neto, IVA, extra
        // tax) are hidden, so Monto is the only amount left visible.
        dt.setNumericColumns(new int[] { 2, 5, 6, 7, 8, 9 });
        for (int j = 8; j >= 5; --j) {
            dt.setHidden(j, true);
        }
        return dt;
    }
}
