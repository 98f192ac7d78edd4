/*
 * Holds an area that belongs to a client. validate turns a null nombre into an empty string and
 * trims it, then rejects a blank name before it checks for a zero idCliente.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class ClientArea implements Serializable {
    public int id;
    public String nombre;
    public int idCliente;
    public int inactiva;

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE del área.");
        if (idCliente == 0) throw new AppException("Debe indicar el CLIENTE del área.");
    }
}
