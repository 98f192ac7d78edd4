/*
 * Runs PaymentDocService's sales-invoice operations directly on the company database made by
 * StockReservationServiceTest.company. The invoice helper stores electronic invoices through
 * InvoiceService.persistInvoice, numbering them by the current row count. refused and r turn the
 * service's checked exceptions into an assertion that a call was rejected with an AppException.
 * Each test checks one operation's result, or its refusal and that the refusal changed nothing.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

/** The sales-invoice calls of the remote object that PaymentDocService answers, on a new company. */
public class PaymentDocServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One service shared by the tests; t is the electronic-invoice type most calls pass.
     */
    private final PaymentDocService service = new PaymentDocService();
    private final int t = DocumentType.FACTURA_ELECTRONICA;

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /**
     * Saves an electronic invoice for the client on the given day of the month, with one line of
     * product 10 at precio; callers later read both numero and idDoc from the returned object.
     */
    private static TaxDocument invoice(DbSession s, int idCliente, int day, String precio) throws Exception {
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        // The next number is the FacturaV row count plus one: with two invoices stored the new one
        // is 3, which assumes numbers start at 1 with no gaps.
        f.numero = DbHelper.select(s, "SELECT COUNT(*) + 1 FROM FacturaV", rs -> rs.getLong(1)).get(0);
        f.idCliente = idCliente;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue(day, 3, 2024);
        f.totales.monto = new BigDecimal("11900");
        f.ordenCompra = "OC-7";
        f.receptor.nombre = "Ferretería Sur";
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = 10;
        d.codigo = "PER";
        d.descripcion = "Perno";
        d.cantidad = BigDecimal.ONE;
        d.precioNEXAjustado = new BigDecimal(precio);
        f.detalles.add(d);
        InvoiceService.persistInvoice(s, f, new Vector(), new Vector());
        return f;
    }

    /**
     * Passes only when call throws a RuntimeException caused by an AppException; a normal return
     * fails, and any other cause fails the assertion.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail("refused");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof AppException);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the test lambdas can call service
     * methods directly.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Wraps any exception from c in a RuntimeException, the shape refused expects.
     */
    private static Runnable r(Call c) {
        return () -> {
            try {
                c.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void dispatchedFlagsAreSetAndClearedOnLiveInvoicesOnly() throws Exception {
        DbSession s = StockReservationServiceTest.company(tmp.getRoot());
        TaxDocument f = invoice(s, 1, 5, "100");
        String flag = "SELECT despachada FROM FacturaV WHERE numero=" + f.numero + " AND tipo=" + t;
        service.setDispatchedFlags(s, new Vector(Arrays.asList(f.numero)), t);
        assertEquals(1, DbHelper.queryInt(s, flag));
        service.clearDispatchedFlags(s, new Vector(Arrays.asList(f.numero)), t);
        assertEquals(0, DbHelper.queryInt(s, flag));
        // A missing number refuses the whole list.
        refused(r(() -> service.setDispatchedFlags(s, new Vector(Arrays.asList(f.numero, 99L)), t)));
        // The flag is still 0, so the valid number in the refused list was not set either: the
        // call is all or nothing.
        assertEquals(0, DbHelper.queryInt(s, flag));
    }

    @Test
    public void anInvoiceIsFoundByItsClientsRutNumberAndTypeOrByItsReceiverName() throws Exception {
        DbSession s = StockReservationServiceTest.company(tmp.getRoot());
        TaxDocument f = invoice(s, 1, 5, "100");
        invoice(s, 1, 9, "120");
        // The client's RUT is matched with or without dots; another client's RUT or a missing
        // number is refused.
        assertEquals(f.idDoc, service.findByNumber(s, "66666666-6", f.numero, t).idDoc);
        assertEquals(1, service.findByNumber(s, "66.666.666-6", f.numero, t).detalles.size());
        refused(r(() -> service.findByNumber(s, "11.111.111-1", f.numero, t)));
        refused(r(() -> service.findByNumber(s, "66.666.666-6", 99, t)));
        // Matching ignores case, and of the two invoices for this name the one returned is numero
        // 2, the later one.
        assertEquals(2, service.findByName(s, "FERRETERÍA SUR").numero);
        refused(r(() -> service.findByName(s, "Nadie")));
        assertEquals(2, service.getInvoicesByPurchaseOrder(s, "OC-7").size());
    }

    @Test
    public void invoicesMadeFromANoteOrAQuoteAreTheRelatedOnesAndAMissingSourceIsRefused() throws Exception {
        DbSession s = StockReservationServiceTest.company(tmp.getRoot());
        TaxDocument related = invoice(s, 1, 5, "100");
        TaxDocument matched = invoice(s, 1, 6, "100");
        invoice(s, 1, 7, "100");
        // Sales note 3 for client 1: DocRelV links it to related by idDoc, and CuadreNVV links it
        // to matched by number and type.
        int note = DteImporter.insertSalesDocument(s, new DocumentRef(3, DocumentType.NOTA_VENTA, new DateValue(1, 3, 2024), 1, -1), 1);
        DbHelper.execute(s, "INSERT INTO NotaVenta (numero, tipo, idDoc) VALUES (3, ?, ?)", DocumentType.NOTA_VENTA, note);
        DbHelper.execute(s, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (?, ?)", note, related.idDoc);
        DbHelper.execute(s, "INSERT INTO CuadreNVV (nDoc, tipoDoc, nDocF, tipoDocF) VALUES (3, ?, ?, ?)", DocumentType.NOTA_VENTA, matched.numero, t);
        // Invoices from both links come back, the DocRelV one first; the third invoice, linked to
        // neither, is left out.
        Vector fromNote = service.getInvoicesFromOrder(s, 3);
        assertEquals(2, fromNote.size());
        assertEquals(related.numero, ((TaxDocument) fromNote.get(0)).numero);
        assertEquals(matched.numero, ((TaxDocument) fromNote.get(1)).numero);
        // Note 4 doesn't exist, and that is refused rather than giving an empty list.
        refused(r(() -> service.getInvoicesFromOrder(s, 4)));

        // Quote 8 is linked to matched only through DocRelV.
        int quote = DteImporter.insertSalesDocument(s, new DocumentRef(8, DocumentType.COTIZACION, new DateValue(1, 3, 2024), 1, -1), 1);
        DbHelper.execute(s, "INSERT INTO Cotizacion (numero, idDoc) VALUES (8, ?)", quote);
        DbHelper.execute(s, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (?, ?)", quote, matched.idDoc);
        assertEquals(matched.idDoc, ((TaxDocument) service.getInvoicesFromQuote(s, 8).get(0)).idDoc);
        refused(r(() -> service.getInvoicesFromQuote(s, 9)));
    }

    @Test
    public void theRealLinesOfALineAreReplacedAndAMissingLineIsRefused() throws Exception {
        DbSession s = StockReservationServiceTest.company(tmp.getRoot());
        TaxDocument f = invoice(s, 1, 5, "100");
        DetalleDocumento a = new DetalleDocumento();
        a.idProducto = 11;
        DetalleDocumento b = new DetalleDocumento();
        b.idProducto = 12;
        service.replaceDetails(s, f.numero, t, 1, new Vector(Arrays.asList(a, b)));
        Vector reales = InvoiceService.readDetailLine(s, f.numero, t, 1).detallesReales;
        assertEquals(2, reales.size());
        assertEquals(12, ((DetalleDocumento) reales.get(1)).idProducto);
        // Sub-items are numbered from 1 in list order, so b, second, gets nSubItem 2.
        assertEquals(2, ((DetalleDocumento) reales.get(1)).nSubItem);
        refused(r(() -> service.replaceDetails(s, f.numero, t, 2, new Vector())));
    }

    @Test
    public void lastPricesKeepTheNewestSaleOfEachClientAndProductInTheRange() throws Exception {
        DbSession s = StockReservationServiceTest.company(tmp.getRoot());
        invoice(s, 1, 5, "100");
        invoice(s, 1, 9, "120");
        invoice(s, 1, 20, "150");
        // Prices are 100 on day 5, 120 on day 9 and 150 on day 20; the range covers days 1 to 10,
        // so only the first two count.
        DateRange range = new DateRange(new DateValue(1, 3, 2024), new DateValue(10, 3, 2024));
        DataTable last = service.getLastPrices(s, range, 0, 0, 0, "", false);
        // One client and one product give one row, holding the newest price in range: 120 in
        // column 7, not the out-of-range 150.
        assertEquals(1, last.rowCount());
        assertEquals(0, new BigDecimal("120").compareTo(last.getDecimal(0, 7)));
        // A text filter matching no product, or 2 in the third argument, leaves no rows.
        assertEquals(0, service.getLastPrices(s, range, 0, 0, 0, "tuerca", false).rowCount());
        assertEquals(0, service.getLastPrices(s, range, 2, 0, 0, "", false).rowCount());
    }

    /**
     * A paper invoice for client 1 dated today with no lines, which is enough for createInvoices.
     */
    private static TaxDocument paper(long numero) {
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA;
        f.numero = numero;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue();
        return f;
    }

    @Test
    public void invoicesAreCreatedAllOrNone() throws Exception {
        DbSession s = StockReservationServiceTest.company(tmp.getRoot());
        int p = DocumentType.FACTURA;
        // Two invoices with the same number are refused, and number 1 was not left behind either.
        refused(r(() -> service.createInvoices(s, new Vector(Arrays.asList(paper(1), paper(1))), false)));
        assertFalse(InvoiceService.existe(s, 1, p));
        service.createInvoices(s, new Vector(Arrays.asList(paper(1), paper(2))), false);
        assertTrue(InvoiceService.existe(s, 1, p));
        assertTrue(InvoiceService.existe(s, 2, p));
    }

    @Test
    public void aGroupedSummaryNeedsAnExistingPriceList() throws Exception {
        DbSession s = StockReservationServiceTest.company(tmp.getRoot());
        // Price list 1 exists in a new company so the call succeeds; list 9 doesn't and is
        // refused.
        service.buildGroupedSummary(s, new DateValue(), new Vector(), 1, BigDecimal.ONE, false, false, false);
        refused(r(() -> service.buildGroupedSummary(s, new DateValue(), new Vector(), 9, BigDecimal.ONE, false, false, false)));
    }
}
