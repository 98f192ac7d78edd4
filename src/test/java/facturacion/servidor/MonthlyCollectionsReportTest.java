/*
 * Builds a fresh company database from the template in a temporary folder and registers it in this
 * process. It then inserts invoices with plain SQL and checks how many rows
 * MonthlyCollectionsReport.monthlyCollectionTotals returns. tearDown closes the connections before
 * the folder is removed.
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

/** Monthly collection totals on a new company's database. */
public class MonthlyCollectionsReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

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
        return s;
    }

    @Test
    public void withoutBoundsOnlyTheMonthsOfInvoicesWithABalanceAreListed() throws Exception {
        DbSession s = session();
        // Two invoices of type 30 for client 2, in different months and each with nothing paid, so
        // both still carry a balance.
        DbHelper.execute(s, "INSERT INTO FacturaV (Numero, Tipo, IdCliente, FechaEmision, Monto, MontoPagado) VALUES (?, ?, ?, ?, ?, ?)", 1, 30, 2, 20260115, 1190, 0);
        DbHelper.execute(s, "INSERT INTO FacturaV (Numero, Tipo, IdCliente, FechaEmision, Monto, MontoPagado) VALUES (?, ?, ?, ?, ?, ?)", 2, 30, 2, 20260310, 2380, 0);
        // With both bounds null and the flag true, the report must hold one row for each of the
        // two months that have these invoices.
        DataTable t = MonthlyCollectionsReport.monthlyCollectionTotals(s, null, null, true);
        assertEquals(2, t.getRowCount());
    }
}
