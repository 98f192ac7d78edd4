/*
 * Builds a table of customer contact records, joined with customer, seller and two contact-mode
 * lookups: one for the contact made and one for the planned next contact. The optional filters are
 * customer, seller, contact date, next-contact date and contact mode; each one appends an AND
 * clause and an info line. After loading, the contact and customer ids move to hidden columns. On
 * request, each multi-line observation is spread over extra rows so that every line of text gets
 * its own row.
 */
package facturacion.servidor;

import java.util.List;
import java.util.Vector;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.UtilI;

/**
 * Genera informe de contactos con clientes
 */
public class CustomerContactReport {
    /**
     * The ids use -1 and the ranges use null to mean no filter. ordenamiento 0 sorts by date, 1 by
     * customer, 2 by next-contact date, and any other value by customer then next-contact date.
     */
    public static DataTable buildCustomerContactList(DbSession session, int ordenamiento,
            int cliente, int vendedor, DateRange periodo, DateRange periodoProxContacto,
            int idTipoContacto, boolean explodeObs) throws Exception {
        DataTable table =
                new DataTable("LISTADO DE CONTACTOS C/CLIENTES");
        String add = "";
        if (cliente != -1) {
            add = add + "AND a.IdCliente=" + cliente + " ";
            table.addInfo("Cliente", ClienteServicio.consultarNombre(session, cliente));
        }
        if (vendedor != -1) {
            add = add + "AND a.IdVendedor=" + vendedor + " ";
            table.addInfo("Vendedor", EmpleadoDao.queryNombre(session, vendedor));
        }
        if (periodo != null) {
            add =
                    add + "AND a.Fecha>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            add = add + "AND a.Fecha<='" + DateFormatter.toSqlDate(periodo.end) + "' ";
            table.addInfo("Período", "" + periodo);
        }
        if (periodoProxContacto != null) {
            add =
                    add + "AND a.FechaProxContacto>='" +
                            DateFormatter.toSqlDate(periodoProxContacto.start) + "' ";
            add =
                    add + "AND a.FechaProxContacto<='" +
                            DateFormatter.toSqlDate(periodoProxContacto.end) + "' ";
            table.addInfo("Período Próximo Contacto", "" + periodoProxContacto);
        }

        if (idTipoContacto != -1) {
            add = add + "AND a.idModoContacto=" + idTipoContacto + " ";
            table.addInfo("Modo Contacto",
                    ContactModeService.queryContactModeDescription(session, idTipoContacto));
        }

        // ModoContactoCC is joined twice, as d for the contact made and e for the next contact.
        // Both joins are inner, so a contact lacking either mode id is not listed.
        String qry =
                "SELECT a.id, b.id, a.fecha, b.nombre, " +
                        "c.nombre, d.nombreCorto, a.obs, a.fechaProxContacto, " +
                        "e.nombreCorto " +
                        "FROM ContactoConCliente a, Cliente b, Empleado c, " +
                        "ModoContactoCC d, ModoContactoCC e " +
                        "WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id " +
                        "AND a.idModoContacto=d.id AND a.idModoProxContacto=e.id " + add;

        if (ordenamiento == 0) { // fecha
            qry = qry + "ORDER BY a.fecha, b.nombre ";
        } else if (ordenamiento == 1) { // cliente
            qry = qry + "ORDER BY b.nombre, a.fecha ";
        } else if (ordenamiento == 2) { // prox.contacto
            qry = qry + "ORDER BY a.fechaProxContacto, b.nombre ";
        } else { // cliente, prox.cont.
            qry = qry + "ORDER BY b.nombre, a.fechaProxContacto ";
        }

        table.load(session, qry); // trae data
        // Column 1 is extracted before column 0, so that index 0 still points at a.id. Afterwards
        // the visible columns start at the date, which puts the seller name at 2 and the
        // observations at 4.
        table.extractHiddenColumn(1, "idCliente");
        table.extractHiddenColumn(0, "id");
        table.replaceInColumn(2, "(oficina)", "");
        // The count is taken before observations are exploded, so it counts contacts rather than
        // displayed rows.
        table.addCountInfo("Cantidad", table.getRowCount());

        // For an observation with three lines, the first line stays in row i. Two rows are
        // inserted at i+1 and i+2 with lines two and three, and the same hidden ids are inserted
        // at those positions so the hidden lists stay aligned with the rows. i is then set to i+2
        // so that the loop's i++ skips past the inserted rows.
        if (explodeObs == true) { // Expandir obs c/number-lines
            for (int i = 0; i < table.getRowCount(); i++) {
                Vector v = UtilI.splitLines("" + table.getValue(i, 4));
                if (v.size() > 1) {
                    table.setValue(i, 4, v.get(0));
                    for (int j = 1; j < v.size(); j++) {
                        table.insertRow(i + j);
                        table.setValue(i + j, 4, v.get(j));
                        List v1, v2;
                        v1 = table.getHiddenColumn("idCliente");
                        v2 = table.getHiddenColumn("id");
                        v1.add(i + j, table.getHiddenValue(i, "idCliente"));
                        v2.add(i + j, table.getHiddenValue(i, "id"));
                    }
                    i = (i + v.size()) - 1;
                }
            }
        }
        // Seven names match the seven visible columns left after the two ids were hidden.
        table.setColumnNames(
                new String[]{"Fecha", "Cliente", "Vendedor", "Modo",
                        "Observaciones", "Fecha próx.cont.", "Modo próx.cont."});

        return table;
    }

}
