/*
 * Serializable week between fechaIni and fechaFin with an open or closed state; ABIERTA and
 * ESTADO_ABIERTO are both 0, and normalize trims obs.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class Semana implements Serializable {
    public static final int ABIERTA = 0;
    public static final int ESTADO_ABIERTO = 0;
    public static final int ESTADO_CERRADO = 1;

    public int estado;
    public DateValue fechaFin;
    public DateValue fechaIni;
    public int id;
    public String obs;

    public void normalize() {
        obs = obs == null ? "" : obs.trim();
    }
}
