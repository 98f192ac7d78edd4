/*
 * Tests user creation, rights, log-in, password change and refusals, then employee saving and
 * attendance, all through the remote objects on one server. The server starts once before every
 * test and stops after them all, so all tests share its data. Because nothing is cleared between
 * tests, each test uses its own nicks and RUTs. The two create helpers and session build the users
 * and log-in requests that the tests then drive through the harness.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Empleado;
import facturacion.ent.Semana;
import reutil.AppException;
import reutil.DateUtil;
import reutil.DateValue;
import reutil.DbSession;
import reutil.PermissionEntry;
import reutil.SqlTime;
import reutil.UserData;

/** Users, their rights and log-in, and employees, through the remote objects as the client calls them. */
public class UsersJobsTest {
    /**
     * Shared by every test and helper. It is set in start and released in stop.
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
     * Creates the user on the shared class server.
     */
    static void create(String nick, String password, int inactive, int... rights) throws Exception {
        create(h, nick, password, inactive, rights);
    }

    /** A user "Usuario nick" with that password and rights, created on that server. */
    static void create(ServerHarness server, String nick, String password, int inactive, int... rights) throws Exception {
        UserData u = new UserData();
        u.nick = nick;
        u.name = "Usuario " + nick;
        // The stored password is the hash from DbSession.hashPassword, and changePassword below is
        // given a hash the same way.
        u.password = DbSession.hashPassword(password);
        u.inactive = inactive;
        Vector<Integer> permissions = new Vector<>();
        // The varargs rights are copied into the Vector that createUser takes. With no rights
        // given, the user gets an empty list.
        for (int r : rights) {
            permissions.add(r);
        }
        // The six further empty Vectors add nothing beyond the rights.
        server.usuario.createUser(server.session, u, permissions, new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector());
    }

    /**
     * Builds a log-in request for the harness company. It carries the plain password, not a hash.
     */
    static DbSession session(String nick, String password) {
        DbSession s = new DbSession();
        s.user = nick;
        s.setPassword(password);
        s.companyRut = ServerHarness.RUT;
        s.mode = 1;
        return s;
    }

    @Test
    public void aNewUserLogsInWithItsRightsAndChangesItsPassword() throws Exception {
        create("VENDE", "clave1", 0, 100);
        assertEquals("Usuario VENDE", h.usuario.getUser(h.session, "VENDE").name);
        Vector<PermissionEntry> rights = h.usuario.getUserPermissions(h.session, "VENDE");
        assertEquals(1, rights.size());
        assertEquals(100, rights.get(0).id);
        // The session that login returns is the one changePassword is called with.
        DbSession s = h.usuario.login(session("VENDE", "clave1"));
        h.usuario.changePassword(s, DbSession.hashPassword("clave2"));
        h.usuario.login(session("VENDE", "clave2"));
        try {
            // After the change, the old password gives the same refusal as a wrong password.
            h.usuario.login(session("VENDE", "clave1"));
            fail();
        } catch (AppException e) {
            assertEquals("Usuario o contraseña no válidos.", e.getMessage());
        }
    }

    @Test
    public void aUserWithoutTheRightOrATakenNickOrAnInactiveUserIsRefused() throws Exception {
        create("CAJA", "clave", 0);
        try {
            // The nick CAJA was just created, so a second create with it is refused.
            create("CAJA", "clave", 0);
            fail();
        } catch (AppException e) {
            assertEquals("El NICK de usuario especificado ya está siendo usado. ", e.getMessage());
        }
        UserData u = new UserData();
        u.nick = "NUEVO";
        u.password = "";
        try {
            // CAJA was created with no rights. The expected message is the refusal of the right,
            // even though NUEVO has an empty password and no name.
            h.usuario.createUser(h.usuario.login(session("CAJA", "clave")), u, new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector());
            fail();
        } catch (AppException e) {
            assertEquals("No tiene permiso para realizar esta operación.", e.getMessage());
        }
        // An inactive value of 1 still lets the user be created, but log-in is refused.
        create("BAJA", "clave", 1);
        try {
            h.usuario.login(session("BAJA", "clave"));
            fail();
        } catch (AppException e) {
            assertEquals("El usuario no puede conectarse porque se registra como INACTIVO.", e.getMessage());
        }
    }

    @Test
    public void anEmployeeIsSavedAndReadBackAndAttendanceNeedsAWeek() throws Exception {
        Empleado e = new Empleado();
        e.rut = "12.345.678-5";
        e.nombre = "Juan Soto";
        e.sueldoBase = 500000;
        e.porcHoraExtra = new BigDecimal("50");
        e.porcHoraDF = new BigDecimal("100");
        // The employee is added through countWarehouseItems, and the id it returns reads the
        // employee back through getProductById.
        int id = h.rmi.countWarehouseItems(h.session, e);
        Empleado back = h.rmi.getProductById(h.session, id);
        assertEquals("Juan Soto", back.nombre);
        assertEquals(500000, back.sueldoBase);
        try {
            // The same RUT a second time is refused.
            h.rmi.countWarehouseItems(h.session, e);
            fail();
        } catch (AppException x) {
            assertEquals("YA EXISTE un Empleado registrado con ese RUT. No se puede agregar.", x.getMessage());
        }
        try {
            // No week covers today yet, so the entry time is refused.
            h.rmi.setEntryTime(h.session, new DateValue(), id, new SqlTime());
            fail();
        } catch (AppException x) {
            assertEquals("No hay período semanal registrado para la fecha", x.getMessage());
        }
        // A week gives each employee a row per day, and so does an employee added while it is open.
        Semana w = new Semana();
        // The week runs from yesterday to tomorrow, which makes three days.
        w.fechaIni = DateUtil.addDays(new DateValue(), -1);
        w.fechaFin = DateUtil.addDays(new DateValue(), 1);
        h.rmiz.agregar(h.session, w);
        h.rmi.setEntryTime(h.session, new DateValue(), id, new SqlTime());
        // A new RUT avoids the duplicate refusal. This employee is added while the week is open.
        e.rut = "11.111.111-1";
        int id2 = h.rmi.countWarehouseItems(h.session, e);
        // Each employee gets one row per day of the three-day week, so each report returns 3 rows.
        assertEquals(3, h.infs.attendanceReport(h.session, 0, id, null, 0).rowCount());
        assertEquals(3, h.infs.attendanceReport(h.session, 0, id2, null, 0).rowCount());
    }
}
