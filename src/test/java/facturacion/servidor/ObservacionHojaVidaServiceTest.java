/*
 * Checks ObservacionHojaVidaService against a new company database. session() builds the
 * templates, copies emp_inicio into a company folder, registers an H2 connector for it and returns
 * an ADMIN session. The test then adds, changes, deletes and reads notes through that session.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import facturacion.ent.ObservacionHojaVida;
import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The notes of an employee's record in a new company's database. */
public class ObservacionHojaVidaServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /**
     * Each call makes a new copy in this test's temporary folder, so no notes are shared between
     * tests.
     */
    private DbSession session() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.001-1");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.001-1");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.001-1";
        s.setPassword("123456");
        return s;
    }

    @Test
    public void aNoteIsAddedChangedAndDeletedByItsOwnId() throws Exception {
        DbSession s = session();
        ObservacionHojaVidaService service = new ObservacionHojaVidaService();
        ObservacionHojaVida o = new ObservacionHojaVida();
        o.idEmpleado = 1;
        o.fecha = new DateValue(2, 1, 2024);
        o.obs = "Llegó tarde";
        // The same object is added twice and each add returns its own id; deleting second while
        // first survives shows they are separate rows.
        int first = service.addObservacion(s, o);
        int second = service.addObservacion(s, o);
        // The update addresses the row by o.id, so only the first note changes.
        o.id = first;
        o.obs = "Llegó a tiempo";
        service.updateObservacion(s, o);
        service.deleteObservacion(s, second);
        assertEquals("Llegó a tiempo", service.getObservacion(s, first).obs);
        // The date comes back as yyyymmdd: day 2, month 1, year 2024 gives 20240102.
        assertEquals(20240102, service.getObservacion(s, first).fecha.toInt());
        // A deleted id reads back as null rather than throwing.
        assertNull(service.getObservacion(s, second));
    }
}
