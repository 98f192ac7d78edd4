/*
 * Drives one dispatch order through its whole life over the harness's remote object: register,
 * reload, mark delivered, annul, then annul again. The harness is started once for the class and
 * kept in the static field, so every test shares it and its data; stop runs after all tests.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DispatchOrder;
import reutil.AppException;

/** Dispatch orders, through the remote objects as the client calls them. */
public class DispatchOrdersJobsTest {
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
    public void anOrderIsSavedWithItsTotalsDeliveredAndAnnulledOnce() throws Exception {
        DispatchOrder o = new DispatchOrder();
        o.idCliente = 1;
        o.despachoA = "Bodega cliente";
        // With 19 percent on the single 3000 line, the reloaded total is 3000 + 570 = 3570.
        // compareTo is used because it ignores scale, so a stored 3570.00 still matches.
        o.totales.porcIva = new BigDecimal("19");
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Sacos";
        d.cantidad = new BigDecimal("3");
        d.precio = new BigDecimal("1000");
        d.precioTotal = d.precioTotalNEX = new BigDecimal("3000");
        o.lineas.add(d);
        long n = h.rmiz.registerOrder(h.session, o);
        DispatchOrder back = h.rmiz.dispatchOrderServiceLoadOrder(h.session, n);
        assertEquals("Bodega cliente", back.despachoA);
        assertEquals(0, new BigDecimal("3570").compareTo(back.totales.monto));
        assertEquals(1, back.lineas.size());
        h.rmiz.changeOrderStatus(h.session, n, DispatchOrder.ESTADO_ENTREGADA);
        assertEquals(DispatchOrder.ESTADO_ENTREGADA, h.rmiz.dispatchOrderServiceLoadOrder(h.session, n).estado);
        h.rmiz.dispatchOrderServiceAnnulOrder(h.session, n);
        assertEquals(1, h.rmiz.dispatchOrderServiceLoadOrder(h.session, n).anulada);
        // A second annul is expected to fail with this exact message, which checks that an order
        // can be annulled only once.
        try {
            h.rmiz.dispatchOrderServiceAnnulOrder(h.session, n);
            fail();
        } catch (AppException e) {
            assertEquals("Ya no existe orden de despacho como la referenciada que no esté anulada.", e.getMessage());
        }
    }
}
