/*
 * Checks that storing a received commercial acceptance writes one detail row per result, keyed by
 * the header id the store returns. The test builds a fresh H2 company database in a temporary
 * folder and inserts one acceptance carrying two results. It then reads the detail table back in
 * item order.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import facturacion.ent.AcceptanceSet;
import facturacion.ent.CommercialResult;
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
import reutil.Timestamp;
import reutil.Util;

/** A customer's commercial acceptance (AcepDTE) of the company's documents, stored as received. */
public class AcepDteRecStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit runs this after every test, even a failing one, so the connector registered in
     * company() is not left behind.
     */
    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /**
     * Copies the emp_inicio template, which DatabaseTemplates.createMissing leaves in the
     * temporary root, to datos/emp_<RUT>. It then points an H2 file URL at the copy's bd folder.
     * The connector and the session use the same RUT string.
     */
    private DbSession company() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.003-8");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.003-8");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.003-8";
        return s;
    }

    /**
     * Results differ only in folio, status code and status text; the date 10, 5, 2024 comes back
     * from the table as the integer 20240510.
     */
    private static CommercialResult result(long folio, int estado, String glosa) {
        CommercialResult c = new CommercialResult();
        c.nDoc = folio;
        c.tipoDoc = 33;
        c.fechaDoc = new DateValue(10, 5, 2024);
        c.issuerRut = "76000003-8";
        c.receiverRut = "76086428-5";
        c.monto = 11900;
        c.codEstado = estado;
        c.glosaEstado = glosa;
        return c;
    }

    @Test
    public void eachResultIsStoredUnderTheNewHeaderInItsOrder() throws Exception {
        DbSession s = company();
        AcceptanceSet a = new AcceptanceSet();
        a.rutResponde = "76086428-5";
        a.rutRecibe = "76000003-8";
        a.fhFirma = Timestamp.parse("2024-05-11T10:20:30");
        a.detalles.add(result(501, 0, "DTE Aceptado OK"));
        a.detalles.add(result(502, 2, "Monto no corresponde"));

        // The returned id is the header key; the detail rows are found through it as idAcep.
        int id = AcepDteRecStore.insertAcepDteRec(s, a);

        Vector rows = DbHelper.select(s, "SELECT nItem, nDoc, tipoDoc, fechaDoc, rutEmisor, rutReceptor, monto, codEstado, glosaEstado"
            + " FROM DetalleAcepDTERec WHERE idAcep=? ORDER BY nItem",
            rs -> rs.getInt(1) + "|" + rs.getLong(2) + "|" + rs.getInt(3) + "|" + rs.getInt(4) + "|" + rs.getString(5) + "|"
                + rs.getString(6) + "|" + rs.getLong(7) + "|" + rs.getInt(8) + "|" + rs.getString(9), id);
        // nItem follows the order of insertion and starts at 1: the first result added (folio 501)
        // is item 1 and folio 502 is item 2.
        assertEquals(2, rows.size());
        assertEquals("1|501|33|20240510|76000003-8|76086428-5|11900|0|DTE Aceptado OK", rows.get(0));
        assertEquals("2|502|33|20240510|76000003-8|76086428-5|11900|2|Monto no corresponde", rows.get(1));
    }
}
