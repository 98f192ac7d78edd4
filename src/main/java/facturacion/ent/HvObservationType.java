/*
 * Serializable type with an id, a name, a description, an int character and an int inactive.
 */
package facturacion.ent;

import java.io.Serializable;

public class HvObservationType implements Serializable {
    private static final long serialVersionUID = 1L;

    public int character;
    public String description;
    public int id;
    public int inactive;
    public String name;

    /**
     * Both texts end up non-null and trimmed; the int fields are left as they are.
     */
    public void normalize() {
        description = description == null ? "" : description.trim();
        name = name == null ? "" : name.trim();
    }
}
