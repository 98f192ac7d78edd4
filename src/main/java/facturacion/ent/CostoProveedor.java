/*
 * Holds a supplier's price and cost figures with their discount percentages, and applies those
 * discounts in place.
 */
package facturacion.ent;

import java.math.RoundingMode;
import java.io.Serializable;
import java.math.BigDecimal;

public class CostoProveedor implements Serializable {
    public BigDecimal precio;
    public BigDecimal porcDescuento;
    public BigDecimal precioBruto;
    public BigDecimal precioNEX;
    public BigDecimal porcDescuentoExtra;
    public BigDecimal costoNEX;

    /** The price less its extra discount percentage, when it has one. */
    public void ajustar() {
        // The field is overwritten, so calling ajustar twice takes the discount off twice.
        if (precio != null && porcDescuentoExtra != null && porcDescuentoExtra.signum() != 0) {
            precio = descontar(precio, porcDescuentoExtra);
        }
    }

    /** The cost less the supplier's discount percentage, when it has one. */
    public void recalcular() {
        if (costoNEX != null && porcDescuento != null && porcDescuento.signum() != 0) {
            costoNEX = descontar(costoNEX, porcDescuento);
        }
    }

    /**
     * Takes porc percent off valor, rounded half-up to DocumentType.DECIMALES_COSTO places. For
     * example, 200 with porc 15 gives 200 × 85 / 100 = 170.
     */
    private static BigDecimal descontar(BigDecimal valor, BigDecimal porc) {
        return valor.multiply(BigDecimal.valueOf(100).subtract(porc))
            .divide(BigDecimal.valueOf(100), DocumentType.DECIMALES_COSTO, RoundingMode.HALF_UP);
    }
}
