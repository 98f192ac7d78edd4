/*
 * Keeps an alias name for another record's id in public fields; validate only checks and throws
 * AppException with a user message on the first missing part.
 */
package reutil;

import java.io.Serializable;

/** Another name for a record: an alias ({@link #nombre}) of the record {@link #idRef}. */
public class Bitacora implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public int idRef;
    public String nombre;

    public Bitacora() {
    }

    public Bitacora(int idRef, String nombre) {
        this.idRef = idRef;
        this.nombre = nombre;
    }

    /** The alias needs a name and the record it names. */
    public void validate() throws AppException {
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe indicar el nombre del alias.");
        }
        // Zero is the int default, so an alias made with the empty constructor fails here until
        // idRef is set.
        if (idRef == 0) {
            throw new AppException("Debe indicar a qué corresponde el alias.");
        }
    }
}
