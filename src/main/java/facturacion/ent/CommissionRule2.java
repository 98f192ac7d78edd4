/*
 * Holds a commission rule with typed CommissionRange2 entries keyed by margin floor. normalize
 * trims nombre and obs and never rejects anything.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class CommissionRule2 implements Serializable {
    public int id;
    public String nombre;
    public String obs;
    public int inactiva;
    public Vector<CommissionRange2> rangos = new Vector<>();

    /**
     * The commission of the range with the highest margin floor that porcMargen reaches; zero
     * when the margin is below every range.
     */
    public BigDecimal calcularComision(BigDecimal porcMargen) {
        CommissionRange2 mejor = null;
        for (CommissionRange2 r : rangos) {
            // Take floors of 0, 15 and 30: a margin of 20 reaches 0 and 15, and 15 wins, while -5
            // reaches none and gives zero. When floors are equal, the first one listed is kept.
            if (porcMargen.compareTo(r.porcMargenDesde) >= 0
                    && (mejor == null || r.porcMargenDesde.compareTo(mejor.porcMargenDesde) > 0)) {
                mejor = r;
            }
        }
        return mejor == null ? BigDecimal.ZERO : mejor.porcComision;
    }

    public void normalize() {
        nombre = nombre == null ? "" : nombre.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
