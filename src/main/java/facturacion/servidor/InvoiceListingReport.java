/*
 * Builds a report of received purchase invoices, credit notes, debit notes and fee receipts as one
 * UNION ALL query, filtered by the optional arguments, where -1, null or an empty list means no
 * filter. Each active filter also adds a header line that describes it. After loading, the
 * document number, supplier id and doc id move into hidden row keys and type codes are replaced by
 * names. The method then sums per-kind totals, optionally expands each document into one row per
 * cost center, and ends with summary blocks and column titles. Column positions shift with every
 * removal, so the indexes in the loop and at the end depend on the exact order of the extract and
 * remove calls.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/** Builds the purchase invoice listing. */
public class InvoiceListingReport {

    /**
     * sortOrder 0 groups by document kind, then type, date and supplier; 1 sorts by date first; 2
     * sorts by ledger correlative; any other value appends no ORDER BY at all.
     */
    public static DataTable buildInvoiceListing(DbSession sess, int sortOrder, int idProveedor,
            DateRange rang, int idPeriodo, int idSucursal, int idCC,
            boolean agregarCC, Vector tipos, int idCuenta) throws Exception {
        DataTable dtab = new DataTable("LISTADO DE FACTURAS, NOTAS DE CRÉDITO/DÉBITO Y "
            + "BOLETAS DE HONORARIOS RECIBIDAS");

        // cond collects the clauses shared by all four SELECTs; each clause starts with AND so it
        // can follow the fixed join conditions of any branch, and all use alias a, which every
        // branch gives to its document table.
        String cond = "";

        if (idSucursal != -1) {
            cond += "AND a.idSucursal=" + idSucursal + " ";
            dtab.addHeaderInfo("Sucursal", SucursalDao.loadNombreSucursal(sess, idSucursal));
        }
        if (idProveedor != -1) {
            cond += "AND a.IdProveedor=" + idProveedor + " ";
            dtab.addHeaderInfo("Proveedor", ProveedorDao.queryNombre(sess, idProveedor));
        }
        if (rang != null) {
            // Both bounds are inclusive, so a range from the 1st to the 31st keeps documents
            // issued on either of those days.
            cond += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rang.start) + "' ";
            cond += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rang.end) + "' ";
            dtab.addHeaderInfo("Período", "" + rang);
        }
        if (idPeriodo != -1) {
            cond += "AND a.IdPeriodoContable=" + idPeriodo + " ";
            dtab.addHeaderInfo("Período Contable", PeriodoContableDao.describirPeriodo(sess, idPeriodo));
        }
        if (idCuenta != -1) {
            cond += "AND a.idCuentaContable=" + idCuenta + " ";
            dtab.addHeaderInfo("Cuenta Contable", LedgerAccountService.queryAccountName(sess, idCuenta));
        }

        // Four copies let the cost-center and type filters, which differ per table, be appended to
        // each branch separately while the common clauses stay identical.
        String condFc  = cond;
        String condNC  = cond;
        String condNDC = cond;
        String condBH  = cond;
        if (idCC != -1) {
            // Each subquery repeats cond inside, where alias a names the inner document table, so
            // the inner set of ids obeys the same supplier, date, period and account filters; a
            // document qualifies when at least one of its detail lines is assigned to cost center
            // idCC. The fee-receipt subquery has no restriction on b.tipo.
            dtab.addHeaderInfo("Centro de Costo (rel. a algún detalle)", CostCenterService.queryNameById(sess, idCC));
            // Filters specific to centroCosto; each tabla uses its own subquery
            condFc  += "AND a.idDoc IN (SELECT a.IdDoc FROM FacturaC a, DetalleFC b, "
                + "AsigCCDetFC c WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc "
                + "AND a.idProveedor=b.idProveedor AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc "
                + "AND b.idProveedor=c.idProveedor AND b.nItem=c.nItem "
                + "AND c.idCentroCosto=" + idCC + " AND (b.tipo=0 OR b.tipo=4) " + cond + ") ";
            condNC  += "AND a.idDoc IN (SELECT a.IdDoc FROM NotaCC a, DetalleNCC b, "
                + "AsigCCDetNCC c WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc "
                + "AND a.idProveedor=b.idProveedor AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc "
                + "AND b.idProveedor=c.idProveedor AND b.nItem=c.nItem "
                + "AND c.idCentroCosto=" + idCC + " AND (b.tipo=0 OR b.tipo=4) " + cond + ") ";
            condNDC += "AND a.idDoc IN (SELECT a.IdDoc FROM NotaDC a, DetalleNDC b, "
                + "AsigCCDetNDC c WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc "
                + "AND a.idProveedor=b.idProveedor AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc "
                + "AND b.idProveedor=c.idProveedor AND b.nItem=c.nItem "
                + "AND c.idCentroCosto=" + idCC + " AND (b.tipo=0 OR b.tipo=4) " + cond + ") ";
            condBH  += "AND a.idDoc IN (SELECT a.IdDoc FROM BoletaHC a, DetalleBHC b, "
                + "AsigCCDetBHC c WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc "
                + "AND a.idProveedor=b.idProveedor AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc "
                + "AND b.idProveedor=c.idProveedor AND b.nItem=c.nItem "
                + "AND c.idCentroCosto=" + idCC + " " + cond + ") ";
        }

        // A null or empty tipos list applies no type filter; otherwise each branch receives only
        // those requested codes that Util.filterValues keeps from its own table's list of codes.
        if (tipos != null && tipos.size() > 0) {
            dtab.addHeaderInfo("de los tipos sgtes", Util.join(DocumentType.getNames(tipos)));
            condFc  += DteImporter.buildIdFilter("a.tipo", Util.filterValues(tipos, new int[]{
                DocumentType.PURCHASE_INVOICE_1, DocumentType.PURCHASE_INVOICE_2,
                DocumentType.PURCHASE_INVOICE_3, DocumentType.PURCHASE_INVOICE_4}));
            condNC  += DteImporter.buildIdFilter("a.tipo", Util.filterValues(
                tipos, new int[]{DocumentType.PURCHASE_CREDIT_NOTE_1, DocumentType.PURCHASE_CREDIT_NOTE_2}));
            condNDC += DteImporter.buildIdFilter("a.tipo", Util.filterValues(
                tipos, new int[]{DocumentType.PURCHASE_DEBIT_NOTE_1, DocumentType.PURCHASE_DEBIT_NOTE_2}));
            condBH  += DteImporter.buildIdFilter("a.tipo", Util.filterValues(tipos, new int[]{DocumentType.FEE_RECEIPT_1,
                DocumentType.FEE_RECEIPT_2}));
        }

        // Every branch yields the same column layout so the UNION ALL lines up: ORDEN fixes the
        // section (1 invoices, 2 credit notes, 3 debit notes, 4 fee receipts), and credit-note
        // amounts are negated so they subtract when summed. Fee receipts have no DTC join, get
        // C_CORR 1000000, and place Liquido and Impuesto in the Neto and ImpAdic positions. The
        // two trailing empty columns later hold the cost-center code and name.
        String sql =
          "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, a.IdProveedor, "
            + "a.FechaEmision AS Fecha, a.numero, a.numeroReal, b.nombre AS Proveedor, b.Rut, "
            + "a.Descripcion, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, "
            + "'', '' FROM FacturaC a, Proveedor b, DTC c WHERE a.IdProveedor=b.Id AND a.idDoc=c.id "
            + condFc

          + "UNION ALL "
          + "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 2 AS ORDEN, a.IdProveedor, "
            + "a.FechaEmision AS Fecha, a.numero, ''||a.numero, b.nombre AS Proveedor, b.Rut, '', "
            + "-a.RecargoNEX, -a.DescuentoNEX, -a.Exento, -a.Neto, -a.Iva, -a.ImpAdic, -a.Monto, "
            + "'', '' FROM NotaCC a, Proveedor b, DTC c WHERE a.IdProveedor=b.Id AND a.idDoc=c.id "
            + condNC

          + "UNION ALL "
          + "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 3 AS ORDEN, a.IdProveedor, "
            + "a.FechaEmision AS Fecha, a.numero, ''||a.numero, b.nombre AS Proveedor, b.Rut, '', "
            + "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, '', '' "
            + "FROM NotaDC a, Proveedor b, DTC c WHERE a.IdProveedor=b.Id AND a.idDoc=c.id "
            + condNDC

          + "UNION ALL "
          + "SELECT a.idDoc, 1000000 AS C_CORR, a.Tipo AS A_TIPO, 4 AS ORDEN, "
            + "a.IdProveedor, a.FechaEmision AS Fecha, a.Numero, ''||a.numero, b.Nombre AS Proveedor, "
            + "b.Rut, a.Descripcion, 0, 0, 0, a.Liquido, 0, a.Impuesto, a.Monto, '', '' "
            + "FROM BoletaHC a, Proveedor b WHERE a.IdProveedor=b.Id "
            + condBH;

        if (sortOrder == 0) {
            sql += "ORDER BY ORDEN, A_TIPO, Fecha, Proveedor ";
        } else if (sortOrder == 1){
            sql += "ORDER BY Fecha, ORDEN, A_TIPO, Proveedor ";
        } else if (sortOrder == 2){
            // With C_CORR as the first key, fee receipts, which carry 1000000, come after every
            // document whose correlative is below that value.
            sql += "ORDER BY C_CORR, Fecha ";
        }
        dtab.loadQuery(sess, sql);
        // The indexes from here on assume that extractKeyColumn takes a column out of view into a
        // row key, while copyKeyColumn leaves it visible; once numero (6) and IdProveedor (4) are
        // gone, the type sits at 2 when copied, and idDoc at 0 is extracted next.
        dtab.extractKeyColumn(6, "numero");

        dtab.extractKeyColumn(4, "IdProveedor");

        dtab.copyKeyColumn(2, "Tipo");
        dtab.extractKeyColumn(0, "idDoc");

        // Dropping ORDEN leaves Corr, type, date, numeroReal, supplier, RUT, description, recargo,
        // descuento, then exento (9), neto (10), IVA (11), imp. adic. (12) and monto (13), plus
        // the two cost-center slots (14, 15).
        dtab.removeColumn(2);
        // Blanks the placeholder correlative so fee receipts show an empty Corr cell.
        dtab.replaceInColumn(0, "1000000", "");

        // Per-kind accumulators; credit-note values already come negative from the query, so their
        // sums are negative too.
        long fc_exento = 0, fc_iva = 0, nc_iva = 0, fc_imp_adic = 0, fc_total = 0;
        long fila_fc_exento = 0, nc_exento = 0, nc_neto = 0, nc_imp_adic = 0, nc_total = 0;
        long ndc_exento = 0, ndc_neto = 0, ndc_iva = 0, ndc_imp_adic = 0, ndc_total = 0;
        long bh_liquido = 0, bh_retencion = 0, bh_total = 0;
        long fc_neto = 0;

        int i, j, tipo, idProv;
        long nDoc;
        DataTable detallesCCs;
        String cod_cc, nom_cc;

        for (i=0; i<dtab.getRowCount(); i++) {
            // The numeric type is read from the key copy because column 1 is overwritten with the
            // type's display name on the next line.
            tipo = ((Integer) dtab.getKeyValue(i, "Tipo")).intValue();
            dtab.setValue(i, 1, (Object) DocumentType.getName(tipo));

            // Classification checks invoices, then the two credit-note codes, then the two
            // debit-note codes; every other type falls into the fee-receipt bucket.
            if (DocumentType.isPurchaseInvoice(tipo)) {
                // Factura compra
                fila_fc_exento += dtab.getLong(i, 9);
                fc_neto += dtab.getLong(i, 10);
                fc_iva += dtab.getLong(i, 11);
                fc_imp_adic += dtab.getLong(i, 12);
                fc_total += dtab.getLong(i, 13);
            } else if (tipo==DocumentType.PURCHASE_CREDIT_NOTE_1 || tipo==DocumentType.PURCHASE_CREDIT_NOTE_2) {
                // Nota de credito
                nc_exento += dtab.getLong(i, 9);
                nc_neto += dtab.getLong(i, 10);
                nc_iva += dtab.getLong(i, 11);
                nc_imp_adic += dtab.getLong(i, 12);
                nc_total += dtab.getLong(i, 13);
            } else if (tipo==DocumentType.PURCHASE_DEBIT_NOTE_1 || tipo==DocumentType.PURCHASE_DEBIT_NOTE_2) {
                // Nota debito
                ndc_exento += dtab.getLong(i, 9);
                ndc_neto += dtab.getLong(i, 10);
                ndc_iva += dtab.getLong(i, 11);
                ndc_imp_adic += dtab.getLong(i, 12);
                ndc_total += dtab.getLong(i, 13);
            } else {
                // Boleta honorarios
                bh_liquido += dtab.getLong(i, 10);
                // For fee receipts, column 10 holds Liquido and column 12 holds Impuesto,
                // following the positions chosen in the fourth SELECT.
                bh_retencion += dtab.getLong(i, 12);
                bh_total += dtab.getLong(i, 13);
            }

            if (agregarCC) {
                // Agregar detalles por Centro de Costo (si lo hay)
                nDoc = dtab.getKeyLong(i, "numero");
                idProv = dtab.getKeyInt(i, "idProveedor");
                // The branch picks the cost-center assignment table that matches the document
                // kind; DISTINCT collapses several detail lines assigned to the same center into
                // one entry.
                if (DocumentType.isPurchaseInvoice(tipo)) {
                    detallesCCs = DbHelper.queryTable(sess, "SELECT DISTINCT b.codigo, b.nombre FROM " +
                        "AsigCCDetFC a, CentroCosto b WHERE a.idCentroCosto=b.id AND " +
                        "a.nDoc=" + nDoc + " AND a.tipoDoc=" + tipo + " AND " +
                        "idProveedor=" + idProv);
                } else if (DocumentType.isPurchaseCreditNote(tipo)) {
                    detallesCCs = DbHelper.queryTable(sess, "SELECT DISTINCT b.codigo, b.nombre FROM " +
                        "AsigCCDetNCC a, CentroCosto b WHERE a.idCentroCosto=b.id AND " +
                        "a.nDoc=" + nDoc + " AND a.tipoDoc=" + tipo + " AND " +
                        "idProveedor=" + idProv);
                } else if (DocumentType.isDebitNote(tipo)) {
                    detallesCCs = DbHelper.queryTable(sess, "SELECT DISTINCT b.codigo, b.nombre FROM " +
                        "AsigCCDetNDC a, CentroCosto b WHERE a.idCentroCosto=b.id AND " +
                        "a.nDoc=" + nDoc + " AND a.tipoDoc=" + tipo + " AND " +
                        "idProveedor=" + idProv);
                } else {
                    detallesCCs = DbHelper.queryTable(sess, "SELECT DISTINCT b.codigo, b.nombre FROM " +
                        "AsigCCDetBHC a, CentroCosto b WHERE a.idCentroCosto=b.id AND " +
                        "a.nDoc=" + nDoc + " AND a.tipoDoc=" + tipo + " AND " +
                        "idProveedor=" + idProv);
                }

                // The first center fills the document's own row, and each further center gets a
                // newly inserted row right after it. With three centers, rows i, i+1 and i+2
                // receive them and i advances by 2, so the loop increment lands on the next
                // document. A document with no assignments keeps its empty cost-center cells.
                for (j=0; j<detallesCCs.getRowCount(); j++) {
                    if (j>0) {
                        dtab.insertRow(i+j, true);
                    }
                    cod_cc = "" + detallesCCs.getValue(j, 0);
                    nom_cc = "" + detallesCCs.getValue(j, 1);
                    dtab.setValue(i+j, 14, (Object) cod_cc);
                    dtab.setValue(i+j, 15, (Object) nom_cc);
                }
                if (detallesCCs.getRowCount()>1) {
                    // Skipping the inserted rows keeps them from being classified and totalled
                    // again, and from triggering another cost-center query.
                    i += detallesCCs.getRowCount()-1;
                }
            }
        }

        // Grand totals leave fee receipts out, as the summary label says, and negative credit-note
        // sums reduce them; for example, invoice neto 1000 and credit-note neto -200 give 800.
        long neto = fc_neto + ndc_neto + nc_neto;
        long exento = fila_fc_exento + ndc_exento + nc_exento;
        long iva = fc_iva + ndc_iva + nc_iva;
        long imp_adic = fc_imp_adic + nc_imp_adic + ndc_imp_adic;
        long total = fc_total + ndc_total + nc_total;

        dtab.addSummaryLine("Totales (sin bol.hon.)", (Object) "");
        dtab.addSummaryLine("", (Object) "");
        dtab.addSummaryAmount("Exento", exento);
        dtab.addSummaryAmount("Neto", neto);
        dtab.addSummaryAmount("IVA", iva);
        dtab.addSummaryAmount("Imp. adicionales", imp_adic);
        dtab.addSummaryAmount("Total", total);

        dtab.addSummaryLine("", (Object) "");
        // A section prints "no hay" only when all five of its sums are zero, which also happens
        // when rows exist but cancel out exactly.
        if (fila_fc_exento==0 && fc_neto==0 && fc_iva==0 && fc_imp_adic==0 &&
                fc_total==0) {
            dtab.addSummaryLine("Subtotales sólo Facturas:", (Object) "no hay");
        } else {
            dtab.addSummaryLine("Subtotales sólo Facturas:", (Object) "");
            dtab.addSummaryLine("", (Object) "");
            dtab.addSummaryAmount("Exento", fila_fc_exento);
            dtab.addSummaryAmount("Neto", fc_neto);
            dtab.addSummaryAmount("IVA", fc_iva);
            dtab.addSummaryAmount("Imp. adic.", fc_imp_adic);
            dtab.addSummaryAmount("Total", fc_total);
        }

        dtab.addSummaryLine("", (Object) "");
        if (nc_exento==0 && nc_neto==0 && nc_iva==0 && nc_imp_adic==0 &&
                nc_total==0) {
            dtab.addSummaryLine("Subtotales sólo Notas de Crédito:", (Object) "no hay");
        } else {
            dtab.addSummaryLine("Subtotales sólo Notas de Crédito:", (Object) "");
            dtab.addSummaryLine("", (Object) "");
            dtab.addSummaryAmount("Exento", nc_exento);
            dtab.addSummaryAmount("Neto", nc_neto);
            dtab.addSummaryAmount("IVA", nc_iva);
            dtab.addSummaryAmount("Imp. adic.", nc_imp_adic);
            dtab.addSummaryAmount("Total", nc_total);
        }

        dtab.addSummaryLine("", (Object) "");
        if (ndc_exento==0 && ndc_neto==0 && ndc_iva==0 && ndc_imp_adic==0 &&
                ndc_total==0) {
            dtab.addSummaryLine("Subtotales sólo Notas de Débito:", (Object) "no hay");
        } else {
            dtab.addSummaryLine("Subtotales sólo Notas de Débito:", (Object) "");
            dtab.addSummaryLine("", (Object) "");
            dtab.addSummaryAmount("Exento", ndc_exento);
            dtab.addSummaryAmount("Neto", ndc_neto);
            dtab.addSummaryAmount("IVA", ndc_iva);
            dtab.addSummaryAmount("Imp. adic.", ndc_imp_adic);
            dtab.addSummaryAmount("Total", ndc_total);
        }

        dtab.addSummaryLine("", (Object) "");
        // Fee receipts carry only three figures, so only those are tested and shown.
        if (bh_liquido==0 && bh_retencion==0 && bh_total==0) {
            dtab.addSummaryLine("Subtotales sólo Boletas de Honorarios:", (Object) "no hay");
        } else {
            dtab.addSummaryLine("Subtotales sólo Boletas de Honorarios:", (Object) "");
            dtab.addSummaryLine("", (Object) "");
            dtab.addSummaryAmount("Líquido", bh_liquido);
            dtab.addSummaryAmount("Retención", bh_retencion);
            dtab.addSummaryAmount("Total", bh_total);
        }

        // Removing from the highest index down keeps each remaining position unchanged; this drops
        // descuento, recargo and description, leaving the thirteen columns titled below.
        dtab.removeColumn(8);
        dtab.removeColumn(7);
        dtab.removeColumn(6);

        String[] cols = {"Corr", "Tipo", "Fecha", "Número", "Proveedor", "RUT",
            "Exento", "Neto", "IVA", "+ Imp", "Monto", "Código CC", "Nombre CC"};

        dtab.setColumnTitles(cols);
        // These indexes refer to the final layout: Número, Exento, Neto, IVA, + Imp and Monto.
        dtab.setNumericColumns(new int[] {3, 6, 7, 8, 9, 10});
        // The supplier column links through the supplier-id key extracted from the row earlier.
        dtab.setColumnLink(4, "Proveedor.nombre", "idProveedor");
        // Without the per-center expansion the two cost-center columns stay empty, so they are
        // hidden.
        if (!agregarCC) {
            dtab.setColumnHidden(12, true);
            dtab.setColumnHidden(11, true);
        }

        return dtab;
    }
}
