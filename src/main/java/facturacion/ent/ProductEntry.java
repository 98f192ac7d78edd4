/*
 * Pairs a product id and description with a reference object and a Vector of stocks.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class ProductEntry implements Serializable {

    public String description;
    public int productId;
    public Object reference;
    public Vector stocks;
}
