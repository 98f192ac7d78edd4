package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProductCostEntry implements Serializable {

    public int idProducto;
    public int idVale;
    public int nItem;
    public int productId;
    public BigDecimal quantity;
    public BigDecimal stock;
    public int voucherOrder;
}
