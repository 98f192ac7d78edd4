/*
 * A named formula with an inactiva flag and a raw list of detail lines; validate turns a null
 * nombre into an empty string.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class FormulaAvd implements Serializable {
    private static final long serialVersionUID = 1L;

    public Vector detalles = new Vector<>();
    public int id;
    public int inactiva;
    public String nombre;

    public void validate() {
        if (nombre == null) nombre = "";
    }
}
