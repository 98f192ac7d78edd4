/*
 * Declares a serializable type with no fields or methods of its own.
 */
package facturacion.ent;

import java.io.Serializable;

public class Document2 implements Serializable {
}
