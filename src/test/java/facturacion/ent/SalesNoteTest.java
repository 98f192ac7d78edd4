/*
 * Checks that SalesNote.recalculateTotals stamps each line with the note's number, its type and
 * its item position, and sums the net.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class SalesNoteTest {

    @Test
    public void totalsPutEveryLineUnderTheNotesNumberAndTypeInItemOrder() {
        SalesNote n = new SalesNote();
        n.number = 42;
        n.type = DocumentType.NOTA_VENTA;
        n.totals.ivaPercent = new BigDecimal("19");
        for (String precio : new String[] {"1000", "500"}) {
            DetalleDocumento d = new DetalleDocumento();
            d.cantidad = new BigDecimal("2");
            d.precio = new BigDecimal(precio);
            n.details.add(d);
        }
        // The lines carry no numbering until this call; recalculateTotals sets nDoc, tipoDoc and
        // nItem itself.
        n.recalculateTotals();
        for (int i = 0; i < 2; i++) {
            // detail takes a 1-based item number, which matches the nItem stamped on each line in
            // list order.
            DetalleDocumento d = n.detail(i + 1);
            assertEquals(42, d.nDoc);
            assertEquals(DocumentType.NOTA_VENTA, d.tipoDoc);
            assertEquals(i + 1, d.nItem);
        }
        // Net is 2 × 1000 + 2 × 500 = 3000.
        assertEquals(0, new BigDecimal("3000").compareTo(n.totals.net));
    }
}
