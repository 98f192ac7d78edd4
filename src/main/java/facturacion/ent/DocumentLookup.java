/*
 * Declares a serializable type with no members, so its instances carry no state.
 */
package facturacion.ent;

import java.io.Serializable;

public class DocumentLookup implements Serializable {
}
