/*
 * Runs two sales reports directly on a new company's database instead of through the server
 * harness. For each test, session has DatabaseTemplates.createMissing prepare the temporary folder
 * and copies its emp_inicio directory to datos/emp_76.000.001-1. It then registers an H2 file
 * connection on that copy for the RUT and returns an ADMIN session on it. tearDown closes every
 * connection after each test. Tests insert rows with plain SQL and check the tables the report
 * classes return.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import facturacion.ent.DocumentType;
import facturacion.ent.EntidadPrecio;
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

/** The sales-by-customer-type report on a new company's database. */
public class ReporteVentasTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Closing all connections after each test lets the next test register a connector for the
        // same RUT on a new copy.
        DbHelper.closeAll();
    }

    private DbSession session() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.001-1");
        // Each test works on a copy of emp_inicio, so rows inserted by one test do not appear in
        // another.
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.001-1");
        // Points H2 at the copied company's bd file, with user sa and the password as given.
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.001-1";
        return s;
    }

    @Test
    public void boletasWithoutCustomerAreCountedAndSummedUnderOneRowKeyedByItsType() throws Exception {
        DbSession s = session();
        // Two boletas of type 35 for IdCliente 1, with dates as yyyyMMdd integers and totals of
        // 1190 and 2380.
        DbHelper.execute(s, "INSERT INTO BoletaV (numero, tipo, IdCliente, FechaEmision, neto, Exento, Monto) VALUES (?, ?, ?, ?, ?, ?, ?)", 10, 35, 1, 20260105, 1000, 0, 1190);
        DbHelper.execute(s, "INSERT INTO BoletaV (numero, tipo, IdCliente, FechaEmision, neto, Exento, Monto) VALUES (?, ?, ?, ?, ?, ?, ?)", 11, 35, 1, 20260106, 2000, 0, 2380);
        // The test expects IdCliente 1 to be reported under the no-customer row.
        DataTable t = ReporteVentas.reportSalesByClientType(s, 0, null, DocumentType.MONTO_TOTAL);
        assertEquals(1, t.getRowCount());
        assertEquals(3, t.getColumnCount());
        assertEquals("MESÓN (boleta sin cliente)", t.getString(0, 0));
        // Count 2, total 1190 + 2380 = 3570, and Id -1 for that row.
        assertEquals(2, t.getInt(0, 1));
        assertEquals(3570, t.getColumnTotal(2));
        assertEquals(-1, t.getInt(0, "Id"));
    }

    @Test
    public void aClientsMonthTakesOnlyTheLinesOfItsOwnPurchaseInvoiceWhenAnotherClientsHasTheSameNumber() throws Exception {
        DbSession s = session();
        DbHelper.execute(s, "INSERT INTO Cliente (Id, Rut, Nombre) VALUES (?, ?, ?)", 2, "11.111.111-1", "Otro cliente");
        // Product 1 is put in category 5, the category the report below is given.
        DbHelper.execute(s, "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES (?, ?)", 1, 5);
        for (int cliente = 1; cliente <= 2; cliente++) {
            // Both clients get a purchase invoice with the same number 7 and type, each with one
            // line for product 1 at cliente × 1000, that is 1000 and 2000.
            DbHelper.execute(s, "INSERT INTO FacturaCV (numero, tipo, IdCliente, FechaEmision) VALUES (?, ?, ?, ?)", 7, DocumentType.FACTURA_COMPRA, cliente, 20260105);
            DbHelper.execute(s, "INSERT INTO DetalleFCV (nDoc, tipoDoc, idCliente, nItem, idProducto, precioTotalBrutoAjustado) VALUES (?, ?, ?, ?, ?, ?)",
                    7, DocumentType.FACTURA_COMPRA, cliente, 1, 1, cliente * 1000);
        }
        DataTable t = ReporteVentasClienteMes.generarReporte(s, 1, 2026, 1, -1, 5, -1, -1, EntidadPrecio.BRUTO);
        assertEquals(1, t.getRowCount());
        // The expected 1000 is client 1's own line alone, not 1000 + 2000.
        assertEquals(1000, t.getLong(0, 2));
    }
}
