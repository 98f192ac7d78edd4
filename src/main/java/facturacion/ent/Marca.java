/*
 * Serializable record of an id, an int inactiva value and a name; validate replaces a null name
 * with an empty string.
 */
package facturacion.ent;

import java.io.Serializable;

public class Marca implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int inactiva;
    public String nombre;

    public void validate() {
        if (nombre == null) nombre = "";
    }
}
