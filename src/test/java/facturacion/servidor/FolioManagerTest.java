/*
 * Checks how FolioManager.getLastFolio finds a type's last folio once its UltimoFolio row is
 * deleted: it falls back to the highest number in that type's document table. The test copies the
 * template into a fresh temporary company and registers its H2 connector under the session's
 * companyRut.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import facturacion.ent.DocumentType;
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

/** Folio counters of a new company, built from the template the start makes. */
public class FolioManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    private DbSession company() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.004-6");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.004-6");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.004-6";
        return s;
    }

    @Test
    public void withoutAStoredCounterTheLastFolioComesFromTheDocumentTableEvenForQuotes() throws Exception {
        DbSession s = company();
        int q = DocumentType.COTIZACION;
        // Deleting the stored counter forces the lookup onto the document table.
        DbHelper.execute(s, "DELETE FROM UltimoFolio WHERE tipoDoc=?", q);
        // Quotes have no type column: every row of Cotizacion is a quote; revisions have negative numbers.
        DbHelper.execute(s, "INSERT INTO Cotizacion (numero, idSucursal) VALUES (?, ?)", 4, 1);
        DbHelper.execute(s, "INSERT INTO Cotizacion (numero, idSucursal) VALUES (?, ?)", 7, 1);
        DbHelper.execute(s, "INSERT INTO Cotizacion (numero, idSucursal) VALUES (?, ?)", -700, 1);
        // The maximum of 4, 7 and -700 is 7, so a negative revision number never wins over a real
        // folio.
        assertEquals(7, FolioManager.getLastFolio(s, q));

        // Typed tables still count only their own type.
        int f = DocumentType.FACTURA_ELECTRONICA;
        DbHelper.execute(s, "DELETE FROM UltimoFolio WHERE tipoDoc=?", f);
        DbHelper.execute(s, "INSERT INTO FacturaV (numero, tipo) VALUES (?, ?)", 3, f);
        // FacturaV holds two types here. The FACTURA row numbered 9 is ignored, and the electronic
        // invoice's 3 is returned.
        DbHelper.execute(s, "INSERT INTO FacturaV (numero, tipo) VALUES (?, ?)", 9, DocumentType.FACTURA);
        assertEquals(3, FolioManager.getLastFolio(s, f));
    }
}
