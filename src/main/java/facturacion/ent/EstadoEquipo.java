/*
 * Names one equipment state with an inactivo flag; validar turns a null nombre into an empty
 * string.
 */
package facturacion.ent;

import java.io.Serializable;

public class EstadoEquipo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int inactivo;
    public String nombre;

    public void validar() {
        if (nombre == null) nombre = "";
    }
}
