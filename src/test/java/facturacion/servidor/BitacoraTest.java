/*
 * Checks that the treasury log records each movement together with the session user. An entry
 * written in a transaction that is rolled back must not be kept. Entries are read back in id order
 * inside a read block.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import facturacion.ent.BankTransfer;
import java.io.File;
import java.util.Vector;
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

/**
 * The log book of the treasury movements, on the company database the start builds.
 */
public class BitacoraTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    private DbSession companySession() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.001-1");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.001-1");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.001-1";
        return s;
    }

    /**
     * Joins user, table, record id, action and detail with spaces; an empty detail leaves a
     * trailing space, as the deletion row shows.
     */
    private static Vector<String> entries(DbSession s) throws Exception {
        DbHelper.beginRead(s);
        Vector<String> v = DbHelper.select(s, "SELECT idUsuario, tabla, idRegistro, accion, detalle FROM Bitacora ORDER BY id",
            rs -> rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getString(4) + " " + rs.getString(5));
        DbHelper.end(s);
        return v;
    }

    @Test
    public void eachMovementIsLoggedWithItsUserAndARolledBackOneIsNot() throws Exception {
        DbSession s = companySession();
        BankTransfer tran = new BankTransfer();
        tran.id = 7;
        tran.date = new DateValue(5, 3, 2024);
        tran.amount = 1500;
        tran.sourceAccountId = 1;
        tran.targetAccountId = 3;
        tran.notes = "";

        // The insert and the deletion are committed together, so both entries remain.
        DbHelper.beginTransaction(s);
        Bitacora.logInsert(s, tran);
        Bitacora.registrarEliminacion(s, 12);
        DbHelper.commit(s);

        // logDelete for record 7 runs in a transaction that is rolled back, so no third entry
        // exists.
        DbHelper.beginTransaction(s);
        Bitacora.logDelete(s, 7);
        DbHelper.rollback(s);

        Vector<String> v = entries(s);
        assertEquals(2, v.size());
        // The insert is logged under table TransferenciaInt with action REGISTRO and the
        // transfer's summary as detail. registrarEliminacion(12) is logged under Deposito with an
        // empty detail.
        assertEquals("ADMIN TransferenciaInt 7 REGISTRO " + tran.summary(), v.get(0));
        assertEquals("ADMIN Deposito 12 ELIMINACION ", v.get(1));
    }
}
