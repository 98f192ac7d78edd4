/*
 * Runs work orders and tow orders through the harness's remote objects, as the client calls them.
 * rmiz saves, reads, annuls and renumbers orders, rmi saves products and invoices, and infs builds
 * the report tables. One server and its database serve every test in the class. Data left by one
 * test is still there for the others, so most tests assert on numbers the calls return rather than
 * on fixed ones.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.CuadreNotaVenta;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.GruaOrder;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.OrdenTrabajo;
import facturacion.ent.TaxDocument;
import facturacion.ent.WorkOrder;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateUtil;
import reutil.DateValue;

/** Work orders, through the remote objects as the client calls them. */
public class WorkOrdersJobsTest {
    /**
     * The harness is started once for the class and stopped after its last test, so every test
     * here writes to the same database.
     */
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Builds a one-line order of 2 units at 1500 with the given observation and saves it. Returns
     * the number that agregarOrden assigned.
     */
    static long order(String obs) throws Exception {
        OrdenTrabajo ot = new OrdenTrabajo();
        ot.tipo = DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA;
        ot.idCliente = 1;
        ot.idSucursal = 1;
        ot.fechaEmision = new DateValue();
        ot.obs = obs;
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Cambio de aceite";
        d.cantidad = new BigDecimal("2");
        d.precio = new BigDecimal("1500");
        ot.agregarDetalle(d);
        return h.rmiz.agregarOrden(h.session, ot, false);
    }

    @Test
    public void aTowOrderKeepsItsFractionalHours() throws Exception {
        GruaOrder g = new GruaOrder();
        g.idCliente = 1;
        g.fecha = new DateValue();
        g.horas = new BigDecimal("2.5");
        long n = h.rmiz.insertGrua(h.session, g);
        // compareTo is used because BigDecimal.equals also compares scale, so 2.5 read back as
        // 2.50 would fail equals while the value is the same.
        assertEquals(0, new BigDecimal("2.5").compareTo(h.rmiz.findGrua(h.session, n).horas));
    }

    @Test
    public void aWorkOrderIsSavedWithItsLinesAndAnnulledOnce() throws Exception {
        long n = order("Camioneta");
        OrdenTrabajo back = h.rmiz.leerOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA);
        assertEquals("Camioneta", back.obs);
        assertEquals(1, back.detalles.size());
        assertEquals("Cambio de aceite", ((DetalleDocumento) back.detalles.get(0)).descripcion);
        // Saving the next order straight after must give n + 1, so numbers are handed out in
        // sequence.
        assertEquals(n + 1, order("Furgón"));
        h.rmiz.anularOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA);
        OrdenTrabajo annulled = h.rmiz.leerOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA);
        // Annulling keeps the order readable with anulada set to 1 and drops its lines, so the
        // detail list is empty.
        assertEquals(1, annulled.anulada);
        assertEquals(0, annulled.detalles.size());
        try {
            // A second annul of the same order must throw an AppException. Only the end of its
            // message is checked.
            h.rmiz.anularOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(" como la referenciada que no esté anulada."));
        }
    }

    @Test
    public void theTowOrderListingBlanksTheFiguresOfAVoidedOrder() throws Exception {
        h.rmiz.annul(h.session, 900L, new DateValue());
        // The last row of this listing must be order 900, which was annulled just before.
        DataTable t = h.infs.ordenTrabajoGruaReport(h.session, 0, -1, null, -1, false, false, false);
        int r = t.rowCount() - 1;
        assertEquals(900, t.getInt(r, 1));
        assertEquals("H.Normales", t.getColumnTitle(7));
        // Columns 7 to 10 are joined with "|", so "|||" holds only if each prints as empty text. A
        // null would print as "null" and fail.
        assertEquals("|||", t.getValue(r, 7) + "|" + t.getValue(r, 8) + "|" + t.getValue(r, 9) + "|" + t.getValue(r, 10));
    }

    /**
     * An order whose first line is billed by two invoices, two of its four units each, and whose
     * second line is not billed: both invoices are listed under the first line, the row of the
     * second carrying the first line's keys, and the second line keeps its own.
     */
    @Test
    public void theDetailReportListsTheTwoInvoicesOfALineUnderItAndTheNextLineKeepsItsKeys() throws Exception {
        int aceite = SalesFixture.product(h);
        // The second line's product id is the value applyCredit returns for the product that
        // ProductsJobsTest.product builds.
        int filtro = h.rmi.applyCredit(h.session, ProductsJobsTest.product("FIL-1", "Filtro"), null);
        OrdenTrabajo ot = new OrdenTrabajo();
        ot.tipo = DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA;
        ot.idCliente = ot.idSucursal = ot.idEncargado = 1;
        ot.fechaEmision = new DateValue();
        // Both lines take 4 units at 1000. The first uses the fixture product and the second the
        // filter, so item 1 is aceite and item 2 is filtro.
        for (int id : new int[] { aceite, filtro }) {
            DetalleDocumento d = new DetalleDocumento();
            d.idProducto = id;
            d.descripcion = id == aceite ? "Producto" : "Filtro";
            d.cantidad = new BigDecimal("4");
            d.precio = new BigDecimal("1000");
            ot.agregarDetalle(d);
        }
        long n = h.rmiz.agregarOrden(h.session, ot, false);
        long[] facturas = new long[2];
        // Each pass turns the fixture's boleta into a FACTURA and ties its first line to item 1 of
        // order n through a CuadreNotaVenta. That link carries the invoice line's own quantity.
        // The invoice number is taken from the result of buildTicketTotals.
        for (int i = 0; i < 2; i++) {
            TaxDocument f = SalesFixture.boleta(0, aceite);
            f.tipo = DocumentType.FACTURA;
            DetalleDocumento d = (DetalleDocumento) f.detalles.get(0);
            CuadreNotaVenta c = new CuadreNotaVenta();
            c.nDoc = n;
            c.tipoDoc = DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA;
            c.nItem = 1;
            c.cantidad = d.cantidad;
            d.cuadres.add(c);
            facturas[i] = h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false).numero;
        }
        DataTable t = h.infs.workOrderDetailReport(h.session, 0, -1, null, -1, -1, -1, null, false, -1, 0, false, facturas[0], true);
        String listed = "";
        for (int i = 0; i < t.rowCount(); i++) {
            // Each row adds the order number, item, document type name and document number. It
            // also adds whether its hidden idOT matches row 0's, then its hidden product and
            // related type, and ends with ";".
            listed += t.getValue(i, 2) + " " + t.getValue(i, 4) + " " + t.getValue(i, 14) + " " + t.getValue(i, 15) + " "
                + t.getValue(i, "idOT").equals(t.getValue(0, "idOT")) + " " + t.getInt(i, "idProducto") + " " + t.getInt(i, "tipoDocRel") + ";";
        }
        String factura = DocumentType.getNombreTipo(DocumentType.FACTURA);
        // Row two prints "null null" because the second invoice follows the first line without
        // repeating the order and item, yet its hidden keys are still aceite's. Row three has two
        // blank document cells and tipoDocRel 0.
        assertEquals(n + " 1 " + factura + " " + facturas[0] + " true " + aceite + " " + DocumentType.FACTURA + ";"
            + "null null " + factura + " " + facturas[1] + " true " + aceite + " " + DocumentType.FACTURA + ";"
            + n + " 2   true " + filtro + " 0;", listed);
    }

    @Test
    public void deletingAMiddleLineTakesItsTaxAlongAndLeavesTheNextLineWithout() throws Exception {
        OrdenTrabajo ot = new OrdenTrabajo();
        ot.tipo = DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA;
        ot.idCliente = ot.idSucursal = 1;
        ot.fechaEmision = new DateValue();
        // Only the middle line, "Licor", gets a tax, so after item 2 is deleted it can be seen
        // whether that tax moves onto the next line.
        for (String desc : new String[] { "Revisión", "Licor", "Lavado" }) {
            DetalleDocumento d = new DetalleDocumento();
            d.descripcion = desc;
            d.cantidad = BigDecimal.ONE;
            d.precio = new BigDecimal("1000");
            if (desc.equals("Licor")) {
                ImpuestoDetalle imp = new ImpuestoDetalle();
                imp.codigoSII = "24";
                imp.nombre = "Licores";
                imp.porcentaje = new BigDecimal("31.5");
                d.infoImpuestos.impuestos.add(imp);
            }
            ot.agregarDetalle(d);
        }
        long n = h.rmiz.agregarOrden(h.session, ot, false);
        h.rmiz.eliminarDetalle(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA, 2);
        // After the delete, index 1 holds "Lavado", which moved up one place. It must come back
        // with no taxes, so the deleted line's tax went with it and did not pass to the line now
        // in its place.
        DetalleDocumento lavado = (DetalleDocumento) h.rmiz.leerOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA).detalles.get(1);
        assertEquals("Lavado", lavado.descripcion);
        assertEquals(0, lavado.infoImpuestos.impuestos.size());
    }

    @Test
    public void aRenumberedOrderKeepsItsLines() throws Exception {
        WorkOrder o = new WorkOrder();
        o.number = h.rmiz.nextNumero(h.session);
        o.clientId = 1;
        o.issueDate = new DateValue();
        DetalleDocumento d = new DetalleDocumento();
        // The line carries the same number as its order, and the test checks that renumbering
        // changes both together.
        d.nDoc = o.number;
        d.nItem = 1;
        d.cantidad = BigDecimal.ONE;
        d.descripcion = "Revisión";
        o.detalles.add(d);
        h.rmiz.insert(h.session, o);
        // The new number comes before the current one. The order is then looked up only by its new
        // number, and its single line must still be found there.
        h.rmiz.workOrderDaoRenumber(h.session, o.number + 100, o.number);
        assertEquals(1, h.rmiz.findOrder(h.session, o.number + 100).detalles.size());
    }

    @Test
    public void aWorkOrderKeepsItsDueDate() throws Exception {
        WorkOrder o = new WorkOrder();
        o.number = 7;
        o.clientId = 1;
        o.issueDate = new DateValue();
        o.dueDate = DateUtil.addDays(o.issueDate, 30);
        h.rmiz.insert(h.session, o, false);
        // Dates are compared by their toSql text, so the stored due date must come back as the
        // same day 30 days after issue.
        assertEquals(o.dueDate.toSql(), h.rmiz.workOrderStoreLoadOrder(h.session, 7).dueDate.toSql());
    }
}
