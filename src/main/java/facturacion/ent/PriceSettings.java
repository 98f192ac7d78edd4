/*
 * Declares a serializable type with no fields or methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class PriceSettings implements Serializable {

}
