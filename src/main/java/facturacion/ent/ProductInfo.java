/*
 * A plain holder for a product's id, code and description.
 */
package facturacion.ent;

import java.io.Serializable;

public class ProductInfo implements Serializable {

    public String code;
    public String description;
    public int id;
}
