/*
 * Builds a throwaway company database and saves a future contact through FuturoContactoDao
 * directly, without the server harness. session() creates the database templates under a temporary
 * folder, copies the emp_inicio template into the company's folder, registers an H2 file
 * connection for its RUT and returns an ADMIN session.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import facturacion.ent.FuturoContacto;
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

/** A collector schedules a future contact with a customer on a new company's database. */
public class FuturoContactoDaoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Releases the registered connections so the H2 files under the temporary folder are not
        // held when it is removed.
        DbHelper.closeAll();
    }

    private DbSession session() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.002-K");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.002-K");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.002-K";
        s.setPassword("123456");
        return s;
    }

    @Test
    public void scheduledContactKeepsWhoAddedIt() throws Exception {
        DbSession s = session();
        FuturoContactoDao dao = new FuturoContactoDao();
        FuturoContacto f = new FuturoContacto();
        f.idCliente = 1;
        f.asunto = "Cobrar factura";
        f.fecha = new DateValue(20, 12, 2026);
        int id = dao.insertFuturoContacto(s, f);

        FuturoContacto back = dao.getFuturoContacto(s, id);
        assertEquals("Cobrar factura", back.asunto);
        // idUsuarioAg was never set on f, so the stored value comes from the session's user.
        assertEquals("ADMIN", back.idUsuarioAg);
        assertEquals(1, dao.listContactosCliente(s, 1).size());
    }
}
