/*
 * Builds a per-branch report of bottle (Bot.) and dispenser (Disp.) movements. One query loads
 * every client branch row that matches the optional client, client-type and ordering choices.
 * Then, for each row, two UNION ALL queries sum the quantities moved on that branch's dispatch
 * guides, invoices and receipts, and write them into the row's zero-filled cells. The optional
 * period is kept as one SQL fragment plus one parameter array that both movement queries reuse, so
 * their placeholders must stay in the order of that array. Grand totals of the two in-field
 * columns become header info.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

public class BranchTotalsReport {

    /**
     * A value of -1 for idCliente or idTipoCliente disables that filter, and a null intervalo
     * means no date limit. campoOrden 0 sorts by client name and 1 by RUT; any other value adds no
     * ORDER BY. The ids are concatenated into the SQL text rather than bound as parameters.
     */
    public static DataTable buildBranchTotalsReport(DbSession conn, int campoOrden, DateRange intervalo, int idCliente, int idTipoCliente) throws Exception {
        DataTable tr = new DataTable("TOTALES BOTELLONES Y DISPENSADORES POR CLIENTE");
        // The eleven trailing zero literals reserve the numeric cells that the loop later
        // overwrites; the two ids come first so that they can be renamed and read by name.
        String sql = "SELECT a.id, b.id, a.rut, a.nombre, b.nombre, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 "
                + "FROM Cliente a, SucursalCliente b "
                + "WHERE a.id=b.idCliente ";
        if (idCliente != -1) {
            sql += "AND a.id=" + idCliente + " ";
            tr.addInfo("Cliente", ClienteServicio.consultarNombre(conn, idCliente));
        }
        if (idTipoCliente != -1) {
            sql += "AND a.idTipoCliente=" + idTipoCliente + " ";
            tr.addInfo("Tipo Cliente", CustomerTypeService.queryName(conn, idTipoCliente));
        }
        // The period applies to the documents' issue date, in every movement query below.
        String filtroFecha = "";
        Object[] fechas = {};
        if (intervalo != null) {
            filtroFecha = "AND a.fechaEmision>=? AND a.fechaEmision<=? ";
            int desde = intervalo.start.toInt(), hasta = intervalo.end.toInt();
            // Each movement query has three UNION ALL branches with two placeholders each, so the
            // from/to pair is repeated three times in branch order. With no period, both the
            // fragment and the array stay empty and the queries carry no parameters.
            fechas = new Object[] {desde, hasta, desde, hasta, desde, hasta};
            tr.addInfo("Período", "" + intervalo);
        }
        if (campoOrden == 0) {
            sql += "ORDER BY a.nombre, a.rut, b.nombre";
        } else if (campoOrden == 1) {
            sql += "ORDER BY a.rut, a.nombre, b.nombre ";
        }

        // The renames must follow load, since they label columns of the loaded result, and must
        // precede the loop, which reads the branch id by name.
        tr.load(conn, sql);
        tr.setColumnName(1, "idSucursalCliente");
        tr.setColumnName(0, "idCliente");
        // The numeric indices given to setValue, setNumericColumns and setHeaders line up with the
        // header array: index 3 is "Bot.Env", 6 is "Bot.en T" and 13 is "Disp.en T".
        for (int i = 0; i < tr.rowCount(); i++) {
            int idSuc = tr.getInteger(i, "idSucursalCliente");
            DataTable datos = DbHelper.query(conn, "SELECT b.cantEnviada, "
                    + "b.cantRetBuena, "
                    + "b.cantRetMala "
                    + "FROM GuiaV a, MovBotG b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idSucursalCliente=" + idSuc + " " + filtroFecha
                    + "UNION ALL "
                    + "SELECT b.cantEnviada, "
                    + "b.cantRetBuena, "
                    + "b.cantRetMala "
                    + "FROM FacturaV a, MovBotF b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idSucursalCliente=" + idSuc + " " + filtroFecha
                    + "UNION ALL "
                    + "SELECT b.cantEnviada, "
                    + "b.cantRetBuena, "
                    + "b.cantRetMala "
                    + "FROM BoletaV a, MovBotB b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idSucursalCliente=" + idSuc + " " + filtroFecha, fechas);
            // Bottles in the field are those sent minus those returned in good and in bad
            // condition; for 10 sent, 6 returned good and 1 returned bad, the cell gets 3.
            long env = datos.columnTotal(0);
            long r = datos.columnTotal(1);
            long rm = datos.columnTotal(2);
            tr.setValue(i, 3, env);
            tr.setValue(i, 4, r);
            tr.setValue(i, 5, rm);
            tr.setValue(i, 6, env - (r + rm));

            datos = DbHelper.query(conn, "SELECT b.cantEnviadaArriendo, "
                    + "b.cantEnviadaComodato, "
                    + "b.cantEnviadaVariable, "
                    + "b.cantRetArriendo, "
                    + "b.cantRetComodato, "
                    + "b.cantRetVariable "
                    + "FROM GuiaV a, MovDispG b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idSucursalCliente=" + idSuc + " " + filtroFecha
                    + "UNION ALL "
                    + "SELECT b.cantEnviadaArriendo, "
                    + "b.cantEnviadaComodato, "
                    + "b.cantEnviadaVariable, "
                    + "b.cantRetArriendo, "
                    + "b.cantRetComodato, "
                    + "b.cantRetVariable "
                    + "FROM FacturaV a, MovDispF b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idSucursalCliente=" + idSuc + " " + filtroFecha
                    + "UNION ALL "
                    + "SELECT b.cantEnviadaArriendo, "
                    + "b.cantEnviadaComodato, "
                    + "b.cantEnviadaVariable, "
                    + "b.cantRetArriendo, "
                    + "b.cantRetComodato, "
                    + "b.cantRetVariable "
                    + "FROM BoletaV a, MovDispB b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idSucursalCliente=" + idSuc + " " + filtroFecha, fechas);
            // Dispensers in the field are the three send kinds (arriendo, comodato, variable)
            // minus the three return kinds; sending 2+1+0 and getting 1+0+0 back leaves 2.
            long envA = datos.columnTotal(0);
            long envC = datos.columnTotal(1);
            long envV = datos.columnTotal(2);
            long retA = datos.columnTotal(3);
            long retC = datos.columnTotal(4);
            long retV = datos.columnTotal(5);
            tr.setValue(i, 7, envA);
            tr.setValue(i, 8, envC);
            tr.setValue(i, 9, envV);
            tr.setValue(i, 10, retA);
            tr.setValue(i, 11, retC);
            tr.setValue(i, 12, retV);
            tr.setValue(i, 13, envA + envC + envV - (retA + retC + retV));
        }
        // These totals are taken after the loop, so they cover every branch row loaded above.
        tr.addInfo("Botellones en terreno", tr.columnTotal(6));
        tr.addInfo("Dispensadores en terreno", tr.columnTotal(13));
        tr.setColumnFormat(2, "", "CM");
        tr.setHeaders(new String[]{"RUT", "Cliente", "Sucursal", "Bot.Env", "Bot.Ret.B", "Bot.Ret.M", "Bot.en T", "Disp.Env.A", "Disp.Env.C", "Disp.Env.V", "Disp.Ret.A", "Disp.Ret.C", "Disp.Ret.V", "Disp.en T"});
        tr.setNumericColumns(new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});
        tr.setLookupColumn(1, "Cliente.nombre", "idCliente");
        return tr;

    }
}
