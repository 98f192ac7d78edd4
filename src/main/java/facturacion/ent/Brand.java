/*
 * A record with a short name and a description; validate trims both, makes them non-null and
 * requires both.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Brand implements Serializable {
    /** The unit's name (its short name, Unidad.nombreCorto), as products store it. */
    public String nombre = "";
    public int id;
    public String description;

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        description = description == null ? "" : description.trim();
        // The name is checked first, so a record missing both fields reports only the name.
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE CORTO.");
        if (description.length() == 0) throw new AppException("Debe indicar la DESCRIPCIÓN.");
    }
}
