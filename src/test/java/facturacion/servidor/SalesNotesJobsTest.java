/*
 * Exercises sales notes end to end against a server running in a separate JVM, calling its remote
 * objects the way a client does. One harness and one product, CEM-1 at 5000, are created once for
 * the class, so every test shares the same server and database. For that reason each test saves
 * its own notes and picks report rows by the note numbers it got back, never assuming an empty
 * table. The helpers line, note and save build detail lines, unsaved notes and persisted notes.
 * The tests then read results back through getBalance or a report and compare one concatenated
 * string of the chosen columns.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.ApprovalState;
import facturacion.ent.Bodega;
import facturacion.ent.Cotizacion;
import facturacion.ent.CuadreNotaVenta;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.OrdenCompra;
import facturacion.ent.Product;
import facturacion.ent.SalesNote;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.UserData;

/** Sales notes, through the remote objects as the client calls them. */
public class SalesNotesJobsTest {
    /**
     * Document type given to every note this class saves, reads, voids or points to from a
     * CuadreNotaVenta.
     */
    static final int NV = DocumentType.NOTA_VENTA;
    /**
     * Started in start() and stopped in stop(), so all tests share one server process, one ADMIN
     * session and one database.
     */
    static ServerHarness h;
    /**
     * Id that applyCredit returned for CEM-1; line() puts it on every detail line unless a test
     * overwrites idProducto.
     */
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Product p = new Product();
        p.codigo = "CEM-1";
        p.descripcion = "Cemento";
        p.precio = new BigDecimal("5000");
        // The chained assignment sets all four fields to the same zero.
        p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        producto = h.rmi.applyCredit(h.session, p, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Builds a CEM-1 line from decimal strings; precio and precioNEX get the same value, so the
     * totals follow quantity × precio, for example "2" and "5000" give 10000.
     */
    static DetalleDocumento line(String cantidad, String precio) {
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = producto;
        d.codigo = "CEM-1";
        d.descripcion = "Cemento";
        d.cantidad = new BigDecimal(cantidad);
        d.precio = d.precioNEX = new BigDecimal(precio);
        return d;
    }

    /**
     * Seller 0 is what the report test shows as "- no indicado -".
     */
    static long save(DetalleDocumento... lines) throws Exception {
        return save(0, lines);
    }

    static long save(int seller, DetalleDocumento... lines) throws Exception {
        // Saves with the last flag false and keeps only the number of the returned note, which the
        // other remote calls use together with NV.
        return h.rmi.saveSalesNote(h.session, note(seller, lines), false).numero;
    }

    /**
     * Client 1, branch 1, issued today at 19% VAT; details keep the argument order, so the first
     * line is item 1 in setAmount and CuadreNotaVenta.
     */
    static SalesNote note(int seller, DetalleDocumento... lines) {
        SalesNote n = new SalesNote();
        n.sellerId = seller;
        n.type = NV;
        n.clientId = 1;
        n.branchId = 1;
        n.issueDate = new DateValue();
        n.totals.ivaPercent = new BigDecimal(19);
        for (DetalleDocumento d : lines) {
            n.details.add(d);
        }
        return n;
    }

    @Test
    public void aNoteIsSavedWithItsLinesAndTotalsAndAQuantityChangeMovesThem() throws Exception {
        // Net is 2×5000 + 1×1000 = 11000, VAT 19% of that is 2090, and the total is 13090.
        long numero = save(line("2", "5000"), line("1", "1000"));
        SalesNote n = h.rmi.getBalance(h.session, numero, NV);
        assertEquals(2, n.details.size());
        assertEquals(0, new BigDecimal(11000).compareTo(n.totals.net));
        assertEquals(0, new BigDecimal(2090).compareTo(n.totals.iva));
        assertEquals(0, new BigDecimal(13090).compareTo(n.totals.total));
        // Item 1 goes from 2 to 3 units, so the net becomes 3×5000 + 1000 = 16000.
        h.rmi.setAmount(h.session, numero, NV, 1, new BigDecimal(3));
        n = h.rmi.getBalance(h.session, numero, NV);
        assertEquals(0, new BigDecimal(3).compareTo(((DetalleDocumento) n.details.get(0)).cantidad));
        assertEquals(0, new BigDecimal(16000).compareTo(n.totals.net));
        // Setting the quantity the line already has is rejected rather than treated as a no-op.
        try {
            h.rmi.setAmount(h.session, numero, NV, 1, new BigDecimal(3));
            fail();
        } catch (AppException e) {
            assertEquals("Ha indicado la misma cantidad que ya está mencionada en el detalle.", e.getMessage());
        }
    }

    @Test
    public void theReportListsNotesWithoutSellerAndOfTheOfficeWithTheirAmounts() throws Exception {
        long sinVendedor = save(line("1", "1000"));
        // Seller 1 is listed as OFICINA; the amounts checked below are total with VAT, 1000 × 1.19
        // = 1190 and 2000 × 1.19 = 2380.
        long oficina = save(1, line("2", "1000"));
        // All filters are left at -1 or null; column 1 holds the number, column 5 the amount and
        // column 6 the seller.
        DataTable r = h.infs.salesNoteReport(h.session, 0, -1, -1, null, -1, -1, -1, -1, -1, -1, null, true);
        String listed = "";
        for (int i = 0; i < r.rowCount(); i++) {
            // Both sides are turned into strings, so the match does not depend on the Java type
            // the table returns for column 1.
            if (("" + r.getValue(i, 1)).equals("" + sinVendedor) || ("" + r.getValue(i, 1)).equals("" + oficina)) {
                // The amount goes through BigDecimal and intValue, so a value such as 1190.00
                // compares as 1190.
                listed += r.getValue(i, 1) + " " + new BigDecimal("" + r.getValue(i, 5)).intValue() + " " + r.getValue(i, 6) + ";";
            }
        }
        // The expected string also fixes the order: the note without seller, saved first, is
        // listed first.
        assertEquals(sinVendedor + " 1190 - no indicado -;" + oficina + " 2380 OFICINA;", listed);
    }

    /** A note that ADMIN's save approved, set back to pending by the approver. */
    @Test
    public void anApprovedNoteSetBackToPendingIsNoLongerApproved() throws Exception {
        long numero = save(line("1", "5000"));
        // A note saved by ADMIN is already approved without a separate approval call.
        assertEquals(ApprovalState.APPROVED, h.rmi.getBalance(h.session, numero, NV).approvalState);
        h.rmi.setNote(h.session, numero, NV, ApprovalState.PENDING, "");
        assertEquals(ApprovalState.PENDING, h.rmi.getBalance(h.session, numero, NV).approvalState);
    }

    @Test
    public void aVoidedNoteTakesNoMoreLinesAndIsNotVoidedTwice() throws Exception {
        long numero = save(line("1", "5000"));
        h.rmi.voidSimple(h.session, numero, NV);
        // voided reads 1 after a single voidSimple.
        assertEquals(1, h.rmi.getBalance(h.session, numero, NV).voided);
        DetalleDocumento d = line("1", "100");
        // The extra line is aimed at the voided note through nDoc and tipoDoc.
        d.nDoc = numero;
        d.tipoDoc = NV;
        try {
            h.rmi.insertDetail(h.session, d);
            fail();
        } catch (AppException e) {
            assertEquals("La " + DocumentType.name(NV) + " N°" + numero + " se encuentra ANULADA", e.getMessage());
        }
        try {
            // A second void finds no note that is not voided, so it fails with its own message
            // instead of passing again.
            h.rmi.voidSimple(h.session, numero, NV);
            fail();
        } catch (AppException e) {
            assertEquals("Ya no existe nota de venta como la referenciada que no esté anulada.", e.getMessage());
        }
    }

    /**
     * A note of two lines, each billed by its own invoice line with the stock it takes out at a
     * unit cost of 10500: the line shows billed and the cost listing counts each match once.
     */
    @Test
    public void noteLinesBilledOnAnInvoiceShowBilledAndTheCostListingCountsEachOnce() throws Exception {
        // Uses a product with stock and a cellar holding entries at a unit cost of 10500, so the
        // cost listing has a known cost per unit.
        int id = SalesFixture.stockedProduct(h, "CEM-2", "Cemento con stock");
        Bodega b = new Bodega();
        b.nombre = "Central";
        int bodega = h.rmi.addBodega(h.session, b);
        SalesFixture.entry(h, id, bodega, "10500");
        // The sale is 100000 + 90000 = 190000, and the cost of the two units taken out is 2 ×
        // 10500 = 21000.
        DetalleDocumento[] lines = { line("1", "100000"), line("1", "90000") };
        for (DetalleDocumento d : lines) {
            d.idProducto = id;
            d.precioTotalNEXAjustado = d.precioNEX; // the line total the client sends, of one unit
        }
        long numero = save(lines);
        // The same DetalleDocumento objects that were saved on the note become the invoice lines.
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue();
        f.totales.porcIva = new BigDecimal(19);
        // Each invoice line carries one CuadreNotaVenta for note item i + 1 with quantity 1, so
        // each note line is billed in full once.
        for (int i = 0; i < 2; i++) {
            DetalleDocumento d = lines[i];
            CuadreNotaVenta c = new CuadreNotaVenta();
            c.nDoc = numero;
            c.tipoDoc = NV;
            c.nItem = i + 1;
            c.cantidad = BigDecimal.ONE;
            d.cuadres.add(c);
            f.detalles.add(d);
        }
        // One stock movement of 2 units from that cellar covers both invoice lines.
        AbonoAsociado a = new AbonoAsociado();
        a.idProducto = id;
        a.idBodega = bodega;
        a.cantidad = new BigDecimal(2);
        Vector<AbonoAsociado> abonos = new Vector<>();
        abonos.add(a);
        // Saves the invoice with an empty first vector, the stock movement and both flags false.
        h.rmi.buildTicketTotals(h.session, f, new Vector(), abonos, false, false);
        // Index 1 is the second note line; cantidadFBG of 1 means its whole quantity shows as
        // billed.
        DetalleDocumento billed = (DetalleDocumento) h.rmi.getBalance(h.session, numero, NV).details.get(1);
        assertEquals(0, BigDecimal.ONE.compareTo(billed.cantidadFBG));
        DataTable t = h.infs.listadoNotasVentaCostos(h.session, 0, -1, -1, null, -1, -1, -1, -1);
        String listed = "";
        for (int i = 0; i < t.rowCount(); i++) {
            // Rows are matched on the note number in column 2 and the document type name in column
            // 0.
            if (t.getLong(i, 2) == numero && DocumentType.getNombre(NV).equals(t.getValue(i, 0))) {
                listed += t.getLong(i, 5) + " " + t.getLong(i, 6) + ";";
            }
        }
        // A single row carrying 21000 and 190000 shows that each match is counted once; counting
        // one twice would double a figure.
        assertEquals("21000 190000;", listed);
    }

    @Test
    public void theDispatchReportOfTheYearShowsEachNoteNumberWithItsGuidesAndPendingLines() throws Exception {
        long uno = save(line("2", "5000"));
        // Saved after a note, so the quotation's DTV id is not its number.
        Cotizacion c = new Cotizacion();
        c.idCliente = c.idSucursal = 1;
        c.fechaEmision = c.fechaVencimiento = new DateValue();
        c.totales.porcIva = new BigDecimal(19);
        // The note saved next references this quotation, so the report must show the quotation
        // number apart from the note number.
        long cotizacion = h.rmi.saveCotizacion(h.session, c, false).numero;
        SalesNote cotizada = note(0, line("1", "1000"));
        cotizada.relatedDocs.add(new DocumentRef(cotizacion, DocumentType.COTIZACION));
        long dos = h.rmi.saveSalesNote(h.session, cotizada, false).numero;
        // Each guide dispatches 1 unit of CEM-1 and is then linked to note uno by its idDoc, which
        // puts both guides under that note.
        for (long numero : new long[] { 9101, 9102 }) {
            GuiaDespacho g = GuidesJobsTest.guide(numero, producto, "1");
            if (numero == 9101) { // a date other than the guide's issue date (today)
                g.transporte.fechaEnTransporte = new DateValue(20, 11, 2026);
            }
            h.rmi.buildCotizacionRefFromVector(h.session, g, new Vector());
            h.rmi.unlockSimple(h.session, uno, NV, h.rmi.getGuiaByLong(h.session, numero, DocumentType.GUIA_DESPACHO).idDoc);
        }
        // The report is limited to the current year, and rows are picked by the nDocNV column.
        DataTable t = h.infs.saleNoteDispatchReport(h.session, 0, -1, -1, new DateRange(new DateValue().year), -1, -1, null, 0);
        String listed = "";
        for (int i = 0; i < t.rowCount(); i++) {
            long nota = t.getLong(i, "nDocNV");
            if (nota == uno || nota == dos) {
                listed += nota + " " + t.getValue(i, 1) + " " + t.getValue(i, 2) + " " + t.getValue(i, 13) + " " + t.getValue(i, 17) + " " + t.getValue(i, 22) + ";";
            }
        }
        // For uno, the first row has an empty quotation column, guide 9101, its transport date and
        // CEM-1(2), and the row for 9102 is null in those columns. For dos, the row shows the
        // quotation, has no guide and lists CEM-1.
        assertEquals(uno + "  " + uno + " 9101 20/11/2026 CEM-1(2);" + uno + " null null 9102 null null;" + dos + " " + cotizacion + " " + dos + "   CEM-1;", listed);
        // The other listing has the same layout, except that column 22 holds the description
        // Cemento instead of the code.
        t = h.infs.listadoNotasVentaDespachos(h.session, 0, -1, -1, new DateRange(new DateValue().year), -1, false);
        listed = "";
        for (int i = 0; i < t.rowCount(); i++) {
            long nota = t.getLong(i, "nDocNV");
            if (nota == uno || nota == dos)
                listed += t.getValue(i, 1) + " " + t.getValue(i, 2) + " " + t.getValue(i, 13) + " " + t.getValue(i, 17) + " " + t.getValue(i, 22) + ";";
        }
        assertEquals(" " + uno + " 9101 20/11/2026 Cemento(2);null null 9102 null null;" + cotizacion + " " + dos + "   Cemento;", listed);
    }

    /** A note line dispatched by two guides, each to its own address. */
    @Test
    public void theNoteDetailsShowEachGuideThatDispatchedALineWithItsDispatchDateAndAddress() throws Exception {
        // The note has 2 units on item 1, and each of the two guides below dispatches one of them.
        long nota = save(line("2", "5000"));
        for (long numero : new long[] { 9201, 9202 }) {
            GuiaDespacho g = GuidesJobsTest.guide(numero, producto, "1");
            g.modalidad = GuiaDespacho.VENTA;
            g.despachoA = numero == 9201 ? "Av. Matta 100" : "Los Aromos 45";
            g.transporte.fechaEnTransporte = new DateValue(numero == 9201 ? 20 : 22, 11, 2026);
            // The CuadreNotaVenta on the guide line points to note item 1 through nDocRel,
            // tipoDocRel and nItemRel, for one unit.
            CuadreNotaVenta c = new CuadreNotaVenta();
            c.nDocRel = nota;
            c.tipoDocRel = NV;
            c.nItemRel = 1;
            c.cantidad = BigDecimal.ONE;
            ((DetalleDocumento) g.detalles.get(0)).cuadresNotaVenta.add(c);
            h.rmi.buildCotizacionRefFromVector(h.session, g, new Vector());
        }
        // The report is filtered to this note only, so every row belongs to one of the two guides.
        DataTable t = h.infs.salesNoteReports(h.session, 0, -1, null, -1, -1, -1, null, false, -1, 0, false, 0, nota, false);
        String listed = "";
        for (int i = 0; i < t.rowCount(); i++) {
            listed += t.getValue(i, 15) + " " + t.getValue(i, 16) + " " + t.getValue(i, t.getColumnIndex("fecha desp.")) + " "
                    + t.getValue(i, t.getColumnIndex("dir.despacho guía")) + ";";
        }
        // Columns 15 and 16 hold the guide abbreviation and number; the rows come in the order the
        // guides were saved, each with its own date and address.
        assertEquals("GD 9201 20/11/2026 Av. Matta 100;GD 9202 22/11/2026 Los Aromos 45;", listed);
    }

    /**
     * A note whose first line two purchase orders of two suppliers buy: both orders are listed
     * under that line, and the second line keeps its own product.
     */
    @Test
    public void theNoteLineDetailListsEachPurchaseOrderOfALineWithItsSupplier() throws Exception {
        // A second product, so the note's item 2 has a different product id from item 1.
        int arena = h.rmi.applyCredit(h.session, ProductsJobsTest.product("ARE-1", "Arena"), null);
        DetalleDocumento segunda = line("1", "2000");
        segunda.idProducto = arena;
        long nota = save(line("2", "5000"), segunda);
        String expected = "";
        // Each pass adds a supplier and saves a purchase order of 1 unit at 4000 whose line points
        // to note item 1.
        for (String[] s : new String[][] { { "12.345.678-5", "Distribuidora Sur" }, { "77.777.777-7", "Ferreteria Norte" } }) {
            Supplier p = new Supplier();
            p.rut = s[0];
            p.nombre = s[1];
            OrdenCompra o = new OrdenCompra();
            o.type = DocumentType.ORDEN_COMPRA;
            o.supplierId = h.rmiz.addProveedor(h.session, p).id;
            o.issueDate = new DateValue();
            o.totals.vatRate = new BigDecimal("19");
            DetalleDocumento d = line("1", "4000");
            CuadreNotaVenta c = new CuadreNotaVenta();
            c.docNumber = nota;
            c.docType = NV;
            c.itemNumber = 1;
            c.quantity = BigDecimal.ONE;
            d.cuadresNotaVenta.add(c);
            o.details.add(d);
            long oc = h.rmiz.saveOrder(h.session, o, new Vector(), false).numero;
            // Each expected row is the order number, the supplier name and the CEM-1 id that
            // line() put on the order line.
            expected += oc + " " + s[1] + " " + producto + ";";
        }
        DataTable t = h.infs.reporteDetalleNotaVenta(h.session, 0, -1, null, -1, -1, -1, null, false, -1, nota, 0, false);
        String listed = "";
        for (int i = 0; i < t.rowCount(); i++) {
            listed += t.getValue(i, t.getColumnIndex("N°doc.cpa")) + " " + t.getValue(i, t.getColumnIndex("Proveedor")) + " " + t.getInt(i, "idProducto") + ";";
        }
        // Item 2 has no order, so its row has empty order and supplier columns and only the Arena
        // id.
        assertEquals(expected + "  " + arena + ";", listed);
    }

    /** A note saved by a user who may not approve notes waits for approval. */
    @Test
    public void theNotesToApproveShowTheirAmountUnderItsTitle() throws Exception {
        UserData u = new UserData();
        u.nick = "VENDE";
        u.name = "Vendedor";
        u.password = DbSession.hashPassword("clave1");
        // The user gets the single value 810 in the first vector and empty vectors for all the
        // others.
        h.usuario.createUser(h.session, u, new Vector<>(Arrays.asList(810)), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector());
        // Logs in the same way the harness logs in ADMIN, with mode 1 and the harness company RUT.
        DbSession s = new DbSession();
        s.user = "VENDE";
        s.setPassword("clave1");
        s.companyRut = ServerHarness.RUT;
        s.mode = 1;
        SalesNote n = new SalesNote();
        n.sellerId = 1;
        n.type = NV;
        n.clientId = 1;
        n.branchId = 1;
        n.issueDate = new DateValue();
        n.totals.ivaPercent = new BigDecimal(19);
        n.details.add(line("1", "1000"));
        // The note is saved under VENDE's session, not ADMIN's, so it is left waiting for
        // approval.
        long numero = h.rmi.saveSalesNote(h.usuario.login(s), n, false).numero;
        DataTable t = h.infs.listadoNotasVentaPorAprobar(h.session, 1, -1, -1, null, true);
        assertEquals(1, t.rowCount());
        assertEquals(numero, t.getLong(0, t.getColumnIndex("Número")));
        // The amount shown includes VAT: 1000 × 1.19 = 1190.
        assertEquals(1190, t.getLong(0, t.getColumnIndex("Monto")));
    }
}
