/*
 * Exercises price lists, quantity weightings, seller targets, manual commissions and volume
 * formulas against one server that start boots for the whole class, calling its remote objects
 * rmi, rmiz and infs with the shared session. start also saves one product, TAL-1 priced 1000,
 * whose id in producto many tests use as a list detail or a document line. The server's data is
 * shared, so what one test saves is seen by later ones. For that reason, tests that depend on list
 * 1's price or client 1's list set them again themselves. The helpers create, weighting and
 * clientPriceList build the inputs that several tests repeat.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Category;
import facturacion.ent.Category2;
import facturacion.ent.Clasificacion;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetallePonderamiento;
import facturacion.ent.DocumentType;
import facturacion.ent.Empleado;
import facturacion.ent.FormatoValor;
import facturacion.ent.FormulaAvd;
import facturacion.ent.FormulaDetalle;
import facturacion.ent.MonthlyTarget;
import facturacion.ent.PonderamientoPxc;
import facturacion.ent.PriceList;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import facturacion.ent.Vendedor;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Price lists, commissions and sales targets, through the remote objects as the client calls them. */
public class PriceListJobsTest {
    /**
     * Set once in start and used by every test and helper, so all of them work on the same server
     * data until stop runs after the last test.
     */
    static ServerHarness h;
    /**
     * Id of TAL-1 as returned by applyCredit. Tests use it as the detail they expect in a global
     * list and as the product on invoice lines.
     */
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Product p = new Product();
        p.codigo = "TAL-1";
        p.descripcion = "Taladro";
        p.precio = new BigDecimal("1000");
        p.precioEnPorc = BigDecimal.ZERO;
        p.margen = BigDecimal.ZERO;
        p.stockMinimo = BigDecimal.ZERO;
        p.stockMaximo = BigDecimal.ZERO;
        // The int that applyCredit returns is kept as the product's id. Later lookups by producto
        // only work if that holds.
        producto = h.rmi.applyCredit(h.session, p, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Builds a global list named nombre with initial margins of 20, zero credit margins, base-list
     * factors of 1, a maximum discount of 5 and no additional value, and returns the id that
     * createPriceList gives it.
     */
    static int create(String nombre) throws Exception {
        PriceList l = new PriceList();
        l.nombre = nombre;
        // With TIPO_GLOBAL the first test expects the new list to come back already holding a
        // detail for producto. aQuoteOnAListWithoutTheProductGivesNoPrice instead uses
        // TIPO_PARCIAL and gets no price.
        l.tipo = PriceList.TIPO_GLOBAL;
        l.margenInicial = l.margenInicialServicios = new BigDecimal(20);
        l.margenRefCRInicial = l.margenMinCRInicial = l.margenMaxCRInicial = BigDecimal.ZERO;
        l.factorListaBase = l.factorListaBaseS = BigDecimal.ONE;
        l.porcMaxDescuentoInicial = new BigDecimal(5);
        l.valorAdicInicial = BigDecimal.ZERO;
        return h.rmi.createPriceList(h.session, l);
    }

    @Test
    public void aGlobalListHoldsEveryProductAndKeepsThePricesSetOnIt() throws Exception {
        int id = create("Mayoristas");
        PriceList l = h.rmi.getPriceListById(h.session, id, true);
        assertEquals("Mayoristas", l.nombre);
        // The test expects exactly one detail, and expects it to be for producto, so it depends on
        // which products exist when it runs.
        assertEquals(1, l.detalles.size());
        assertEquals(producto, ((FormatoValor) l.detalles.get(0)).idProducto);
        Vector<Integer> ids = new Vector<>();
        ids.add(producto);
        // Sets net 1000 and gross 1190 (1000 plus 19%) on producto in the new list. QUIEN_PRECIO
        // is passed through as given.
        h.rmi.setPricesForDetails(h.session, ids, id, new BigDecimal(1000), new BigDecimal(1190), PriceList.QUIEN_PRECIO);
        FormatoValor d = h.rmi.getDetail(h.session, id, producto);
        assertEquals(0, new BigDecimal(1000).compareTo(d.precioNEX));
        assertEquals(0, new BigDecimal(1190).compareTo(d.precioBruto));
        try {
            // Giving the same net and gross price to a product taxed with IVA is refused. The
            // message is compared exactly, line break included.
            h.rmi.setPricesForDetails(h.session, ids, id, new BigDecimal(1000), new BigDecimal(1000), PriceList.QUIEN_PRECIO);
            fail();
        } catch (AppException e) {
            assertEquals("No puede dar el mismo precio neto y bruto para\nun producto AFECTO A IVA.", e.getMessage());
        }
    }

    /** A weighting of that name with its base tier: from quantity 0, factor 1. */
    static PonderamientoPxc weighting(String nombre) {
        // The base tier starts at quantity 0 with factor 1. Callers append higher tiers after it,
        // as the tier test adds quantity 10 at factor 0.9.
        PonderamientoPxc r = new PonderamientoPxc();
        r.nombre = nombre;
        DetallePonderamiento base = new DetallePonderamiento();
        base.cantidadMin = BigDecimal.ZERO;
        base.factor = BigDecimal.ONE;
        r.detalles.add(base);
        return r;
    }

    @Test
    public void quantityTiersHeadTheirColumnsInThePriceListReports() throws Exception {
        PonderamientoPxc r = weighting("Por volumen");
        DetallePonderamiento diez = new DetallePonderamiento();
        diez.cantidadMin = BigDecimal.TEN;
        diez.factor = new BigDecimal("0.9");
        r.detalles.add(diez);
        // addPonderamiento returns the weighting's id, which selects the weighting in the report
        // call below.
        int id = h.rmiz.addPonderamiento(h.session, r);
        // Column 3's title must start with "Desde 10", taken from the second tier's minimum
        // quantity. The category test passes a category or subcategory in the fourth and fifth
        // arguments and -1 in the one it doesn't filter by, so here neither filter applies.
        assertTrue(h.infs.priceListReport2(h.session, 1, id, -1, -1, 0).getColumnTitle(3).startsWith("Desde 10"));
        // Nothing is asserted on this report; the test only requires the call to finish without
        // throwing.
        h.infs.listaPreciosReport(h.session, 0, 1, -1, -1, -1, null, DocumentType.NET_PRICE, false, false, true, -1, -1, false, false, null, -1, -1);
    }

    @Test
    public void thePriceListReportFiltersByACategoryAndASubcategoryOutsideTheClassifications() throws Exception {
        int pond = h.rmiz.addPonderamiento(h.session, weighting("Unitario"));
        Category2 cat = new Category2();
        // A category with idClasificacion -1, the case the test name calls outside the
        // classifications.
        cat.idClasificacion = -1;
        cat.nombre = "Esmeriles";
        // saveProvider receives the Category2, and its int result is used as the category id for
        // the subcategory and the product.
        int categoria = h.rmi.saveProvider(h.session, cat);
        Category sub = new Category();
        sub.idCategoria = categoria;
        sub.nombre = "Angulares";
        int subcategoria = h.rmiz.addSubCategory(h.session, sub);
        Product p = ProductsJobsTest.product("ESM-1", "Esmeril angular");
        // The product must carry pond because both reports below are asked for that weighting.
        p.idPondPXC = pond;
        h.rmiz.saveProducto(h.session, p, categoria, subcategoria);
        // One report filters by category alone and the other by subcategory alone. Each must
        // return just the new product, with its description in column 1.
        for (DataTable t : Arrays.asList(h.infs.priceListReport2(h.session, 1, pond, categoria, -1, 0),
                h.infs.priceListReport2(h.session, 1, pond, -1, subcategoria, 0))) {
            assertEquals(1, t.rowCount());
            assertEquals("Esmeril angular", t.getValue(0, 1));
        }
    }

    @Test
    public void aListInUseByAClientIsNotDeleted() throws Exception {
        int id = create("Clientes VIP");
        Vector<Integer> clients = new Vector<>();
        clients.add(1);
        // With client 1 assigned to the new list, the delete below is refused.
        h.rmi.assignListToClients(h.session, id, clients);
        try {
            h.rmi.deletePriceList(h.session, id);
            fail();
        } catch (AppException e) {
            assertEquals("La lista de precios se encuentra asociada a cliente(s). No se puede eliminar.", e.getMessage());
        }
        // Moving client 1 back to list 1 frees the new list, so the delete then goes through, and
        // reading the removed id returns null.
        h.rmi.assignListToClients(h.session, 1, clients);
        h.rmi.deletePriceList(h.session, id);
        assertNull(h.rmi.getPriceListById(h.session, id, false));
    }

    @Test
    public void aSellerGetsOneTargetAMonth() throws Exception {
        Vendedor v = new Vendedor();
        v.empleado = new Empleado();
        v.empleado.id = 1;
        v.codigo = "V1";
        v.obs = "";
        v.cargoFirmaEnCot = "";
        v.porcComision = v.porcMaxDescContado = v.porcMaxDescCredito = BigDecimal.ZERO;
        h.rmiz.insertSeller(h.session, v);
        MonthlyTarget t = new MonthlyTarget();
        t.month = 3;
        t.year = 2026;
        // The test expects the seller just inserted to have id 1, since a target for seller 1 is
        // accepted.
        t.sellerId = 1;
        t.net = new BigDecimal(500000);
        h.rmi.addMonthlyTarget(h.session, t);
        try {
            // A second target for the same seller, month and year is refused as a duplicate.
            h.rmi.addMonthlyTarget(h.session, t);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE meta definida para el vendedor en dicho mes.", e.getMessage());
        }
        // No seller with id 99 is inserted, so the target is refused with the missing-seller
        // message instead.
        t.sellerId = 99;
        try {
            h.rmi.addMonthlyTarget(h.session, t);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE el vendedor indicado.", e.getMessage());
        }
    }

    @Test
    public void aSalesLineTakesAManualCommission() throws Exception {
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue();
        // 11900 is the single line's 10000 net plus 19%.
        f.totales.monto = new BigDecimal(11900);
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = producto;
        d.codigo = "TAL-1";
        d.descripcion = "Taladro";
        d.cantidad = BigDecimal.ONE;
        d.precio = d.precioNEX = d.precioTotal = d.precioTotalNEX = new BigDecimal(10000);
        f.detalles.add(d);
        // buildTicketTotals saves the invoice. The numero of its result identifies the invoice for
        // the commission and lookup calls.
        long numero = h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false).numero;
        // Sets 500 on item 1, the invoice's only line. Item numbers start at 1 here, and item 9
        // below does not exist.
        h.rmi.setManualCommission(h.session, numero, DocumentType.FACTURA, 1, 500);
        TaxDocument back = h.rmi.findTicketWithDetails(h.session, numero, DocumentType.FACTURA);
        assertEquals(500, ((DetalleDocumento) back.detalles.get(0)).montoComision);
        try {
            h.rmi.setManualCommission(h.session, numero, DocumentType.FACTURA, 9, 500);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE el detalle de documento indicado.", e.getMessage());
        }
    }

    @Test
    public void theClientPriceListShowsTheListAndPriceUnderTheirTitles() throws Exception {
        // Columns are found by title, so the checks do not depend on column order in the full
        // view.
        DataTable t = clientPriceList("Rubro", DocumentType.VIEW_FULL);
        assertEquals("TAL-1", t.getValue(0, t.getColumnIndex("Código")));
        assertEquals(0, new BigDecimal(1000).compareTo(t.getDecimal(0, t.getColumnIndex("$ s/IVA"))));
        assertEquals(0, new BigDecimal(1190).compareTo(t.getDecimal(0, t.getColumnIndex("$ c/IVA"))));
        // "GENERAL" is the list name expected for list 1, which clientPriceList assigns to client
        // 1.
        assertEquals("GENERAL", t.getValue(0, t.getColumnIndex("Lista")));
    }

    @Test
    public void theGrossPriceListsShowTheGrossPriceAndHideTheRuleColumn() throws Exception {
        Clasificacion c = new Clasificacion();
        c.nombre = "Rubro bruto";
        // saveDriver stores the classification and returns its id, which the two reports below
        // receive.
        int clasificacion = h.rmi.saveDriver(h.session, c);
        // Prices producto on list 1 here because this test builds its reports without
        // clientPriceList.
        h.rmi.setPricesForDetails(h.session, new Vector<>(Arrays.asList(producto)), 1, new BigDecimal(1000), new BigDecimal(1190), PriceList.QUIEN_PRECIO);
        DataTable general = h.infs.clientPriceListReport(h.session, 0, -1, 1, clasificacion, -1, -1, -1, false, null, DocumentType.VIEW_GROSS, false, false, false);
        DataTable lista = h.infs.listaPreciosReport(h.session, 0, 1, clasificacion, -1, -1, null, DocumentType.GROSS_PRICE, false, false, false, -1, -1, false, false, null, -1, -1);
        // Both the general client report and the list report must agree on these column rules for
        // the gross view.
        for (DataTable t : Arrays.asList(general, lista)) {
            // getColumnIndex returns -1 for a missing title, as the "ENOFERTA" check relies on.
            int bruto = t.getColumnIndex("$ c/IVA");
            assertEquals(0, new BigDecimal(1190).compareTo(t.getDecimal(0, bruto)));
            // The gross column must be visible, while "Pond" exists but carries hidden TRUE.
            assertNotEquals(Boolean.TRUE, t.getColumnAttribute(bruto, "hidden"));
            assertEquals(Boolean.TRUE, t.getColumnAttribute(t.getColumnIndex("Pond"), "hidden"));
            assertEquals(-1, t.getColumnIndex("ENOFERTA"));
        }
    }

    @Test
    public void theNetClientPriceListShowsTheNetPriceAndListUnderTheirTitles() throws Exception {
        DataTable t = clientPriceList("Rubro neto", DocumentType.VIEW_NET);
        assertEquals(0, new BigDecimal(1000).compareTo(t.getDecimal(0, t.getColumnIndex("$ s/IVA"))));
        assertEquals("GENERAL", t.getValue(0, t.getColumnIndex("Lista")));
        // The net view has no gross column at all.
        assertEquals(-1, t.getColumnIndex("$ c/IVA"));
    }

    /** Client 1's price list in a view, over a new classification, with the product priced 1000/1190 on list 1. */
    static DataTable clientPriceList(String rubro, int view) throws Exception {
        // A new classification is made on each call, so each view test reads its own
        // classification.
        Clasificacion c = new Clasificacion();
        c.nombre = rubro;
        int clasificacion = h.rmi.saveDriver(h.session, c);
        // Pricing list 1 and assigning it to client 1 happen on every call, so each view test gets
        // 1000/1190 on list "GENERAL" whatever ran before it.
        h.rmi.setPricesForDetails(h.session, new Vector<>(Arrays.asList(producto)), 1, new BigDecimal(1000), new BigDecimal(1190), PriceList.QUIEN_PRECIO);
        h.rmi.assignListToClients(h.session, 1, new Vector<>(Arrays.asList(1)));
        // The classification id is passed in both the fourth and fifth positions, and the view
        // selects which price columns appear.
        return h.infs.clientPriceListReport(h.session, 0, 1, clasificacion, clasificacion, -1, -1, -1, false, null, view, false, false, false);
    }

    @Test
    public void aVolumeFormulaKeepsItsTiersAndItsInactiveFlag() throws Exception {
        FormulaAvd f = new FormulaAvd();
        f.nombre = "Por volumen";
        FormulaDetalle d = new FormulaDetalle();
        // One tier from quantity 1 to 10 at net price 900.
        d.cantDesde = BigDecimal.ONE;
        d.cantHasta = BigDecimal.TEN;
        d.precioNEX = new BigDecimal("900");
        f.detalles.add(d);
        // countFormulaAvd is the call that stores the formula here. Its int result is used as the
        // id that getFormulaAvd reads back.
        int id = h.rmi.countFormulaAvd(h.session, f);
        FormulaAvd back = h.rmi.getFormulaAvd(h.session, id);
        assertEquals(1, back.detalles.size());
        // The flag is set on the copy read back and saved with saveFormulaAvd. A fresh read must
        // show 1.
        back.inactiva = 1;
        h.rmi.saveFormulaAvd(h.session, back);
        assertEquals(1, h.rmi.getFormulaAvd(h.session, id).inactiva);
    }

    @Test
    public void theInvoicesCommissionIsTheSumOfItsLines() throws Exception {
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue();
        f.totales.monto = new BigDecimal(11900);
        // Two lines of 5000 give the same 10000 net and 11900 total as the single-line commission
        // test.
        for (int i = 0; i < 2; i++) {
            DetalleDocumento d = new DetalleDocumento();
            d.idProducto = producto;
            d.codigo = "TAL-1";
            d.descripcion = "Taladro";
            d.cantidad = BigDecimal.ONE;
            d.precio = d.precioNEX = d.precioTotal = d.precioTotalNEX = new BigDecimal(5000);
            f.detalles.add(d);
        }
        long numero = h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false).numero;
        h.rmi.setManualCommission(h.session, numero, DocumentType.FACTURA, 1, 500);
        // Item 2 gets 300 after item 1 gets 500, so the invoice total must be 500 + 300 = 800.
        h.rmi.setManualCommission(h.session, numero, DocumentType.FACTURA, 2, 300);
        assertEquals(800, h.rmi.findTicketWithDetails(h.session, numero, DocumentType.FACTURA).totales.montoComision);
    }

    @Test
    public void aQuoteOnAListWithoutTheProductGivesNoPrice() throws Exception {
        PriceList l = new PriceList();
        l.nombre = "Ofertas";
        // Unlike create, this list is TIPO_PARCIAL and no product is added to it.
        l.tipo = PriceList.TIPO_PARCIAL;
        l.margenInicial = l.margenInicialServicios = new BigDecimal(20);
        l.margenRefCRInicial = l.margenMinCRInicial = l.margenMaxCRInicial = BigDecimal.ZERO;
        l.factorListaBase = l.factorListaBaseS = BigDecimal.ONE;
        l.porcMaxDescuentoInicial = new BigDecimal(5);
        l.valorAdicInicial = BigDecimal.ZERO;
        int id = h.rmi.createPriceList(h.session, l);
        // For a product the list does not hold, calculateSale still returns a result, but with a
        // null precioNEX.
        assertNull(h.rmi.calculateSale(h.session, DocumentType.FACTURA, 1, producto, id, 0, DocumentType.NETO, BigDecimal.ZERO, false).precioNEX);
    }
}
