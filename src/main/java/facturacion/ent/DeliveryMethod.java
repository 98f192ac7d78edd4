/*
 * Holds a delivery method's code and description; validate trims both and requires a description.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class DeliveryMethod implements Serializable {
    public int id;
    public String codigo;
    public String descripcion;
    public int inactiva;

    public void validate() throws AppException {
        codigo = codigo == null ? "" : codigo.trim();
        descripcion = descripcion == null ? "" : descripcion.trim();
        // The code may stay empty; only the description is required.
        if (descripcion.length() == 0) throw new AppException("Debe indicar la DESCRIPCIÓN.");
    }
}
