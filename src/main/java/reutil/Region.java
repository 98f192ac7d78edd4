/*
 * A Region row as public fields, and validate is its only logic.
 */
package reutil;

import java.io.Serializable;
import java.util.Objects;

/** A region (table Region). */
public class Region implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public int numero;
    public String nombre;
    public int inactiva;

    /** Replaces a null name by an empty one. */
    public void validate() {
        // Objects.toString returns the default for null, so a null nombre becomes "" and any other
        // value is kept.
        nombre = Objects.toString(nombre, "");
    }
}
