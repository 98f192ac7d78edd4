/*
 * Serializable class with no fields and no methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class ContractItem implements Serializable {
}
