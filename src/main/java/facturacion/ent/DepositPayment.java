/*
 * Pairs a received payment's id with the amount of it included in a deposit.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DepositPayment implements Serializable {
    public int paymentId;
    public BigDecimal amount;
}
