/*
 * A serializable row of a special status as public fields, and normalize tidies the two names.
 */
package reutil;

import java.io.Serializable;

/** A special status a quote or sale note may be given (EstadoEspCot and alike). */
public class SpecialStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String nombre;
    public String nombreCorto;
    public int porDef;
    public int inactivo;

    /** Names without surrounding blanks; a missing name is empty. */
    public void normalize() {
        // For example "  Nula " becomes "Nula" and null becomes "", so later code can call String
        // methods without null checks.
        nombre = nombre == null ? "" : nombre.trim();
        nombreCorto = nombreCorto == null ? "" : nombreCorto.trim();
    }
}
