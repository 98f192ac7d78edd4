package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class ProductCostGroup implements Serializable {

    public BigDecimal costo;
    public BigDecimal costoNex;
    public Vector entries = new Vector();
    public int idProducto;
    public int nItem;
    public int productId;
    public String purchaseCost;
    public BigDecimal quantity;
    public BigDecimal stock;
    public Vector vales = new Vector();
}
