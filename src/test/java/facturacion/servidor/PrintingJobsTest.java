/*
 * Exercises the printer registry and the print queue through the remote objects. A printer is
 * added by name, and a saved document is queued for it. Clients then poll with the names of the
 * printers they serve. A queued job comes back only to a poll that names its printer, and only
 * once. A second printer with a name already taken is refused.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DocumentType;
import facturacion.ent.Item;
import reutil.AppException;
import reutil.Printer;

/** Printers and the queue of pending prints, through the remote objects as the client calls them. */
public class PrintingJobsTest {
    /**
     * One harness serves every test in the class; it is started before the first test and stopped
     * after the last.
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
     * Adds a printer that carries only a name and returns the id the server assigns.
     */
    static int printer(String nombre) throws Exception {
        Printer p = new Printer();
        p.nombre = nombre;
        return h.rmi.addEntry(h.session, p);
    }

    @Test
    public void aQueuedBoletaIsHandedOnceToAClientPollingForItsPrinter() throws Exception {
        int caja = printer("Caja");
        assertEquals("Caja", h.rmi.getEntry(h.session, caja).nombre);
        h.rmi.agregar(h.session, SalesFixture.boleta(301, SalesFixture.product(h)), new Vector(), new Vector());
        Item item = new Item();
        item.idDocumento = 301;
        item.tipoDocumento = DocumentType.BOLETA;
        item.idImpresora = caja;
        h.rmi.saveItem(h.session, item);
        Vector otra = new Vector();
        otra.add("Bodega");
        // A poll that names only another printer gets no job; its result reports the one pending
        // job in sinImpresoras.
        assertEquals(1, h.rmi.loadItemsFor(h.session, otra).sinImpresoras);
        Vector impresoras = new Vector();
        // Written in upper case, yet it matches the printer saved as "Caja", as the next
        // assertions show.
        impresoras.add("CAJA");
        Item taken = h.rmi.loadItemsFor(h.session, impresoras);
        assertEquals(DocumentType.BOLETA, taken.tipoDocumento);
        assertEquals("Caja", taken.nombreImpresora);
        // The previous poll already handed the job out, so polling again yields null.
        assertNull(h.rmi.loadItemsFor(h.session, impresoras));
    }

    @Test
    public void aTakenNameIsRefused() throws Exception {
        printer("Oficina");
        try {
            printer("Oficina");
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una impresora con ese NOMBRE, no se puede agregar.", e.getMessage());
        }
    }
}
