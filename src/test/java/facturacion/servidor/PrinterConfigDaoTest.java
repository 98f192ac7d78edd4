/*
 * Checks that PrinterConfigDao.loadPrinterConfig returns the initial codes of the CodImp row that
 * Valores.idCodImpGM chooses, on a newly copied company database, and an empty string when none is
 * chosen.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The pre-printed layouts carry the initial codes of the printer codes chosen for the company. */
public class PrinterConfigDaoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /**
     * Builds the templates, copies emp_inicio into this test's company folder and registers an H2
     * connector for it; the session then addresses that copy by RUT.
     */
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

    @Test
    public void theChosenPrinterCodesGiveTheirInitialCodesAndNoneGivesEmpty() throws Exception {
        DbSession s = companySession();
        // With no printer code chosen the result is an empty string, not null.
        DbHelper.execute(s, "UPDATE Valores SET idCodImpGM=NULL");
        assertEquals("", PrinterConfigDao.loadPrinterConfig(s));

        // Row 7 has the initial codes "27,64"; once Valores points at it, those codes come back
        // unchanged.
        DbHelper.execute(s, "INSERT INTO CodImp (id, Nombre, codigosIni) VALUES (?, ?, ?)", 7, "Matriz", "27,64");
        DbHelper.execute(s, "UPDATE Valores SET idCodImpGM=?", 7);
        assertEquals("27,64", PrinterConfigDao.loadPrinterConfig(s));
    }
}
