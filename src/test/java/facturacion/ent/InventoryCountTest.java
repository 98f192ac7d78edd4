/*
 * Checks InventoryCount in two roles: its lines are compared as voucher details against a
 * revision, and it reports the warehouse ids its lines touch. The helper line builds an
 * InventoryLine from a product, a warehouse and a quantity string, and both tests add lines before
 * querying the count.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class InventoryCountTest {

    private static InventoryLine line(int producto, int bodega, String cantidad) {
        InventoryLine l = new InventoryLine();
        l.idProducto = producto;
        l.idBodega = bodega;
        // The quantity is parsed from text, so a test can vary its scale, as "7" against "7.000"
        // below.
        l.cantidad = new BigDecimal(cantidad);
        return l;
    }

    /** A revision is compared with the count's lines as voucher lines; an unchanged count is no modification. */
    @Test
    public void revisionSeesUnchangedAndChangedLines() {
        InventoryCount toma = new InventoryCount();
        toma.addLine(line(3, 1, "7"));
        RevisionRecord same = new RevisionRecord();
        // Equal quantities at different scales ("7.000" against "7") still count as the same
        // detail, so sameDetails compares by value and not by BigDecimal.equals.
        same.addDetail(line(3, 1, "7.000").toDetail());
        assertTrue(DetalleVD.sameDetails(same.details, toma.getDetails()));
        RevisionRecord changed = new RevisionRecord();
        changed.addDetail(line(3, 1, "5").toDetail());
        assertFalse(DetalleVD.sameDetails(changed.details, toma.getDetails()));
    }

    /** The stock recalculation takes the warehouses the count moves, as Integer ids, each once. */
    @Test
    public void affectedWarehousesEachOnce() {
        InventoryCount toma = new InventoryCount();
        toma.addLine(line(3, 1, "7"));
        toma.addLine(line(4, 2, "1"));
        toma.addLine(line(5, 1, "2"));
        // The three lines use warehouses 1, 2 and 1; the result holds 1 and 2 once each, in order
        // of first appearance.
        assertEquals(new Vector<Object>(Arrays.asList(1, 2)), toma.getDates());
    }
}
