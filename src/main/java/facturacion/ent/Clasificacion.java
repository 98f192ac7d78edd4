/*
 * A classification record whose normalize trims the name and turns null into an empty string.
 */
package facturacion.ent;

import java.io.Serializable;

public class Clasificacion implements Serializable {
    public int id;
    public String nombre;
    public int segunMarcas;
    public int inactiva;

    public void normalize() {
        nombre = nombre == null ? "" : nombre.trim();
    }
}
