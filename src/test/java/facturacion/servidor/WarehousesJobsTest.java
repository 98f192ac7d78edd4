/*
 * Checks warehouses, the company's branches, cost corrections and stock alerts against one harness
 * server shared by the class. Each warehouse test builds its own codes and names with `bodega` so
 * the tests do not clash. Corrections are saved with insertCorreccion, whose returned Vector gives
 * the number used to read them back, revise and renumber them. The branch and alert tests count
 * exact rows, so they rely on the harness data plus what this class adds.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.ActualizacionPrecio;
import facturacion.ent.Bodega;
import facturacion.ent.CorreccionCosto;
import facturacion.ent.DetalleCorreccion;
import facturacion.ent.DocumentType;
import facturacion.ent.Product;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.SucursalData;

/** Warehouses, the company's branches and cost corrections, through the remote objects as the client calls them. */
public class WarehousesJobsTest {
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Builds an unsaved warehouse with the given code and name and a fixed address; callers may
     * set more fields before adding it.
     */
    static Bodega bodega(String codigo, String nombre) {
        Bodega b = new Bodega();
        b.codigo = codigo;
        b.nombre = nombre;
        b.direccion = "Camino 10";
        return b;
    }

    @Test
    public void aWarehouseIsAddedFoundByCodeListedAndDeleted() throws Exception {
        int id = h.rmi.addBodega(h.session, bodega("B-NORTE", "Bodega Norte"));
        Bodega b = h.rmi.getBodegaByCodigo(h.session, "B-NORTE");
        assertEquals(id, b.id);
        assertEquals("Camino 10", b.direccion);
        assertEquals("Bodega Norte", h.rmi.getNombreBodega(h.session, id));
        boolean listed = false;
        for (Object o : h.rmi.listBodegas(h.session, DocumentType.BODEGAS_ACTIVAS)) {
            // The loop keeps going after a match, and the or-assignment keeps listed true once any
            // entry has the new id.
            listed |= ((Bodega) o).id == id;
        }
        assertTrue(listed);
        h.rmi.deleteBodega(h.session, id);
        // After deletion the lookup by code returns null instead of throwing.
        assertNull(h.rmi.getBodegaByCodigo(h.session, "B-NORTE"));
    }

    @Test
    public void theCompanyListsItsHeadOfficeWithTheBranchesAddedLater() throws Exception {
        SucursalData nueva = new SucursalData();
        nueva.nombre = "Sucursal Puerto";
        nueva.direccion = "Costanera 55";
        // The new branch is tied to warehouse 1, which is expected to exist in the harness data.
        nueva.idBodega = 1;
        int id = h.rmiz.addSucursal(h.session, nueva);
        StringBuilder nombres = new StringBuilder();
        for (SucursalData s : h.rmiz.sucursalDaoListSucursales(h.session, 0)) {
            nombres.append(s.id).append(' ').append(s.nombre).append('|');
        }
        // The list must be exactly the head office with id 1, named Casa Matriz, followed by the
        // new branch, so no other test in this class may add a branch.
        assertEquals("1 Casa Matriz|" + id + " Sucursal Puerto|", nombres.toString());
    }

    @Test
    public void aTakenNameOrTheDefaultWarehouseIsRefused() throws Exception {
        h.rmi.addBodega(h.session, bodega("B-SUR", "Bodega Sur"));
        try {
            // Only the code differs from the first warehouse, so the refusal comes from the name
            // alone.
            h.rmi.addBodega(h.session, bodega("B-SUR2", "Bodega Sur"));
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una Bodega con ese NOMBRE. No se puede agregar.", e.getMessage());
        }
        int porDefecto = h.rmi.addBodega(h.session, bodega("B-CEN", "Bodega Central"));
        h.rmi.setDefaultBodega(h.session, porDefecto);
        // Setting the default is read back as porDefecto 1, and that flag is what blocks deletion
        // below.
        assertEquals(1, h.rmi.getBodega(h.session, porDefecto).porDefecto);
        try {
            h.rmi.deleteBodega(h.session, porDefecto);
            fail();
        } catch (AppException e) {
            assertEquals("La bodega está siendo usada como la por defecto. No se puede eliminar.", e.getMessage());
        }
    }

    @Test
    public void aCostCorrectionIsSavedWithItsLinesAndNeedsOne() throws Exception {
        ActualizacionPrecio a = new ActualizacionPrecio();
        a.fechaEmision = new DateValue();
        a.titulo = "Ajuste de costo";
        DetalleCorreccion d = new DetalleCorreccion();
        d.idProducto = 1;
        d.costoNEX = new BigDecimal("1234");
        d.costoBruto = new BigDecimal("1468");
        a.items.add(d);
        // Element 0 of the returned Vector is the id passed to getUsuario, and element 1 must
        // equal the idDoc read back.
        Vector saved = h.rmi.insertCorreccion(h.session, a);
        ActualizacionPrecio back = h.rmi.getUsuario(h.session, (Integer) saved.get(0));
        assertEquals("Ajuste de costo", back.titulo);
        assertEquals(saved.get(1), back.idDoc);
        assertEquals(1, back.items.size());
        assertEquals(0, new BigDecimal("1234").compareTo(back.items.get(0).costoNEX));
        // The same header is sent again with no lines, and the server refuses a correction without
        // at least one.
        a.items.clear();
        try {
            h.rmi.insertCorreccion(h.session, a);
            fail();
        } catch (AppException e) {
            assertEquals("La corrección de costo debe tener al menos un detalle.", e.getMessage());
        }
    }

    @Test
    public void aStockedProductBelowItsMinimumRaisesAnAlertThatCanBeMarked() throws Exception {
        Product p = new Product();
        p.codigo = "ALR-1";
        p.descripcion = "Guantes";
        p.precio = p.precioEnPorc = p.margen = p.stockMaximo = BigDecimal.ZERO;
        p.stockMinimo = new BigDecimal("5");
        // A stocked product with minimum 5 and nothing stocked is below its minimum, which makes
        // it the single alert expected here.
        p.llevaStock = 1;
        int id = h.rmi.applyCredit(h.session, p, null);
        DataTable alerts = h.rmi.listStockAlerts(h.session, false);
        assertEquals(1, alerts.rowCount());
        // Column 2 of the alert table holds the product description, and column 5, read below,
        // becomes 1 once the alert is marked.
        assertEquals("Guantes", alerts.getString(0, 2));
        Vector ids = new Vector();
        ids.add(id);
        h.rmi.markAlerts(h.session, ids);
        assertEquals(1, h.rmi.listStockAlerts(h.session, false).getInt(0, 5));
    }

    @Test
    public void aRenumberedCostCorrectionKeepsItsRevision() throws Exception {
        ActualizacionPrecio a = new ActualizacionPrecio();
        a.fechaEmision = new DateValue();
        a.titulo = "Revisada";
        DetalleCorreccion d = new DetalleCorreccion();
        d.idProducto = 1;
        d.costoNEX = new BigDecimal("100");
        d.costoBruto = new BigDecimal("119");
        a.items.add(d);
        // Element 0 of the returned Vector is the correction number that the revision refers to
        // and that renumbering moves to 900.
        int numero = (Integer) h.rmi.insertCorreccion(h.session, a).get(0);
        CorreccionCosto rev = new CorreccionCosto();
        rev.nDoc = numero;
        rev.fecha = new DateValue();
        // The same line object is reused in the revision, so it carries the same product and
        // costs.
        rev.items.add(d);
        h.rmiz.addRevision(h.session, rev);
        h.rmi.renumberCorreccion(h.session, 900, numero);
        // Read under its new number, the correction must still show revision 1 with its single
        // line, so renumbering carries the revision along.
        CorreccionCosto back = h.rmiz.getCorreccion(h.session, 900L);
        assertEquals(1, back.nRevision);
        assertEquals(1, back.items.size());
    }

    @Test
    public void aWarehouseAddedAtABranchKeepsThatBranch() throws Exception {
        Bodega b = bodega("B-MATRIZ", "Bodega en Casa Matriz");
        // Branch 1 is the head office, and the stored warehouse must report it back unchanged.
        b.idSucursalLugar = 1;
        int id = h.rmi.addBodega(h.session, b);
        assertEquals(1, h.rmi.getBodega(h.session, id).idSucursalLugar);
    }
}
