/*
 * Checks the recalculation steps of several stock documents (transfer voucher, entry note, lot
 * document, reception guide, response envelope), which number their child lines under the parent
 * and report the product and warehouse ids that the stock recalculation uses. Each document is
 * filled with lines first; the numbering and id queries hold only after its recalculate, prepare
 * or assign call.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class StockDocumentsTest {

    private static DetalleVD linea(int idProducto, String cantidad, String precio) {
        DetalleVD d = new DetalleVD();
        d.idProducto = idProducto;
        d.cantidad = new BigDecimal(cantidad);
        d.precio = new BigDecimal(precio);
        return d;
    }

    @Test
    public void transferRecalculationMovesLinesBetweenTheVoucherWarehousesAndSumsThem() {
        ValeTraspaso v = new ValeTraspaso();
        v.numero = 7;
        v.idBodegaOrigen = 1;
        v.idBodegaDestino = 3;
        v.addDetalle(linea(5, "2", "10.4"));
        v.addDetalle(linea(6, "1", "0.3"));
        v.addDetalle(linea(5, "1", "1"));
        // recalculate stamps every line with its item number, the voucher number, the origin
        // warehouse as idBodega and the destination in idBodegaDestinoTraspaso.
        v.recalculate();
        DetalleVD d = (DetalleVD) v.detalles.get(1);
        assertEquals(2, d.nItem);
        assertEquals(7, d.nDoc);
        assertEquals(1, d.idBodega);
        assertEquals(3, d.idBodegaDestinoTraspaso);
        // The line totals 2 × 10.4 = 20.8, 0.3 and 1 give montoNEX the whole value 22.
        assertEquals(22, v.montoNEX);
        assertEquals(Arrays.asList(5, 6), v.productIds());
        // Product 5 appears twice but is listed once; entries holds the origin warehouse and then
        // the destination.
        assertEquals(Arrays.asList(1, 3), v.entries());
    }

    @Test
    public void receptionGuideKilosAreUnitWeightTimesEachQuantity() {
        ReceptionGuide g = new ReceptionGuide();
        ReceptionGuideDetail a = new ReceptionGuideDetail();
        a.idProducto = 4;
        a.kilosU = new BigDecimal("0.5");
        a.cantidadOrig = new BigDecimal(10);
        a.cantidadEnReproceso = new BigDecimal(2);
        a.cantidadSaldo = new BigDecimal(6);
        ReceptionGuideDetail b = new ReceptionGuideDetail();
        b.idProducto = 8;
        b.kilosU = new BigDecimal(2);
        b.cantidadOrig = new BigDecimal(3);
        g.detalles.add(a);
        g.detalles.add(b);
        // Traced: line a's balance is 0.5 × 6 = 3 kilos. Original kilos are 0.5 × 10 + 2 × 3 = 11.
        // Line b sets no reprocess or balance quantity and adds nothing, so reprocess is 0.5 × 2 =
        // 1 and the balance is 3.
        g.recalcKilos();
        assertEquals(0, new BigDecimal(3).compareTo(a.kilosTotalSaldo));
        assertEquals(0, new BigDecimal(11).compareTo(g.kilosOrig));
        assertEquals(0, BigDecimal.ONE.compareTo(g.kilosEnReproceso));
        assertEquals(0, new BigDecimal(3).compareTo(g.kilosSaldo));
        assertEquals(true, g.containsProduct(8));
        // resetKilos zeroes both the guide's totals and each line's unit weight.
        g.resetKilos();
        assertEquals(0, BigDecimal.ZERO.compareTo(g.kilosOrig));
        assertEquals(0, BigDecimal.ZERO.compareTo(b.kilosU));
    }

    @Test
    public void responseDetailsAreNumberedUnderTheResponse() {
        ResponseEnvelope r = new ResponseEnvelope();
        r.id = 12;
        DetalleRespEnviosData e1 = new DetalleRespEnviosData();
        DetalleRespEnviosData e2 = new DetalleRespEnviosData();
        e2.documentos.add(new DocumentStatus());
        e2.documentos.add(new DocumentStatus());
        r.details.add(e1);
        r.details.add(e2);
        // assignDetails gives each child its position and the response id, and each document the
        // parent's nItem plus its own nSubItem; e1, which has no documents, is simply numbered 1.
        r.assignDetails();
        DocumentStatus d = (DocumentStatus) e2.documentos.get(1);
        assertEquals(2, e2.nItem);
        assertEquals(12, e2.idRespuesta);
        assertEquals(12, d.idRespuesta);
        assertEquals(2, d.nItem);
        assertEquals(2, d.nSubItem);
    }

    /**
     * Overload for warehouse-bound lines: the price is fixed at 1 and the warehouse is set, unlike
     * the transfer lines above.
     */
    private static DetalleVD linea(int idProducto, int idBodega, String cantidad) {
        DetalleVD d = linea(idProducto, cantidad, "1");
        d.idBodega = idBodega;
        return d;
    }

    @Test
    public void stockVouchersHandTheRecalculationWarehouseIdsAndNumberTheirLines() {
        EntradaNote e = new EntradaNote();
        e.numero = 4;
        e.addDetalle(linea(5, 1, "3"));
        e.addDetalle(linea(6, 2, "1"));
        e.addDetalle(linea(5, 2, "2"));
        // prepareNew numbers the lines under note number 4; line index 2 becomes item 3.
        e.prepareNew();
        DetalleVD d = e.detalles.get(2);
        assertEquals(4, d.nDoc);
        assertEquals(3, d.nItem);
        // entriesFor lists the warehouses where a product appears, each once: product 5 is in 1
        // and 2. getItems lists the distinct products.
        assertEquals(Arrays.asList(1, 2), e.entriesFor(5));
        assertEquals(Arrays.asList(5, 6), e.getItems());
        assertEquals(2, e.detailsForProduct(5).size());

        LotStockDocument s = new LotStockDocument();
        s.numero = 9;
        s.addDetalle(linea(6, 2, "1"));
        s.addDetalle(linea(6, 2, "4"));
        s.prepare();
        assertEquals(9, s.detalles.get(1).nDoc);
        assertEquals(2, s.detalles.get(1).nItem);
        // Two lines of product 6 in warehouse 2 yield that warehouse only once.
        assertEquals(Arrays.asList(2), s.entriesFor(6));
        assertEquals(Arrays.asList(6), s.getItems());

        ValeTraspaso t = new ValeTraspaso();
        t.idBodegaOrigen = 1;
        t.idBodegaDestino = 3;
        t.addDetalle(linea(5, "2", "1"));
        t.recalculate();
        // On a transfer voucher, getProducts returns the origin and destination ids 1 and 3.
        assertEquals(Arrays.asList(1, 3), t.getProducts());
    }
}
