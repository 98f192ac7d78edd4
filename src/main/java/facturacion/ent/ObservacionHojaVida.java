/*
 * Serializable record of one observation: its id, employee and type ids, a DateValue date and the
 * text.
 */
package facturacion.ent;

import java.io.Serializable;

import reutil.DateValue;

public class ObservacionHojaVida implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int idEmpleado;
    public int idTipo;
    public DateValue fecha;
    public String obs;
}
