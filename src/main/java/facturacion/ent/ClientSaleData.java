/*
 * Serializable class with an empty body: no fields and no behavior.
 */
package facturacion.ent;

import java.io.Serializable;

public class ClientSaleData implements Serializable {
}
