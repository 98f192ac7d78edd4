/*
 * A named group with an inactivo flag and a list of Integer ids; normalize trims nombre and turns
 * null into an empty string.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class GrupoClientes implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public Vector<Integer> ids = new Vector<>();
    public int inactivo;
    public String nombre;

    public void normalize() {
        nombre = nombre == null ? "" : nombre.trim();
    }
}
