/*
 * Builds a new company database in a temporary folder from emp_inicio and registers it with
 * DbHelper under the company's RUT. The test then writes one send to the SII holding two documents
 * and a deleted-document line, and runs buildSiiSendReport with an issue-date range. The teardown
 * closes every DbHelper connection.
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
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The list of sends to the SII on a new company's database. */
public class SiiSendReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Closes the connections registered in session(), so the temporary folder can be deleted.
        DbHelper.closeAll();
    }

    /**
     * Copies the emp_inicio template into the company folder and registers an H2 connector for
     * that RUT by file path. The returned session then reaches this database through DbHelper.
     */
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
    public void anIssueDateRangeFiltersTheDocumentsAndKeepsTheDeletedOnes() throws Exception {
        DbSession s = session();
        // One send; the rows below link its items 1 and 2 to documents 10 and 11, and item 3
        // records a deleted document.
        DbHelper.execute(s, "INSERT INTO EnvioAlSII (id, estado, fhEnvio) VALUES (?, ?, ?)", 1, 0, 20260115100000L);
        // Document 10 is issued inside the range passed to the report, and document 11 before it.
        DbHelper.execute(s, "INSERT INTO DTV (id, idCliente, tipoDoc, nDoc, monto, fechaEmision) VALUES (?, ?, ?, ?, ?, ?)", 10, 1, 33, 100, 1190, 20260110);
        DbHelper.execute(s, "INSERT INTO DTV (id, idCliente, tipoDoc, nDoc, monto, fechaEmision) VALUES (?, ?, ?, ?, ?, ?)", 11, 1, 33, 101, 2380, 20251210);
        DbHelper.execute(s, "INSERT INTO DetalleEnvioAlSII (nDoc, nItem, idDocV) VALUES (?, ?, ?)", 1, 1, 10);
        DbHelper.execute(s, "INSERT INTO DetalleEnvioAlSII (nDoc, nItem, idDocV) VALUES (?, ?, ?)", 1, 2, 11);
        DbHelper.execute(s, "INSERT INTO DetalleEnvioAlSII (nDoc, nItem, tipoDocElim, nDocElim) VALUES (?, ?, ?, ?)", 1, 3, 33, 99);
        DateRange january = new DateRange(new DateValue(1, 1, 2026), new DateValue(31, 1, 2026));
        DataTable t = SiiSendReport.buildSiiSendReport(s, 0, null, january, -1, false, false, false, false, false, false);
        // Document 11 falls outside the range, leaving two rows: document 100 in column 5 of row
        // 0, and the deleted-document line, whose column 3 shows -doc.eliminado-.
        assertEquals(2, t.getRowCount());
        assertEquals(100, t.getInt(0, 5));
        assertEquals("-doc.eliminado-", t.getValue(1, 3));
    }
}
