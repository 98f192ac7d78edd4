/*
 * Declares no fields or methods; an instance holds nothing beyond its type.
 */
package facturacion.ent;

import java.io.Serializable;

public class ProductDetail implements Serializable {

}
