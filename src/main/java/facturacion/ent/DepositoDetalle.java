/*
 * Holds one received payment inside a deposit, numbered under the deposit, with a flag, reason,
 * date and note for its return.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class DepositoDetalle implements Serializable {
    public int idDeposito;
    public int nItem;
    public int idPago;
    public BigDecimal monto;
    public int devuelto;
    public int motivoDev;
    public DateValue fechaDev;
    public String obs;
}
