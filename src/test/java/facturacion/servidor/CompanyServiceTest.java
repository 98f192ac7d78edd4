/*
 * Checks CompanyService against the configuration database that createMissing makes under
 * datos/config, opened through a connector named CFG_TEST as the server administrator. The test
 * inserts a company, reads it back with listCompanies, checks the stored cache value, and then
 * confirms that a second insert with the same RUT is refused without adding a row.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.AppException;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.ParametrosConexion;

/** The company list of the configuration database, as the start builds it and the window edits it. */
public class CompanyServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /**
     * No company template is copied here: the connector points straight at the config database
     * that createMissing created.
     */
    private DbSession configSession() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        ConectorBD c = new ConectorBD("CFG_TEST");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + tmp.getRoot() + "/datos/config/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN_SERVIDOR";
        s.companyRut = "CFG_TEST";
        return s;
    }

    @Test
    public void aCompanyIsAddedOnceWithTheDefaultCache() throws Exception {
        DbSession s = configSession();
        DocumentRecord r = new DocumentRecord();
        r.rut = "76.000.001-1";
        // The name contains an apostrophe, so the round trip also shows that the quote character
        // comes back unchanged.
        r.name = "Comercial O'Higgins";
        r.country = 1;
        CompanyService.insertCompany(s, r);
        Vector list = CompanyService.listCompanies(s);
        assertEquals(1, list.size());
        assertEquals("Comercial O'Higgins", ((DocumentRecord) list.get(0)).name);
        // The record never set a cache, so 22 is the value insertCompany stored on its own.
        assertEquals(22, DbHelper.queryInt(s, "SELECT cache FROM Empresa"));
        try {
            CompanyService.insertCompany(s, r);
            fail("a second company with the same RUT was accepted");
        } catch (AppException e) {
            assertTrue(e.getMessage().startsWith("Ya existe una Empresa con ese RUT"));
        }
        assertEquals(1, CompanyService.listCompanies(s).size());
    }
}
