/*
 * Serializable holder of the same six fields as OtherCurrencyDetail; it declares no
 * serialVersionUID, so Java computes one from the class.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class OtraMonedaDetalle implements Serializable {

    public String codigo;
    public BigDecimal factorConv;
    public BigDecimal porcDescuento;
    public BigDecimal porcRecargo;
    public BigDecimal precio;
    public BigDecimal precioTotal;
}
