/*
 * Lists the electronic exempt invoices stored in FacturaC with type EXEMPT_INVOICE_ELECTRONIC
 * whose DTC entry falls in the given accounting period, along with each supplier's name and RUT.
 * The period is looked up first to get the dates for the emission-date filter. When withinPeriod
 * is true the filter covers the whole period inclusively, and otherwise it keeps only earlier
 * dates. Rows are loaded in book order, summed by amount column, and given headers, number format
 * and right alignment.
 */
package facturacion.servidor;

public class ExemptInvoiceElectronicReport extends Object {
  

  public static reutil.DataTable createExemptInvoiceElectronicReport(reutil.DbSession session, int periodId, boolean withinPeriod) throws Exception {
    reutil.DataTable table = new reutil.DataTable("FACTURA EXENTA ELECTRÓNICA");

    facturacion.ent.AccountingPeriod period = PeriodoContableDao.consultarPeriodo(session, periodId);

    String query = "SELECT a.numero, c.nOrdenLibro, a.FechaEmision, b.nombre, b.rut, " +
               "a.exento, a.neto, a.iva, 0, a.impAdic, a.monto " +
               "FROM FacturaC a, Proveedor b, DTC c " +
               "WHERE a.IdProveedor=b.Id AND a.idDoc=c.id AND c.idPeriodoContable=" + periodId + " " + 
               "AND a.tipo=" + facturacion.ent.DocumentType.EXEMPT_INVOICE_ELECTRONIC + " ";

    if (withinPeriod) {
      reutil.DateRange range = new reutil.DateRange(period.startDate, period.endDate);
      query += "AND a.FechaEmision>='" + reutil.DateFormatter.toSqlDate(range.start) + "' ";
      query += "AND a.FechaEmision<='" + reutil.DateFormatter.toSqlDate(range.end) + "' ";
      table.addParameter("Período", "" + range);
    }
    
    // documents issued before the period starts
    else {
      reutil.DateRange range = new reutil.DateRange(period.startDate, period.endDate);
      query += "AND a.FechaEmision<'" + reutil.DateFormatter.toSqlDate(range.start) + "' ";
      table.addParameter("Período", "" + range);
    }
    
    // Book order comes from DTC.nOrdenLibro, not from the invoice number or date, so the Correl
    // column rises down the table.
    table.load(session, query + "ORDER BY c.nOrdenLibro ");
    
    // Each total adds one column over all loaded rows. For example, exento values of 500 and 700
    // give an Exento total of 1200, and an empty result gives totals over no rows.
    long exento = table.sumColumn(5);
    long neto = table.sumColumn(6);
    long iva = table.sumColumn(7);
    long ivasd = table.sumColumn(8);
    long impAdic = table.sumColumn(9);
    long total = table.sumColumn(10);
    
    table.addTotal("Exento", exento);
    table.addTotal("Neto", neto);
    table.addTotal("IVA", iva);
    table.addTotal("IVASD", ivasd);
    table.addTotal("ImpAdic", impAdic);
    table.addTotal("Total", total);

    table.setHeaders(new String[]{"Número", "Correl", "Fecha", "Proveedor", "RUT",
                     "Exento", "Neto", "IVA(CD)", "IVA(SD)", "+ Imp", "Total"});
    table.formatAsNumber(new int[]{5, 6, 7, 8, 9, 10});

    table.alignRight(new int[]{5, 6, 7, 8, 9, 10});
    
    return table;
  }
}
