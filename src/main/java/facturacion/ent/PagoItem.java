/*
 * Serializable account entry of a payment; Payment.completarMontos may fill in its missing amount.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class PagoItem implements Serializable {

    public int idCuenta;
    public int idPago;
    public BigDecimal monto;
    public int nItem;
}
