/*
 * Holds one holiday date with an id and notes; validate turns a null obs into an empty string.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class Feriado implements Serializable {
    private static final long serialVersionUID = 1L;

    public DateValue fecha;
    public int id;
    public String obs;

    public void validate() {
        if (obs == null) obs = "";
    }
}
