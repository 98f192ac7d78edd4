/*
 * Empty serializable class: it has no fields and no methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class ConfigMoneda implements Serializable {
}
