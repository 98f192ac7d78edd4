/*
 * A category record with an id, an idCategoria and a name that validate trims and requires.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Category implements Serializable {
    public int idCategoria;
    public String nombre;
    public int id;

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE.");
    }
}
