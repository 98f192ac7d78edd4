/*
 * Serializable class with an empty body and no state.
 */
package facturacion.ent;

import java.io.Serializable;

public class ConfigNotaCredito implements Serializable {
}
