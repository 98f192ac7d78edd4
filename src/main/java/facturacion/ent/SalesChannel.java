/*
 * Serializable sales channel with default document settings, an inactive flag and notes; validate
 * rejects a null or blank name with an AppException.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class SalesChannel implements Serializable {

    public int defaultBoleta;
    public int defaultFactura;
    public int id;
    public int inactive;
    public String name;
    public String obs;

    public void validate() throws AppException {
        if (name == null || name.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
    }
}
