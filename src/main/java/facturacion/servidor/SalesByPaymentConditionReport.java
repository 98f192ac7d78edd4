/*
 * Builds a sales report grouped by payment condition from one SQL aggregate over FacturaV,
 * BoletaV, FacturaCV and NotaDV, skipping rows with anulada other than 0 and leaving credit notes
 * out. Optional period, client, client-type and seller filters are pasted into every UNION arm and
 * recorded as info entries. The amount is net plus exempt, or gross total for GROSS_TOTAL, and the
 * grouped sums are added into one total.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class SalesByPaymentConditionReport {
    public static DataTable salesByPaymentCondition(DbSession s,
                                                    int id_cond /* 0=Condición, 1=Monto */,
                                                    int id_cli,
                                                    int id_tipocli,
                                                    DateRange rango,
                                                    int idVendedor /*
                                                            * -1=Cualquier
							 * Vendedor
							 */,
                                                    int tipo_A /* DocumentType.GROSS_TOTAL | DocumentType.NET_PLUS_EXEMPT */
    ) throws Exception {
        DataTable tb = new DataTable("VENTAS POR CONDICIÓN DE PAGO (no toma en cuenta N.Crédito)");
        String filtro = "";
        if (rango != null) {
            filtro += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' "
                    + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
            tb.addInfo("Período", "" + rango);
        }
        if (id_cli != -1) {
            filtro += "AND a.IdCliente=" + id_cli + " ";
            tb.addInfo("Cliente", ClienteServicio.consultarNombre(s, id_cli));
        }
        if (id_tipocli != -1) {
            // These queries never join Cliente, so the client type is matched through a subquery
            // on the client id.
            filtro += "AND a.IdCliente IN (SELECT id FROM Cliente WHERE idTipo=" + id_tipocli + ") ";
            tb.addInfo("Tipo Cliente", CustomerTypeService.queryName(s, id_tipocli));
        }
        if (idVendedor != -1) {
            filtro += "AND a.IdVendedor=" + idVendedor + " ";
            tb.addInfo("Vendedor", EmpleadoDao.queryNombre(s, idVendedor));
        }
        String PLATA = "a.neto+a.exento";
        if (tipo_A == DocumentType.GROSS_TOTAL) {
            PLATA = "a.monto";
        }
        // BoletaV and NotaDV keep the condition in PA_condicionPago, the other two in
        // condicionPago. All four are aliased to A_CONDICIONPAGO so the outer GROUP BY merges the
        // same condition across document types.
        String sqlDt = "SELECT A_CONDICIONPAGO, SUM (PLATA) AS Monto"
                + " FROM (SELECT a.condicionPago AS A_CONDICIONPAGO, (" + PLATA + ") AS PLATA "
                + "FROM FacturaV a "
                + "WHERE a.anulada=0 " + filtro + " "
                + "UNION ALL "
                + "SELECT a.PA_condicionPago AS A_CONDICIONPAGO, (" + PLATA + ") AS PLATA "
                + "FROM BoletaV a "
                + "WHERE a.anulada=0 " + filtro
                + "UNION ALL "
                + "SELECT a.condicionPago AS A_CONDICIONPAGO, (" + PLATA + ") AS PLATA "
                + "FROM FacturaCV a "
                + "WHERE a.anulada=0 " + filtro + " "
                + "UNION ALL "
                + "SELECT a.PA_condicionPago AS A_CONDICIONPAGO, (" + PLATA + ") AS PLATA "
                + "FROM NotaDV a "
                + "WHERE a.anulada=0 " + filtro + ") ";
        sqlDt += "GROUP BY A_CONDICIONPAGO ";
        // id_cond 0 sorts by condition and 1 by amount descending; any other value leaves the
        // order to the database.
        if (id_cond == 0) {
            sqlDt += "ORDER BY A_CONDICIONPAGO";
        } else if (id_cond == 1) {
            sqlDt += "ORDER BY Monto DESC";
        }
        tb.loadQuery(s, sqlDt);
        tb.formatNumericColumn(1);
        // One total across all conditions, shown under the label that matches tipo_A.
        long total = tb.sumColumnLong(1);
        if (tipo_A == DocumentType.NET_PLUS_EXEMPT) {
            tb.addTotal("Neto+Exento", total);
            tb.setHeaders(new String[]{"Condición de Pago", "Neto+Exento"});
        } else {
            tb.addTotal("Monto", total);
            tb.setHeaders(new String[]{"Condición de Pago", "Monto"});
        }
        tb.setAmountColumns(new int[]{1});
        return tb;
    }
}
