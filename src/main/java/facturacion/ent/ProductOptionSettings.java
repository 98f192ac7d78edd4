/*
 * A Serializable class with no members, so its instances carry no settings.
 */
package facturacion.ent;

import java.io.Serializable;

public class ProductOptionSettings implements Serializable {

}
