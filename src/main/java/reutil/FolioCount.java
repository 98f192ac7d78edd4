/*
 * A serializable pair of a document type and a count, with two helpers over a Vector of such
 * pairs. Every element must be a FolioCount, or the casts throw.
 */
package reutil;

import java.io.Serializable;
import java.util.Vector;

/** A number of folios for one document type. */
public class FolioCount implements Serializable {

    private static final long serialVersionUID = 1L;

    public int tipo;
    public int cantidad;

    public FolioCount(int tipo, int cantidad) {
        this.tipo = tipo;
        this.cantidad = cantidad;
    }

    /** The first entry of the list for that type, or null when there is none. */
    public static FolioCount findByTipo(int tipo, Vector counts) {
        // Returns the first match only, so a later entry with the same type is never seen.
        for (Object o : counts) {
            if (((FolioCount) o).tipo == tipo) {
                return (FolioCount) o;
            }
        }
        return null;
    }

    /** The types of the entries, in list order. */
    public static Vector tipos(Vector counts) {
        // Keeps duplicates and order, so the result has the same size as counts.
        Vector<Integer> tipos = new Vector<Integer>();
        for (Object o : counts) {
            tipos.add(((FolioCount) o).tipo);
        }
        return tipos;
    }
}
