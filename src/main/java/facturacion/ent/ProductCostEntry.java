/*
 * One cost entry: a product id, an item number, an idVale and a stock quantity.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProductCostEntry implements Serializable {

    public int idVale;
    public int nItem;
    public int productId;
    public BigDecimal stock;
}
