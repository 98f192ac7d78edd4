/*
 * Opens a fresh company copied from the template and checks ComunaService. Comuna 0 already reads
 * "- no indicada -" before anything is added. After Maipu is added, getComunas returns exactly one
 * entry, which shows that comuna 0 is left out of the list.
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
import reutil.PartyInfo;
import reutil.Util;

/** Comunas of a new company: the "not indicated" comuna 0 is there for addresses without one, and never listed. */
public class ComunaServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    private DbSession session() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.003-8");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.003-8");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.003-8";
        s.setPassword("123456");
        return s;
    }

    @Test
    public void addedComunaIsListedAndComunaZeroIsNot() throws Exception {
        DbSession s = session();
        ComunaService svc = new ComunaService();
        assertEquals("- no indicada -", svc.getNombreComuna(s, 0));
        PartyInfo p = new PartyInfo();
        p.nombre = "Maipu";
        // Only nombre is set on the PartyInfo. The id that agregarComuna returns is then used to
        // read the name back.
        int id = svc.agregarComuna(s, p);
        assertEquals(1, svc.getComunas(s).size());
        assertEquals("Maipu", svc.getNombreComuna(s, id));
    }
}
