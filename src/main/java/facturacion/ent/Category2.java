/*
 * A record with an id, an idClasificacion, a name and a subcategory list left null at creation;
 * validate trims the name and requires it.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Category2 implements Serializable {
    public int idClasificacion;
    public int id;
    public String nombre;
    public java.util.Vector subcategorias;

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE.");
    }
}
