/*
 * Holds a press. prepare turns a null name into an empty string and trims it.
 */
package facturacion.ent;

import java.io.Serializable;

public class Press implements Serializable {

    public int id;
    public int inactive;
    public String name;

    public void prepare() {
        name = name == null ? "" : name.trim();
    }
}
