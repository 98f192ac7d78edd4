/*
 * Serializable record of a named entry with an id, a type id idTipo and an int inactiva.
 */
package facturacion.ent;

import java.io.Serializable;

public class Herramienta implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int idTipo;
    public int inactiva;
    public String nombre;

    /**
     * Turns null into an empty string and also trims, so " Taladro " becomes "Taladro".
     */
    public void normalize() {
        nombre = nombre == null ? "" : nombre.trim();
    }
}
