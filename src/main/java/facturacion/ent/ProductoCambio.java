/*
 * Holds a product and supplier id with a code, a NEX cost, a discount amount and percentage, and
 * an observation. codigo and obs start empty, the discounts start at zero, and costoNEX starts
 * null.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.AppException;

public class ProductoCambio implements Serializable {

    public String codigo = "";
    public BigDecimal costoNEX;
    public int idProducto;
    public int idProveedor;
    public BigDecimal montoDescuento = BigDecimal.ZERO;
    public String obs = "";
    public BigDecimal porcDescuento = BigDecimal.ZERO;

    public void validar() throws AppException {
    }

    public void validate() throws AppException {
    }
}
