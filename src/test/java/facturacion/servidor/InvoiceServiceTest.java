/*
 * Saves, reads, relates, renumbers and deletes sales invoices through InvoiceService and
 * DteImporter directly, each test on a fresh company database. company() creates the templates in
 * a temporary folder, copies emp_inicio into the company's folder, registers an H2 file connection
 * for its RUT and returns an ADMIN session; after each test all connections are closed. line() and
 * invoice() build the rows the tests persist. A persisted invoice gets an idDoc that ties its
 * FacturaV row to the sales document read through DteImporter.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import java.io.File;
import java.math.BigDecimal;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** Sales invoices of a new company, built from the template the start makes. */
public class InvoiceServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Closes the registered connections so each test's H2 files are released before the
        // temporary folder goes away.
        DbHelper.closeAll();
    }

    private DbSession company() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.003-8");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.003-8");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.003-8";
        return s;
    }

    /**
     * Fills only product, description, quantity and precioTotalNEX; nItem is left for persistence
     * to number, and the second line comes back as item 2.
     */
    private static DetalleDocumento line(int idProducto, String descripcion, String cantidad, String total) {
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = idProducto;
        d.descripcion = descripcion;
        d.cantidad = new BigDecimal(cantidad);
        d.precioTotalNEX = new BigDecimal(total);
        return d;
    }

    @Test
    public void invoiceIsPersistedLoadedByNumberAndIdDocAndDeleted() throws Exception {
        DbSession s = company();
        // Each test persists into its own fresh company, so invoice number 1 is free.
        int t = DocumentType.FACTURA_ELECTRONICA;
        TaxDocument f = new TaxDocument();
        f.tipo = t;
        f.numero = 1;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue(5, 3, 2024);
        f.fechaVencimiento = new DateValue(4, 4, 2024);
        f.totales.monto = new BigDecimal("11900");
        f.detalles.add(line(1, "Tornillo", "10", "6000"));
        f.detalles.add(line(2, "Tuerca", "5", "4000"));
        // persistInvoice fills f.idDoc, which every lookup below is checked against.
        InvoiceService.persistInvoice(s, f, new java.util.Vector(), new java.util.Vector());

        // DTV gives the idDoc.
        assertEquals(f.idDoc, DteImporter.queryDocumentId(s, 1, t));

        TaxDocument byNumber = InvoiceService.loadInvoice(s, 1, t);
        assertEquals(f.idDoc, byNumber.idDoc);
        assertEquals(0, new BigDecimal("11900").compareTo(byNumber.totales.monto));
        // Both lines come back in the order they were added.
        assertEquals(2, byNumber.detalles.size());
        DetalleDocumento second = (DetalleDocumento) byNumber.detalles.get(1);
        assertEquals(2, second.nItem);
        assertEquals("Tuerca", second.descripcion);
        assertEquals(0, new BigDecimal("4000").compareTo(second.precioTotalNEX));
        // Item 1 is the first line added.
        assertEquals("Tornillo", InvoiceService.readDetailLine(s, 1, t, 1).descripcion);
        // A stored invoice has no description of its own and its lines no dimensions: it is
        // readied for printing as it is (ItemLoader.loadItems), and PdfFactura prints no size.
        byNumber.validate();
        assertEquals("", byNumber.descripcion);
        assertEquals(0, BigDecimal.ZERO.compareTo(second.width));

        TaxDocument byId = InvoiceService.findInvoiceByDocId(s, f.idDoc);
        assertEquals(1, byId.numero);
        assertEquals(2, byId.detalles.size());
        // The due date comes back as 20240404 from DateValue(4, 4, 2024), whose arguments are day,
        // month and year.
        assertEquals(20240404, InvoiceService.getFechaVencimiento(s, f.idDoc).toInt());

        // After the delete, neither the number nor the idDoc exists, the loaders return null and
        // the sales document is gone too.
        InvoiceService.deleteInvoiceInternal(s, 1, t);
        assertFalse(InvoiceService.existe(s, 1, t));
        assertFalse(InvoiceService.invoiceExistsByDocId(s, f.idDoc));
        assertNull(InvoiceService.loadInvoice(s, 1, t));
        assertNull(InvoiceService.readDetailLine(s, 1, t, 1));
        assertNull(DteImporter.loadSalesDocument(s, f.idDoc));
        // A second delete of the same invoice does nothing.
        InvoiceService.deleteInvoiceInternal(s, 1, t);
        assertTrue(InvoiceService.getDetalles(s, 1, t).isEmpty());
    }

    /** An invoice of client idCliente with one line, persisted under a number of its own. */
    private static TaxDocument invoice(DbSession s, int tipo, int idCliente) throws Exception {
        TaxDocument f = new TaxDocument();
        f.tipo = tipo;
        // The number is the FacturaV row count plus one: with 1 row already stored the new invoice
        // takes number 2, so successive calls in one test get successive numbers.
        f.numero = DbHelper.select(s, "SELECT COUNT(*) + 1 FROM FacturaV", rs -> rs.getLong(1)).get(0);
        f.idCliente = idCliente;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue(5, 3, 2024);
        f.fechaVencimiento = new DateValue(4, 4, 2024);
        f.totales.monto = new BigDecimal("11900");
        f.detalles.add(line(1, "Tornillo", "10", "6000"));
        InvoiceService.persistInvoice(s, f, new java.util.Vector(), new java.util.Vector());
        return f;
    }

    @Test
    public void aClientReadsTheHeaderTheLinesAndTheAmountPaid() throws Exception {
        DbSession s = company();
        int t = DocumentType.FACTURA_ELECTRONICA;
        TaxDocument f = invoice(s, t, 1);
        InvoiceService service = new InvoiceService();
        // The paid amount is written directly on the row; getAmountPaid reads it back, and gives
        // zero, not null, for an invoice number that does not exist.
        DbHelper.execute(s, "UPDATE FacturaV SET MontoPagado=? WHERE numero=? AND tipo=?", 5000, f.numero, t);
        assertEquals(0, new BigDecimal("5000").compareTo(service.getAmountPaid(s, f.numero, t)));
        assertEquals(0, BigDecimal.ZERO.compareTo(service.getAmountPaid(s, 99, t)));
        // The invoice built by invoice() has one line, so both the full read and the line listing
        // give one.
        assertEquals(1, service.getInvoiceWithDetails(s, f.numero, t).detalles.size());
        assertEquals(1, service.listDetails(s, f.numero, t).rowCount());
        assertNull(service.getInvoice(s, 99, t));
    }

    @Test
    public void relationsNeedALiveInvoiceAndTheSameClientAndAreKeptBothWays() throws Exception {
        DbSession s = company();
        int t = DocumentType.FACTURA_ELECTRONICA;
        int g = DocumentType.GUIA_DESPACHO_ELECTRONICA;
        TaxDocument f = invoice(s, t, 1);
        int idG = DteImporter.insertSalesDocument(s, new facturacion.ent.DocumentRef(7, g, new DateValue(1, 3, 2024), 1, -1), 1);
        // The two guides differ only in the fourth constructor argument, 1 against 0, and relating
        // the second is refused as belonging to another client.
        int idOther = DteImporter.insertSalesDocument(s, new facturacion.ent.DocumentRef(8, g, new DateValue(1, 3, 2024), 0, -1), 1);
        InvoiceService service = new InvoiceService();
        // Counts the relation rows between the invoice and guide 7 in either direction.
        String pair = "SELECT COUNT(*) FROM DocRelV WHERE (idDoc=" + f.idDoc + " AND idDocRel=" + idG + ") OR (idDoc=" + idG
            + " AND idDocRel=" + f.idDoc + ")";

        // Relating takes the invoice's number and type and the guide's idDoc from
        // insertSalesDocument.
        service.relateDocuments(s, f.numero, t, idG);
        service.relateDocuments(s, f.numero, t, idG);
        // Relating twice still leaves 2 rows, one in each direction, so a repeated relation adds
        // nothing, and the invoice lists the guide once.
        assertEquals(2, DbHelper.queryInt(s, pair));
        assertEquals(1, service.listRelatedDocs(s, f.idDoc).rowCount());
        try {
            service.relateDocuments(s, f.numero, t, idOther);
            org.junit.Assert.fail("a document of another client was related");
        } catch (reutil.AppException e) {
            assertTrue(e.getMessage().contains("CLIENTE"));
        }
        service.unrelateDocuments(s, f.numero, t, idG);
        // Unrelating removes both directions.
        assertEquals(0, DbHelper.queryInt(s, pair));

        // Marking the invoice annulled by hand makes any new relation fail.
        DbHelper.execute(s, "UPDATE FacturaV SET anulada=1 WHERE numero=? AND tipo=?", f.numero, t);
        try {
            service.relateDocuments(s, f.numero, t, idG);
            org.junit.Assert.fail("a void invoice was related");
        } catch (reutil.AppException e) {
            assertTrue(e.getMessage().contains("ANULADA"));
        }
    }

    @Test
    public void aNewNumberOrTypeCarriesTheLinesAndATakenKeyIsRefused() throws Exception {
        DbSession s = company();
        int t = DocumentType.FACTURA_ELECTRONICA;
        TaxDocument a = invoice(s, t, 1);
        TaxDocument b = invoice(s, t, 1);
        InvoiceService service = new InvoiceService();

        // Renumbering keeps the idDoc and carries the line to number 50, and the old number no
        // longer exists.
        service.renumberInvoice(s, a.numero, t, 50);
        assertFalse(InvoiceService.existe(s, a.numero, t));
        assertEquals(1, InvoiceService.loadInvoice(s, 50, t).detalles.size());
        assertEquals(a.idDoc, DteImporter.queryDocumentId(s, 50, t));
        try {
            // b's number is already taken by b itself, so moving 50 onto it is refused.
            service.renumberInvoice(s, 50, t, (int) b.numero);
            org.junit.Assert.fail("a number in use was given twice");
        } catch (reutil.AppException e) {
            assertTrue(e.getMessage().startsWith("YA EXISTE"));
        }

        // Changing the type moves the invoice to number 50 of type FACTURA and updates the type of
        // the sales document under the same idDoc.
        service.changeInvoiceType(s, 50, t, DocumentType.FACTURA);
        assertFalse(InvoiceService.existe(s, 50, t));
        assertEquals(1, InvoiceService.loadInvoice(s, 50, DocumentType.FACTURA).detalles.size());
        assertEquals(DocumentType.FACTURA, DteImporter.loadSalesDocument(s, a.idDoc).tipo);
        try {
            // Giving b its own type points at a key that already exists, b itself, so it is
            // refused the same way.
            service.changeInvoiceType(s, b.numero, t, t);
            org.junit.Assert.fail("a type was given to a number that already has it");
        } catch (reutil.AppException e) {
            assertTrue(e.getMessage().startsWith("YA EXISTE"));
        }
    }

    @Test
    public void aSavedLineKeepsItsPriceTotalAndUnitAndTheHeaderItsReceiverAndIssuer() throws Exception {
        DbSession s = company();
        int t = DocumentType.FACTURA_ELECTRONICA;
        TaxDocument f = new TaxDocument();
        f.tipo = t;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue(5, 3, 2024);
        f.numero = 1;
        // The receiver's business line, address and comuna and the issuer's RUT are set here so
        // they can be checked on the header read back.
        f.receptor.giro = "Ferreteria";
        f.receptor.direccion = "Av. Uno 123";
        f.receptor.comuna = "Maipu";
        f.emisor.rut = "76.000.003-8";
        f.totales.monto = new BigDecimal("8500");
        DetalleDocumento d = line(1, "Tornillo", "10", "6000");
        // precio, precioNEX and precioTotal each get a value different from precioTotalNEX, so
        // each stored column can be told apart when read back.
        d.precio = new BigDecimal("714.29");
        d.precioNEX = new BigDecimal("600");
        d.precioTotal = new BigDecimal("7143");
        d.unidad = "UN";
        f.detalles.add(d);
        InvoiceService.persistInvoice(s, f, new java.util.Vector(), new java.util.Vector());

        DetalleDocumento back = (DetalleDocumento) InvoiceService.loadInvoice(s, f.numero, t).detalles.get(0);
        assertEquals(0, new BigDecimal("714.29").compareTo(back.precio));
        assertEquals(0, new BigDecimal("600").compareTo(back.precioNEX));
        assertEquals(0, new BigDecimal("7143").compareTo(back.precioTotal));
        assertEquals("UN", back.unidad);
        // The internal observation is written by whoever annuls the invoice and read back with the header.
        DbHelper.execute(s, "UPDATE FacturaV SET obsInt=? WHERE numero=? AND tipo=?", "Anulada con NC 1", f.numero, t);
        // readInvoiceRow returns the header alone, with its receiver, issuer and internal
        // observation.
        TaxDocument h = InvoiceService.readInvoiceRow(s, f.numero, t);
        assertEquals("Ferreteria", h.receptor.giro);
        assertEquals("Av. Uno 123", h.receptor.direccion);
        assertEquals("Maipu", h.receptor.comuna);
        assertEquals("76.000.003-8", h.emisor.rut);
        assertEquals("Anulada con NC 1", h.obsInterna);
        // A new invoice's amount before returns is its amount.
        assertEquals(0, new BigDecimal("8500").compareTo(h.totales.montoSinDev));
    }

    @Test
    public void aNewInvoiceKeepsItsInternalObservationAndCommission() throws Exception {
        DbSession s = company();
        int t = DocumentType.FACTURA_ELECTRONICA;
        TaxDocument f = new TaxDocument();
        f.tipo = t;
        f.numero = 1;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue(5, 3, 2024);
        f.totales.monto = new BigDecimal("11900");
        // Both values are kept only on the header and must survive persistInvoice and loadInvoice.
        f.totales.montoComision = 500;
        f.obsInterna = "Entregar en bodega";
        f.detalles.add(line(1, "Tornillo", "10", "10000"));
        InvoiceService.persistInvoice(s, f, new java.util.Vector(), new java.util.Vector());
        TaxDocument back = InvoiceService.loadInvoice(s, 1, t);
        assertEquals("Entregar en bodega", back.obsInterna);
        assertEquals(500, back.totales.montoComision);
    }
}
