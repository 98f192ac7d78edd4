/*
 * Covers suppliers, supplier contacts and purchase reasons through one ServerHarness started for
 * the class and stopped after it. supplier adds a supplier by RUT and name and returns its id. The
 * tests check lookup by RUT, that a contact is inserted and listed, and that the server refuses a
 * second supplier with the same RUT or a second purchase reason with the same name, each with an
 * exact AppException message.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.ContactoProveedor;
import facturacion.ent.DocumentType;
import facturacion.ent.PurchaseReason;
import facturacion.ent.Supplier;
import reutil.AppException;
import reutil.DataTable;

/** Suppliers, their contacts and the purchase reasons, through the remote objects as the client calls them. */
public class SuppliersJobsTest {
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
     * Returns the id taken from the supplier record that addProveedor gives back.
     */
    static int supplier(String rut, String nombre) throws Exception {
        Supplier s = new Supplier();
        s.rut = rut;
        s.nombre = nombre;
        return h.rmiz.addProveedor(h.session, s).id;
    }

    @Test
    public void aSupplierIsAddedWithAContactAndFoundByRut() throws Exception {
        int id = supplier("12.345.678-5", "Distribuidora Sur");
        assertEquals("Distribuidora Sur", h.rmiz.getProveedorByRut(h.session, "12.345.678-5").nombre);
        ContactoProveedor c = new ContactoProveedor();
        c.idProveedor = id;
        c.nombre = "Luis Soto";
        c.cargo = "Ventas";
        int contacto = h.rmi.insertContactoProveedor(h.session, c);
        assertEquals("Luis Soto", h.rmi.getContactoProveedor(h.session, contacto).nombre);
        // Lists the supplier's contacts filtered with DocumentType.ACTIVE; column 1 of the single
        // row holds the cargo.
        DataTable t = h.rmi.listContactoProveedores(h.session, id, DocumentType.ACTIVE);
        assertEquals(1, t.rowCount());
        assertEquals("Ventas", t.getString(0, 1));
        try {
            // The same RUT with a different name must still be refused, so the RUT alone is what
            // decides the duplicate.
            supplier("12.345.678-5", "Otro");
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un Proveedor registrado con ese RUT(12.345.678-5). No se puede agregar.", e.getMessage());
        }
    }

    @Test
    public void aPurchaseReasonIsAddedOnceByName() throws Exception {
        PurchaseReason r = new PurchaseReason();
        r.nombre = "Insumos";
        int id = h.rmi.addPurchaseReason(h.session, r);
        assertEquals("Insumos", h.rmi.getPurchaseReasonName(h.session, id));
        try {
            // The same object is sent again, so its name is a duplicate.
            h.rmi.addPurchaseReason(h.session, r);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un Motivo de Compra con ese NOMBRE. No se puede agregar.", e.getMessage());
        }
    }
}
