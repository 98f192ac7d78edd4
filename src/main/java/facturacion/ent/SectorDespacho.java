/*
 * Serializable named sector with a description; validate requires both and checks the name first,
 * so a record missing both reports only the name.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class SectorDespacho implements Serializable {

    public String descripcion;
    public int id;
    public String nombre;

    public void validate() throws AppException {
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
        if (descripcion == null || descripcion.trim().length() == 0) {
            throw new AppException("Debe ingresar la descripción.");
        }
    }
}
