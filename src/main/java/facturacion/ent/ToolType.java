/*
 * Serializable record of id, inactive flag and name; normalize makes name non-null and trimmed.
 */
package facturacion.ent;

import java.io.Serializable;

public class ToolType implements Serializable {

    public int id;
    public int inactive;
    public String name;

    public void normalize() {
        name = name == null ? "" : name.trim();
    }
}
