/*
 * Serializable die type with name, inactive flag and exigeNGolpes; normalize turns a null name
 * into a trimmed empty string.
 */
package facturacion.ent;

import java.io.Serializable;

public class DieType implements Serializable {
    public int id;
    public String name;
    public int inactive;
    public int exigeNGolpes;

    public void normalize() {
        name = name == null ? "" : name.trim();
    }
}
