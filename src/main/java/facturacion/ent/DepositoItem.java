/*
 * Holds one origin account of a deposit and the amount taken from it.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DepositoItem implements Serializable {
    public int nItem;
    public int idDeposito;
    public int idCuenta;
    public BigDecimal monto;
}
