/*
 * Lists exempt electronic invoices from FacturaV for one accounting period, ordered by number,
 * with voided ones replaced by zero-amount rows. The period's dates become conditions in a shared
 * fragment used by both branches of a UNION ALL. After filling, the five amount columns are summed
 * into named totals and marked for subtotals and totals.
 */
package facturacion.servidor;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ExemptElectronicInvoiceReport {
    public static DataTable buildReport(DbSession session, int periodoContableId, boolean porFechaEmision) throws Exception {
        DataTable datos = new DataTable("FACTURA EXENTA ELECTRÓNICA");

        AccountingPeriod pc = PeriodoContableDao.consultarPeriodo(session, periodoContableId);

        // Only EXEMPT_ELECTRONIC_INVOICE rows of this period id are selected. The other FacturaV
        // listings change only this type value.
        String pc_sql = "AND a.idPeriodoContable=" + periodoContableId + " " +
                "AND a.tipo=" + DocumentType.EXEMPT_ELECTRONIC_INVOICE + " ";

        // Both bounds compare FechaEmision with >= and <=, so dates equal to start or end pass.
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

        // The complementary anulada tests put each invoice in at most one branch. The first branch
        // also requires a Cliente row.
        String sql = "SELECT a.numero, a.numero AS A_NUMERO, a.FechaEmision, b.nombre, " +
                "b.rut, a.exento, a.neto, a.iva, " +
                "a.impAdic, a.monto " +
                "FROM FacturaV a, Cliente b " +
                "WHERE a.IdCliente=b.Id " +
                "AND (a.anulada IS NULL OR a.anulada<>1) " +
                pc_sql +
                "UNION ALL " +
                "SELECT a.numero, a.numero AS A_NUMERO, a.FechaEmision, '*** NULA ***', '', " +
                "0, 0, 0, " +
                "0, 0 " +
                "FROM FacturaV a " +
                "WHERE a.anulada=1 " +
                pc_sql;

        // Sorts the merged rows by the A_NUMERO alias of the first branch.
        sql += "ORDER BY A_NUMERO ";

        datos.fillFromQuery(session, sql);

        // Zero-based positions 5 to 9 follow the SELECT order, with exento first and monto last.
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

        datos.setSubtotalColumns(new int[] { 5, 6, 7, 8, 9 });
        datos.setTotalColumns(new int[] { 5, 6, 7, 8, 9 });

        return datos;
    }
}
