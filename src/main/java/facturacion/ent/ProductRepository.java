/*
 * Declares no fields or methods; instances only mark the type and hold no data.
 */
package facturacion.ent;

import java.io.Serializable;

public class ProductRepository implements Serializable {

}
