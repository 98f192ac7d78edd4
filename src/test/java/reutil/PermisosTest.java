/*
 * Checks Permisos against Usuario and AsignacionPermiso tables in an H2 database keyed "P1", where
 * user ANA has a hashed password and right 300. remote builds a session with a plain password and
 * passes it through Java serialization, as a client's session reaches the server. check throws
 * AppException on a wrong password, an unknown user or a missing right. hasRight reflects the
 * latest check: it is true for 300 after ANA passes and false after any refusal. The session built
 * in setUp, never serialized, passes every check.
 */
package reutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PermisosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DbSession server;

    @Before
    public void setUp() throws Exception {
        ConectorBD c = new ConectorBD("P1");
        c.connect(new ConnectionParams("org.h2.Driver", "jdbc:h2:" + tmp.getRoot() + "/bd", "sa", ""));
        DbHelper.register(c, false);
        server = new DbSession();
        server.companyRut = "P1";
        DbHelper.execute(server, "CREATE TABLE Usuario (Nick VARCHAR(20) PRIMARY KEY, Password VARCHAR(100))");
        DbHelper.execute(server, "CREATE TABLE AsignacionPermiso (IdUsuario VARCHAR(20), IdPermiso INTEGER)");
        // The password is stored as hashPassword's output, while sessions carry the plain text set
        // through setPassword.
        DbHelper.execute(server, "INSERT INTO Usuario VALUES (?, ?)", "ANA", DbSession.hashPassword("clave"));
        DbHelper.execute(server, "INSERT INTO AsignacionPermiso VALUES ('ANA', 300)");
    }

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /** A session as the server receives it from a client. */
    private DbSession remote(String user, String plain) throws Exception {
        DbSession s = new DbSession();
        s.companyRut = "P1";
        s.user = user;
        s.setPassword(plain);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(s);
        // The serialization round trip returns a new session object read from bytes, as the server
        // would receive it, not the one built above.
        return (DbSession) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    private void assertRefused(DbSession s, int level) throws Exception {
        try {
            Permisos.check(s, level);
            fail("accepted");
        } catch (AppException expected) {
            // A refusal must leave hasRight(300) false even after an earlier successful check
            // granted 300, so rights from a previous check do not survive a failed one.
            assertFalse(Permisos.hasRight(300));
        }
    }

    @Test
    public void checksPasswordAndRights() throws Exception {
        DbSession ok = remote("ANA", "clave");
        Permisos.check(ok, 300);
        assertTrue(Permisos.hasRight(300));
        assertFalse(Permisos.hasRight(301));
        assertTrue(Permisos.hasPermission(ok, 300));
        assertFalse(Permisos.hasPermission(ok, 301));

        // A wrong password and an unknown user are refused even at level 0. ANA is refused at 301,
        // which she lacks, and so is a copy of her session.
        assertRefused(remote("ANA", "otra"), 0);
        assertRefused(remote("NADIE", "clave"), 0);
        assertRefused(ok, 301);
        assertRefused(ok.copy(), 301);
    }

    @Test
    public void serverSessionHoldsEveryRight() throws Exception {
        // The session built in setUp passes at 999, and so does its global session.
        Permisos.check(server, 999);
        assertTrue(Permisos.hasRight(999));
        assertTrue(Permisos.hasPermission(server.getGlobalSession(), 999));
    }
}
