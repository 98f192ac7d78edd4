/*
 * Lists purchase debit notes from NotaDC for one accounting period, joined to Proveedor for name
 * and RUT and to DTC for the period and book order number. Unlike the Cliente-based listings, it
 * is a single query with no voided branch. Its date conditions are appended directly to sql before
 * ORDER BY. It has eleven columns, with a fixed zero under IVA(SD).
 */
package facturacion.servidor;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class PurchaseDebitNoteReport {
    public static DataTable buildReport(DbSession session, int periodoContableId, boolean porFechaEmision) throws Exception {
        DataTable datos = new DataTable("NOTA DE DÉBITO");

        AccountingPeriod pc = PeriodoContableDao.consultarPeriodo(session, periodoContableId);

        // The period id is tested on the DTC row reached through a.idDoc, so a note without a
        // matching DTC or Proveedor row is left out.
        String sql = "SELECT a.numero, c.nOrdenLibro, a.FechaEmision, b.nombre, b.rut, a.exento, a.neto, a.iva, 0, a.impAdic, a.monto " +
                "FROM NotaDC a, Proveedor b, DTC c " +
                "WHERE a.IdProveedor=b.Id AND a.idDoc=c.id " +
                "AND c.idPeriodoContable=" + periodoContableId + " " +
                "AND a.tipo=" + DocumentType.DEBIT_NOTE + " ";

        // With the flag on, FechaEmision must fall between start and end inclusive. With the flag
        // off, it must fall before start.
        if (porFechaEmision) {
            DateRange periodo = new DateRange(pc.startDate, pc.endDate);

            sql += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            sql += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "' ";

            datos.addHeader("Período", "" + periodo);
        } else {
            DateRange periodo = new DateRange(pc.startDate, pc.endDate);

            sql += "AND a.FechaEmision<'" + DateFormatter.toSqlDate(periodo.start) + "' ";

            datos.addHeader("Período", "" + periodo);
        }

        // This must come after the date conditions, since they are appended to the same string.
        sql += "ORDER BY c.nOrdenLibro ";

        datos.fillFromQuery(session, sql);

        // Positions shift by one from the Cliente-based reports: 8 is the literal 0, 9 is impAdic
        // and 10 is monto.
        long totalExento = datos.sumColumn(5);
        long totalNeto = datos.sumColumn(6);
        long totalIva = datos.sumColumn(7);
        long totalIvaSD = datos.sumColumn(8);
        long totalImpAdic = datos.sumColumn(9);
        long total = datos.sumColumn(10);

        datos.addTotal("Exento", totalExento);
        datos.addTotal("Neto", totalNeto);
        datos.addTotal("IVA", totalIva);
        datos.addTotal("IVASD", totalIvaSD);
        datos.addTotal("ImpAdic", totalImpAdic);
        datos.addTotal("Total", total);

        datos.setColumnNames(new String[] {
                "Número",
                "Correl",
                "Fecha",
                "Proveedor",
                "RUT",
                "Exento",
                "Neto",
                "IVA(CD)",
                "IVA(SD)",
                "+ Imp",
                "Total"});

        datos.setSubtotalColumns(new int[] { 5, 6, 7, 8, 9, 10 });
        datos.setTotalColumns(new int[] { 5, 6, 7, 8, 9, 10 });

        return datos;
    }
}
