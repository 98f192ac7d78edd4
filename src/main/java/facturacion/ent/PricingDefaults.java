/*
 * A serializable type that carries no data and no behaviour.
 */
package facturacion.ent;

import java.io.Serializable;

public class PricingDefaults implements Serializable {

}
