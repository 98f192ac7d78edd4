/*
 * Checks TipoAbonoCuentaDao and AccountChargeTypeService against a fresh company database: each
 * adds a type, renames it, deletes it, and refuses to touch the predefined type 1. newCompany
 * builds an H2 file database from the templates inside a temporary folder, registers a connector
 * under the company RUT, and returns a session for that company; tearDown releases the connections
 * after each test.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import facturacion.ent.AccountChargeType;
import facturacion.ent.TipoAbonoCuenta;
import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.AppException;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/**
 * A new company keeps its predefined credit and charge type 1; the types a user adds are the ones
 * that can be renamed and deleted.
 */
public class AccountMovementTypeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // JUnit runs @After inside the TemporaryFolder rule, so connections close before the
        // folder is deleted, and each test registers its connector again.
        DbHelper.closeAll();
    }

    private DbSession newCompany() throws Exception {
        // The template directories are created under the temporary root, and the emp_inicio
        // template is then copied to the company's data folder.
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.002-K");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.002-K");
        // The URL points into the copied folder, so each test writes only its own copy of the
        // database.
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.002-K";
        s.setPassword("123456");
        return s;
    }

    @Test
    public void addedCreditTypeIsRenamedAndDeletedWhileTheFirstStays() throws Exception {
        DbSession s = newCompany();
        TipoAbonoCuentaDao dao = new TipoAbonoCuentaDao();
        TipoAbonoCuenta t = new TipoAbonoCuenta();
        t.nombre = "Intereses";
        int id = dao.insert(s, t);
        // The template already holds type 1, so the first added type receives id 2.
        assertEquals(2, id);
        t.nombre = "Intereses ganados";
        dao.update(s, t);
        assertEquals("Intereses ganados", dao.getNombre(s, id));
        dao.delete(s, id);
        assertNull(dao.getById(s, id));
        try {
            // Deleting the predefined type 1 must throw an AppException.
            dao.delete(s, 1);
            fail("the predefined type was deleted");
        } catch (AppException expected) {
        }
    }

    @Test
    public void addedChargeTypeIsRenamedAndDeletedWhileTheFirstStays() throws Exception {
        DbSession s = newCompany();
        AccountChargeTypeService service = new AccountChargeTypeService();
        AccountChargeType t = new AccountChargeType();
        t.name = "Comisiones";
        int id = service.insert(s, t);
        assertEquals(2, id);
        t.name = "Comisiones bancarias";
        service.update(s, t);
        assertEquals("Comisiones bancarias", service.getName(s, id));
        service.delete(s, id);
        try {
            t.id = 1;
            // Renaming the predefined charge type 1 must also throw an AppException.
            service.update(s, t);
            fail("the predefined type was changed");
        } catch (AppException expected) {
        }
    }
}
