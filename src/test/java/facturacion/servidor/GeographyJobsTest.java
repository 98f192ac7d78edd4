/*
 * Tests cities and comunas, delivery place types, ports and holidays over the rmi and rmiz remote
 * calls, against one ServerHarness started for the whole class. Most tests follow one pattern:
 * create a parent record, attach a record that refers to it, then check that deleting the parent,
 * or adding a duplicate, is refused with a fixed Spanish message. Data stays in place across
 * tests, so each test creates its own records.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DeliveryPlace;
import facturacion.ent.DeliveryPlaceType;
import facturacion.ent.DocumentType;
import facturacion.ent.Feriado;
import facturacion.ent.Port;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.Ciudad;
import reutil.DateValue;
import reutil.PartyInfo;

/** Cities, comunas and holidays, through the remote objects as the client calls them. */
public class GeographyJobsTest {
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
     * Saves a comuna named nombre under the city id ciudad through insertAuditEntry and returns
     * the new comuna's id.
     */
    static int comuna(String nombre, int ciudad) throws Exception {
        PartyInfo p = new PartyInfo();
        p.nombre = nombre;
        p.idCiudad = ciudad;
        return h.rmi.insertAuditEntry(h.session, p);
    }

    @Test
    public void aComunaIsListedUnderItsCityWhichThenCannotBeDeleted() throws Exception {
        Ciudad c = new Ciudad();
        c.nombre = "Santiago";
        // insertRoute stores the Ciudad and returns the id the comunas then refer to.
        int ciudad = h.rmi.insertRoute(h.session, c);
        int id = comuna("Providencia", ciudad);
        Vector<PartyInfo> list = h.rmi.listAuditByEntity(h.session, ciudad);
        assertEquals(1, list.size());
        assertEquals(id, list.get(0).id);
        // getAuditSummary gives the comuna's name for its id.
        assertEquals("Providencia", h.rmi.getAuditSummary(h.session, id));
        try {
            h.rmi.deleteRoute(h.session, ciudad);
            fail();
        } catch (AppException e) {
            assertEquals("Hay comunas asociadas a esta Ciudad. No se puede eliminar.", e.getMessage());
        }
        try {
            // The name padded with spaces still counts as taken, so the duplicate check does not
            // depend on the surrounding spaces.
            comuna(" Providencia ", ciudad);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una Comuna con ese NOMBRE. No se puede agregar.", e.getMessage());
        }
    }

    @Test
    public void aDeliveryPlaceTypeIsDeletedOnlyWhileNoPlaceHasIt() throws Exception {
        DeliveryPlaceType t = new DeliveryPlaceType();
        t.name = "Obra";
        int obra = h.rmiz.insertDeliveryPlaceType(h.session, t);
        // The same object is sent again under a new name and gets a second id; only obra gets a
        // delivery place.
        t.name = "Sala de ventas";
        int sala = h.rmiz.insertDeliveryPlaceType(h.session, t);
        DeliveryPlace p = new DeliveryPlace();
        p.idCliente = 1;
        p.direccion = "Ruta 5 km 20";
        p.idTipo = obra;
        // This place gives obra a user, so the deletion below must fail.
        h.rmi.create(h.session, p);
        try {
            h.rmiz.deleteDeliveryPlaceType(h.session, obra);
            fail();
        } catch (AppException e) {
            assertEquals("Existen lugares de entrega asociados a este tipo. No se puede eliminar.", e.getMessage());
        }
        // sala has no place, so its deletion goes through, and a later read gives null.
        h.rmiz.deleteDeliveryPlaceType(h.session, sala);
        assertNull(h.rmiz.getDeliveryPlaceType(h.session, sala));
    }

    @Test
    public void aPortIsDeletedOnlyWhileNoInvoiceArrivesAtIt() throws Exception {
        Port p = new Port();
        p.codigo = "SAI";
        p.nombre = "San Antonio";
        int puerto = h.rmiz.insertPort(h.session, p);
        Supplier s = new Supplier();
        s.rut = "12.345.678-5";
        s.nombre = "Importadora Sur";
        // PurchasesJobsTest.invoice builds the invoice; here it is made an INVOICE from a new
        // supplier, with the port as its arrival port.
        TaxDocument f = PurchasesJobsTest.invoice(0);
        f.tipo = DocumentType.INVOICE;
        f.idProveedor = h.rmiz.addProveedor(h.session, s).id;
        f.idPuertoArribo = puerto;
        // Posting the invoice gives the port a user; the three empty vectors add nothing else to
        // it.
        h.rmi.postVoucher(h.session, f, new Vector(), new Vector(), new Vector());
        try {
            h.rmiz.deletePort(h.session, puerto);
            fail();
        } catch (AppException e) {
            assertEquals("Hay invoices que mencionan este puerto como puerto de arribo. No se puede eliminar.", e.getMessage());
        }
    }

    @Test
    public void aHolidayIsRegisteredOnceADay() throws Exception {
        Feriado f = new Feriado();
        f.fecha = new DateValue(18, 9, 2026);
        f.obs = "Fiestas Patrias";
        // countFeriado saves the holiday and returns its id.
        int id = h.rmi.countFeriado(h.session, f);
        Feriado back = h.rmi.getFeriado(h.session, id);
        assertEquals("Fiestas Patrias", back.obs);
        // compare gives 0 when both values hold the same day.
        assertEquals(0, f.fecha.compare(back.fecha));
        try {
            // The same object is sent again, with the same day, so the second save is refused.
            h.rmi.countFeriado(h.session, f);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE feriado registrado en ese día. No se puede agregar.", e.getMessage());
        }
    }
}
