package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Category2;
import facturacion.ent.Clasificacion;
import facturacion.ent.DocumentType;
import facturacion.ent.Lote;
import facturacion.ent.Product;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Products and their categories, through the remote objects as the client calls them. */
public class ProductsJobsTest {
    static ServerHarness h;
    static int categoria;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Clasificacion c = new Clasificacion();
        c.nombre = "Rubro";
        Category2 cat = new Category2();
        cat.idClasificacion = h.rmi.saveDriver(h.session, c);
        cat.nombre = "Herramientas";
        categoria = h.rmi.saveProvider(h.session, cat);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    static Product product(String codigo, String descripcion) {
        Product p = new Product();
        p.codigo = codigo;
        p.descripcion = descripcion;
        p.precio = new BigDecimal("1000");
        p.precioEnPorc = BigDecimal.ZERO;
        p.margen = BigDecimal.ZERO;
        p.stockMinimo = BigDecimal.ZERO;
        p.stockMaximo = BigDecimal.ZERO;
        p.llevaStock = 1;
        return p;
    }

    static int add(String codigo, String descripcion) throws Exception {
        return h.rmi.applyCredit(h.session, product(codigo, descripcion), h.rmi.getProvider(h.session, categoria));
    }

    @Test
    public void aProductIsAddedInItsCategoryAndReadBack() throws Exception {
        int id = add("MART-1", "Martillo");
        Product p = h.rmi.getCredit(h.session, id);
        assertEquals("MART-1", p.codigo);
        assertEquals("Martillo", p.descripcion);
        assertEquals(1, p.llevaStock);
        DataTable inCategory = h.rmiz.listarProductosPorCategoria(h.session, categoria, -1, 0, false);
        boolean listed = false;
        for (int i = 0; i < inCategory.rowCount(); i++) {
            listed |= Integer.valueOf(id).equals(inCategory.getValue(i, "id")) && "Martillo".equals(inCategory.getString(i, 1));
        }
        assertTrue(listed);
        // It is in the price lists, so a sale on the default list (0) is priced.
        assertNotNull(h.rmi.getDetail(h.session, 1, id));
        assertNotNull(h.rmi.calculateSale(h.session, DocumentType.FACTURA, 1, id, 0, 0, DocumentType.NETO, BigDecimal.ZERO, false).precioNEX);
    }

    @Test
    public void aProductsLotsAreListedWithTheirExpiry() throws Exception {
        int id = add("CLAV-1", "Clavos");
        Lote l = new Lote();
        l.idProducto = id;
        l.fechaV = new DateValue(31, 12, 2027);
        h.rmi.registrarLote(h.session, l);
        DataTable t = h.rmi.listarLotesProducto(h.session, id, "");
        assertEquals(1, t.rowCount());
        assertEquals("Fecha Vencto", t.getColumnTitle(0));
        assertEquals(l.fechaV, t.getValue(0, 0));
    }

    @Test
    public void aTakenCodeOrDescriptionIsRefused() throws Exception {
        add("SIER-1", "Sierra");
        try {
            add("SIER-1", "Otra sierra");
            fail();
        } catch (AppException e) {
            assertEquals("Ya existe otro producto con ese código. No se puede agregar.", e.getMessage());
        }
        try {
            add("SIER-2", "Sierra");
            fail();
        } catch (AppException e) {
            assertEquals("Ya existe un Producto o Servicio con esa Descripción. No se puede agregar.", e.getMessage());
        }
    }

    @Test
    public void aProductIsDeletedButNotACategoryThatHasProducts() throws Exception {
        int id = add("ALIC-1", "Alicate");
        h.rmi.releaseCredit(h.session, id);
        assertNull(h.rmi.getCredit(h.session, id));
        try {
            h.rmi.removeProvider(h.session, categoria);
            fail();
        } catch (AppException e) {
            assertEquals("Hay productos en la categoría. No se puede eliminar.", e.getMessage());
        }
    }
}
