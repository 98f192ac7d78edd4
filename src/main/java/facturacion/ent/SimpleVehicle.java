/*
 * Serializable vehicle record with a model, a plate and an inactive flag.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class SimpleVehicle implements Serializable {

    public int id;
    public int inactivo;
    public String modelo;
    public String patente;

    public void validate() throws AppException {
    }
}
