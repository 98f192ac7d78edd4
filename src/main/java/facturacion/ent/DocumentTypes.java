/*
 * Static lookups of document-type names that pass straight through to DocumentType and hold no
 * state of their own.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class DocumentTypes implements Serializable {
    private static final long serialVersionUID = 1L;


    /** The name of a document type. */
    public static String description(int tipo) {
        return DocumentType.getName(tipo);
    }

    /** The names of the given document types (a Vector of Integer). */
    public static Vector<String> descriptions(Vector tipos) {
        return DocumentType.getNames(tipos);
    }
}
