/*
 * Pairs a product id with a quantity and a reference object, and offers static helpers over raw
 * Vectors of ProductRef. consolidate builds a fresh list through mergeInto with summing, and
 * expand makes filtered or negated copies. Neither helper changes the caller's entries, though the
 * copies share their reference object. A null quantity is read as zero throughout.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class ProductRef implements Serializable {

    public int productId;
    public BigDecimal quantity;
    public Object reference;

    /** One entry per product, in first-seen order, with the quantities summed. */
    public static Vector consolidate(Vector refs) {
        Vector v = new Vector();
        // Example: entries (7, 2), (9, 1), (7, 3) give (7, 5), (9, 1), and product 7 keeps the
        // first entry's reference.
        mergeInto(v, refs, true);
        return v;
    }

    /**
     * Copies of the entries; with sinCeros entries of zero quantity are left out, with negar the
     * quantities change sign.
     */
    public static Vector expand(Vector refs, boolean sinCeros, boolean negar) {
        Vector v = new Vector();
        for (int i = 0; i < refs.size(); i++) {
            ProductRef r = (ProductRef) refs.get(i);
            BigDecimal q = r.quantity == null ? BigDecimal.ZERO : r.quantity;
            // signum ignores scale, so a quantity of 0.00 is dropped as well.
            if (sinCeros && q.signum() == 0) {
                continue;
            }
            ProductRef c = new ProductRef();
            c.productId = r.productId;
            // With negar, a quantity of 2 becomes -2; a null quantity becomes zero either way.
            c.quantity = negar ? q.negate() : q;
            c.reference = r.reference;
            v.add(c);
        }
        return v;
    }

    /**
     * Merges the source entries into the target: a product already there gets the source
     * quantity added (sumar) or put in place of its own; a new product is appended as a copy.
     */
    public static void mergeInto(Vector destino, Vector origen, boolean sumar) {
        for (int i = 0; i < origen.size(); i++) {
            ProductRef r = (ProductRef) origen.get(i);
            BigDecimal q = r.quantity == null ? BigDecimal.ZERO : r.quantity;
            ProductRef hallado = null;
            // A linear scan that stops at the first match. If the target already holds a product
            // twice, only its first entry is changed.
            for (int j = 0; j < destino.size() && hallado == null; j++) {
                if (((ProductRef) destino.get(j)).productId == r.productId) {
                    hallado = (ProductRef) destino.get(j);
                }
            }
            if (hallado == null) {
                // A copy is stored rather than the source object, so later sums never alter the
                // caller's entries.
                ProductRef c = new ProductRef();
                c.productId = r.productId;
                c.quantity = q;
                c.reference = r.reference;
                destino.add(c);
            } else if (sumar) {
                hallado.quantity = (hallado.quantity == null ? BigDecimal.ZERO : hallado.quantity).add(q);
            } else {
                hallado.quantity = q;
            }
        }
    }
}
