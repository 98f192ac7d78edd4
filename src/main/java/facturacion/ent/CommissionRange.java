/*
 * One range of rule idRegla: the limit porcDescuentoHasta and its porcComision.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class CommissionRange implements Serializable {
    public int idRegla;
    public BigDecimal porcDescuentoHasta;
    public BigDecimal porcComision;
}
