/*
 * Holds a commission rule whose raw rangos vector must contain CommissionRange entries.
 * calcularComision picks one of those entries by discount. validate trims nombre and obs and
 * requires a name.
 */
package facturacion.ent;

import reutil.AppException;
import java.math.BigDecimal;
import java.io.Serializable;
import java.util.Vector;

public class CommissionRule implements Serializable {
    public int id;
    public String nombre;
    public String obs;
    public int inactiva;
    public Vector rangos = new Vector();

    /**
     * The commission of the range with the smallest discount limit that still covers
     * porcDescuento; zero when the discount is above every range.
     */
    public BigDecimal calcularComision(BigDecimal porcDescuento) {
        CommissionRange mejor = null;
        for (int i = 0; i < rangos.size(); i++) {
            CommissionRange r = (CommissionRange) rangos.get(i);
            // Take limits of 5, 10 and 20: a discount of 7 is covered by 10 and 20, and 10 wins,
            // while a discount of 25 matches none and gives zero. When limits are equal, the first
            // one is kept, and compareTo treats 10 and 10.00 as equal.
            if (porcDescuento.compareTo(r.porcDescuentoHasta) <= 0
                    && (mejor == null || r.porcDescuentoHasta.compareTo(mejor.porcDescuentoHasta) < 0)) {
                mejor = r;
            }
        }
        return mejor == null ? BigDecimal.ZERO : mejor.porcComision;
    }

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        obs = obs == null ? "" : obs.trim();
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE de la regla.");
    }
}
