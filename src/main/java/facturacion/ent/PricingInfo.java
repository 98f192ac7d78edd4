/*
 * An empty serializable class with no members at all.
 */
package facturacion.ent;

import java.io.Serializable;

public class PricingInfo implements Serializable {

}
