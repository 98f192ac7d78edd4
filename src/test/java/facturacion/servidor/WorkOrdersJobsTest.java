package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.GruaOrder;
import facturacion.ent.OrdenTrabajo;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Work orders, through the remote objects as the client calls them. */
public class WorkOrdersJobsTest {
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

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
        assertEquals(0, new BigDecimal("2.5").compareTo(h.rmiz.findGrua(h.session, n).horas));
    }

    @Test
    public void aWorkOrderIsSavedWithItsLinesAndAnnulledOnce() throws Exception {
        long n = order("Camioneta");
        OrdenTrabajo back = h.rmiz.leerOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA);
        assertEquals("Camioneta", back.obs);
        assertEquals(1, back.detalles.size());
        assertEquals("Cambio de aceite", ((DetalleDocumento) back.detalles.get(0)).descripcion);
        assertEquals(n + 1, order("Furgón"));
        h.rmiz.anularOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA);
        OrdenTrabajo annulled = h.rmiz.leerOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA);
        assertEquals(1, annulled.anulada);
        assertEquals(0, annulled.detalles.size());
        try {
            h.rmiz.anularOrden(h.session, n, DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(" como la referenciada que no esté anulada."));
        }
    }

    @Test
    public void theTowOrderListingBlanksTheFiguresOfAVoidedOrder() throws Exception {
        h.rmiz.annul(h.session, 900L, new DateValue());
        DataTable t = h.infs.ordenTrabajoGruaReport(h.session, 0, -1, null, -1, false, false, false);
        int r = t.rowCount() - 1;
        assertEquals(900, t.getInt(r, 1));
        assertEquals("H.Normales", t.getColumnTitle(7));
        assertEquals("|||", t.getValue(r, 7) + "|" + t.getValue(r, 8) + "|" + t.getValue(r, 9) + "|" + t.getValue(r, 10));
    }
}
