/*
 * An electronic document type record; normalize replaces null texts with empty strings and trims
 * the others.
 */
package facturacion.ent;

import java.io.Serializable;

public class ElectronicDocType implements Serializable {
    private static final long serialVersionUID = 1L;

    public String code;
    public int id;
    public int inactive;
    public String name;
    public String obs;

    public void normalize() {
        code = code == null ? "" : code.trim();
        name = name == null ? "" : name.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
