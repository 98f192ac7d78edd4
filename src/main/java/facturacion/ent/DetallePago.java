/*
 * Serializable share of a payment applied to a document, with interest starting at zero; copy
 * returns a shallow clone.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DetallePago implements Serializable, Cloneable {
    public int idDoc;
    public BigDecimal monto;
    public int idPago;
    public BigDecimal montoInteres = BigDecimal.ZERO;

    /**
     * The clone shares the BigDecimal values, which are immutable, so reassigning a field of the
     * copy leaves the original unchanged.
     */
    public DetallePago copy() {
        try {
            return (DetallePago) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
