/*
 * Serializable pair of a weighting factor and a minimum quantity; data only.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DetallePonderamiento implements Serializable {
    public BigDecimal factor;
    public BigDecimal cantidadMin;
}
