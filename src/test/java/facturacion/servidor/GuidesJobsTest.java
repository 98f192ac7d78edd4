/*
 * Tests dispatch guides, reception guides, internal guides and scheduled deliveries, together with
 * the stock and the reports they affect, over the remote calls. start brings up one ServerHarness
 * and saves warehouse B1, whose id goes into bodega; fromWarehouse and stock both use that id, so
 * they only work after start. The helpers build the data: product saves a product, guide builds a
 * one-line GuiaDespacho with its totals computed, fromWarehouse lists the quantity to take from
 * B1, and stock reads B1's stock back. Data persists across tests, so each test uses its own guide
 * numbers and product codes.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.Bodega;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.EntradaNote;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.GuiaInterna;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.Product;
import facturacion.ent.ProductoBodega;
import facturacion.ent.ReceptionGuide;
import facturacion.ent.ReceptionGuideDetail;
import facturacion.ent.ShiftCode;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Dispatch guides and the stock they move, through the remote objects as the client calls them. */
public class GuidesJobsTest {
    static ServerHarness h;
    /**
     * Id of warehouse B1, set once in start and read by fromWarehouse and stock.
     */
    static int bodega;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Bodega b = new Bodega();
        b.codigo = "B1";
        b.nombre = "Bodega central";
        b.idSucursalLugar = 1;
        bodega = h.rmi.addBodega(h.session, b);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    static int product(String codigo) throws Exception {
        Product p = ProductsJobsTest.product(codigo, "Producto " + codigo);
        // applyCredit stores the product and returns its id; the second argument is null here.
        return h.rmi.applyCredit(h.session, p, null);
    }

    @Test
    public void aReceptionGuideTakesItsProductsIntoTheBranchWarehouse() throws Exception {
        int p = product("REC-1");
        h.rmi.saveReceptionGuide(h.session, receptionGuide(1, p));
        // Saving a reception guide with 4 units raises the product's stock, as getCredit reads it,
        // to 4.
        assertEquals(0, new BigDecimal("4").compareTo(h.rmi.getCredit(h.session, p).stock));
    }

    /** Reception guide numero of client 1 with one line of 4 units of the product. */
    static ReceptionGuide receptionGuide(int numero, int idProducto) {
        ReceptionGuide g = new ReceptionGuide();
        g.numero = numero;
        g.tipo = DocumentType.TIPO_GUIA_RECEPCION;
        g.fechaEmision = new DateValue();
        g.idCliente = 1;
        ReceptionGuideDetail d = new ReceptionGuideDetail();
        d.nDoc = numero;
        d.tipoDoc = g.tipo;
        d.nItem = 1;
        d.idProducto = idProducto;
        // Original quantity and balance both start at 4, and the waste, returned, reprocessing and
        // delivered amounts start at zero.
        d.cantidadOrig = d.cantidadSaldo = new BigDecimal("4");
        d.cantidadMerma = d.cantidadDevuelta = d.cantidadEnReproceso = d.cantidadEntregada = BigDecimal.ZERO;
        g.detalles.add(d);
        return g;
    }

    static GuiaDespacho guide(long numero, int idProducto, String cantidad) {
        GuiaDespacho g = new GuiaDespacho();
        g.tipo = DocumentType.GUIA_DESPACHO;
        g.numero = numero;
        g.idCliente = 1;
        g.idSucursal = 1;
        g.emisor.rut = "";
        g.fechaEmision = new DateValue();
        // With a 19% rate and a unit price of 1000, a guide of n units comes to n × 1000 net plus
        // 19% VAT.
        g.totales.porcIva = new BigDecimal("19");
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = idProducto;
        d.codigo = "C" + numero;
        d.descripcion = "Despachado";
        d.cantidad = new BigDecimal(cantidad);
        d.precio = new BigDecimal("1000");
        g.detalles.add(d);
        // Totals are computed here before sending, so what the server stores can be compared with
        // them.
        g.calcularTotales();
        return g;
    }

    static Vector<AbonoAsociado> fromWarehouse(int idProducto, String cantidad) {
        AbonoAsociado a = new AbonoAsociado();
        a.idProducto = idProducto;
        a.idBodega = bodega;
        a.cantidad = new BigDecimal(cantidad);
        Vector<AbonoAsociado> v = new Vector<>();
        v.add(a);
        return v;
    }

    /**
     * Scans the product's per-warehouse stock for B1's entry and returns its stock, or null if the
     * product has no entry for B1.
     */
    static BigDecimal stock(int idProducto) throws Exception {
        for (Object o : h.rmi.getCredit(h.session, idProducto).stockBodegas) {
            ProductoBodega pb = (ProductoBodega) o;
            if (pb.idBodega == bodega) {
                return pb.stock;
            }
        }
        return null;
    }

    @Test
    public void aGuideIsSavedWithItsTotalsAndTakesItsStockOut() throws Exception {
        int id = product("G1");
        // Guide 101 takes 3 units out of B1.
        h.rmi.buildCotizacionRefFromVector(h.session, guide(101, id, "3"), fromWarehouse(id, "3"));
        GuiaDespacho back = h.rmi.getGuiaByLong(h.session, 101, DocumentType.GUIA_DESPACHO);
        // 3 units × 1000 = 3000 net; 3000 plus 19% (570) = 3570 total.
        assertEquals(0, new BigDecimal("3000").compareTo(back.totales.neto));
        assertEquals(0, new BigDecimal("3570").compareTo(back.totales.monto));
        assertEquals(1, back.detalles.size());
        // a coded line without its kind of code is stored as an internal code
        assertEquals("INT", ((DetalleDocumento) back.detalles.get(0)).tipoCod);
        // B1 held none of this product, so taking 3 out leaves it at -3.
        assertEquals(0, new BigDecimal("-3").compareTo(stock(id)));
    }

    @Test
    public void aPurchaseGuideLinkedToAnInvoiceTakesTheInvoicedPriceIntoItsEntryVoucher() throws Exception {
        int id = product("GC1");
        Supplier s = new Supplier();
        s.rut = "77.777.777-7";
        s.nombre = "Distribuidora Sur";
        int proveedor = h.rmiz.addProveedor(h.session, s).id;
        GuiaDespacho g = guide(501, id, "2");
        g.idProveedor = proveedor;
        DetalleDocumento dg = (DetalleDocumento) g.detalles.get(0);
        // The guide's own price is 1000, so the voucher's price shows which of the two prices is
        // in use.
        dg.precioNEX = dg.precioNEXAjustado = new BigDecimal("1000");
        h.rmi.buildCotizacionRef(h.session, g, fromWarehouse(id, "2"), new Vector());
        // SalesFixture.purchaseInvoice builds invoice 501 from the same supplier; its line is then
        // set to the guide's product and quantity, at 1500.
        TaxDocument f = SalesFixture.purchaseInvoice(501, proveedor);
        DetalleDocumento d = (DetalleDocumento) f.detalles.get(0);
        d.idProducto = id;
        d.cantidad = new BigDecimal("2");
        d.precio = d.precioNEX = d.precioNEXAjustado = new BigDecimal("1500");
        h.rmi.savePurchaseInvoice(h.session, f, new Vector(), new Vector(), null);
        int factura = h.rmi.findInvoiceHeader(h.session, 501, f.tipo, proveedor).idDoc;
        // After applyGuia links the guide to the invoice, the entry voucher takes the invoiced
        // price: 1500 per unit, and 2 × 1500 = 3000 in montoNEX.
        h.rmi.applyGuia(h.session, 501, g.tipo, proveedor, factura);
        EntradaNote e = h.rmiz.loadVoucherForDocument(h.session, 501, g.tipo, proveedor);
        assertEquals(0, new BigDecimal("1500").compareTo(e.detalles.get(0).precioNEX));
        assertEquals(3000, e.montoNEX);
        // After applyGuiaAlt, the voucher's price reads 1000 again, which is the guide's own
        // price.
        h.rmi.applyGuiaAlt(h.session, 501, g.tipo, proveedor, factura);
        e = h.rmiz.loadVoucherForDocument(h.session, 501, g.tipo, proveedor);
        assertEquals(0, new BigDecimal("1000").compareTo(e.detalles.get(0).precioNEX));
    }

    @Test
    public void anAnnulledGuideGivesItsStockBackAndCannotBeAnnulledTwice() throws Exception {
        int id = product("G2");
        h.rmi.buildCotizacionRefFromVector(h.session, guide(102, id, "2"), fromWarehouse(id, "2"));
        // Annulling guide 102 marks it annulled and returns its 2 units to B1, so -2 + 2 = 0.
        h.rmi.cancelLine(h.session, 102, DocumentType.GUIA_DESPACHO, 0);
        assertEquals(1, h.rmi.getGuiaByLong(h.session, 102, DocumentType.GUIA_DESPACHO).anulada);
        assertEquals(0, BigDecimal.ZERO.compareTo(stock(id)));
        try {
            // A second annulment of the same guide is refused.
            h.rmi.cancelLine(h.session, 102, DocumentType.GUIA_DESPACHO, 0);
            fail();
        } catch (AppException e) {
            assertEquals("La guía de despacho YA ESTABA anulada.", e.getMessage());
        }
    }

    @Test
    public void aTakenNumberIsRefusedAndADispatchedProductIsNotDeleted() throws Exception {
        int id = product("G3");
        // With an empty vector no stock is moved, yet the product still counts as dispatched, so
        // releaseCredit refuses to delete it below.
        h.rmi.buildCotizacionRefFromVector(h.session, guide(103, id, "1"), new Vector());
        try {
            h.rmi.buildCotizacionRefFromVector(h.session, guide(103, id, "1"), new Vector());
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una guía del tipo registrada con ese NÚMERO.", e.getMessage());
        }
        try {
            h.rmi.releaseCredit(h.session, id);
            fail();
        } catch (AppException e) {
            assertEquals("El ítem se ha despachado ya. No se puede eliminar.", e.getMessage());
        }
    }

    @Test
    public void anInternalGuideIsCreatedReadAndAnnulledThroughRmiz() throws Exception {
        GuiaInterna g = new GuiaInterna();
        g.idCliente = 1;
        g.fechaEmision = new DateValue();
        g.nombreTrabajo = "Trabajo interno";
        // insertGuia returns the number given to the internal guide.
        int numero = h.rmiz.insertGuia(h.session, g);
        GuiaInterna back = h.rmiz.getGuia(h.session, numero);
        assertEquals("Trabajo interno", back.nombreTrabajo);
        assertEquals(0, back.anulada);
        // Annulling numero + 1, which no guide holds, still succeeds and leaves an annulled guide
        // under that number; annulling numero itself is refused because that guide exists.
        h.rmiz.annulGuia(h.session, numero + 1, new DateValue());
        assertEquals(1, h.rmiz.getGuia(h.session, numero + 1).anulada);
        try {
            h.rmiz.annulGuia(h.session, numero, new DateValue());
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una guía interna número " + numero + ". No puede anularla desde este módulo.", e.getMessage());
        }
    }

    @Test
    public void theGuideListingShowsEachGuideByTypeNameAndNumber() throws Exception {
        int id = product("G4");
        GuiaDespacho g = guide(104, id, "1");
        g.modalidad = GuiaDespacho.MODALIDAD_VENTA;
        h.rmi.buildCotizacionRefFromVector(h.session, g, new Vector());
        // Column 2 of the listing holds the guide number; the loop stops at the row for guide 104
        // and assumes that row is there.
        DataTable t = h.infs.guiaDespachoReport(h.session, 0, -1, null, -1, false, false, false, -1, -1, -1, -1);
        int row = 0;
        while (t.getLong(row, 2) != 104) {
            row++;
        }
        // Column 0 holds the type name, column 7 the net (1 unit × 1000), and column 8 the state,
        // which reads "por facturar" for this sale-mode guide.
        assertEquals(DocumentType.getName(DocumentType.GUIA_DESPACHO), t.getValue(row, 0));
        assertEquals(0, new BigDecimal("1000").compareTo(t.getDecimal(row, 7)));
        assertEquals("por facturar", t.getValue(row, 8));
    }

    @Test
    public void theReceptionGuideListingShowsEachGuideUnderItsTitles() throws Exception {
        h.rmi.saveReceptionGuide(h.session, receptionGuide(2, product("REC-2")));
        DataTable t = h.infs.receptionGuideReport(h.session, 1, -1, null, -1, false, false, false, false, false, false);
        int row = 0;
        while (t.getLong(row, 2) != 2) {
            row++;
        }
        // Columns are found by their titles, not by position; the listing has ten columns.
        assertEquals("Sin cliente", t.getValue(row, t.getColumnIndex("Cliente")));
        assertEquals("P", t.getValue(row, t.getColumnIndex("P")));
        assertEquals(10, t.getColumnCount());
    }

    @Test
    public void theDispatchedQuantitiesWeighAllOfAProductsGuidesAndOnlyWhatIsPending() throws Exception {
        Product p = ProductsJobsTest.product("KG1", "Saco");
        p.kilos = new BigDecimal("2.5");
        // This product is saved through rmiz.saveProducto so that its kilos per unit, 2.5, are
        // kept.
        int id = h.rmiz.saveProducto(h.session, p, -1, -1);
        h.rmi.buildCotizacionRefFromVector(h.session, guide(111, id, "3"), new Vector());
        GuiaDespacho billable = guide(112, id, "1");
        billable.modalidad = GuiaDespacho.MODALIDAD_FACTURABLE;
        h.rmi.buildCotizacionRefFromVector(h.session, billable, new Vector());
        // Filtered on code KG1, the report has one row: column 5 weighs both guides, (3 + 1) × 2.5
        // = 10, and column 6 weighs only the billable guide's pending unit, 1 × 2.5 = 2.5.
        DataTable t = h.infs.dispatchedQuantitiesReport(h.session, 0, -1, -1, null, -1, -1, "KG1", false, false);
        assertEquals(1, t.rowCount());
        assertEquals(0, new BigDecimal("10").compareTo(t.getDecimal(0, 5)));
        assertEquals(0, new BigDecimal("2.5").compareTo(t.getDecimal(0, 6)));
    }

    @Test
    public void theGuideListingShowsATransferGuideOnce() throws Exception {
        GuiaDespacho g = guide(105, product("G5"), "1");
        // A transfer guide must still show up in exactly one row, which the count below checks.
        g.modalidad = GuiaDespacho.MODALIDAD_TRASLADO_CLIENTE;
        h.rmi.buildCotizacionRefFromVector(h.session, g, new Vector());
        DataTable t = h.infs.guiaDespachoReport(h.session, 0, -1, null, -1, false, false, false, -1, -1, -1, -1);
        int rows = 0;
        for (int row = 0; row < t.getRowCount(); row++) {
            if (t.getLong(row, 2) == 105) {
                rows++;
            }
        }
        assertEquals(1, rows);
    }

    @Test
    public void aRenumberedReceptionGuideKeepsItsLines() throws Exception {
        h.rmi.saveReceptionGuide(h.session, receptionGuide(3, product("REC-3")));
        // Renumbers reception guide 3 to 30; read under its new number, it still has its single
        // line.
        h.rmi.applyReceptionGuideAlt(h.session, 3, DocumentType.TIPO_GUIA_RECEPCION, 30);
        assertEquals(1, h.rmi.getReceptionGuide(h.session, 30, DocumentType.TIPO_GUIA_RECEPCION).detalles.size());
    }

    /** A scheduled delivery on Monday and Wednesday, with one taxed line, saved again and renumbered. */
    @Test
    public void aScheduledDeliveryKeepsItsDaysLinesAndTaxesWhenSavedAgainAndRenumbered() throws Exception {
        ShiftCode e = new ShiftCode();
        e.clientId = 1;
        e.days = new Vector<>(Arrays.asList(1, 3));
        e.totals.vatRate = new BigDecimal("19");
        // The line comes from a throwaway guide numbered 0 and is given item number 1.
        DetalleDocumento d = (DetalleDocumento) guide(0, product("EP-1"), "2").detalles.get(0);
        d.nItem = 1;
        ImpuestoDetalle imp = new ImpuestoDetalle();
        imp.codigoSII = "24";
        imp.nombre = "Licores";
        imp.porcentaje = new BigDecimal("31.5");
        // The line carries one extra tax, which must survive the save, the second save and the
        // renumbering.
        d.infoImpuestos.impuestos.add(imp);
        e.details.add(d);
        // countPayments stores the delivery and returns its number n; it is then read, saved again
        // unchanged, and moved to n + 100.
        long n = h.rmi.countPayments(h.session, e);
        h.rmi.savePayment(h.session, h.rmi.getPayment(h.session, n));
        h.rmi.linkPayments(h.session, n, n + 100);
        ShiftCode back = h.rmi.getPayment(h.session, n + 100);
        // The days print through Vector's toString, so "[1, 3] 1" means days 1 and 3 and a single
        // line.
        assertEquals("[1, 3] 1", back.days + " " + back.details.size());
        assertEquals(1, ((DetalleDocumento) back.details.get(0)).infoImpuestos.impuestos.size());
    }
}
