/*
 * Builds one company's H2 database from the emp_inicio template in a temporary folder, inserts
 * product 10 and an unapproved sales note for 4 units of it, and follows Producto.stockTomado
 * through approval, release and deletion. Approval must recount the 4 units even after the column
 * was zeroed by hand. Releasing the note's reservation through StockReservationService before
 * deleteNote brings the count to 0, and the deletion keeps it there.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import facturacion.ent.ApprovalState;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.SalesNote;
import java.io.File;
import java.math.BigDecimal;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The stock a sales note takes, kept in Producto.stockTomado as the note is approved and deleted. */
public class StockReservationServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Closes every registered connection so the H2 file is let go before the TemporaryFolder
        // rule deletes the folder, which JUnit 4 does after @After methods run.
        DbHelper.closeAll();
    }

    /**
     * Copies the template to datos/emp_<rut> under root and registers a connector for that rut on
     * the copy's H2 file. It returns an ADMIN session whose companyRut matches that connector.
     * createMissing runs before the copy, which reads root/emp_inicio.
     */
    static DbSession company(File root) throws Exception {
        DatabaseTemplates.createMissing(root);
        File company = new File(root, "datos/emp_76.000.003-8");
        Util.copyDirectory(new File(root, "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.003-8");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.003-8";
        return s;
    }

    private static BigDecimal taken(DbSession s) throws Exception {
        // Reads the first row only, so product 10 must already exist or get(0) throws.
        return DbHelper.select(s, "SELECT stockTomado FROM Producto WHERE id=10", rs -> rs.getBigDecimal(1)).get(0);
    }

    @Test
    public void approvingANoteCountsItsStockAndANoteBeingDeletedGivesItBack() throws Exception {
        DbSession s = company(tmp.getRoot());
        DbHelper.execute(s, "INSERT INTO Producto (id, tipo, descripcion) VALUES (10, 0, 'Perno')");
        SalesNote b = new SalesNote();
        b.number = 1;
        b.type = DocumentType.NOTA_VENTA;
        b.clientId = 1;
        b.branchId = 1;
        b.issueDate = new DateValue(5, 3, 2024);
        b.approverId = "";
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = 10;
        d.cantidad = new BigDecimal("4");
        b.details.add(d);
        b.recalculateDetails();
        SalesNoteService.insert(s, b);

        // A stale count is set right when the note is approved.
        DbHelper.execute(s, "UPDATE Producto SET stockTomado=0 WHERE id=10");
        new SalesNoteService().setApproval(s, 1, b.type, ApprovalState.APPROVED, "");
        // compareTo is used because BigDecimal.equals also compares scale, so 4 and 4.00 would not
        // be equal.
        assertEquals(0, new BigDecimal("4").compareTo(taken(s)));

        // Before its lines go, the note no longer counts; its deletion leaves it so.
        StockReservationService.releaseDoc(s, b.toDocRef());
        assertEquals(0, BigDecimal.ZERO.compareTo(taken(s)));
        SalesNoteService.deleteNote(s, 1, b.type);
        assertEquals(0, BigDecimal.ZERO.compareTo(taken(s)));
    }
}
