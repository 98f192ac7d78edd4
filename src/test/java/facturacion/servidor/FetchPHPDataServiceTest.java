/*
 * Calls FetchPHPDataService directly against a fresh company copied from the template for each
 * test. Rows are seeded with plain SQL, and the test checks both the DataTables returned and the
 * rows left in the database. company() registers the H2 connector under the same key as the
 * session's companyRut and sets the password. tearDown closes every connection so each test's
 * temporary copy is released.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.SolicitudPrecioBajo;
import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.AppException;
import reutil.ConectorBD;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The remote calls answered by FetchPHPDataService, on a new company built from the template. */
public class FetchPHPDataServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FetchPHPDataService service = new FetchPHPDataService();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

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
        s.setPassword("123456");
        return s;
    }

    /**
     * Wraps the ids into the Vector<Integer> that the service's batch methods take.
     */
    private static Vector<Integer> ints(Integer... v) {
        return new Vector<Integer>(Arrays.asList(v));
    }

    @Test
    public void folioBatchesChangeOnlyTheGivenSalesNotesAndRefuseAMissingBranch() throws Exception {
        DbSession s = company();
        for (int n = 1; n <= 3; n++) {
            DbHelper.execute(s, "INSERT INTO NotaVenta (numero, tipo, estado, idSucursal, anulada) VALUES (?, ?, 0, 1, 0)", n, DocumentType.NOTA_VENTA);
        }
        // Notes 1 and 3 get status 1, and note 2 only an acceptance date. listByStatus(1) then has
        // two rows, with 3 in row 1, so the list comes in folio order.
        service.updateDocumentStatus(s, ints(1, 3), 1);
        service.updateAcceptanceDates(s, ints(2), new DateValue(4, 5, 2024));
        DataTable done = service.listByStatus(s, 1);
        assertEquals(2, done.rowCount());
        assertEquals(3, done.getInt(1, 0));
        // The date 4, 5, 2024 is stored as the integer 20240504, and no other note gets an
        // acceptance date.
        assertEquals(20240504, DbHelper.queryInt(s, "SELECT fechaAprobacion FROM NotaVenta WHERE numero=2"));
        assertEquals(0, DbHelper.queryInt(s, "SELECT COUNT(*) FROM NotaVenta WHERE fechaAprobacion IS NOT NULL AND numero<>2"));

        try {
            // Branch 99 does not exist, so the call must throw, and note 1 must keep branch 1; the
            // batch leaves no partial change.
            service.updateDocumentBranch(s, ints(1), 99);
            fail("a missing branch was accepted");
        } catch (AppException e) {
            assertEquals(1, DbHelper.queryInt(s, "SELECT idSucursal FROM NotaVenta WHERE numero=1"));
        }
    }

    @Test
    public void stockAlertsListProductsBelowTheirMinimumAndKeepTheirMarks() throws Exception {
        DbSession s = company();
        // The assertions below bear this out: product 10 is under its minimum 5 both in total (2)
        // and in warehouse 1 (1). Product 11 has 9 in total but only 1 in warehouse 1. Product 12
        // has 9 in both.
        DbHelper.execute(s, "UPDATE Bodega SET idBodInternet=1 WHERE Id=1");
        DbHelper.execute(s, "INSERT INTO Bodega (Id, Nombre) VALUES (2, 'Local')");
        DbHelper.execute(s, "INSERT INTO Producto (id, codigo, descripcion, LlevaStock, Inactivo, stock, StockMinimo) VALUES "
            + "(10, 'A', 'low everywhere', 1, 0, 2, 5), (11, 'B', 'low on the web', 1, 0, 9, 5), (12, 'C', 'enough', 1, 0, 9, 5)");
        DbHelper.execute(s, "INSERT INTO ProdBod (IdBodega, IdProducto, Stock) VALUES (1, 10, 1), (2, 10, 1), (1, 11, 1), (2, 11, 8), (1, 12, 9)");

        // Without the web flag only product 10 is listed. With it, 10 and 11 are listed, with 11
        // in row 1.
        assertEquals(1, service.listStockAlerts(s, false).rowCount());
        DataTable web = service.listStockAlerts(s, true);
        assertEquals(2, web.rowCount());
        assertEquals(11, web.getInt(1, 0));
        assertTrue(service.hasStockAlerts(s, false));

        // Column 5 carries the first-list mark and column 6 the second. Product 10 is marked in
        // both, product 11 is marked and then unmarked in the second, and clearStockAlerts resets
        // column 6 to 0.
        service.markAlertsFirstList(s, ints(10));
        service.markAlertsSecondList(s, ints(10, 11));
        service.unmarkAlertsSecondList(s, ints(11));
        web = service.listStockAlerts(s, true);
        assertEquals(1, web.getInt(0, 5));
        assertEquals(1, web.getInt(0, 6));
        assertEquals(0, web.getInt(1, 6));
        service.clearStockAlerts(s);
        assertEquals(0, service.listStockAlerts(s, true).getInt(0, 6));
    }

    @Test
    public void pendingLowPriceRequestsAreListedAndDiscarded() throws Exception {
        DbSession s = company();
        // Three requests are seeded, one in each of the pending, taken and authorized states.
        DbHelper.execute(s, "INSERT INTO SolicitudPB (numero, estado, anulada, idCliente, monto) VALUES (1, ?, 0, 1, 100), (2, ?, 0, 1, 200), (3, ?, 0, 1, 300)",
            SolicitudPrecioBajo.ESTADO_PENDIENTE, SolicitudPrecioBajo.ESTADO_TOMADA, SolicitudPrecioBajo.ESTADO_AUTORIZADA);
        // With both flags false one request is listed. With both true two are, and column 12 of
        // row 1 holds request 2's amount of 200.
        assertEquals(1, service.listPendingRequests(s, false, false).rowCount());
        DataTable first = service.listPendingRequests(s, true, true);
        assertEquals(2, first.rowCount());
        assertEquals(0, new BigDecimal("200").compareTo(new BigDecimal(first.get(1, 12).toString())));

        // Discarding requests 1 and 2 deletes them: only request 3 is left in the table, and the
        // list that showed them is empty.
        service.discardItems(s, ints(1, 2));
        assertEquals(0, service.listPendingRequests(s, true, false).rowCount());
        assertEquals(1, DbHelper.queryInt(s, "SELECT COUNT(*) FROM SolicitudPB"));
    }

    @Test
    public void lookupsByRutFindTheClientAndRefuseAnUnknownOne() throws Exception {
        DbSession s = company();
        // Four DTV rows are seeded; the first three have idCliente 1 and the last has 0. For this
        // RUT, countDocuments with folio 6 and type 33 gives 2.
        DbHelper.execute(s, "INSERT INTO DTV (id, nDoc, tipoDoc, idCliente) VALUES (1, 5, 33, 1), (2, 6, 33, 1), (3, 7, 61, 1), (4, 8, 33, 0)");
        assertEquals(2, service.countDocuments(s, 66666666, 6, 33));
        service.loadComprobanteVentaB(s, 66666666, 6, 3);
        try {
            // Row 4, whose idCliente is 0, must be refused for the same RUT that loads row 3.
            service.loadComprobanteVentaB(s, 66666666, 6, 4);
            fail("another client's document was accepted");
        } catch (AppException expected) {
        }
        try {
            // A RUT with no matching client must raise AppException.
            service.getCustomerDetail(s, 11111111, 1);
            fail("an unknown RUT was accepted");
        } catch (AppException expected) {
        }
    }

    @Test
    public void nonRecoverableTaxIsSetOnTheInvoiceAndRefusedForAMissingOne() throws Exception {
        DbSession s = company();
        // The invoice starts with ivaNoRec 0. Updating with supplier 3 writes the document's
        // monto, 1900, into it.
        DbHelper.execute(s, "INSERT INTO FacturaC (numero, tipo, IdProveedor, ivaNoRec) VALUES (40, 46, 3, 0)");
        DocumentRef doc = new DocumentRef(40, 46);
        doc.idProveedor = 3;
        doc.monto = new BigDecimal("1900");
        service.updateNonRecoverableTax(s, doc, null);
        assertEquals(1900, DbHelper.queryInt(s, "SELECT ivaNoRec FROM FacturaC WHERE numero=40"));
        // The same folio and type with supplier 4 matches no row, so the update must throw rather
        // than change nothing.
        doc.idProveedor = 4;
        try {
            service.updateNonRecoverableTax(s, doc, null);
            fail("a missing invoice was accepted");
        } catch (AppException expected) {
        }
    }
}
