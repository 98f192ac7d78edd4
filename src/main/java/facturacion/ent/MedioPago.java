/*
 * Serializable account line of a payment with account and payment ids, item number and amount;
 * Payment.completarMontos may fill a missing amount.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class MedioPago implements Serializable {
    private static final long serialVersionUID = 1L;

    public int idCuenta;
    public int idPago;
    public BigDecimal monto;
    public int nItem;
}
