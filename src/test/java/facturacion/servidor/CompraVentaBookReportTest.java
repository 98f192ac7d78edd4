/*
 * Copies a company from the template, writes and commits one sales book for February 2024 and one
 * purchase book for January 2024, then builds the combined book report for 2024. The check is that
 * the report ends with the January purchase row followed by the February sales row. anomes holds
 * the year times 100 plus the month, as the obs texts show: 202401 is January and 202402 is
 * February.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The list of purchase and sales books of a company, both kinds together, by month. */
public class CompraVentaBookReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    @Test
    public void listsBothKindsOfBookByMonth() throws Exception {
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
        // The two inserts sit between beginWrite and commit, so both are committed before the
        // report is built.
        DbHelper.beginWrite(s);
        DbHelper.execute(s, "INSERT INTO LibroV (id, anomes, obs) VALUES (?, ?, ?)", 2, 202402, "febrero");
        DbHelper.execute(s, "INSERT INTO LibroC (id, anomes, obs) VALUES (?, ?, ?)", 2, 202401, "enero");
        DbHelper.commit(s);
        DataTable t = CompraVentaBookReport.buildCompraVentaReport(s, 0, false, 2024, false, false);
        // Only the last two rows are checked, counted back from getRowCount, so any rows ahead of
        // them do not affect the result. Column 1 holds the kind of book and column 4 its
        // observation.
        int n = t.getRowCount();
        assertEquals("COMPRA", t.getString(n - 2, 1));
        assertEquals("enero", t.getString(n - 2, 4));
        assertEquals("VENTA", t.getString(n - 1, 1));
        assertEquals("febrero", t.getString(n - 1, 4));
    }
}
