/*
 * Exercises DayClosing against a company database copied from the template, with a session passed
 * through serialization as a client would send it. Each test picks which day-closing rights ADMIN
 * holds before acting, and DbHelper.closeAll after each test releases the connections registered
 * for it.
 */
package facturacion.servidor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** Closing and reopening sales days in a new company's database. */
public class DayClosingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /**
     * Builds the templates, copies the starting company into the company's folder and registers an
     * H2 connector for it before any query; the three rights deleted here are then granted back
     * only as listed in permisos.
     */
    private DbSession session(int... permisos) throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.001-1");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.001-1");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.001-1";
        // The password set here is the one the template seeds for ADMIN.
        s.setPassword("123456");
        DbHelper.executeUpdate(s, "DELETE FROM AsignacionPermiso WHERE idPermiso IN (3570,3571,3573)");
        for (int p : permisos)
            DbHelper.executeUpdate(s, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + p + ",'ADMIN')");
        // Serialized only after the rights are set, so the returned copy is the session as the
        // server would receive it.
        return fromClient(s);
    }

    /** The session as the server receives it from a client, over serialization. */
    private static DbSession fromClient(DbSession s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(s);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (DbSession) in.readObject();
        }
    }

    /**
     * Lets a lambda throw checked exceptions, which Runnable does not allow.
     */
    private interface Action { void run() throws Exception; }

    /**
     * Returns the AppException's message; any other exception propagates, and a normal return
     * fails the test.
     */
    private static String fails(Action a) throws Exception {
        try {
            a.run();
        } catch (AppException e) {
            return e.getMessage();
        }
        fail("expected an AppException");
        // Never reached, since fail throws; it only lets the method compile.
        return null;
    }

    @Test
    public void closingOnlyTodayMayNotCloseAnotherDay() throws Exception {
        DbSession s = session(3570);
        DayClosing closing = new DayClosing();
        // cerrarDia is refused for a day other than today, while cerrarHoy closes the current
        // date.
        assertTrue(fails(() -> closing.cerrarDia(s, new DateValue(2, 1, 2024))).contains("que no sea hoy"));
        closing.cerrarHoy(s);
        assertTrue(DayClosing.isClosed(s, new DateValue()));
    }

    @Test
    public void aUserWithoutClosingRightsMayNotReopenADay() throws Exception {
        DbSession s = session(3570);
        DayClosing closing = new DayClosing();
        closing.cerrarHoy(s);
        // The right is removed after closing, and the day stays closed after the refused reopen.
        DbHelper.executeUpdate(s, "DELETE FROM AsignacionPermiso WHERE idPermiso=3570");
        assertTrue(fails(() -> closing.reabrirHoy(s)).contains("No tiene permiso para reabrir"));
        assertTrue(DayClosing.isClosed(s, new DateValue()));
    }
}
