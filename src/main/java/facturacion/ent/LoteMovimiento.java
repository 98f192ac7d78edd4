/*
 * A lot quantity on a document line, with static helpers that compare two sets of such entries.
 * The comparison uses only loteId and quantity; cantidad, the document and item numbers and the
 * dates are ignored.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;

public class LoteMovimiento implements Serializable {
    private static final long serialVersionUID = 1L;

    public BigDecimal cantidad;
    public long docNumber;
    public DateValue fechaV;
    public int idLoteV;
    public int itemNumber;
    public int loteId;
    public long nDoc;
    public int nItem;
    public BigDecimal quantity;

    /** True when both hold the same lots with the same quantities, in any order. */
    public static boolean sameLots(Vector a, Vector b) {
        // The size check covers repeats that the id comparison misses: [lot 4 qty 2, lot 4 qty 2]
        // against [lot 4 qty 2] yields no unmatched id but differs in size, so the result is
        // false.
        return a.size() == b.size() && unmatchedIndexes(a, b).isEmpty();
    }

    /**
     * The lot ids whose quantity is not the same in both sets: lots of either set missing from
     * the other or held with another quantity, each once.
     */
    public static Vector unmatchedIndexes(Vector a, Vector b) {
        Vector ids = new Vector();
        unmatched(a, b, ids);
        // The second pass, with the sets swapped, adds lots that exist only in b; the first pass
        // finds those only in a or with another quantity.
        unmatched(b, a, ids);
        return ids;
    }

    private static void unmatched(Vector a, Vector b, Vector ids) {
        for (int i = 0; i < a.size(); i++) {
            LoteMovimiento l = (LoteMovimiento) a.get(i);
            boolean found = false;
            for (int j = 0; j < b.size() && !found; j++) {
                LoteMovimiento o = (LoteMovimiento) b.get(j);
                // A null quantity on either side never matches, so such a lot is always reported;
                // compareTo ignores scale, so 2.0 and 2.00 match.
                found = o.loteId == l.loteId && o.quantity != null && l.quantity != null && o.quantity.compareTo(l.quantity) == 0;
            }
            // The contains check keeps each lot id once, even when several of its entries fail to
            // match in either pass.
            if (!found && !ids.contains(l.loteId)) ids.add(l.loteId);
        }
    }
}
