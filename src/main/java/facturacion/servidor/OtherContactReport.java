/*
 * Builds a table of other contacts with phones and email, optionally leaving out inactive ones.
 * The id moves to a hidden column, then the count and headers are added.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbSession;

/**
 * Listado de "Otros Contactos"
 */
public class OtherContactReport {

    /**
     * tipoOrden 0 sorts by name, and any other value adds no ORDER BY. Rows with an Id of 0 or
     * below are not listed.
     */
    public static DataTable buildOtherContactList(DbSession session, int tipoOrden,
            boolean incluirInactivos) throws Exception {
        DataTable tabla = new DataTable("LISTADO DE CONTACTOS");
        String qry =
                "SELECT a.Id, a.Nombre, a.Fono1, a.Fono2" +
                        ", a.Celular, a.Email " +
                        "FROM ContactoOtro a " +
                        "WHERE a.Id>0 ";
        if (!incluirInactivos) {
            qry = qry + "AND a.Inactivo=0 ";
            tabla.addInfo("Filtro", "No se incluyen inactivos");
        }
        if (tipoOrden == 0) { // por nombre
            qry = qry + "ORDER BY a.Nombre";
        }
        tabla.load(session, qry);
        // After the id is hidden, the five remaining columns line up with the header names set
        // below.
        tabla.extractHiddenColumn(0, "Id");
        tabla.addCountInfo("Total de Contactos", tabla.getRowCount());
        // preparar el model
        tabla.setColumnNames(
                new String[]{"Nombre", "Fono", "Fono 2", "Celular", "Email"});

        return tabla;
    }

}
