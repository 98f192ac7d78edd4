/*
 * Checks TaxDocument's totals and line bookkeeping: how recalculation splits lines into net,
 * exempt, VAT and additional taxes, how gross prices are brought to net, how product references
 * consolidate and merge, and how lines take the document's keys. One test also covers SalesBook's
 * period and state names.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Vector;
import org.junit.Test;

public class DocumentTotalsTest {

    private static DetalleDocumento linea(int idProducto, String cantidad, String precio) {
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = idProducto;
        d.cantidad = new BigDecimal(cantidad);
        d.precio = new BigDecimal(precio);
        return d;
    }

    @Test
    public void totalsSplitNetExemptVatAndAdditionalTaxes() {
        TaxDocument doc = new TaxDocument();
        doc.detalles = new Vector();
        doc.totales.porcIva = new BigDecimal(19);
        DetalleDocumento a = linea(1, "2", "500");
        // A 10 % additional tax on line a's 2 × 500 = 1000 net comes to 100, and VAT is 19 % of
        // 1000 = 190. The exempt 300 bears neither, so the total is 1000 + 300 + 190 + 100 = 1590.
        a.agregarImpuesto(7, 1, new BigDecimal(10));
        DetalleDocumento b = linea(2, "1", "300");
        b.infoImpuestos.exento = 1;
        doc.addDetalle(a);
        doc.addDetalle(b);
        doc.recalculate();
        assertEquals(new BigDecimal(1000), doc.totales.neto);
        assertEquals(new BigDecimal(300), doc.totales.exento);
        assertEquals(new BigDecimal(190), doc.totales.iva);
        assertEquals(new BigDecimal(100), doc.totales.impAdic);
        assertEquals(new BigDecimal(1590), doc.totales.monto);
        assertEquals(1, doc.resumenImpuestos.impuestos.size());
    }

    @Test
    public void grossLinesAreBroughtToNet() {
        TaxDocument doc = new TaxDocument();
        doc.detalles = new Vector();
        doc.totales.porcIva = new BigDecimal(19);
        doc.montosBrutos = 1;
        doc.addDetalle(linea(1, "1", "1190"));
        doc.calcularTotales();
        // With montosBrutos set, 1190 is read as a gross price: 1190 / 1.19 = 1000 net.
        assertEquals(new BigDecimal(1000), doc.totales.neto);
        assertEquals(new BigDecimal(1190), doc.totales.monto);
        // a copy repriced at the net price and recalculated leaves the original's totals alone
        TaxDocument copia = doc.copiar();
        ((DetalleDocumento) copia.detalles.get(0)).precio = new BigDecimal(1000);
        copia.recalcular();
        // The copy's line is still read as gross, so 1000 / 1.19 gives about 840 net; the asserts
        // that follow show that the original kept its 1190 total and 190 VAT.
        assertEquals(new BigDecimal(840), copia.totales.neto);
        assertEquals(new BigDecimal(1190), doc.totales.monto);
        assertEquals(new BigDecimal(190), doc.totales.iva);
    }

    @Test
    public void productRefsMergeAndConsolidateByProduct() {
        TaxDocument doc = new TaxDocument();
        doc.detalles = new Vector();
        doc.addDetalle(linea(1, "2", "1"));
        doc.addDetalle(linea(1, "3", "1"));
        doc.addDetalle(linea(2, "1", "1"));
        // consolidate merges lines of the same product, 2 + 3 = 5 for product 1, leaving one ref
        // per product.
        Vector v = ProductRef.consolidate(doc.productRefs());
        assertEquals(2, v.size());
        assertEquals(new BigDecimal(5), ((ProductRef) v.get(0)).quantity);
        ProductRef r = new ProductRef();
        r.productId = 2;
        r.quantity = new BigDecimal(4);
        Vector o = new Vector();
        o.add(r);
        // With false, mergeInto leaves product 2 at the incoming 4 instead of adding it to the 1
        // already there.
        ProductRef.mergeInto(v, o, false);
        assertEquals(new BigDecimal(4), ((ProductRef) v.get(1)).quantity);
        // Product 1 has two lines at price 1 with quantities 2 and 3, and the expected value is 5.
        assertEquals(new BigDecimal(5), doc.getPrecioProducto(1));
    }

    @Test
    public void bookPeriodAndStateNames() {
        SalesBook b = new SalesBook();
        // anomes packs year and month as yyyymm, so 201408 is August 2014, shown as "Agosto 2014"
        // and as "2014-08".
        b.anomes = 201408;
        assertEquals("Agosto 2014", b.getPeriodo());
        assertEquals("2014-08", b.periodo().toSiiString());
        assertEquals("Cerrado", SalesBook.stateName(3));
    }

    @Test
    public void linesTakeTheDocumentKeysBeforeTheyAreStored() {
        TaxDocument doc = new TaxDocument();
        doc.numero = 1001;
        doc.tipo = DocumentType.BOLETA;
        doc.detalles.add(linea(3, "2", "1190"));
        doc.detalles.add(linea(4, "1", "500"));
        // actualizarDetalles gives each line the document's number and type and its position
        // counted from 1, and sets precioTotal: 2 × 1190 = 2380 for the first line.
        doc.actualizarDetalles();
        DetalleDocumento b = (DetalleDocumento) doc.detalles.get(1);
        assertEquals(1001, b.nDoc);
        assertEquals(DocumentType.BOLETA, b.tipoDoc);
        assertEquals(2, b.nItem);
        // compareTo is used because BigDecimal.equals also compares scale, so 2380 and 2380.00
        // would differ under equals.
        assertEquals(0, new BigDecimal(2380).compareTo(((DetalleDocumento) doc.detalles.get(0)).precioTotal));
    }
}
