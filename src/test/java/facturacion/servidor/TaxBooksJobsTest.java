/*
 * Opens, closes and declares the monthly purchase, sales, boleta and guide books and the daily
 * folio consumption through the remote interfaces. start creates one shared ServerHarness with a
 * supplier, a sales product from SalesFixture and a certificate for most tests. Two tests need a
 * different starting database: one turns the SII send switches on in CONFIG, the other seeds a
 * pending boleta credit note. Each of those builds its own harness, changes the template before
 * start, and stops it in finally. month(n) gives the period n months after the current one.
 */
package facturacion.servidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.ConsumoFoliosRecord;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.SalesBook;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DocumentRecord;
import reutil.MonthPeriod;
import reutil.Periodo;

/** The monthly purchase and sales books, through the remote objects as the client calls them. */
public class TaxBooksJobsTest {
    static ServerHarness h;
    static int proveedor;
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Supplier s = new Supplier();
        s.rut = "77.777.777-7";
        s.nombre = "Distribuidora Sur";
        proveedor = h.rmiz.addProveedor(h.session, s).id;
        producto = SalesFixture.product(h);
        // Runs once, after the supplier and the product are created.
        h.certificate();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Steps the current MonthPeriod forward ahead times and copies its month and year into a
     * Periodo. month(0) is this month and month(1) is the next, across a year end too.
     */
    static Periodo month(int ahead) {
        MonthPeriod m = new MonthPeriod(new DateValue());
        for (int i = 0; i < ahead; i++) {
            m = m.next();
        }
        Periodo p = new Periodo();
        p.month = m.month;
        p.year = m.year;
        return p;
    }

    @Test
    public void theMonthsPurchaseBookTakesTheInvoiceListsItAndIsClosedOnce() throws Exception {
        int libro = h.rmi.addCompraBookFile(h.session, month(0));
        h.rmi.savePurchaseInvoice(h.session, SalesFixture.purchaseInvoice(3003, proveedor), new Vector(), new Vector(), null);
        int idDoc = h.rmi.findInvoiceHeader(h.session, 3003, DocumentType.FACTURA_ELECTRONICA, proveedor).idDoc;
        Vector<Integer> docs = new Vector<>();
        docs.add(idDoc);
        // The invoice's idDoc is found by number, type and supplier and added to the current
        // month's purchase book.
        h.rmi.addCompraBookDocuments(h.session, docs, libro);

        DataTable lines = h.infs.purchaseBookDetailReport(h.session, 0, proveedor, null, 3003);
        assertEquals(1, lines.rowCount());
        assertEquals(0, new BigDecimal("23800").compareTo(lines.getDecimal(0, 10)));
        Periodo m = month(0);
        // Column 21 must name the book's period: the month name from DateFormatter.monthNames
        // indexed by month, then the year.
        assertEquals(DateFormatter.monthNames[m.month] + " " + m.year, lines.getString(0, 21));

        h.rmi.generateCompraBook(h.session, libro);
        SalesBook book = h.rmi.getCompraBook(h.session, libro);
        assertEquals(3, book.estado);
        try {
            // generateCompraBook runs once per book; the second call must throw AppException.
            h.rmi.generateCompraBook(h.session, libro);
            fail();
        } catch (AppException e) {
            assertEquals("El libro ya estaba cerrado", e.getMessage());
        }
        // Declared with the SII switch off (the default): the state changes, nothing is written.
        h.rmi.resetCompraBook(h.session, libro);
        assertEquals(6, h.rmi.getCompraBook(h.session, libro).estado);
        assertNull(h.rmi.getCompraBookFile(h.session, libro));
        // File.list returns null when envios_doc is not a directory, so a missing folder also
        // counts as nothing written.
        String[] escritos = new File(h.dir, "datos/emp_" + ServerHarness.RUT + "/archivos_enviados/envios_doc").list();
        assertTrue(escritos == null || escritos.length == 0);
    }

    @Test
    public void withTheSiiSwitchOnEachDeclarationIsWrittenAndThePurchaseAndSalesBooksAreAccepted() throws Exception {
        ServerHarness on = new ServerHarness();
        // The templates are created and CONFIG is given both switches, defaulting to TRUE, before
        // on.start(). The server therefore runs against the altered table from the start.
        DatabaseTemplates.createMissing(on.dir);
        SiiServicesTest.run(new File(on.dir, "datos/config/bd"), "ALTER TABLE CONFIG ADD envioSiiActivo BOOLEAN DEFAULT TRUE",
                "ALTER TABLE CONFIG ADD enviosActivos BOOLEAN DEFAULT TRUE");
        on.start();
        try {
            on.certificate();
            DocumentRecord empresa = on.rmi.getTaxRates(on.session);
            // Both resolution dates are set to today on the company record before any book is
            // closed.
            empresa.fechaResolucion = empresa.beResolDate = new DateValue();
            on.rmi.saveTaxRates(on.session, empresa);
            int compra = on.rmi.addCompraBookFile(on.session, month(0));
            on.rmi.generateCompraBook(on.session, compra);
            on.rmi.resetCompraBook(on.session, compra);
            int venta = on.rmi.createLibro(on.session, new MonthPeriod(new DateValue()));
            on.rmi.reopenBookQuery(on.session, venta);
            on.rmi.closeBookQuery(on.session, venta);
            int boletas = on.rmi.addBoletaBookFile(on.session, month(0));
            on.rmi.closeBoletaBook(on.session, boletas);
            on.rmi.reopenBoletaBook(on.session, boletas);
            int guias = on.rmi.addGuiaBookFile(on.session, month(0));
            on.rmi.closeGuiaBook(on.session, guias);
            on.rmi.reopenGuiaBook(on.session, guias);
            ConsumoFoliosRecord consumo = new ConsumoFoliosRecord();
            consumo.fechaIni = consumo.fechaFin = new DateValue();
            // Five sends in all: the purchase, sales, boleta and guide books plus today's folio
            // consumption. This matches the 4 book files and 1 consumption file counted below.
            on.rmi.deleteCliente(on.session, on.rmi.createBook(on.session, consumo));

            File enviados = new File(on.dir, "datos/emp_" + ServerHarness.RUT + "/archivos_enviados");
            assertEquals(4, new File(enviados, "envios_doc").list().length);
            // The single consumption file's name is built from today's date through toFileString.
            assertArrayEquals(new String[] { "env_id1_" + new DateValue().toFileString() + "_0.xml" }, new File(enviados, "envios_conFolios").list());
            for (byte[] xml : new byte[][] { on.rmi.getCompraBookFile(on.session, compra), on.rmi.getLibroXml(on.session, venta),
                    on.rmi.getBoletaBookFile(on.session, boletas) }) {
                // Each of the three stored XMLs, decoded as ISO-8859-1, must contain a
                // SignatureValue element. The guide book's XML is not checked here.
                assertTrue(new String(xml, "ISO-8859-1").contains("<SignatureValue>"));
            }
            // Polls up to 360 times at 250 ms, 90 seconds at most, until the two states sum to 4.
            // The asserts below still check each state is 2 on its own, since other pairs could
            // also sum to 4.
            for (int i = 0; i < 360 && on.rmi.getCompraBook(on.session, compra).estado + on.rmi.getLibro(on.session, venta).estado != 4; i++) {
                Thread.sleep(250);
            }
            assertEquals(2, on.rmi.getCompraBook(on.session, compra).estado);
            assertEquals(2, on.rmi.getLibro(on.session, venta).estado);
            // Only the purchase and sales book sends are dispatched by the send loop; the other three wait.
            Object[] rows = SiiServicesTest.stopAndRead(on, "SELECT (SELECT COUNT(*) FROM EnvioAlSII), (SELECT COUNT(*) FROM ArchivoLibro),"
                    + " (SELECT COUNT(*) FROM ArchivoConFolios), (SELECT COUNT(*) FROM DetalleEnvioAlSII WHERE aceptado=1),"
                    + " (SELECT COUNT(*) FROM EnvioAlSII WHERE estado=0)");
            // COUNT(*) comes back as Long: 5 sends, 4 book files, 1 consumption file, 2 accepted
            // details and 3 sends still at estado 0.
            assertArrayEquals(new Object[] { 5L, 4L, 1L, 2L, 3L }, rows);
        } finally {
            on.stop();
        }
    }

    @Test
    public void theDaysFolioConsumptionIsReportedWithItsBoletasAndEachNewVersionNumbered() throws Exception {
        ConsumoFoliosRecord r = new ConsumoFoliosRecord();
        r.fechaIni = r.fechaFin = new DateValue();
        int id = h.rmi.createBook(h.session, r);
        DataTable t = h.infs.folioConsumoReport(h.session, 0, new DateRange(r.fechaIni, r.fechaFin), id);
        assertEquals(2, t.rowCount());
        // Before any boleta is issued, the first row's count column reads 0.
        assertEquals(0, t.getInt(0, 1));
        // CAF folios for electronic boletas are imported with 7 and 20; the two boletas below take
        // 7 and 8, reported as "7 a 8".
        h.rmi.importCaf(h.session, CafJobsTest.caf(ServerHarness.RUT, DocumentType.BOLETA_ELECTRONICA, 7, 20));
        DocumentRecord empresa = h.rmi.getTaxRates(h.session);
        empresa.fechaResolucion = new DateValue();
        h.rmi.saveTaxRates(h.session, empresa);
        for (int i = 0; i < 2; i++) {
            TaxDocument b = SalesFixture.boleta(0, producto);
            b.tipo = DocumentType.BOLETA_ELECTRONICA;
            h.rmi.agregar(h.session, b, new Vector(), new Vector());
        }
        t = h.infs.folioConsumoReport(h.session, 0, new DateRange(r.fechaIni, r.fechaFin), id);
        // Two boletas together: 4000 net plus 760 IVA gives 4760.
        assertEquals("[" + DocumentType.getName(DocumentType.BOLETA_ELECTRONICA) + ", 2, 0, 0, 4000, 760, 4760, 7 a 8, ut]", "" + t.getRow(0));
        h.rmi.deleteCliente(h.session, id);
        // Called twice on the same record, after which getImpuesto must report nVersion 2.
        h.rmi.deleteCliente(h.session, id);
        assertEquals(2, h.rmi.getImpuesto(h.session, id).nVersion);
    }

    @Test
    public void aSecondBookOfAMonthOrABookTooFarAheadIsRefused() throws Exception {
        // Uses next month because the first test opens this month's purchase book, which would
        // make this first call fail with the duplicate message.
        h.rmi.addCompraBookFile(h.session, month(1));
        try {
            h.rmi.addCompraBookFile(h.session, month(1));
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un libro de ese mes y año.", e.getMessage());
        }
        try {
            // Three months ahead is past the next month, so it is refused whether or not that book
            // exists.
            h.rmi.addCompraBookFile(h.session, month(3));
            fail();
        } catch (AppException e) {
            assertEquals("Sólo puede crear libro hasta el mes siguiente al actual", e.getMessage());
        }
    }

    @Test
    public void theSalesBookOfAMonthListsItsInvoicesAndCreditNotesTheVoidOneAsVoidAndSumsThemByType() throws Exception {
        // Last month's book: this month's is created by aSalesBookIsCreatedForTheMonthAndRead.
        DateValue fecha = DateFormatter.addMonths(new DateValue(), -1);
        int libro = h.rmi.createLibro(h.session, new MonthPeriod(fecha));
        // Numbers 801 and 802 each get an invoice (buildTicketTotals) and a credit note
        // (buildEntry), all dated in last month so they fall in that book.
        for (long numero = 801; numero <= 802; numero++) {
            TaxDocument f = SalesFixture.boleta(numero, producto);
            f.tipo = DocumentType.FACTURA;
            f.fechaEmision = f.fechaVencimiento = fecha;
            h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false);
            TaxDocument n = SalesFixture.boleta(numero, producto);
            n.tipo = DocumentType.NOTA_CREDITO;
            n.fechaEmision = n.fechaVencimiento = fecha;
            h.rmi.buildEntry(h.session, n, new Vector());
        }
        // Credit note 802 then lists as *** NULA *** with no RUT and zero amounts, and it is
        // counted among the void ones in the per-type totals.
        h.rmi.lockEntry(h.session, 802, DocumentType.NOTA_CREDITO, 0);

        DataTable t = h.infs.salesBookReport(h.session, 0, 0, null, libro, -1, false);
        String fa = DocumentType.getName(DocumentType.FACTURA) + ", " + fecha.toIntDate();
        String nc = DocumentType.getName(DocumentType.NOTA_CREDITO) + ", " + fecha.toIntDate();
        StringBuilder filas = new StringBuilder();
        for (int i = 0; i < t.rowCount(); i++) {
            // subList(1, 9) drops column 0 and keeps the next eight columns of each row, one line
            // per row.
            filas.append(t.getRow(i).subList(1, 9)).append('\n');
        }
        assertEquals("[" + fa + ", 801, Sin cliente, 66.666.666-6, 0, 2000, 380]\n[" + fa + ", 802, Sin cliente, 66.666.666-6, 0, 2000, 380]\n"
                + "[" + nc + ", 802, *** NULA ***, , 0, 0, 0]\n[" + nc + ", 801, Sin cliente, 66.666.666-6, 0, -2000, -380]\n", filas.toString());
        // Per type: count, void ones, exento, net, IVA, IVA f.plazo, additional tax, total.
        DataTable porTipo = t.getSubTables().get(0);
        assertEquals("[" + DocumentType.getName(DocumentType.FACTURA) + ", 2, 0, 0, 4000, 760, 0, 0, 4760]", "" + porTipo.getRow(0).subList(0, 9));
        // Credit notes: 2 documents, 1 of them void, so only 801's -2000 net and -380 IVA add up,
        // to -2380.
        assertEquals("[" + DocumentType.getName(DocumentType.NOTA_CREDITO) + ", 2, 1, 0, -2000, -380, 0, 0, -2380]", "" + porTipo.getRow(1).subList(0, 9));
    }

    @Test
    public void theElectronicGuideLedgerOfABookListsItsGuideWithItsAmountsAndTotals() throws Exception {
        // Guide folios 1 to 10 are imported so guide number 1 can be issued as electronic.
        h.rmi.importCaf(h.session, CafJobsTest.caf(ServerHarness.RUT, DocumentType.GUIA_DESPACHO_ELECTRONICA, 1, 10));
        GuiaDespacho g = GuidesJobsTest.guide(1, producto, "3");
        g.tipo = DocumentType.GUIA_DESPACHO_ELECTRONICA;
        g.modalidad = GuiaDespacho.VENTA;
        h.rmi.buildCotizacionRefFromVector(h.session, g, new Vector());
        // The book is read from the guide's own idLibro: the guide is filed into a book without
        // one being created here.
        int libro = h.rmi.getGuiaByLong(h.session, 1, DocumentType.GUIA_DESPACHO_ELECTRONICA).idLibro;
        DataTable t = h.infs.guideLedgerReport(h.session, 0, 0, null, libro, -1, false);
        assertEquals(1, t.rowCount());
        // 3000 net plus 570 IVA gives a Monto of 3570; columns are found by heading.
        assertEquals("1 3000 570 3570", t.getLong(0, t.getColumnIndex("Número")) + " " + t.getLong(0, t.getColumnIndex("Neto")) + " "
                + t.getLong(0, t.getColumnIndex("IVA")) + " " + t.getLong(0, t.getColumnIndex("Monto")));
        DataTable totales = t.getSubTables().get(0);
        // The totals sub-table has a count row and an amount row for sale guides.
        assertEquals("[Cantidad de Guías de venta, 1]", "" + totales.getRow(0));
        assertEquals("[Monto en Guías de venta, 3570]", "" + totales.getRow(1));
    }

    @Test
    public void aSalesBookIsCreatedForTheMonthAndRead() throws Exception {
        MonthPeriod m = new MonthPeriod(new DateValue());
        int libro = h.rmi.createLibro(h.session, m);
        SalesBook book = h.rmi.getLibro(h.session, libro);
        // anomes packs the period as year * 100 + month.
        assertEquals(m.year * 100 + m.month, book.anomes);
        assertEquals(1, book.estado);
    }

    @Test
    public void theDaysFolioConsumptionIsNotClosedWhileACreditNoteOfABoletaAwaitsTheSii() throws Exception {
        ServerHarness p = new ServerHarness();
        DatabaseTemplates.createMissing(p.dir);
        // The rows go into the emp_inicio template before p.start(): an electronic credit note
        // dated today with refBoleta 1, and a send 900 at estado 0 whose detail points to it.
        SiiServicesTest.run(new File(p.dir, "emp_inicio/bd/bd"),
                "INSERT INTO NotaCV (idDoc, numero, tipo, fechaEmision, refBoleta) VALUES (900, 15, " + DocumentType.NOTA_ELECTRONICA + ", " + new DateValue().toInt() + ", 1)",
                "INSERT INTO EnvioAlSII (id, estado) VALUES (900, 0)",
                "INSERT INTO DetalleEnvioAlSII (nDoc, nItem, idDocV) VALUES (900, 1, 900)");
        p.start();
        try {
            ConsumoFoliosRecord r = new ConsumoFoliosRecord();
            r.fechaIni = r.fechaFin = new DateValue();
            int id = p.rmi.createBook(p.session, r);
            try {
                // With that send still at estado 0, closing today's consumption record must be
                // refused with a message starting "NO se cerrará el libro".
                p.rmi.deleteImpuesto(p.session, id);
                fail();
            } catch (AppException e) {
                assertTrue(e.getMessage().startsWith("NO se cerrará el libro"));
            }
        } finally {
            p.stop();
        }
    }
}
