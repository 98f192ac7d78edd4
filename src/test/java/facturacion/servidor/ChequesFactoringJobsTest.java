/*
 * Checks factoring of invoices and of cheques on one server started for the class. start saves a
 * product ASE-1 with zero prices through applyCredit and keeps its id in producto for the
 * invoices. invoice saves a 119000 invoice through buildTicketTotals, operation wraps invoice ids
 * in a FactoringOperation with operation number 77, and refused expects saveShift to reject an
 * operation with an exact message. Cheque factoring uses FactoringOperation2 through
 * saveInventoryItem, reserveStock and getInventoryItem.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.BankRecord;
import facturacion.ent.CotizacionRef;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleFactoring;
import facturacion.ent.DocumentType;
import facturacion.ent.FactoringDetalle;
import facturacion.ent.FactoringDetail;
import facturacion.ent.FactoringOperation;
import facturacion.ent.FactoringOperation2;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DateValue;

/** Factoring of invoices and of cheques, through the remote objects as the client calls them. */
public class ChequesFactoringJobsTest {
    static ServerHarness h;
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Product p = new Product();
        p.codigo = "ASE-1";
        p.descripcion = "Asesoría";
        p.precio = p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        // The id returned here is the product every invoice line in this class points to.
        producto = h.rmi.applyCredit(h.session, p, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    static CotizacionRef invoice() throws Exception {
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue();
        f.totales.neto = new BigDecimal(100000);
        f.totales.iva = new BigDecimal(19000);
        f.totales.monto = new BigDecimal(119000);
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = producto;
        d.codigo = "ASE-1";
        d.descripcion = "Asesoría";
        d.cantidad = BigDecimal.ONE;
        d.precio = d.precioNEX = d.precioNEXAjustado = d.precioTotal = new BigDecimal(100000);
        f.detalles.add(d);
        // The totals are set by hand, neto 100000 plus iva 19000 giving monto 119000, and the
        // single line carries 100000 in all four price fields; the returned reference supplies
        // idDoc and numero.
        return h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false);
    }

    /**
     * Each id becomes a detail of 119000 due today; cantDocs follows the number of ids while
     * montoDocs is set to 119000 whatever that number is.
     */
    static FactoringOperation operation(int... idDocs) {
        FactoringOperation f = new FactoringOperation();
        f.fecha = new DateValue();
        f.nOperacion = 77;
        f.montoDocs = 119000;
        f.cantDocs = idDocs.length;
        for (int idDoc : idDocs) {
            DetalleFactoring d = new DetalleFactoring();
            d.idDoc = idDoc;
            d.monto = 119000;
            d.fechaV = new DateValue();
            f.detalles.add(d);
        }
        return f;
    }

    /**
     * Passes only if saveShift throws AppException with exactly this message; a successful save
     * reaches fail.
     */
    static void refused(String message, FactoringOperation f) throws Exception {
        try {
            h.rmi.saveShift(h.session, f);
            fail();
        } catch (AppException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void anInvoiceIsFactoredOnceAndReadBackWithItsOperation() throws Exception {
        CotizacionRef ref = invoice();
        // saveShift returns the operation id that getShift reads back, with the operation's
        // details and the factored invoice's number under documentos.
        int id = h.rmi.saveShift(h.session, operation(ref.idDoc));
        FactoringDetalle back = h.rmi.getShift(h.session, id);
        assertEquals(77, back.operacion.nOperacion);
        assertEquals(119000, back.operacion.detalles.get(0).monto);
        assertEquals(ref.numero, back.documentos.get(0).numero);
        // Factoring the same invoice again is refused with a message naming the invoice number and
        // the id of the operation that already holds it.
        refused("La " + DocumentType.getNombre(DocumentType.FACTURA) + " N\u00b0" + ref.numero
            + " YA EST\u00c1 FACTORIZADA en factoring de ID " + id, operation(ref.idDoc));
        int other = invoice().idDoc;
        // Using one id twice in a single operation is refused as repeated; a fresh invoice is used
        // so that the earlier factoring cannot be the cause.
        refused("Ha seleccionado facturas REPETIDAS", operation(other, other));
    }

    @Test
    public void aChequeAddedToAFactoringCountsInItsTotals() throws Exception {
        BankRecord b = new BankRecord();
        b.code = "001";
        b.name = "Banco de Chile";
        // A payment of 20000 by cheque at a newly inserted bank; its id, pago, is what
        // reserveStock adds to the factoring.
        int pago = TreasuryJobsTest.cheque(h, h.rmi.insertBank(h.session, b), "3001", "20000");
        FactoringOperation2 f = new FactoringOperation2();
        f.fecha = new DateValue();
        // The operation is saved with no details first; adding the payment afterwards must raise
        // cantDocs to 1 and montoDocs to 20000 in what getInventoryItem returns.
        int id = h.rmi.saveInventoryItem(h.session, f);
        h.rmi.reserveStock(h.session, id, pago);
        FactoringOperation2 back = h.rmi.getInventoryItem(h.session, id).factoring;
        assertEquals(1, back.cantDocs);
        assertEquals(20000, back.montoDocs);
    }

    @Test
    public void aChequeFactoringTakesOnlyExistingPayments() throws Exception {
        FactoringOperation2 f = new FactoringOperation2();
        f.fecha = new DateValue();
        FactoringDetail d = new FactoringDetail();
        // No payment with id 99 is created in this class, so saving a detail for it is refused
        // with a message naming that id.
        d.idPago = 99;
        d.monto = 50000;
        f.detalles.add(d);
        try {
            h.rmi.saveInventoryItem(h.session, f);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE el pago de id 99", e.getMessage());
        }
    }
}
