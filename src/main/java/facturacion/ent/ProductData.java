/*
 * A Serializable class with no fields or methods, so its instances carry no state.
 */
package facturacion.ent;

import java.io.Serializable;

public class ProductData implements Serializable {

}
