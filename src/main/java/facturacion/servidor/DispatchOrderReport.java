/*
 * Builds the dispatch-order listing. Each optional filter becomes an AND condition appended to
 * both halves of a UNION ALL and is also echoed as a header info line. The first half holds live
 * orders joined to their customer and the second holds annulled orders. After loading, the raw
 * date and time columns are merged into readable timestamps, and type and state codes are turned
 * into text. Related documents are then looked up for each live order, and helper columns are
 * dropped before the titles are set. Every column index used after a removal refers to the shifted
 * layout.
 */
package facturacion.servidor;

import facturacion.ent.DispatchOrder;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlTime;

/**
 * Reporte de órdenes de despacho filtradas.
 */
public class DispatchOrderReport {

    /**
     * @param conn         conexión DB
     * @param ordenarPor   0:num, 1:usuario, 2:cliente
     * @param idUsuario    null todos
     * @param idCliente    -1 todos
     * @param rango        intervalo de fechas de emisión, o null
     * @param tipo         -1 todos
     * @param estado       -1 todos
     * @return DataTable con el reporte
     */
    public static DataTable build(
            DbSession conn,
            int ordenarPor,
            String idUsuario,
            int idCliente,
            DateRange rango,
            int tipo,
            int estado) throws Exception {

        DataTable dt = new DataTable("LISTADO DE ÓRDENES DE DESPACHO");
        // Each fragment starts with AND and ends with a space, so fragments can be joined in any
        // combination after the fixed WHERE conditions; the string stays empty when no filter is
        // set.
        String wh = "";

        if (idUsuario != null) {
            // Single quotes in the user id are doubled before it is placed inside the SQL string
            // literal.
            wh += "AND a.IdUsuarioAgregador='" + idUsuario.replace("'", "''") + "' ";
            dt.addInfo("Usuario", UserRemoteService.loadUserName(conn, idUsuario));
        }
        if (idCliente != -1) {
            wh += "AND a.IdCliente=" + idCliente + " ";
            dt.addInfo("Cliente", ClienteServicio.consultarNombre(conn, idCliente));
        }
        if (rango != null) {
            wh += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
            wh += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
            dt.addInfo("Período", "" + rango);
        }
        if (tipo != -1) {
            wh += "AND a.tipoDespacho=" + tipo + " ";
            dt.addInfo("Tipo Despacho", DispatchOrder.typeName(tipo));
        }
        if (estado != -1) {
            wh += "AND a.estado=" + estado + " ";
            dt.addInfo("Estado", DispatchOrder.stateName(estado));
        }

        // Both halves have thirteen columns. The last one is 0 for live orders and 1 for annulled
        // ones, and it later decides how each row is formatted. The annulled half has no customer
        // join, so every fragment in wh may only refer to alias a.
        String sql = "SELECT a.fechaEmision, a.horaEmision, a.fechaTermino, a.horaTermino, "
                + "a.numero AS A_NUMERO, b.nombre AS B_NOMBRE, a.tipoDespacho, a.despachoA, "
                + "a.idUsuarioAgregador AS C_NOMBRE, a.estado, '', a.idDoc, 0 "
                + "FROM OrdenDespacho a, Cliente b WHERE a.IdCliente=b.Id "
                + "AND (a.Anulada IS NULL OR a.Anulada<>1) " + wh
                + "UNION ALL "
                + "SELECT a.FechaEmision, a.horaEmision, a.fechaTermino, a.horaTermino, "
                + "a.Numero AS A_NUMERO, '***  N U L A  ***' AS B_NOMBRE, a.tipoDespacho, '', "
                + "a.idUsuarioAgregador AS C_NOMBRE, a.Estado, '', a.idDoc, 1 "
                + "FROM OrdenDespacho a WHERE a.Anulada=1 " + wh;

        // ORDER BY applies to the whole union result, which is why the column aliases are used;
        // any other ordenarPor value adds no ORDER BY.
        if (ordenarPor == 0) {
            sql += "ORDER BY A_NUMERO ";
        } else if (ordenarPor == 1) {
            sql += "ORDER BY C_NOMBRE, A_NUMERO ";
        } else if (ordenarPor == 2) {
            sql += "ORDER BY B_NOMBRE, A_NUMERO ";
        }

        dt.load(conn, sql);

        // Column 0 becomes '<date>, <time>' built from the emission date and its integer time. The
        // end timestamp is built only when column 2 holds a value, so orders without an end date
        // keep an empty cell.
        for (int i = 0; i < dt.getRowCount(); i++) {
            DateValue fv = dt.getDate(i, 0);
            int hv = dt.getInt(i, 1);
            dt.setValue(i, 0, fv + ", " + new SqlTime(hv).format());
            if (dt.hasValue(i, 2)) {
                DateValue fvt = dt.getDate(i, 2);
                int hvt = dt.getInt(i, 3);
                dt.setValue(i, 2, fvt + ", " + new SqlTime(hvt).format());
            }
        }

        // Removing 3 before 1 keeps index 3 valid. The layout afterwards is 0 emission, 1 end, 2
        // number, 3 customer, 4 type, 5 delivery address, 6 user, 7 state, 8 related docs, 9
        // idDoc, 10 annulled flag.
        dt.removeColumn(3);
        dt.removeColumn(1);
        for (int i = 0; i < dt.getRowCount(); i++) {
            // Annulled rows get customer, type and user cleared and their state shown as ANUL.
            // Live rows have their type and state codes replaced by text, and the casts expect the
            // loaded values to be Integer.
            if (dt.getInt(i, 10) == 1) {
                dt.setValue(i, 3, "");
                dt.setValue(i, 4, "");
                dt.setValue(i, 6, "");
                dt.setValue(i, 7, "ANUL");
            } else {
                dt.setValue(i, 4, DispatchOrder.typeCode(((Integer) dt.getValue(i, 4)).intValue()));
                dt.setValue(i, 7, DispatchOrder.stateName(((Integer) dt.getValue(i, 7)).intValue()));
                int idDoc = dt.getInt(i, 9);
                // One query is run per live order, listing its related documents by ascending id.
                DataTable dt1 = DbHelper.query(conn,
                        "SELECT b.nDoc, b.tipoDoc FROM DocRelV a, DTV b "
                        + "WHERE a.idDocRel=b.id AND a.idDoc=" + idDoc + " ORDER BY b.id");
                String s = "";
                for (int j = 0; j < dt1.getRowCount(); j++) {
                    int nDoc = dt1.getInt(j, 0);
                    int tipoDoc = dt1.getInt(j, 1);
                    s += DocumentType.prefix(tipoDoc) + nDoc + ", ";
                }
                // For documents 12 and 15, s is '<prefix>12, <prefix>15, ' and the last two
                // characters are cut off; when nothing is found the cell keeps its blank value.
                if (s.length() > 0) {
                    dt.setValue(i, 8, s.substring(0, s.length() - 2));
                }
            }
        }

        // The count covers all rows, annulled ones included. Column 10 is removed before 9 so that
        // index 9 still points at idDoc, leaving the nine titled columns.
        dt.addInfoCount("Cantidad de órdenes de despacho", dt.getRowCount());
        dt.removeColumn(10);
        dt.removeColumn(9);
        dt.setColumnTitles(new String[]{"F/H Emisión", "F/H Término", "Número", "Cliente", "TD",
            "Dir.Entrega", "Usuario", "Estado", "Docs.rel."});
        // Only the order number column is marked numeric.
        dt.setNumericColumns(new int[]{2});

        return dt;
    }
}
