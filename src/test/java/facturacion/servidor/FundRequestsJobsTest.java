/*
 * Runs employees' fund requests, rendiciones and their expenses against one server harness shared
 * by all tests. Requests and rendiciones go through h.rmiz, while expenses and purchase invoices
 * go through h.rmi. Each test builds its own rows, so none depends on another's data. A
 * rendición's id is what links expenses and invoices to it, and deleting the rendición is checked
 * not to mark its invoice paid.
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

import facturacion.ent.CargoDetallado;
import facturacion.ent.DocumentType;
import facturacion.ent.Gasto;
import facturacion.ent.Payment;
import facturacion.ent.RendicionFondos;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.Util;

/** Employees' fund requests, through the remote objects as the client calls them. */
public class FundRequestsJobsTest {
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void aRequestIsSavedOpenForItsEmployeeAndNeedsAnAmount() throws Exception {
        CargoDetallado r = new CargoDetallado();
        r.date = new DateValue();
        r.amount = 50000;
        r.employeeId = 1;
        r.project = "Obra norte";
        int id = h.rmiz.insertFundRequest(h.session, r);
        CargoDetallado back = h.rmiz.findFundRequest(h.session, id);
        assertEquals(50000, back.amount);
        assertEquals("Obra norte", back.project);
        // Only this test inserts fund requests and its second insert is refused, so employee 1 has
        // exactly one open request whatever order the tests run in; its balance is still the full
        // 50000.
        Vector open = h.rmiz.findOpenByEmployee(h.session, 1);
        assertEquals(1, open.size());
        assertEquals(50000, ((CargoDetallado) open.get(0)).getSaldo());
        // The same object is sent again with a zero amount to reach the amount check.
        r.amount = 0;
        try {
            h.rmiz.insertFundRequest(h.session, r);
            fail();
        } catch (AppException e) {
            assertEquals("El MONTO de la solicitud debe ser mayor que cero.", e.getMessage());
        }
    }

    @Test
    public void aRendicionListsItsExpenseWithItsAmountAndTotal() throws Exception {
        RendicionFondos r = new RendicionFondos();
        r.fecha = new DateValue();
        r.idEmpleado = 1;
        int id = h.rmiz.insertRendicion(h.session, r);
        Gasto g = new Gasto();
        g.fecha = new DateValue();
        g.monto = new BigDecimal(7000);
        g.descripcion = "Peaje";
        // Setting idRendicionFondos is what makes the expense appear when the rendición's
        // documents are listed by its id.
        g.idRendicionFondos = id;
        Payment p = new Payment();
        p.fecha = g.fecha;
        p.tipo = "EF";
        p.monto = g.monto;
        h.rmi.listGastoByPayment(h.session, g, p);
        DataTable t = h.rmiz.getDocumentos(h.session, id);
        assertEquals("Peaje", t.getValue(0, t.getColumnIndex("Descripción")));
        assertEquals(7000, t.getLong(0, t.getColumnIndex("Monto")));
        // With a single expense of 7000 the summary total is that same 7000, formatted with the "
        // $ " prefix.
        assertEquals("  $ " + Util.formatNumber(7000), t.getSummary().getValue(0, 1));
    }

    @Test
    public void anExpenseIsRegisteredWithoutAPaymentAndWithOneGetsItsPaymentId() throws Exception {
        Gasto g = new Gasto();
        g.fecha = new DateValue();
        g.monto = new BigDecimal(3000);
        g.descripcion = "Estacionamiento";
        Vector r = h.rmi.listGastoByPayment(h.session, g, null);
        // The second element of the returned Vector is the payment id: -1 when no payment was
        // given, a positive id once one is.
        assertEquals(-1, ((Integer) r.get(1)).intValue());
        g.descripcion = "Taxi";
        Payment p = new Payment();
        p.fecha = g.fecha;
        p.tipo = "EF";
        p.monto = g.monto;
        r = h.rmi.listGastoByPayment(h.session, g, p);
        assertTrue(((Integer) r.get(1)).intValue() > 0);
    }

    @Test
    public void deletingARendicionLeavesItsUnpaidInvoiceUnpaid() throws Exception {
        Supplier s = new Supplier();
        s.rut = "12.345.678-5";
        s.nombre = "Ferreteria";
        int proveedor = h.rmiz.addProveedor(h.session, s).id;
        RendicionFondos r = new RendicionFondos();
        r.fecha = new DateValue();
        r.idEmpleado = 1;
        int id = h.rmiz.insertRendicion(h.session, r);
        TaxDocument f = SalesFixture.purchaseInvoice(5005, proveedor);
        f.idRendicionFondos = id;
        h.rmi.savePurchaseInvoice(h.session, f, new Vector(), new Vector(), null);
        // The invoice belonged to the rendición; after the rendición is deleted, the invoice must
        // still read cancelada 0.
        h.rmiz.deleteRendicion(h.session, id);
        assertEquals(0, h.rmi.findInvoiceHeader(h.session, 5005, DocumentType.FACTURA_ELECTRONICA, proveedor).cancelada);
    }
}
