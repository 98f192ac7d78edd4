package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DeletedDocument;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;

/** The log of deleted and annulled documents, through the remote objects as the client calls them. */
public class DeletedDocsJobsTest {
    static ServerHarness h;
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        producto = SalesFixture.product(h);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void aDeletedBoletaIsLoggedWithItsTotalsAndLinesAndAnAnnulledOneAsAnnulment() throws Exception {
        h.rmi.agregar(h.session, SalesFixture.boleta(201, producto), new Vector(), new Vector());
        h.rmi.eliminar(h.session, 201, DocumentType.BOLETA);
        DeletedDocument d = h.rmi.findDeletedDoc(h.session, 1);
        assertEquals(201, d.nDoc);
        assertEquals(DocumentType.BOLETA, d.tipoDoc);
        assertEquals(0, new BigDecimal("2380").compareTo(d.importes.monto));
        assertEquals("ADMIN", d.idUsuarioEliminador);
        assertEquals(0, d.esAnulacion);
        assertEquals(1, d.detalles.size());
        h.rmi.agregar(h.session, SalesFixture.boleta(202, producto), new Vector(), new Vector());
        h.rmi.anular(h.session, 202, DocumentType.BOLETA, -1);
        DeletedDocument a = h.rmi.findDeletedDoc(h.session, 2);
        assertEquals(202, a.nDoc);
        assertEquals(1, a.esAnulacion);
        // The listing of null documents shows it by its type's name, number and accounting period.
        DataTable t = h.infs.nullDocumentReport(h.session, 0, null, -1, -1, false);
        assertEquals(1, t.rowCount());
        assertEquals(DocumentType.getNombre(DocumentType.BOLETA), t.getValue(0, 0));
        assertEquals(202, t.getLong(0, 2));
        DateValue hoy = new DateValue();
        assertEquals(DateFormatter.MONTH_NAMES[hoy.mes] + ", " + hoy.year, t.getValue(0, 4));
    }

    @Test
    public void aRecentOrMissingEntryIsNotPurged() throws Exception {
        h.rmi.agregar(h.session, SalesFixture.boleta(203, producto), new Vector(), new Vector());
        h.rmi.eliminar(h.session, 203, DocumentType.BOLETA);
        int id = 1;
        for (DeletedDocument d = h.rmi.findDeletedDoc(h.session, id); d == null || d.nDoc != 203; d = h.rmi.findDeletedDoc(h.session, id)) {
            id++;
        }
        try {
            h.rmi.deleteOldDoc(h.session, id);
            fail();
        } catch (AppException e) {
            assertEquals("Para poder borrar el registro, debe tener más de 18 MESES de antigüedad", e.getMessage());
        }
        Vector ids = new Vector();
        ids.add(id);
        try {
            h.rmi.deleteOldDocs(h.session, ids);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(" N°203 se eliminó el "));
        }
        try {
            h.rmi.deleteOldDoc(h.session, 99);
            fail();
        } catch (AppException e) {
            assertEquals("El registro YA ESTABA ELIMINADO.", e.getMessage());
        }
    }
}
