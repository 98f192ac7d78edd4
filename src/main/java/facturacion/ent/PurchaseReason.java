/*
 * Holds a purchase reason's id, name, note, and inactive and default flags. validate throws
 * AppException when nombre is null or only blanks.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class PurchaseReason implements Serializable {

    public int id;
    public int inactivo;
    public String nombre;
    public String obs;
    public int porDefecto;

    public void validate() throws AppException {
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
    }
}
