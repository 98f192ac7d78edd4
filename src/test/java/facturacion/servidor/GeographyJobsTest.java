/*
 * Checks cities, comunas and holidays through h.rmi on one server harness started for the class. A
 * city is created with insertRoute. Comunas are added under it with insertAuditEntry through the
 * comuna helper, listed with listAuditByEntity and named with getAuditSummary. Holidays go in
 * through countFeriado, which returns the new id.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Feriado;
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
     * Builds a PartyInfo with only a name and its city id, and returns the id the server assigns
     * to the new comuna.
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
        int ciudad = h.rmi.insertRoute(h.session, c);
        int id = comuna("Providencia", ciudad);
        Vector<PartyInfo> list = h.rmi.listAuditByEntity(h.session, ciudad);
        assertEquals(1, list.size());
        assertEquals(id, list.get(0).id);
        assertEquals("Providencia", h.rmi.getAuditSummary(h.session, id));
        try {
            // The city now has a comuna, so deleting it is refused.
            h.rmi.deleteRoute(h.session, ciudad);
            fail();
        } catch (AppException e) {
            assertEquals("Hay comunas asociadas a esta Ciudad. No se puede eliminar.", e.getMessage());
        }
        try {
            // The name with surrounding spaces still counts as the existing one, so the second
            // insert is refused.
            comuna(" Providencia ", ciudad);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una Comuna con ese NOMBRE. No se puede agregar.", e.getMessage());
        }
    }

    @Test
    public void aHolidayIsRegisteredOnceADay() throws Exception {
        Feriado f = new Feriado();
        f.fecha = new DateValue(18, 9, 2026);
        f.obs = "Fiestas Patrias";
        int id = h.rmi.countFeriado(h.session, f);
        Feriado back = h.rmi.getFeriado(h.session, id);
        assertEquals("Fiestas Patrias", back.obs);
        // compare returns 0 when the stored date is the same day as the one sent.
        assertEquals(0, f.fecha.compare(back.fecha));
        try {
            h.rmi.countFeriado(h.session, f);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE feriado registrado en ese día. No se puede agregar.", e.getMessage());
        }
    }
}
