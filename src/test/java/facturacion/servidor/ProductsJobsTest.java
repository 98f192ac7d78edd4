/*
 * Drives the product catalogue through the remote objects. Products are added into one category
 * built before the tests. They are then read back, listed, priced, given lots, characteristic
 * values, units and an image, imported from rows, and deleted. The product and add helpers give
 * every test a valid product with price 1000 and stock tracking on, and PurchasesJobsTest reuses
 * product. Assertions cover stored values, listings by column title, and the refusals for a taken
 * code, a taken description and a category that still holds products.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Caracteristica;
import facturacion.ent.Bodega;
import facturacion.ent.Brand;
import facturacion.ent.Category2;
import facturacion.ent.CharacteristicValue;
import facturacion.ent.Clasificacion;
import facturacion.ent.DocumentType;
import facturacion.ent.ImportRow;
import facturacion.ent.InfoImpuestosProducto;
import facturacion.ent.Lote;
import facturacion.ent.Product;
import facturacion.ent.Supplier;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.FileDocument;
import reutil.Util;

/** Products and their categories, through the remote objects as the client calls them. */
public class ProductsJobsTest {
    static ServerHarness h;
    /**
     * Id of the category created in start; add places every product in it, and the listings filter
     * by it.
     */
    static int categoria;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        // The classification comes first. saveDriver returns its id, which the category carries,
        // and saveProvider then returns the category's id.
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

    /**
     * Builds an unsaved product with price 1000, with percentage price, margin and both stock
     * bounds at zero, and with llevaStock 1. It sets no id and no unit.
     */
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
        // Reads the shared category back with getProvider and hands it over with the product;
        // returns the new product's id.
        return h.rmi.applyCredit(h.session, product(codigo, descripcion), h.rmi.getProvider(h.session, categoria));
    }

    @Test
    public void aProductMadeThroughRmiKeepsItsUnitWhenSavedAgain() throws Exception {
        // This test runs on a harness of its own, which the finally block stops even when an
        // assertion fails.
        ServerHarness own = new ServerHarness().start();
        try {
            Brand kilo = new Brand();
            kilo.nombre = "KG";
            kilo.description = "Kilogramo";
            Product p = product("KILO-1", "Por kilo");
            p.unidad = own.rmiz.getUnit(own.session, own.rmiz.addUnit(own.session, kilo));
            p.id = own.rmi.applyCredit(own.session, p, null);
            // The unit reads back under the short name of the unit just created.
            assertEquals("KG", own.rmi.getProductData(own.session, p.id).unidad.nombre);
            p.descripcion = "Por kilo, a granel";
            // A plain re-save with only the description changed leaves the unit as it was.
            own.rmi.saveCredit(own.session, p);
            assertEquals("KG", own.rmi.getProductData(own.session, p.id).unidad.nombre);
            // Saved with another unit, it reads back with that one.
            Brand caja = new Brand();
            caja.nombre = "CJ";
            caja.description = "Caja";
            p.unidad = own.rmiz.getUnit(own.session, own.rmiz.addUnit(own.session, caja));
            own.rmi.saveCredit(own.session, p);
            assertEquals("CJ", own.rmi.getProductData(own.session, p.id).unidad.nombre);
            // Besides the remote read, the unidad column of the product's row is queried directly
            // and holds the new short name.
            assertEquals("CJ", SiiServicesTest.stopAndRead(own, "SELECT unidad FROM Producto WHERE id=" + p.id)[0]);
        } finally {
            own.stop();
        }
    }

    @Test
    public void aUnitWhoseDescriptionHoldsAFootMarkIsAddedAndRenamed() throws Exception {
        Brand pie = new Brand();
        pie.nombre = "PIE";
        // The description holds a single quote, which must come back intact after the unit is both
        // added and renamed.
        pie.description = "Pie (')";
        pie.id = h.rmiz.addUnit(h.session, pie);
        pie.nombre = "FT";
        // Only nombre changed; the description is sent again as it was and reads back unchanged.
        h.rmiz.updateUnit(h.session, pie);
        Brand back = h.rmiz.getUnit(h.session, pie.id);
        assertEquals("FT", back.nombre);
        assertEquals("Pie (')", back.description);
    }

    @Test
    public void aProductImageIsSaved() throws Exception {
        int id = add("FOTO-1", "Con foto");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4×4 RGB image is encoded as PNG in memory, which gives valid image bytes without
        // any file.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        FileDocument foto = new FileDocument();
        foto.fileName = "foto.png";
        foto.data = png.toByteArray();
        // There is no assertion, so the test passes as long as the update throws nothing.
        h.rmi.updateRecord(h.session, id, foto);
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
            // The |= keeps the flag once any row matches. A row counts only when its id column
            // equals the new id and column 1 holds the description.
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
        // The product's only lot comes back as one row; column 0 carries the expiry title and
        // holds the date set above.
        DataTable t = h.rmi.listarLotesProducto(h.session, id, "");
        assertEquals(1, t.rowCount());
        assertEquals("Fecha Vencto", t.getColumnTitle(0));
        assertEquals(l.fechaV, t.getValue(0, 0));
    }

    @Test
    public void characteristicValuesAreAssignedAndListed() throws Exception {
        int pid = add("BROC-1", "Broca");
        Caracteristica color = new Caracteristica();
        color.name = "Color";
        // With selectionType 2 the characteristic accepts a single value, as the refused call
        // below shows.
        color.selectionType = 2;
        int idColor = h.rmi.saveTax(h.session, color);
        Caracteristica importado = new Caracteristica();
        importado.name = "Importado";
        importado.selectionType = 1;
        int idImportado = h.rmi.saveTax(h.session, importado);
        CharacteristicValue rojo = new CharacteristicValue();
        rojo.glosa = "Rojo";
        rojo.idCarac = idColor;
        int idRojo = h.rmiz.addValue(h.session, rojo);
        // The same object is reused: changing glosa and adding it again creates a second value
        // with its own id.
        rojo.glosa = "Azul";
        int idAzul = h.rmiz.addValue(h.session, rojo);
        try {
            // Assigning both values to the single-value characteristic at once is refused.
            h.rmiz.guardarCaracteristicas(h.session, Util.vectorOf(pid), idColor, new Vector<>(Arrays.asList(idRojo, idAzul)));
            fail();
        } catch (AppException e) {
            assertEquals("La Característica indicada NO admite más de 1 solo valor", e.getMessage());
        }
        h.rmiz.guardarCaracteristicas(h.session, Util.vectorOf(pid), idColor, Util.vectorOf(idRojo));
        // The type 1 characteristic gets value 1, which the listing below shows as "sí".
        h.rmiz.guardarCaracteristicaUnica(h.session, Util.vectorOf(pid), idImportado, 1);
        // Characteristic columns follow the order of the ids given, from column 2 onward: Color at
        // 2 and Importado at 3.
        DataTable t = h.rmiz.listarProductosCaracteristicas(h.session, categoria, -1, 0, false, new Vector<>(Arrays.asList(idColor, idImportado)));
        assertEquals("Color", t.getColumnTitle(2));
        for (int i = 0; i < t.rowCount(); i++) {
            // Other tests add products to the same category, so the row is found by its code in
            // column 0. Reaching the end without finding it fails the test.
            if ("BROC-1".equals(t.getString(i, 0))) {
                assertEquals("Rojo", t.getString(i, 2));
                assertEquals("sí", t.getString(i, 3));
                return;
            }
        }
        fail();
    }

    @Test
    public void anImportedProductKeepsItsSupplierAndCost() throws Exception {
        Supplier s = new Supplier();
        s.rut = "77.777.777-7";
        s.nombre = "Distribuidora Sur";
        // The import row below names this supplier through supplierName.
        int proveedor = h.rmiz.addProveedor(h.session, s).id;
        ImportRow r = new ImportRow();
        r.code = "TORN-1";
        r.description = "Tornillo";
        r.supplierName = "Distribuidora Sur";
        // Margin 500 with price 1000; the supplier price list below expects 500 in column 5.
        r.margin = new BigDecimal("500");
        r.price = new BigDecimal("1000");
        r.taxInfo = new InfoImpuestosProducto();
        Bodega b = new Bodega();
        b.codigo = "B-1";
        b.nombre = "Bodega";
        b.direccion = "Camino 10";
        // A warehouse is created and passed to the import, unlike the later import test, which
        // passes -1.
        int bodega = h.rmi.addBodega(h.session, b);
        // Both the import and the report take the classification that holds the shared category,
        // read back from that category.
        int clasificacion = h.rmi.getProvider(h.session, categoria).idClasificacion;
        h.rmiz.importProducts(h.session, new Vector<>(Arrays.asList(r)), clasificacion, categoria, -1, 1, bodega,
                false, true, false, false, false, false, false, false);
        DataTable t = h.infs.supplierPriceListReport(h.session, 0, proveedor, clasificacion, -1, -1, null, false, false);
        assertEquals(1, t.rowCount());
        assertEquals(0, new BigDecimal("500").compareTo(t.getBigDecimal(0, 5)));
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
        // Once deleted, the product reads back as null.
        assertNull(h.rmi.getCredit(h.session, id));
        try {
            h.rmi.removeProvider(h.session, categoria);
            fail();
        } catch (AppException e) {
            assertEquals("Hay productos en la categoría. No se puede eliminar.", e.getMessage());
        }
    }

    @Test
    public void theProductListingShowsEachFlagUnderItsTitle() throws Exception {
        add("LIST-1", "Llave");
        int clasificacion = h.rmi.getProvider(h.session, categoria).idClasificacion;
        // The code filter narrows the listing to the one product added here.
        DataTable t = h.infs.productServiceListing(h.session, 3, null, null, null, clasificacion, categoria, -1, "LIST-1",
                DocumentType.SOLO_ACTIVOS, false, false, false, false, false, false, false, false, -1, -1, -1, -1);
        assertEquals(1, t.rowCount());
        // Columns are looked up by title, so the checks hold whatever the column order is. Each
        // flag is shown as text, for example "SÍ" for llevaStock 1.
        assertEquals("LIST-1", t.getValue(0, t.getColumnIndex("Código")));
        assertEquals("Llave", t.getValue(0, t.getColumnIndex("Descripción")));
        assertEquals("SÍ", t.getValue(0, t.getColumnIndex("Lleva Stock?")));
        assertEquals("P", t.getValue(0, t.getColumnIndex("P/S")));
        assertEquals("A", t.getValue(0, t.getColumnIndex("A/I")));
    }

    /** A code or description filter holding a quote finds the product whose description holds it. */
    @Test
    public void aFilterWithAQuoteFindsItsProduct() throws Exception {
        add("COM-1", "Llave D'Or");
        int clasificacion = h.rmi.getProvider(h.session, categoria).idClasificacion;
        DataTable t = h.infs.clientCodeProductReport(h.session, 0, 1, clasificacion, -1, -1, "D'Or", true, false);
        assertEquals(1, t.rowCount());
    }

    @Test
    public void anImportWithoutWarehouseKeepsTheFileIdAndAMatchedRowKeepsItsDescription() throws Exception {
        ImportRow r = new ImportRow();
        // The row carries an explicit id of 500. With warehouse -1 the product is created under
        // that id and priced, as the next two reads show.
        r.id = 500;
        r.code = "PERN-1";
        r.description = "Perno";
        r.price = new BigDecimal("1000");
        r.taxInfo = new InfoImpuestosProducto();
        int clasificacion = h.rmi.getProvider(h.session, categoria).idClasificacion;
        h.rmiz.importProducts(h.session, new Vector<>(Arrays.asList(r)), clasificacion, categoria, -1, 1, -1,
                false, true, false, false, false, false, false, false);
        assertEquals("PERN-1", h.rmi.getCredit(h.session, 500).codigo);
        assertNotNull(h.rmi.getDetail(h.session, 1, 500));
        // Second pass: no id, an alternate description and the second-to-last flag on. The row
        // still ends on product 500, whose description stays as first imported.
        r.id = 0;
        r.alternateDescription = "Perno largo";
        h.rmiz.importProducts(h.session, new Vector<>(Arrays.asList(r)), clasificacion, categoria, -1, 1, -1,
                false, true, false, false, false, false, true, false);
        assertEquals("Perno", h.rmi.getCredit(h.session, 500).descripcion);
    }
}
