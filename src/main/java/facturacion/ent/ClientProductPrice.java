/*
 * Serializable class with no fields or methods, so it carries no state.
 */
package facturacion.ent;

import java.io.Serializable;

public class ClientProductPrice implements Serializable {
}
