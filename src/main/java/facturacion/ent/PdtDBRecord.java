/*
 * Holds a product id paired with a BigDecimal quantity, with no logic.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class PdtDBRecord implements Serializable {

    public int productId;
    public BigDecimal quantity;
}
