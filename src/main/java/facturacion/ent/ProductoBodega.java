/*
 * Product.addStock and getStock match these entries on bodegaId and use stock; they read none of
 * the other id and quantity fields.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProductoBodega implements Serializable {

    public int bodegaId;
    public int idBodega;
    public int idProducto;
    public int productId;
    public BigDecimal quantity;
    public BigDecimal stock;
    public int warehouseId;
}
