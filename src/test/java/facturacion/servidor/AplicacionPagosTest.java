/*
 * Applies and removes supplier payment lines against purchase documents. The database is copied
 * from the template and session() opens a transaction on it. The first test pays an invoice in two
 * parts up to its total and checks that an overpayment and a wrong supplier each raise
 * AppException. It then removes one line and checks that the paid amount and the closed flag go
 * back. The second test pays an order and lets distribuirPagos move the part a related invoice
 * covers onto that invoice.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import facturacion.ent.DetallePago;
import facturacion.ent.DocumentRef;
import java.io.File;
import java.math.BigDecimal;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.AppException;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** Supplier payments applied to purchase documents of a new company's database. */
public class AplicacionPagosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /**
     * Unlike the other fixtures, this one also sets a password and begins a transaction, so every
     * statement in a test runs inside that transaction.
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
        s.setPassword("123456");
        DbHelper.beginTransaction(s);
        return s;
    }

    private static DetallePago detalle(int idPago, int idDoc, int monto) {
        DetallePago d = new DetallePago();
        d.idPago = idPago;
        d.idDoc = idDoc;
        d.monto = BigDecimal.valueOf(monto);
        return d;
    }

    /**
     * Reports a document as paid amount and cancelada joined by a slash, for example "1000/1" for
     * a fully paid invoice; the table name is concatenated into the SQL.
     */
    private static String estado(DbSession s, String tabla, int idDoc) throws Exception {
        return DbHelper.queryDecimal(s, "SELECT montoPagado FROM " + tabla + " WHERE idDoc=" + idDoc).intValue()
                + "/" + DbHelper.queryInt(s, "SELECT cancelada FROM " + tabla + " WHERE idDoc=" + idDoc);
    }

    @Test
    public void paymentsCloseAnInvoiceAtItsTotalAndNeverPayBeyondIt() throws Exception {
        DbSession s = session();
        DbHelper.execute(s, "INSERT INTO FacturaC (idDoc, numero, tipo, IdProveedor, Monto) VALUES (10, 501, 46, 7, 1000)");
        // 600 plus 400 equals the invoice Monto of 1000, so after the second line the paid amount
        // is 1000 and cancelada becomes 1.
        AplicacionPagos.aplicarDetallePago(s, 7, detalle(1, 10, 600));
        AplicacionPagos.aplicarDetallePago(s, 7, detalle(2, 10, 400));
        assertEquals("1000/1", estado(s, "FacturaC", 10));
        try {
            // A single unit beyond the 1000 total is already refused.
            AplicacionPagos.aplicarDetallePago(s, 7, detalle(3, 10, 1));
            fail("an invoice was paid beyond its total");
        } catch (AppException e) {
            assertTrue(e.getMessage().startsWith("Se está pagando MÁS"));
        }
        try {
            // Invoice 10 was inserted with IdProveedor 7, so supplier 8 gets the "no actualizada"
            // error; the amount is 0, so the failure is not an overpayment.
            AplicacionPagos.aplicarDetallePago(s, 8, detalle(4, 10, 0));
            fail("another supplier's invoice was paid");
        } catch (AppException e) {
            assertTrue(e.getMessage().contains("no actualizada"));
        }
        // Removing the 400 line brings the paid amount back to 600, below the total, so cancelada
        // drops to 0. Payment 1 keeps its line and payment 2 has none left.
        AplicacionPagos.eliminarDetallePago(s, detalle(2, 10, 400));
        assertEquals("600/0", estado(s, "FacturaC", 10));
        assertEquals(1, AplicacionPagos.listarDetallesPago(s, 1).size());
        assertEquals(0, AplicacionPagos.listarDetallesPago(s, 2).size());
    }

    @Test
    public void anOrdersPaymentMovesToTheInvoicesRelatedToIt() throws Exception {
        DbSession s = session();
        DbHelper.execute(s, "INSERT INTO OrdenCompra (idDoc, numero, tipo, IdProveedor, Monto) VALUES (20, 33, 801, 7, 1500)");
        // The invoice is tied to the order through DocRelOC, which holds the order's numero and
        // tipo (33, 801) rather than its idDoc.
        DbHelper.execute(s, "INSERT INTO FacturaC (idDoc, numero, tipo, IdProveedor, Monto, fechaEmision) VALUES (21, 502, 46, 7, 1000, 20240101)");
        DbHelper.execute(s, "INSERT INTO DocRelOC (nDoc, tipoDoc, idDocRel) VALUES (33, 801, 21)");
        AplicacionPagos.aplicarDetallePago(s, 7, detalle(5, 20, 1200));
        // Of the 1200 paid on order 20, the invoice's full 1000 moves to invoice 21. That leaves
        // 1200 − 1000 = 200 on the order and on payment 5's order line.
        AplicacionPagos.distribuirPagos(s, new DocumentRef(20, 33, 801));
        assertEquals("1000/1", estado(s, "FacturaC", 21));
        assertEquals("200/0", estado(s, "OrdenCompra", 20));
        assertEquals(0, DbHelper.queryDecimal(s, "SELECT monto FROM DetallePagoC WHERE idPago=5 AND idDoc=20").compareTo(BigDecimal.valueOf(200)));
    }
}
