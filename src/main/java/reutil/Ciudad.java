/*
 * Holds a city's id, name and region id in public fields; normalize turns a null name into empty
 * text.
 */
package reutil;

import java.io.Serializable;
import java.util.Objects;

/** A city (table Ciudad) and the region it belongs to. */
public class Ciudad implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String nombre;
    public int idRegion;

    /** Replaces a null name by an empty one. */
    public void normalize() {
        nombre = Objects.toString(nombre, "");
    }
}
