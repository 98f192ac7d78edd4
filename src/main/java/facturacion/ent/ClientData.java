/*
 * Empty serializable class: it declares no fields and no methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class ClientData implements Serializable {
}
