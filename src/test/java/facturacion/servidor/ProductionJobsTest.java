/*
 * Drives production orders through the remote objects. Each order has one line with a nested
 * material line. The order is created, read back under the number that create returns, then either
 * moved to the finished state or renumbered. The tests check that the nested sub-line survives
 * each round trip. They also check that asking for the state an order already holds is refused.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.OrderStatus;
import reutil.AppException;
import reutil.DateValue;

/** Production orders, through the remote objects as the client calls them. */
public class ProductionJobsTest {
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
    public void anOrderIsSavedWithItsMaterialsAndFinishedOnce() throws Exception {
        OrderStatus o = new OrderStatus();
        o.fechaEmision = new DateValue();
        o.comentario = "Lote de mesas";
        DetalleDocumento mesa = new DetalleDocumento();
        mesa.descripcion = "Mesa";
        // Ordered and real quantity share one BigDecimal; BigDecimal is immutable, so neither can
        // change through the other.
        mesa.cantidad = mesa.cantidadReal = new BigDecimal("4");
        DetalleDocumento tabla = new DetalleDocumento();
        tabla.descripcion = "Tabla";
        tabla.cantidad = tabla.cantidadReal = new BigDecimal("8");
        // The material sits in the line's subDetalles rather than as a second order line, which is
        // why detalles.size() is 1 below.
        mesa.subDetalles.add(tabla);
        o.detalles.add(mesa);
        long n = h.rmiz.create(h.session, o);
        OrderStatus back = h.rmiz.getOrder(h.session, n);
        assertEquals("Lote de mesas", back.comentario);
        assertEquals(1, back.detalles.size());
        // The sub-line is reached through the first order line, so its nesting is kept on the way
        // back.
        assertEquals("Tabla", back.detalles.get(0).subDetalles.get(0).descripcion);
        h.rmiz.changeState(h.session, n, OrderStatus.TERMINADA);
        assertEquals(OrderStatus.TERMINADA, h.rmiz.getOrder(h.session, n).estado);
        try {
            // A second change to TERMINADA is refused, because the order already holds that state.
            h.rmiz.changeState(h.session, n, OrderStatus.TERMINADA);
            fail();
        } catch (AppException e) {
            assertEquals("La Orden de Producción ya se encuentra en ese estado.", e.getMessage());
        }
    }

    @Test
    public void aRenumberedOrderKeepsItsLinesAndMaterials() throws Exception {
        OrderStatus o = new OrderStatus();
        o.fechaEmision = new DateValue();
        DetalleDocumento silla = new DetalleDocumento();
        silla.descripcion = "Silla";
        silla.cantidad = silla.cantidadReal = new BigDecimal("2");
        DetalleDocumento pata = new DetalleDocumento();
        pata.descripcion = "Pata";
        pata.cantidad = pata.cantidadReal = new BigDecimal("8");
        silla.subDetalles.add(pata);
        o.detalles.add(silla);
        long n = h.rmiz.create(h.session, o);
        // The current number comes first and the new one second; after this the order is read only
        // under n + 100.
        h.rmiz.productionOrderServiceRenumber(h.session, n, n + 100);
        OrderStatus back = h.rmiz.getOrder(h.session, n + 100);
        assertEquals(1, back.detalles.size());
        assertEquals("Pata", back.detalles.get(0).subDetalles.get(0).descripcion);
    }
}
