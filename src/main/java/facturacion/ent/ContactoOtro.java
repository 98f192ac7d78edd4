/*
 * Holds a contact made of text fields plus inactivo. validate normalizes every text first and then
 * requires nombre.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class ContactoOtro implements Serializable {
    public int id;
    public String nombre;
    public String fono1;
    public String fono2;
    public String fax;
    public String celular;
    public String email;
    public String detalles;
    public int inactivo;

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        fono1 = fono1 == null ? "" : fono1.trim();
        fono2 = fono2 == null ? "" : fono2.trim();
        fax = fax == null ? "" : fax.trim();
        celular = celular == null ? "" : celular.trim();
        email = email == null ? "" : email.trim();
        detalles = detalles == null ? "" : detalles.trim();
        // Because trimming comes first, a name made only of spaces fails, and on failure the other
        // six fields are already trimmed and non-null.
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE del contacto.");
    }
}
