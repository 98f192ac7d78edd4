/*
 * Declares an empty serializable type that holds no state or behaviour.
 */
package facturacion.ent;

import java.io.Serializable;

public class DocumentContext implements Serializable {
}
