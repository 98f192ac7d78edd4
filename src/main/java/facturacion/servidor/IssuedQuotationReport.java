/*
 * Builds the list of issued quotations with amount, margin, seller, related documents and status,
 * plus column totals. Filters are gathered in add. add2 keeps a copy taken before the
 * customer-type condition, because the voided half of the UNION ALL does not join Cliente and
 * could not use alias b. Voided rows carry -1 as their amount, which marks them after loading for
 * blanking. For every other row, the currency code becomes a symbol, the status number becomes a
 * short name, and a per-row query collects the related documents. Totals are computed before the
 * helper columns are removed.
 */
package facturacion.servidor;

import facturacion.ent.Cotizacion;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/**
 * Indica el informe de cotizaciones emitidas
 */
public class IssuedQuotationReport {

    /**
     * -1 means no filter for the ids, estado, idEstadoEsp, tipoCliente and validezDiaz. tipoOrden
     * 0 sorts by number, 1 by seller, 2 by customer, and any other value adds no ORDER BY.
     */
    public static DataTable buildIssuedQuotationList(DbSession session, int tipoOrden,
            int idVendedor, int idCliente,
            DateRange periodo, int tipoCliente,
            int validezDiaz, boolean vencidas,
            int estado, int idEstadoEsp,
            boolean incluirOficinaComoVendedor)
            throws Exception {
        String qry;
        DataTable tabla = new DataTable("LISTADO DE COTIZACIONES EMITIDAS");
        String add = "";
        if (idVendedor != -1) {
            add = add + "AND a.IdVendedor=" + idVendedor + " ";
            tabla.addInfo("Vendedor", EmpleadoDao.queryNombre(session, idVendedor));
        }
        if (idCliente != -1) {
            add = add + "AND a.IdCliente=" + idCliente + " ";
            tabla.addInfo("Cliente", ClienteServicio.consultarNombre(session, idCliente));
        }
        if (periodo != null) {
            add =
                    add + "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            add =
                    add + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "' ";
            tabla.addInfo("Período", "" + periodo);
        }
        if (estado != -1) {
            add = add + "AND a.estado=" + estado + " ";
            // estado is used directly as an index into Cotizacion.STATUS_NAMES.
            tabla.addInfo("Estado", Cotizacion.STATUS_NAMES[estado]);
        }
        if (idEstadoEsp != -1) {
            add = add + "AND a.idEstadoEsp=" + idEstadoEsp + " ";
            tabla.addInfo("Estado", QuoteStatusService.queryStatusName(session, idEstadoEsp));
        }
        // Unless the flag is set, quotations whose seller id is 1 are excluded.
        if (!incluirOficinaComoVendedor) {
            add = add + "AND a.IdVendedor<>1 ";
            tabla.addInfo("Filtro", "Sin incluir oficina como vendedor");
        }
        DateValue dv;
        // fechaVencimiento is compared with DateValue.toNumber values. For example, validezDiaz 10
        // keeps quotations expiring between today and ten days from today, both inclusive.
        if (validezDiaz != -1) {
            dv = new DateValue();
            dv = DateFormatter.addDays(dv, validezDiaz);
            add =
                    add + "AND a.fechaVencimiento>=" +
                            new DateValue().toNumber() + " " + "AND a.fechaVencimiento<=" +
                            dv.toNumber() + " ";
            tabla.addInfo("Saldo Díaz Validez", "" + validezDiaz);
        }
        // A quotation counts as expired when its expiry number is strictly below today's.
        if (vencidas) {
            add =
                    add + "AND a.fechaVencimiento<" + new DateValue().toNumber() + " ";
            tabla.addInfo("filtro", "vencidas");
        }
        // The copy is taken here so the voided half receives every filter except the one on
        // b.idTipo.
        String add2 = add;
        if (tipoCliente != -1) {
            add = add + "AND b.idTipo=" + tipoCliente + " ";
            tabla.addInfo("Tipo Cliente", CustomerTypeService.queryName(session, tipoCliente));
        }
        // ahora armar el query general
        qry =
                "SELECT a.FechaEmision, a.FechaVencimiento, a.Numero AS A_NUMERO" +
                        ", b.Nombre AS B_NOMBRE, b.rut AS B_RUT, a.tipoMoneda, a.Monto" +
                        ", a.neto+a.exento-a.costoNEX, c.Nombre AS C_NOMBRE, '', a.Estado" +
                        ", a.Exento+a.Neto, a.idDoc " +
                        ", '' " +
                        "FROM Cotizacion a, Cliente b, Empleado c " +
                        "" +
                        "WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id AND a.numero>0 " +
                        "AND (a.Anulada IS NULL OR a.Anulada<>1) " +
                        add +
                        "" +
                        "UNION ALL " +
                        "SELECT a.FechaEmision, a.FechaVencimiento, a.Numero AS A_NUMERO, " +
                        "'***  N U L A  ***' AS B_NOMBRE, '' AS B_RUT, 0, -1, " +
                        "0, '' AS C_NOMBRE, '', " +
                        "a.Estado, 0, a.idDoc, '' " +
                        "FROM Cotizacion a WHERE a.Anulada=1 " +
                        add2;
        // Sorting uses the union's column aliases, which apply to both halves.
        if (tipoOrden == 0) { // por número
            qry = qry + "ORDER BY A_NUMERO ";
        } else if (tipoOrden == 1) { // por vendedor
            qry = qry + "ORDER BY C_NOMBRE, A_NUMERO ";
        } else if (tipoOrden == 2) { // por cliente
            qry = qry + "ORDER BY B_NOMBRE, B_RUT, A_NUMERO ";
        }

        tabla.load(session, qry);
        for (int i = 0; i < tabla.getRowCount(); i++) {
            // Column 6 is the amount, and the voided half selects -1 there. Such rows have their
            // expiry, currency, amount and margin cells blanked, and their status set to 'ANUL'.
            if (tabla.getLong(i, 6) == -1L) {
                tabla.setValue(i, 1, "");
                tabla.setValue(i, 5, "");
                tabla.setValue(i, 6, "");
                tabla.setValue(i, 7, "");
                tabla.setValue(i, 10, "ANUL");
            } else {
                // obtener simbolo de moneda
                tabla.setValue(i, 5, Util.currencySymbol(((Integer) tabla.getValue(i, 5)).intValue()));
                int pos = ((Integer) tabla.getValue(i, 10)).intValue();
                tabla.setValue(i, 10, Cotizacion.STATUS_SHORT_NAMES[pos]);
                // Column 12 is idDoc, used to look up documents linked through DocRelV, in DTV id
                // order. For example, two related documents numbered 101 and 102 yield their type
                // abbreviations followed by 101 and 102, separated by ', ', with the trailing
                // separator cut off.
                int idd = tabla.getInt(i, 12);
                // buscar docs relacionados
                DataTable relacionados = DbHelper.queryTable(session,
                        "SELECT b.nDoc, b.tipoDoc FROM DocRelV a, DTV b " +
                                "WHERE a.idDocRel=b.id AND a.idDoc=" + idd + " " +
                                "ORDER BY b.id");
                String sdoc = "";
                for (int j = 0; j < relacionados.getRowCount(); j++) {
                    int nDoc = relacionados.getInt(j, 0);
                    int pos0 = relacionados.getInt(j, 1);
                    sdoc = sdoc + DocumentType.getAbbreviation(pos0) + nDoc + ", ";
                }
                // When nothing is related, column 9 keeps the empty string selected by the query.
                if (sdoc.length() > 0) {
                    tabla.setValue(i, 9, sdoc.substring(0, sdoc.length() - 2));
                }
            }
        }
        tabla.addCountInfo("Cantidad de cotizaciones", tabla.getRowCount());

        // hacer calculos
        tabla.addColumnTotal("Total Neto+Exento", 5, 11);
        tabla.addColumnTotal("Total Montos", 5, 6);
        tabla.addColumnTotal("Total Margen(s/IVA)", 5, 7);
        // quitar columnas auxiliares
        tabla.removeColumn(12);
        tabla.removeColumn(11);
        tabla.removeColumn(11);
        // preparando el model
        tabla.setColumnNames(
                new String[]{"Fecha", "Vencto", "Número", "Cliente", "RUT"
                        , " ", "Monto", "Margen", "Vendedor", "Docs.rel."
                        , "Estado"});
        // The number, amount and margin columns are marked numeric.
        tabla.setNumericColumns(new int[]{2, 6, 7});

        return tabla;
    }

}
