/*
 * Serializable stock quantity of a product in a warehouse for a sub-item, held under both Spanish
 * and English field names.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DetalleStock implements Serializable {
    public int nSubItem;
    public BigDecimal cantidad;
    public int idProducto;
    public int idBodega;
    public int subItem;
    public BigDecimal quantity;
    public int productId;
    public int warehouseId;
}
