/*
 * Serializable named route with an inactive flag; validate rejects a null or blank name with an
 * AppException.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class RutaDespacho implements Serializable {

    public int id;
    public int inactiva;
    public String nombre;

    public void validate() throws AppException {
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
    }
}
