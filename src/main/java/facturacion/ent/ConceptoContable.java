/*
 * Holds a named concept. validar turns a null nombre into an empty string, trims it and rejects it
 * if nothing remains.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class ConceptoContable implements Serializable {
    public int id;
    public String nombre;
    public int inactivo;

    public void validar() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE.");
    }
}
