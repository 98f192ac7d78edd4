/*
 * Empty serializable class that declares no fields and no methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class ConfigCompraSimple implements Serializable {
}
