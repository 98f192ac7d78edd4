/*
 * Serializable record of a model's id, its brandId, an inactive value and a name; validate turns a
 * null name into an empty string.
 */
package facturacion.ent;

import java.io.Serializable;

public class Model implements Serializable {
    private static final long serialVersionUID = 1L;

    public int brandId;
    public int id;
    public int inactive;
    public String name;

    public void validate() {
        if (name == null) name = "";
    }
}
