/*
 * Builds the same bottle and dispenser totals per client instead of per branch. One query lists
 * clients with id above 1, optionally narrowed by client and client type and ordered by name or
 * RUT. Two queries per client then sum the movements recorded on dispatch guides (GuiaV) only,
 * with no date condition, and write the results into the row's zero-filled cells. The totals of
 * the two in-field columns are added as header info.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

public class ClientTotalsReport {

    public static DataTable buildClientTotalsReport(DbSession conn, int campoOrden, DateRange intervalo, int idCliente, int idTipoCliente) throws Exception {
        DataTable tr = new DataTable("TOTALES BOTELLONES Y DISPENSADORES POR CLIENTE");
        // The condition id>1 leaves out clients with id 0 or 1 on every run; the eleven zero
        // literals reserve the cells set in the loop.
        String sql = "SELECT id, rut, nombre, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 "
                + "FROM Cliente WHERE id>1 ";
        // As in the branch report, -1 disables a filter, and a campoOrden other than 0 or 1 adds
        // no ORDER BY.
        if (idCliente != -1) {
            sql += "AND id=" + idCliente + " ";
            tr.addInfo("Cliente", ClienteServicio.consultarNombre(conn, idCliente));
        }
        if (idTipoCliente != -1) {
            sql += "AND idTipoCliente=" + idTipoCliente + " ";
            tr.addInfo("Tipo Cliente", CustomerTypeService.queryName(conn, idTipoCliente));
        }
        if (campoOrden == 0) {
            sql += "ORDER BY nombre, rut";
        } else if (campoOrden == 1) {
            sql += "ORDER BY rut, nombre ";
        }

        tr.load(conn, sql);
        tr.setColumnName(0, "idCliente");
        // Setter indices are one lower than in the branch report because there is no branch
        // column: 2 is "Bot.Env", 5 is "Bot.en T" and 12 is "Disp.en T", matching the header
        // array.
        for (int i = 0; i < tr.rowCount(); i++) {
            int id = tr.getInteger(i, "idCliente");
            DataTable datos = DbHelper.query(conn, "SELECT b.cantEnviada, "
                    + "b.cantRetBuena, "
                    + "b.cantRetMala "
                    + "FROM GuiaV a, MovBot b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idCliente=" + id);
            // In the field means sent minus (returned good + returned bad); 8 sent with 5 good and
            // 2 bad returns leaves 1.
            long env = datos.columnTotal(0);
            long r = datos.columnTotal(1);
            long rm = datos.columnTotal(2);
            tr.setValue(i, 2, env);
            tr.setValue(i, 3, r);
            tr.setValue(i, 4, rm);
            tr.setValue(i, 5, env - (r + rm));

            datos = DbHelper.query(conn, "SELECT b.cantEnviadaArriendo, "
                    + "b.cantEnviadaComodato, "
                    + "b.cantEnviadaVariable, "
                    + "b.cantRetArriendo, "
                    + "b.cantRetComodato, "
                    + "b.cantRetVariable "
                    + "FROM GuiaV a, MovDisp b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idCliente=" + id);
            // Dispensers in the field subtract all three return kinds from all three send kinds,
            // e.g. (3+1+0) - (2+0+0) = 2.
            long envA = datos.columnTotal(0);
            long envC = datos.columnTotal(1);
            long envV = datos.columnTotal(2);
            long retA = datos.columnTotal(3);
            long retC = datos.columnTotal(4);
            long retV = datos.columnTotal(5);
            tr.setValue(i, 6, envA);
            tr.setValue(i, 7, envC);
            tr.setValue(i, 8, envV);
            tr.setValue(i, 9, retA);
            tr.setValue(i, 10, retC);
            tr.setValue(i, 11, retV);
            tr.setValue(i, 12, envA + envC + envV - (retA + retC + retV));
        }
        tr.addInfo("Botellones en terreno", tr.columnTotal(5));
        tr.addInfo("Dispensadores en terreno", tr.columnTotal(12));
        tr.setHeaders(new String[]{"RUT", "Cliente", "Bot.Env", "Bot.Ret.B", "Bot.Ret.M", "Bot.en T", "Disp.Env.A", "Disp.Env.C", "Disp.Env.V", "Disp.Ret.A", "Disp.Ret.C", "Disp.Ret.V", "Disp.en T"});
        tr.setNumericColumns(new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        tr.setLookupColumn(1, "Cliente.nombre", "idCliente");
        return tr;

    }
}
