/*
 * Serializable record of a currency code with its conversion factor, discount and surcharge
 * percentages, price and total, held as public fields with no logic.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class OtherCurrencyDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codigo;
    public BigDecimal factorConv;
    public BigDecimal porcDescuento;
    public BigDecimal porcRecargo;
    public BigDecimal precio;
    public BigDecimal precioTotal;
}
