/*
 * Holds a productId, nItem, costo and stock, plus an entries Vector that starts empty.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class ProductCostGroup implements Serializable {

    public BigDecimal costo;
    public Vector entries = new Vector();
    public int nItem;
    public int productId;
    public BigDecimal stock;
}
