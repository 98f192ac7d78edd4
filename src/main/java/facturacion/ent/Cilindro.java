/*
 * A cylinder size record whose size normalize keeps non-null and normalized.
 */
package facturacion.ent;

import reutil.Util;
import java.io.Serializable;
import java.math.BigDecimal;

public class Cilindro implements Serializable {
    public int id;
    public BigDecimal medida;
    public int inactivo;

    /** The size is stored without trailing decimal zeros. */
    public void normalize() {
        // A null size becomes zero first, so Util.normalize always receives a value.
        if (medida == null) medida = BigDecimal.ZERO;
        medida = Util.normalize(medida);
    }
}
