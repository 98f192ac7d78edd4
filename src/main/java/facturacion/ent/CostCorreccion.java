/*
 * Declares an empty serializable type with no fields or methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class CostCorreccion implements Serializable {
}
