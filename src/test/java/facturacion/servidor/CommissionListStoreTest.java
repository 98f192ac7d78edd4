/*
 * Tests CommissionListStore against a company database that each test copies from the template
 * into a temporary folder and opens under its own connector. companyWithDiscountList opens a
 * transaction and adds list 1, marked as the default, with discount rule 5 as its default rule.
 * The first test adds a product to the lists and reads back the line it was given. The second adds
 * the rule's range, a seller and a stored sales line, then checks the commission that
 * recalculateCommissions sets on the line, on the document total and in DetalleFV.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import java.io.File;
import java.math.BigDecimal;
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

/** Commission lists of a company: new products join them, and sales lines get their commission. */
public class CommissionListStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Closes every registered connector after each test, so the next test opens its own fresh
     * database.
     */
    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /** A company copied from the template, with a transaction open and one list whose default rule is discount rule 5. */
    private DbSession companyWithDiscountList() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.004-6");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.004-6");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.004-6";
        s.setPassword("123456");
        // The inserts below and the calls under test all run on this session, inside the
        // transaction opened here.
        DbHelper.beginTransaction(s);
        DbHelper.execute(s, "INSERT INTO ListaComisionesSP (id, nombre, idReglaComisionDPD, porDefecto) VALUES (?, ?, ?, ?)",
            1, "Mesón", 5, 1);
        return s;
    }

    @Test
    public void aNewProductTakesTheListsDiscountRule() throws Exception {
        // addProductToLists gives product 77 a line on list 1. Its discount rule comes from the
        // list's default rule 5, and the other rule, idReglaComisionM, stays null.
        DbSession s = companyWithDiscountList();
        Product p = new Product();
        p.id = 77;
        p.tipo = 0;
        CommissionListStore.addProductToLists(s, p);
        DataTable t = DbHelper.query(s, "SELECT idReglaComisionD, idReglaComisionM FROM DetalleListaCom WHERE idLista=1 AND idProducto=77");
        assertEquals(1, t.rowCount());
        assertEquals(5, t.getInt(0, 0));
        assertTrue(t.isNull(0, 1));
    }

    /**
     * Rule 5 pays 4% for discounts of up to 15%. Vendedor 3 is employee 8 and uses list 1, and the
     * document names 8 as its seller. The DetalleFV row inserted here is the one whose
     * montoComision is read back at the end.
     */
    @Test
    public void theDocumentsSellerListGivesTheLineItsCommission() throws Exception {
        DbSession s = companyWithDiscountList();
        DbHelper.execute(s, "INSERT INTO ReglaComisionD (Id, Nombre) VALUES (?, ?)", 5, "Descuento");
        DbHelper.execute(s, "INSERT INTO RangoComisionD (idRC, porcDescuentoHasta, porcComision) VALUES (?, ?, ?)", 5, 15, 4);
        DbHelper.execute(s, "INSERT INTO DetalleListaCom (idLista, idProducto, idReglaComisionD) VALUES (?, ?, ?)", 1, 77, 5);
        DbHelper.execute(s, "INSERT INTO Vendedor (id, idEmpleado, idListaComisionesSP) VALUES (?, ?, ?)", 3, 8, 1);
        DbHelper.execute(s, "INSERT INTO DetalleFV (nDoc, tipoDoc, nItem, idProducto) VALUES (?, ?, ?, ?)",
            100, DocumentType.FACTURA_ELECTRONICA, 1, 77);

        TaxDocument doc = new TaxDocument();
        doc.tipo = DocumentType.FACTURA_ELECTRONICA;
        doc.numero = 100;
        doc.idVendedor = 8;
        DetalleDocumento det = new DetalleDocumento();
        // nDoc, tipoDoc and nItem repeat the keys of the DetalleFV row inserted above, which is
        // where the stored commission is checked afterwards.
        det.nDoc = 100;
        det.tipoDoc = DocumentType.FACTURA_ELECTRONICA;
        det.nItem = 1;
        det.idProducto = 77;
        det.tipo = 0;
        det.precioListaNEX = new BigDecimal("1000");
        det.precioAjustado = new BigDecimal("900");
        det.costoNex = new BigDecimal("500");
        det.costoTotalNEX = new BigDecimal("500");
        doc.detalles.add(det);

        CommissionListStore.recalculateCommissions(s, doc);

        // 10% off the list price falls in the rule's range up to 15%: 4% of the 500 cost.
        assertEquals("D", det.tipoReglaComision);
        // The document has a single line, so its total commission equals that line's 20.
        assertEquals(20, doc.totales.montoComision);
        DataTable t = DbHelper.query(s, "SELECT montoComision FROM DetalleFV WHERE nDoc=100 AND nItem=1");
        assertEquals(20, t.getInt(0, 0));
    }
}
