/*
 * Lists debit notes of type DEBIT_NOTE from NotaDV for one accounting period, with one placeholder
 * row for each voided note. A filter built from the period id, the type and the period's dates is
 * inlined into both halves of a UNION ALL. The result fills a DataTable whose five amount columns
 * are then totalled and labelled.
 */
package facturacion.servidor;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class DebitNoteReport {
    public static DataTable buildReport(DbSession session, int periodoContableId, boolean porFechaEmision) throws Exception {
        DataTable datos = new DataTable("NOTA DE DÉBITO");

        // The period record supplies only the dates used by both filter modes.
        AccountingPeriod pc = PeriodoContableDao.consultarPeriodo(session, periodoContableId);

        String pc_sql = "AND a.idPeriodoContable=" + periodoContableId + " " +
                "AND a.tipo=" + DocumentType.DEBIT_NOTE + " ";

        // For example, with the flag off, a note of this period id dated one day before startDate
        // is listed, while one dated on startDate is not.
        if (porFechaEmision) {
            DateRange periodo = new DateRange(pc.startDate, pc.endDate);

            pc_sql += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            pc_sql += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "' ";

            datos.addHeader("Período", "" + periodo);
        } else {
            DateRange periodo = new DateRange(pc.startDate, pc.endDate);

            pc_sql += "AND a.FechaEmision<'" + DateFormatter.toSqlDate(periodo.start) + "' ";

            datos.addHeader("Período", "" + periodo);
        }

        // Voided rows skip the Cliente join and show '*** NULA ***' with zeros. The remaining rows
        // need a matching client.
        String sql = "SELECT a.numero, a.numero AS A_NUMERO, a.FechaEmision, b.nombre, " +
                "b.rut, a.exento, a.neto, a.iva, " +
                "a.impAdic, a.monto " +
                "FROM NotaDV a, Cliente b " +
                "WHERE a.IdCliente=b.Id AND (a.anulada IS NULL OR a.anulada<>1) " +
                pc_sql +
                "UNION ALL " +
                "SELECT a.numero, a.numero AS A_NUMERO, a.FechaEmision, '*** NULA ***', '', " +
                "0, 0, 0, " +
                "0, 0 " +
                "FROM NotaDV a " +
                "WHERE a.anulada=1 " +
                pc_sql;

        sql += "ORDER BY A_NUMERO ";

        datos.fillFromQuery(session, sql);

        // Indices 5 to 9 are exento, neto, iva, impAdic and monto, in SELECT order.
        long totalExento = datos.sumColumn(5);
        long totalNeto = datos.sumColumn(6);
        long totalIva = datos.sumColumn(7);
        long totalImpAdic = datos.sumColumn(8);
        long total = datos.sumColumn(9);

        datos.addTotal("Exento", totalExento);
        datos.addTotal("Neto", totalNeto);
        datos.addTotal("IVA", totalIva);
        datos.addTotal("ImpAdic", totalImpAdic);
        datos.addTotal("Total", total);

        datos.setColumnNames(new String[] {
                "Número",
                "Correl",
                "Fecha",
                "Cliente",
                "RUT",
                "Exento",
                "Neto",
                "IVA",
                "+ Imp",
                "Total"});

        // Keep these arrays in step with the SELECT list and the sums above.
        datos.setSubtotalColumns(new int[] { 5, 6, 7, 8, 9 });
        datos.setTotalColumns(new int[] { 5, 6, 7, 8, 9 });

        return datos;
    }
}
