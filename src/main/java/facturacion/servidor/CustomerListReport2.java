/*
 * Builds the customer list, either in a short layout or, with fullData, in a wider one that also
 * joins payment condition and seller. Each optional filter appends an AND clause to the query and
 * adds an info line. The filters are: purchase and no-purchase periods checked against both
 * FacturaV and BoletaV, birthday range, seller, customer type, payment condition, the commune's
 * dispatch sector, the inactive and blocked flags, and a name/RUT search. The chosen ORDER BY
 * closes the query. After loading, the customer id moves to a hidden column, the two flags become
 * letters, headers are set, and the name and RUT columns are linked to the customer through that
 * hidden id.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Informe de Listado de Clientes
 */
public class CustomerListReport2 {

    /**
     * The ids use -1 and the date ranges use null for no filter. inactivos is compared with
     * DocumentType.ACTIVE_ONLY and INACTIVE_ONLY, and any other value adds no condition.
     * bloqueados 1 keeps only blocked customers, 0 only unblocked ones, and any other value keeps
     * both.
     */
    public static DataTable buildCustomerList(DbSession session, int tipoOrdenamiento,
            String nombreBuscar, DateRange periodoCompras,
            boolean soloEnElPeriodo, DateRange periodoNoCompras,
            DateRange periodoCumple, int idVendedor, int idTipoCliente,
            int idCondicionPago, int idSectorDespacho, int inactivos,
            int bloqueados, boolean fullData) throws Exception {
        String nBuscar = Util.trimText(nombreBuscar);

        // After trimming, an empty search counts as none, so neither the name/RUT clause nor its
        // info line is added.
        if (nBuscar != null && nBuscar.length() == 0) {
            nBuscar = null;
        }
        DataTable tabla = new DataTable("LISTADO DE CLIENTES");
        // Both layouts exclude customer id 1 and end with a trailing space so that filters can be
        // appended directly.
        String qry = "SELECT a.Id, c.Nombre, a.Rut, a.NombreCorto, a.Nombre" +
                ", a.direccion, b.Nombre, a.Fono1, a.EmailContacto, a.inactivo" +
                ", a.bloqueado, a.fechaCumple " +
                "FROM TipoCliente c, Cliente a, Comuna b " +
                "WHERE c.Id=a.IdTipo AND a.IdComuna=b.Id AND a.id<>1 ";

        // The full layout replaces the whole base query. Its inner joins with CondicionPago and
        // Empleado leave out customers without a matching payment condition or seller, so the two
        // layouts can list different customers.
        if (fullData) {
            qry = "SELECT a.Id, c.Nombre, a.Rut, a.NombreCorto, a.Nombre" +
                    ", a.direccion, b.Nombre, a.Fono1, a.fono2, a.contacto" +
                    ", a.EmailContacto, a.fonoContacto, a.giro" +
                    ", a.inactivo, a.bloqueado, a.fechaCumple, a.fechaUC" +
                    ", d.descripcion, e.nombre, a.credito " +
                    "FROM TipoCliente c, Cliente a, Comuna b, " +
                    "CondicionPago d, Empleado e " +
                    "WHERE c.Id=a.IdTipo AND a.IdComuna=b.Id " +
                    "AND a.idCondicionPago=d.id AND a.idVendedor=e.id " +
                    "AND a.id<>1 ";
        }
        // Keeps customers with at least one invoice (FacturaV) or receipt (BoletaV) dated inside
        // the inclusive range.
        if (periodoCompras != null) {
            qry =
                    qry +
                            "AND (a.Id IN (SELECT IdCliente FROM FacturaV " +
                            "WHERE FechaEmision>='" +
                            DateFormatter.toSqlDate(periodoCompras.start) +
                            "' " +
                            "AND FechaEmision<='" +
                            DateFormatter.toSqlDate(periodoCompras.end) +
                            "' " +
                            "AND IdCliente IS NOT NULL) " +
                            "OR a.id IN " +
                            "(SELECT IdCliente FROM BoletaV WHERE " +
                            "FechaEmision>='" +
                            DateFormatter.toSqlDate(periodoCompras.start) +
                            "' " +
                            "AND FechaEmision<='" +
                            DateFormatter.toSqlDate(periodoCompras.end) +
                            "' " +
                            "AND IdCliente IS NOT NULL)) ";

            // This also drops customers with any invoice or receipt before the period start,
            // leaving those whose first sale falls in the period. For example, with a March
            // period, a customer who bought in January and in March is dropped, while one who
            // first bought in March stays.
            if (soloEnElPeriodo) {
                qry =
                        qry +
                                "AND a.Id NOT IN (SELECT IdCliente FROM FacturaV " +
                                "WHERE FechaEmision<'" +
                                DateFormatter.toSqlDate(periodoCompras.start) +
                                "' " +
                                "AND IdCliente IS NOT NULL) " +
                                "AND a.id NOT IN " +
                                "(SELECT IdCliente FROM BoletaV WHERE " +
                                "FechaEmision<'" +
                                DateFormatter.toSqlDate(periodoCompras.start) +
                                "' " +
                                "AND IdCliente IS NOT NULL) ";
                tabla.addInfo("Período con Venta", periodoCompras + " (primera venta)");
            } else {
                tabla.addInfo("Período con Venta", "" + periodoCompras);
            }
        }
        // The IS NOT NULL conditions matter for NOT IN: one null id in a subquery would make NOT
        // IN unknown for every customer and leave the list empty.
        if (periodoNoCompras != null) {
            qry =
                    qry +
                            "AND a.Id NOT IN (SELECT IdCliente FROM FacturaV " +
                            "WHERE FechaEmision>='" +
                            DateFormatter.toSqlDate(periodoNoCompras.start) +
                            "' " +
                            "AND FechaEmision<='" +
                            DateFormatter.toSqlDate(periodoNoCompras.end) +
                            "' " +
                            "AND IdCliente IS NOT NULL) " +
                            "AND a.id NOT IN " +
                            "(SELECT IdCliente FROM BoletaV WHERE " +
                            "FechaEmision>='" +
                            DateFormatter.toSqlDate(periodoNoCompras.start) +
                            "' " +
                            "AND FechaEmision<='" +
                            DateFormatter.toSqlDate(periodoNoCompras.end) +
                            "' " +
                            "AND IdCliente IS NOT NULL) ";
            tabla.addInfo("Período sin Venta", "" + periodoNoCompras);
        }
        // The stored birthday is compared as a full date against both inclusive bounds.
        if (periodoCumple != null) {
            qry =
                    qry +
                            "AND a.fechaCumple>='" +
                            DateFormatter.toSqlDate(periodoCumple.start) +
                            "' " +
                            "AND a.fechaCumple<='" +
                            DateFormatter.toSqlDate(periodoCumple.end) +
                            "' ";
            tabla.addInfo("Período Cumpleaños", "" + periodoCumple);
        }
        if (idVendedor != -1) {
            qry = qry + "AND a.IdVendedor=" + idVendedor + " ";
            tabla.addInfo("Vendedor", EmpleadoDao.queryNombre(session, idVendedor));
        }
        if (idTipoCliente != -1) {
            qry = qry + "AND a.IdTipo=" + idTipoCliente + " ";
            tabla.addInfo("Tipo", CustomerTypeService.queryName(session, idTipoCliente));
        }
        if (idCondicionPago != -1) {
            qry = qry + "AND a.idCondicionPago=" + idCondicionPago + " ";
            tabla.addInfo("Condición Pago",
                    PaymentConditionService.queryDescription(session, idCondicionPago));
        }
        // The dispatch sector is read from the commune (alias b), so the filter applies through
        // the customer's commune.
        if (idSectorDespacho != -1) {
            qry = qry + "AND b.idSectorDespacho=" + idSectorDespacho + " ";
            tabla.addInfo("Sector Despacho",
                    SectorDespachoService.querySectorNombre(session, idSectorDespacho));
        }
        if (inactivos == DocumentType.ACTIVE_ONLY) { // excluir inactivos
            qry = qry + "AND a.inactivo=0 ";
            tabla.addInfo("Filtro", "No se incluyen inactivos");
        } else if (inactivos == DocumentType.INACTIVE_ONLY) { // sólo inactivos
            qry = qry + "AND a.inactivo=1 ";
            tabla.addInfo("Filtro", "Sólo inactivos");
        }
        // These are two separate ifs on 0 and 1, so any other value skips both.
        if (bloqueados == 1) { // sólo bloqueados
            qry = qry + "AND a.bloqueado=1 ";
            tabla.addInfo("Filtro", "Clientes bloqueados");
        }
        if (bloqueados == 0) { // sólo no bloqueados
            qry = qry + "AND a.bloqueado=0 ";
            tabla.addInfo("Filtro", "Clientes no bloqueados");
        }
        if (nBuscar != null) {
            // The normalized text is turned into a clause on alias a by
            // DteImporter.buildRutNameFilter, while the info line shows the trimmed text as
            // entered.
            qry = qry + DteImporter.buildRutNameFilter(Util.normalizeSearch(nBuscar), "a");
            tabla.addInfo("Filtro nombre/RUT", nBuscar);
        }
        // decide sobre el ORDER BY
        if (tipoOrdenamiento == 0) { // por nombre
            qry = qry + "ORDER BY a.Nombre";
        } else if (tipoOrdenamiento == 1) { // rut
            qry = qry + "ORDER BY a.Rut, a.Nombre";
        } else if (tipoOrdenamiento == 2) { // nombre corto
            qry = qry + "ORDER BY a.NombreCorto, a.Nombre";
        } else if (tipoOrdenamiento == 3) { // Tipo
            qry = qry + "ORDER BY c.Nombre, a.Nombre";
        } else { // comuna
            // This branch is reached for any value outside 0 to 3, for example 4 or -1.
            qry = qry + "ORDER BY b.Nombre, a.Nombre";
        }

        tabla.load(session, qry);
        // Hiding the id shifts every column left by one. That is why the flags are read at 8 and 9
        // in the short layout and at 12 and 13 in the full one, instead of the query positions
        // 9/10 and 13/14.
        tabla.extractHiddenColumn(0, "idCliente");

        // reemplazando marcas de inactivo y bloqueado
        for (int i = 0; i < tabla.getRowCount(); i++) {
            if (!fullData) {
                // An inactive flag of 1 becomes 'I' and anything else 'A'; a blocked flag of 1
                // becomes 'B' and anything else an empty string.
                if (tabla.getInt(i, 8) == 1) {
                    tabla.setValue(i, 8, "I");
                } else {
                    tabla.setValue(i, 8, "A");
                }
                if (tabla.getInt(i, 9) == 1) {
                    tabla.setValue(i, 9, "B");
                } else {
                    tabla.setValue(i, 9, "");
                }
            } else {
                if (tabla.getInt(i, 12) == 1) {
                    tabla.setValue(i, 12, "I");
                } else {
                    tabla.setValue(i, 12, "A");
                }
                if (tabla.getInt(i, 13) == 1) {
                    tabla.setValue(i, 13, "B");
                } else {
                    tabla.setValue(i, 13, "");
                }
            }
        }

        // The count is taken after loading, so it reflects every filter added above.
        tabla.addCountInfo("Total de Clientes", tabla.getRowCount());
        // preparando el model
        if (!fullData) {
            tabla.setColumnNames(
                    new String[]{"Tipo", "RUT", "Nombre corto", "Nombre", "Dirección",
                            "Comuna", "Fono", "Email", "A/I", "B", "Fecha Cumple"});
        } else {
            tabla.setColumnNames(
                    new String[]{"Tipo", "RUT", "Nombre corto", "Nombre", "Dirección",
                            "Comuna", "Fono", "Fono 2", "Contacto", "Email", "Fono Contacto",
                            "Giro", "A/I", "B", "Fecha Cumple", "Fecha UC", "Cond.Pago",
                            "Vendedor", "Crédito"});
            // Column 18 is the credit amount, the last column of the full layout.
            tabla.setNumericColumns(new int[]{18});
        }
        // Both links use the hidden idCliente, so they must run after extractHiddenColumn. Column
        // 3 holds the name and column 1 the RUT in either layout.
        tabla.linkColumn(3, "Cliente.nombre", "idCliente");
        tabla.linkColumnWithOption(1, "Cliente.rut", "idCliente", true);
        return tabla;
    }
}
