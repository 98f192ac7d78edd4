/*
 * Holds an expense type's name, notes and inactive flag; normalize trims both strings and turns
 * null into an empty string.
 */
package facturacion.ent;

import java.io.Serializable;

public class ExpenseType implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int inactive;
    public String name;
    public String obs;

    public void normalize() {
        name = name == null ? "" : name.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
