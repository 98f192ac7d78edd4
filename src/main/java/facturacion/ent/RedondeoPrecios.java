/*
 * Rounds prices by a table of RedondeoPrecios rows, each pairing a lower price bound with a
 * whole-number step; redondear picks one row and snaps the price to a multiple of its step.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

public class RedondeoPrecios implements Serializable {

    public int id;
    public int intervalo;
    public BigDecimal montoMin;

    /**
     * Rounds a price to the nearest multiple of the interval of the last row, in ascending
     * montoMin order, whose montoMin is not above the price. Without such a row, or with an
     * interval of 0 or less, the price is returned as it is.
     */
    public static BigDecimal redondear(BigDecimal precio, Vector redondeos) {
        if (precio == null || redondeos == null) {
            return precio;
        }
        RedondeoPrecios regla = null;
        // The scan keeps overwriting regla, so the winner is the last qualifying row in Vector
        // order; with rows (0, 10) and (1000, 50), a price of 1234 picks step 50.
        for (int i = 0; i < redondeos.size(); i++) {
            RedondeoPrecios r = (RedondeoPrecios) redondeos.get(i);
            if (r.montoMin != null && r.montoMin.compareTo(precio) <= 0) {
                regla = r;
            }
        }
        if (regla == null || regla.intervalo <= 0) {
            return precio;
        }
        BigDecimal intervalo = new BigDecimal(regla.intervalo);
        // Scale 0 with HALF_UP gives a whole quotient: 1234/50 = 24.68 → 25 → 1250, 1225/50 = 24.5
        // → 25 → 1250, and 1224/50 = 24.48 → 24 → 1200.
        return precio.divide(intervalo, 0, RoundingMode.HALF_UP).multiply(intervalo);
    }

    public static BigDecimal round(BigDecimal precio, Vector redondeos) {
        return redondear(precio, redondeos);
    }
}
