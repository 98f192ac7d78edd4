/*
 * Serializable dated log entry for an equipment item; validate requires a date and turns a null
 * note into an empty trimmed string.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import reutil.DateValue;

public class DetalleEquipo implements Serializable {
    public int idEquipoC;
    public int nItem;
    public DateValue fecha;
    public String obs;
    public int idEstado;
    public int idIngreso;

    public void validate() throws AppException {
        // The date is checked before obs is normalized, so when the check fails obs keeps its raw
        // value.
        if (fecha == null) throw new AppException("Debe indicar la FECHA del registro.");
        obs = obs == null ? "" : obs.trim();
    }
}
