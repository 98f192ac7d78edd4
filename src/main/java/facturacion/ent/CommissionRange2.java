/*
 * One range of rule idRC: the floor porcMargenDesde and its porcComision.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class CommissionRange2 implements Serializable {
    public int idRC;
    public BigDecimal porcMargenDesde;
    public BigDecimal porcComision;
}
