/*
 * Lists ordinary invoices (type INVOICE) from FacturaV for one accounting period, sorted by
 * number. Live invoices come from a FacturaV–Cliente join with their amounts. Voided ones come
 * from a second UNION ALL branch as zero-amount '*** NULA ***' rows. Both branches share one
 * fragment holding the period id, type and date conditions, after which the filled table is summed
 * and labelled.
 */
package facturacion.servidor;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class InvoiceReport {
    public static DataTable buildReport(DbSession session, int periodoContableId, boolean porFechaEmision)
            throws Exception {

        // crear un objeto de datos
        DataTable datos = new DataTable("FACTURA");

        // obtener el período contable
        AccountingPeriod pc = PeriodoContableDao.consultarPeriodo(session, periodoContableId);

        // Fragments begin with AND and end with a space, so they can be appended after either
        // WHERE clause.
        String pc_sql = "AND a.idPeriodoContable=" + periodoContableId + " " +
                "AND a.tipo=" + DocumentType.INVOICE + " ";

        // filtrar por fecha de emisión según el período
        if (porFechaEmision) {
            // Both bounds are inclusive, so an invoice dated on startDate or endDate is kept.
            DateRange periodo = new DateRange(pc.startDate, pc.endDate);

            pc_sql += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            pc_sql += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "' ";

            datos.addHeader("Período", "" + periodo);
        } else {
            // This branch keeps only invoices of this period id issued before startDate. The same
            // period header is added.
            DateRange periodo = new DateRange(pc.startDate, pc.endDate);

            pc_sql += "AND a.FechaEmision<'" + DateFormatter.toSqlDate(periodo.start) + "' ";

            datos.addHeader("Período", "" + periodo);
        }

        // A NULL anulada, or any value other than 1, sends a row to the first branch, and 1 sends
        // it to the second, so an invoice falls in at most one branch.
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

        // Sorts the merged result through the A_NUMERO alias.
        sql += "ORDER BY A_NUMERO ";

        datos.fillFromQuery(session, sql);

        // calcular subtotales de cada columna
        long subtotalExento = datos.sumColumn(5);
        // Zero-based SELECT positions: 6 is neto, 7 is iva, 8 is impAdic and 9 is monto.
        long subtotalNeto = datos.sumColumn(6);
        long subtotalIva = datos.sumColumn(7);
        long subtotalImpAdic = datos.sumColumn(8);
        long total = datos.sumColumn(9);

        // añadir datos al objeto de datos
        datos.addTotal("Exento", subtotalExento);
        datos.addTotal("Neto", subtotalNeto);
        datos.addTotal("IVA", subtotalIva);
        datos.addTotal("ImpAdic", subtotalImpAdic);

        datos.addTotal("Total", total);

        // declarar las columnas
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

        // el subtotal va en estas columnas
        datos.setSubtotalColumns(new int[] { 5, 6, 7, 8, 9 });

        // el total va en estas columnas
        datos.setTotalColumns(new int[] { 5, 6, 7, 8, 9 });

        // volver el objeto de datos
        return datos;
    }
}
