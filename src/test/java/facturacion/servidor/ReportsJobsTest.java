/*
 * Checks the sales reports against a server started once for the whole class; start() puts in
 * boletas 501 to 503 of one product before any test runs. Each test calls a report through h.infs
 * or h.rmi with h.session and reads cells from the returned DataTable by row and column index or
 * by column title. The server and its data are shared, so documents that one test adds (guides, an
 * SRF document, invoices and a credit note) stay visible to the other tests.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.MovimientoBotella;
import facturacion.ent.TaxDocument;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.MonthValue;
import reutil.YearMonth;

/** Sales reports over the boletas put in, through the remote objects as the client calls them. */
public class ReportsJobsTest {
    static ServerHarness h;
    static int periodo;
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        producto = SalesFixture.product(h);
        for (int n = 501; n <= 503; n++) {
            h.rmi.agregar(h.session, SalesFixture.boleta(n, producto), new Vector(), new Vector());
        }
        // The accounting period is read from boleta 501 as the server stored it, so the period
        // totals and the SRF document below use the boletas' own period.
        periodo = h.rmi.loadBoletaBasic(h.session, 501, DocumentType.BOLETA).idPeriodoContable;
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void theBoletaSummaryGroupsTheDaysBoletasWithTheirAmount() throws Exception {
        // With boletas only and a range of today to today, the one row holds first number 501,
        // last number 503, count 3 and amount 7140, which is the 6000 net plus 1140 VAT that the
        // period totals show.
        DataTable t = h.infs.boletaSummaryReport(h.session, 0, new DateRange(new DateValue(), new DateValue()), DocumentType.BOLETA, -1, -1);
        assertEquals(1, t.rowCount());
        assertEquals(501, t.getLong(0, 1));
        assertEquals(503, t.getLong(0, 2));
        assertEquals(3, t.getLong(0, 3));
        assertEquals(7140, t.getLong(0, 4));
    }

    @Test
    public void theBranchTotalsCountOnlyTheBottlesOfTheAskedPeriod() throws Exception {
        BranchInfo sucursal = new BranchInfo();
        sucursal.idCliente = 1;
        sucursal.nombre = "Bodega";
        sucursal.direccion = "Los Aromos 25";
        int idSucursal = h.rmi.saveStockMovement(h.session, sucursal);
        DateValue hoy = new DateValue();
        // January 1 of last year lies outside the today-only range asked below, so guide 902 and
        // its 7 bottles must not be counted.
        DateValue otroAnio = new DateValue(1, 1, hoy.year - 1);
        for (DateValue fecha : new DateValue[] {hoy, otroAnio}) {
            // The loop holds the two DateValue objects themselves, so the == test picks guide 901
            // with 5 bottles for today and guide 902 with 7 bottles for the other date.
            GuiaDespacho g = GuidesJobsTest.guide(fecha == hoy ? 901 : 902, producto, "1");
            g.fechaEmision = fecha;
            g.receptor.idSucursalCliente = idSucursal;
            MovimientoBotella mov = new MovimientoBotella();
            mov.idProducto = producto;
            mov.cantEnviada = fecha == hoy ? 5 : 7;
            g.movBotellas.add(mov);
            h.rmi.buildCotizacionRefFromVector(h.session, g, new Vector());
        }
        // Only guide 901 falls in the range, so column 3 of the single row shows its 5 bottles.
        DataTable t = h.infs.branchTotalsReport(h.session, 0, new DateRange(hoy, hoy), 1, -1);
        assertEquals(1, t.rowCount());
        assertEquals(5, t.getLong(0, 3));
    }

    @Test
    public void thePeriodsBoletaTotalsSplitNetAndVat() throws Exception {
        DataTable t = h.rmi.resumenBoletas(h.session, periodo);
        // Row 1 holds the three boletas with 6000 net and 1140 VAT, while row 0 counts none.
        assertEquals(3, t.getInt(1, 0));
        assertEquals(6000, t.getLong(1, 2));
        assertEquals(1140, t.getLong(1, 3));
        assertEquals(0, t.getInt(0, 0));
    }

    @Test
    public void theSrfSalesReportShowsEachDocumentsTypeNameAndNumberAndKeepsToTheAskedPeriod() throws Exception {
        TaxDocument d = new TaxDocument();
        d.tipo = DocumentType.tipoSrf;
        d.numero = 801;
        d.idCliente = 1;
        d.fechaEmision = new DateValue();
        d.idPeriodoContable = periodo;
        d.totales.neto = new BigDecimal(1000);
        d.totales.iva = new BigDecimal(190);
        d.totales.monto = new BigDecimal(1190);
        // The SRF document is passed to deleteInvoice, after which the SRF sales report lists it
        // with its type name in column 1, number 801 in column 3 and 1190 in column 11.
        h.rmi.deleteInvoice(h.session, d);
        DataTable t = h.infs.srfSalesReport(h.session, 0, -1, null, -1, -1, null);
        assertEquals(DocumentType.getNombre(DocumentType.tipoSrf), t.getValue(0, 1));
        assertEquals(801, t.getLong(0, 3));
        assertEquals(1190, t.getLong(0, 11));
        // When the fifth argument is 1 instead of -1, the same report returns no rows.
        assertEquals(0, h.infs.srfSalesReport(h.session, 0, -1, null, 1, -1, null).rowCount());
    }

    @Test
    public void theMonthlySalesShowTheSellersNetSalesUnderTheirTitle() throws Exception {
        DataTable t = h.infs.monthlySalesReport(h.session, 0, null, null, -1);
        assertEquals("" + new MonthValue(new DateValue()), t.getValue(0, t.getColumnIndex("Mes")));
        assertEquals(1, t.rowCount());
        // The header info under Total Venta(neta) is a string, so the row's Neto+Exento value is
        // turned into text before the comparison.
        assertEquals(t.getInfo("Total Venta(neta)"), "" + t.getLong(0, t.getColumnIndex("Neto+Exento")));
    }

    @Test
    public void theDailySalesShowTheDayAndHideOnlyTheExportInvoices() throws Exception {
        DataTable t = h.infs.ventasPorDiaReport(h.session, 0, null, -1, DocumentType.NETOS);
        // A compareTo result of 0 means the Día cell holds today's date.
        assertEquals(0, new DateValue().compareTo(t.getDate(0, t.getColumnIndex("Día"))));
        // Column B. carries the 6000 net of the boletas and has no hidden attribute, while F.EXP
        // is marked hidden.
        assertEquals(6000, t.getLong(0, t.getColumnIndex("B.")));
        assertEquals(null, t.getColumnAttribute(t.getColumnIndex("B."), "hidden"));
        assertEquals(true, t.getColumnAttribute(t.getColumnIndex("F.EXP"), "hidden"));
    }

    @Test
    public void theMonthsSalesTotalsTakeOffTheCreditNotes() throws Exception {
        for (int n = 601; n <= 602; n++) {
            TaxDocument f = SalesFixture.boleta(n, producto);
            f.tipo = DocumentType.FACTURA;
            // Invoices 601 and 602 use the same fixture lines as a boleta and go in through
            // buildTicketTotals, while credit note 11 goes in through buildEntry.
            h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false);
        }
        TaxDocument nc = SalesFixture.boleta(11, producto);
        nc.tipo = DocumentType.NOTA_CREDITO;
        h.rmi.buildEntry(h.session, nc, new Vector());
        YearMonth mes = new YearMonth(new DateValue());
        // The current month is both the start and the end of the range, so the report has a single
        // row for it.
        DataTable t = h.infs.comprasVentasTotalesReport(h.session, -1, mes, mes, false);
        assertEquals(1, t.rowCount());
        // The boletas' 6000 + 1140 and the invoices' 4000 + 760, less the note's 2000 + 380.
        assertEquals(8000, t.getLong(0, t.getColumnIndex("Neto Venta")));
        assertEquals(1520, t.getLong(0, t.getColumnIndex("IVA Venta")));
    }
}
