/*
 * Checks that a company's reference document types can be added and read back by id, and that a
 * code already present is refused. clientSession builds a fresh company from the template and
 * registers its H2 connector. It then sets the password and round-trips the session through Java
 * serialization, so the service receives the copy a remote client would send rather than the
 * object built here.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import facturacion.ent.ElectronicDocType;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
 * A client maintains the reference document types of a new company: the company database is the
 * template the start builds, copied as a new company is, and the client's session arrives over RMI.
 */
public class ElectronicDocTypeServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /** A session as the server receives it from a client: serialized, so not trusted as local. */
    private DbSession clientSession(String password) throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.001-1");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.001-1");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.001-1";
        s.setPassword(password);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The object written and the one returned are distinct instances, so the service sees only
        // what survives serialization.
        new ObjectOutputStream(out).writeObject(s);
        return (DbSession) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
    }

    private static ElectronicDocType type(String code, String name) {
        ElectronicDocType t = new ElectronicDocType();
        t.code = code;
        t.name = name;
        return t;
    }

    @Test
    public void adminAddsATypeAndARepeatedCodeIsRefused() throws Exception {
        DbSession s = clientSession("123456");
        ElectronicDocTypeService service = new ElectronicDocTypeService();
        // insert returns the new row's id, and getById with that id gives back the same name.
        int id = service.insert(s, type("900", "Orden interna"));
        assertEquals("Orden interna", service.getById(s, id).name);
        try {
            // Code 804 is already present in the template, so inserting it again must throw an
            // AppException whose message starts with YA EXISTE.
            service.insert(s, type("804", "Otra resolución"));
            fail("the seeded code 804 was accepted twice");
        } catch (AppException e) {
            assertTrue(e.getMessage().startsWith("YA EXISTE"));
        }
    }
}
