/*
 * One branch's share of an expense: the branch id and its amount.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class GastoSucursal implements Serializable {
    private static final long serialVersionUID = 1L;

    public int idSucursal;
    public BigDecimal monto;
}
