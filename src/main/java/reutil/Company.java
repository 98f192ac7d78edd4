/*
 * Holds another company's id, name and RUT in public fields; normalize turns null texts into empty
 * ones.
 */
package reutil;

import java.io.Serializable;
import java.util.Objects;

/** Another company (table OtraEmpresa). */
public class Company implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String rut;

    /** Replaces null texts by empty ones. */
    public void normalize() {
        name = Objects.toString(name, "");
        rut = Objects.toString(rut, "");
    }
}
