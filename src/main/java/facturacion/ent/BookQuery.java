/*
 * A serializable class with no fields or methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class BookQuery implements Serializable {
}
