/*
 * Plain serializable comuna record; validar only turns a null nombre into an empty string and
 * leaves id and idCiudad as they are.
 */
package reutil;

import java.io.Serializable;
import java.util.Objects;

/** A comuna (table Comuna) and the city it belongs to. */
public class PartyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String nombre;
    public int idCiudad;

    /** Replaces a null name by an empty one. */
    public void validar() {
        nombre = Objects.toString(nombre, "");
    }
}
