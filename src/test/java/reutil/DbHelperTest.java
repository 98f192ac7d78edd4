/*
 * Exercises DbHelper against an H2 database kept in the rule's temporary folder and registered
 * under the company key "T1". Each test gets a fresh connector, a session whose companyRut repeats
 * that key, and an empty Area table. tearDown closes every registered connector, so the next setUp
 * can register a new one. The tests cover rollback after an error, inner write sections joining an
 * outer transaction, the id and number generators, the lock, row lookup by column name and the
 * open-section count in CompanyLoad. Work on other threads goes through s.copy(), which names the
 * same company.
 */
package reutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DbSession s;

    @Before
    public void setUp() throws Exception {
        ConectorBD c = new ConectorBD("T1");
        // The database file lives under the per-test temporary root, so every test starts with no
        // tables; the tests rely on the session's companyRut matching the key given to ConectorBD.
        c.connect(new ConnectionParams("org.h2.Driver", "jdbc:h2:" + tmp.getRoot() + "/bd", "sa", ""));
        DbHelper.register(c, false);
        s = new DbSession();
        s.companyRut = "T1";
        DbHelper.execute(s, "CREATE TABLE Area (id INTEGER PRIMARY KEY, nombre VARCHAR(40), tipo INTEGER)");
    }

    @After
    public void tearDown() {
        // setUp registers a new connector before every test, so all of them are closed here to
        // release the H2 file before the next registration.
        DbHelper.closeAll();
    }

    private int count() throws Exception {
        return DbHelper.queryInt(s, "SELECT COUNT(*) FROM Area");
    }

    @Test
    public void errorRollsBackTheTransaction() throws Exception {
        try {
            DbHelper.beginTransaction(s);
            DbHelper.execute(s, "INSERT INTO Area VALUES (1, 'a', 0)");
            // The duplicate primary key 1 makes this insert throw, so commit is skipped.
            // handleError must wrap the failure with the database message prefix and also roll
            // back, which is why the count after the catch is 0 and the first insert is gone too.
            DbHelper.execute(s, "INSERT INTO Area VALUES (1, 'b', 0)");
            DbHelper.commit(s);
        } catch (Exception e) {
            AppException ae = DbHelper.handleError(s, e);
            assertTrue(ae.getMessage().startsWith("Error en la base de datos"));
        }
        assertEquals(0, count());
    }

    @Test
    public void innerSectionJoinsAndOuterEndCommits() throws Exception {
        DbHelper.beginTransaction(s);
        DbHelper.execute(s, "INSERT INTO Area VALUES (1, 'a', 0)");
        // beginWrite inside an open transaction joins it instead of committing on its own: finish
        // ends only this inner section, so both rows stay uncommitted until the outer transaction
        // ends.
        DbHelper.beginWrite(s);
        DbHelper.execute(s, "INSERT INTO Area VALUES (2, 'b', 0)");
        DbHelper.finish(s);
        // a reader outside the transaction does not see uncommitted rows
        Thread t = new Thread(() -> {
            try {
                // The reader on another thread must see 0 rows, because both inserts are still
                // uncommitted in the test thread's transaction.
                DbSession other = s.copy();
                DbHelper.beginRead(other);
                assertEquals(0, DbHelper.queryInt(other, "SELECT COUNT(*) FROM Area"));
                DbHelper.endRead(other);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        // Rolling back the outer transaction discards both rows, including the one written inside
        // the joined inner section.
        DbHelper.rollback(s);
        assertEquals(0, count());

        DbHelper.beginTransaction(s);
        // Parameters bind in order to the placeholders: 3 to id and "c" to nombre.
        DbHelper.execute(s, "INSERT INTO Area VALUES (?, ?, 0)", 3, "c");
        // commitTransaction commits and closes the transaction, so the query that follows, run
        // outside any transaction, sees the row.
        DbHelper.commitTransaction(s);
        assertEquals("c", DbHelper.queryString(s, "SELECT nombre FROM Area WHERE id=3"));
    }

    @Test
    public void nextIdAndNextNumber() throws Exception {
        DbHelper.beginTransaction(s);
        // On an empty table the first id is 1, and a second call in the same transaction gives 2
        // even though nothing was inserted in between, so ids are not repeated within a
        // transaction.
        int a = DbHelper.nextId(s, "Area");
        int b = DbHelper.nextId(s, "Area");
        assertEquals(1, a);
        assertEquals(2, b);
        DbHelper.execute(s, "INSERT INTO Area VALUES (7, 'x', 5)");
        DbHelper.commit(s);
        // After row id 7 is committed, nextId gives 8: one past the highest stored id, not a
        // continuation of the 1 and 2 handed out earlier.
        assertEquals(8, DbHelper.nextId(s, "Area"));
        // nextNumber is the highest value of the column over rows matching the WHERE clause plus
        // one: the only 'x' row has tipo 5, giving 6; with no 'y' rows the result is 1.
        assertEquals(6, DbHelper.nextNumber(s, "Area", "tipo", "WHERE nombre='x'"));
        assertEquals(1, DbHelper.nextNumber(s, "Area", "tipo", "WHERE nombre='y'"));
    }

    @Test
    public void lockKeepsOtherSectionsOut() throws Exception {
        // While the lock is held, the other thread's beginRead must block, so the latch stays at 1
        // for 300 ms. After desbloquear, the thread gets in within 5 seconds.
        DbHelper.bloquear(s, true);
        CountDownLatch entered = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            try {
                DbSession other = s.copy();
                DbHelper.beginRead(other);
                entered.countDown();
                DbHelper.endRead(other);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        assertFalse(entered.await(300, TimeUnit.MILLISECONDS));
        DbHelper.desbloquear(s);
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        t.join();
    }

    @Test
    public void queryRowByColumnName() throws Exception {
        DbHelper.execute(s, "INSERT INTO Area VALUES (4, 'd', 9)");
        DbRow row = DbHelper.queryRow(s, "SELECT tipo, nombre FROM Area WHERE id=4");
        // Lookup ignores case: H2 reports unquoted names in upper case, and "NOMBRE" and "tipo"
        // both resolve. A query with no match gives an empty row of size 0 rather than null.
        assertEquals("d", row.getString("NOMBRE"));
        assertEquals(9, row.getLong("tipo"));
        assertEquals(0, DbHelper.queryRow(s, "SELECT tipo FROM Area WHERE id=5").size());
    }

    @Test
    public void companyLoadCountsTheOpenSections() throws Exception {
        // describe gives the number of open sections as text for a registered company and "" for a
        // key with no connector. A read section with a transaction opened inside it counts as 1,
        // and each needs its own end before the count is back to 0.
        assertEquals("0", CompanyLoad.describe("T1"));
        DbHelper.beginRead(s);
        DbHelper.beginTransaction(s);
        assertEquals("1", CompanyLoad.describe("T1"));
        DbHelper.end(s);
        DbHelper.end(s);
        assertEquals("0", CompanyLoad.describe("T1"));
        assertEquals("", CompanyLoad.describe("NOT-OPEN"));
    }
}
