/*
 * Drives purchase orders, quotation requests and supplier quote requests through the remote
 * objects, all against one supplier created before the tests. Orders are saved and read back with
 * computed totals, checked for approval, renumbered, linked to a supplier invoice and annulled.
 * Requests are inserted, annulled, edited and renumbered. Each flow checks that lines survive the
 * round trip and that repeating an approval or an annulment is refused.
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

import facturacion.ent.CotizacionRef;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.OrdenCompra;
import facturacion.ent.QuotationRequest;
import facturacion.ent.SolicitudCot;
import facturacion.ent.Supplier;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Purchase orders and quotation requests, through the remote objects as the client calls them. */
public class PurchaseOrdersJobsTest {
    static ServerHarness h;
    /**
     * Id of the supplier created in start; the orders, quote requests and invoices in the tests
     * name it.
     */
    static int proveedor;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Supplier s = new Supplier();
        s.rut = "12.345.678-5";
        s.nombre = "Distribuidora Sur";
        proveedor = h.rmiz.addProveedor(h.session, s).id;
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void anOrderIsSavedWithItsTotalsApprovedByItsAuthorOnceAndAnnulled() throws Exception {
        OrdenCompra o = new OrdenCompra();
        o.type = DocumentType.ORDEN_COMPRA;
        o.supplierId = proveedor;
        o.issueDate = new DateValue();
        // One line of 10 at 500 makes 5000 net; at 19 percent VAT the stored total is 5000 + 950 =
        // 5950.
        o.totals.vatRate = new BigDecimal("19");
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Cemento";
        d.cantidad = new BigDecimal("10");
        d.precio = d.precioNEX = new BigDecimal("500");
        d.precioTotal = d.precioTotalNEX = new BigDecimal("5000");
        o.details.add(d);
        // saveOrder returns a reference whose numero identifies the order in every later call.
        CotizacionRef ref = h.rmiz.saveOrder(h.session, o, new Vector(), false);
        OrdenCompra back = h.rmiz.getOrderWithDetails(h.session, ref.numero, DocumentType.ORDEN_COMPRA);
        assertEquals(proveedor, back.supplierId);
        assertEquals(0, new BigDecimal("5950").compareTo(back.totals.total));
        assertEquals(1, back.details.size());
        // ADMIN holds the right to approve its own orders as it saves them
        assertTrue(h.rmiz.isApproved(h.session, ref.numero, DocumentType.ORDEN_COMPRA));
        try {
            // A second approval is refused, because saving already approved the order.
            h.rmiz.approve(h.session, ref.numero, DocumentType.ORDEN_COMPRA);
            fail();
        } catch (AppException e) {
            assertEquals("La Orden de Compra N°" + ref.numero + " YA ESTABA APROBADA", e.getMessage());
        }
        // After renumbering to 77, ref.numero is updated by hand so the later calls address the
        // new number.
        h.rmiz.renumberOrder(h.session, ref.numero, DocumentType.ORDEN_COMPRA, 77);
        ref.numero = 77;
        assertEquals(1, h.rmiz.getOrderWithDetails(h.session, 77, DocumentType.ORDEN_COMPRA).details.size());
        h.rmiz.cancelOrder(h.session, ref.numero, DocumentType.ORDEN_COMPRA);
        // Annulling sets voided to 1; approving a void order is then refused with a different
        // message.
        assertEquals(1, h.rmiz.findOrder(h.session, ref.numero, DocumentType.ORDEN_COMPRA).voided);
        try {
            h.rmiz.approve(h.session, ref.numero, DocumentType.ORDEN_COMPRA);
            fail();
        } catch (AppException e) {
            assertEquals("La Orden de Compra N°" + ref.numero + " está NULA", e.getMessage());
        }
    }

    @Test
    public void aQuotationRequestIsSavedWithItsLinesAndAnnulledOnce() throws Exception {
        QuotationRequest q = new QuotationRequest();
        q.issueDate = new DateValue();
        q.comment = "Cotizar fierro";
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Fierro 12mm";
        d.cantidad = new BigDecimal("20");
        q.details.add(d);
        int n = h.rmiz.insertQuotation(h.session, q);
        QuotationRequest back = h.rmiz.findQuotation(h.session, n);
        assertEquals("Cotizar fierro", back.comment);
        assertEquals(1, back.details.size());
        h.rmiz.annulQuotation(h.session, n);
        // Annulling sets annulled to 1. A second annul finds no live request under that number and
        // is refused.
        assertEquals(1, h.rmiz.findQuotation(h.session, n).annulled);
        try {
            h.rmiz.annulQuotation(h.session, n);
            fail();
        } catch (AppException e) {
            assertEquals("Ya no existe solicitud de cotización " + n + " que no esté anulada.", e.getMessage());
        }
    }

    @Test
    public void theOrdersUnpaidInvoiceIsListedUnderItsShortTypeName() throws Exception {
        OrdenCompra o = new OrdenCompra();
        o.type = DocumentType.ORDEN_COMPRA;
        o.supplierId = proveedor;
        o.issueDate = new DateValue();
        o.totals.vatRate = new BigDecimal("19");
        // The order has no lines; it serves only as the anchor for the related invoice.
        CotizacionRef ref = h.rmiz.saveOrder(h.session, o, new Vector(), false);
        h.rmi.savePurchaseInvoice(h.session, SalesFixture.purchaseInvoice(4004, proveedor), new Vector(), new Vector(), null);
        // The invoice's document id is found by number, type and supplier, and is then linked to
        // the order.
        int idDoc = h.rmi.findInvoiceHeader(h.session, 4004, DocumentType.FACTURA_ELECTRONICA, proveedor).idDoc;
        h.rmiz.addRelatedDoc(h.session, ref.numero, DocumentType.ORDEN_COMPRA, idDoc);
        DataTable t = h.rmiz.listPendingDocuments(h.session, ref.numero, DocumentType.ORDEN_COMPRA);
        assertEquals(1, t.rowCount());
        // The single row's short type name, number, today's date and three amounts from columns 3
        // to 5 are joined into one string and compared at once. The amounts are 23800, 0 and
        // 23800.
        assertEquals(DocumentType.shortName(DocumentType.FACTURA_ELECTRONICA) + " 4004 " + new DateValue() + " 23800 0 23800",
                t.getValue(0, 0) + " " + t.getValue(0, 1) + " " + t.getDate(0, 2) + " " + t.getDecimal(0, 3).intValue() + " "
                + t.getDecimal(0, 4).intValue() + " " + t.getDecimal(0, 5).intValue());
    }

    @Test
    public void aRenumberedQuotationRequestKeepsItsLines() throws Exception {
        QuotationRequest q = new QuotationRequest();
        q.issueDate = new DateValue();
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Clavos";
        d.cantidad = BigDecimal.ONE;
        q.details.add(d);
        int n = h.rmiz.insertQuotation(h.session, q);
        // Here the new number 500 comes before the current n. That is the reverse of renumberOrder
        // and cambiarNumeroSolicitud, which take the current number first.
        h.rmiz.renumberQuotation(h.session, 500, n);
        assertEquals(1, h.rmiz.findQuotation(h.session, 500).details.size());
    }

    @Test
    public void aSupplierQuoteRequestKeepsItsDocumentAndLinesThroughAnEditAndARenumbering() throws Exception {
        SolicitudCot sc = new SolicitudCot();
        sc.idProveedor = proveedor;
        sc.fechaEmision = new DateValue();
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Arena";
        d.cantidad = BigDecimal.ONE;
        // drEnPesos is checked after both the edit and the renumbering.
        d.drEnPesos = 1;
        sc.detalles.add(d);
        long n = h.rmiz.registrarSolicitud(h.session, sc, false);
        SolicitudCot back = h.rmiz.getSolicitud(h.session, n);
        // Registering gives the request a document id above 0.
        assertTrue(back.idDoc > 0);
        // The request is saved back unchanged, so any line missing later was dropped by the edit
        // or the renumbering.
        h.rmiz.modificarSolicitud(h.session, back);
        h.rmiz.cambiarNumeroSolicitud(h.session, n, 600);
        back = h.rmiz.getSolicitud(h.session, 600);
        assertEquals(1, back.detalles.size());
        assertEquals(1, ((DetalleDocumento) back.detalles.get(0)).drEnPesos);
    }
}
