/*
 * Holds contact texts plus idProveedor and inactivo. validate trims all seven texts, with null
 * becoming empty, and requires only nombre.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class ContactoProveedor implements Serializable {
    public int id;
    public String rut;
    public String nombre;
    public int idProveedor;
    public String email;
    public String fono;
    public String celular;
    public String cargo;
    public String obs;
    public int inactivo;

    public void validate() throws AppException {
        rut = rut == null ? "" : rut.trim();
        nombre = nombre == null ? "" : nombre.trim();
        email = email == null ? "" : email.trim();
        fono = fono == null ? "" : fono.trim();
        celular = celular == null ? "" : celular.trim();
        cargo = cargo == null ? "" : cargo.trim();
        obs = obs == null ? "" : obs.trim();
        // idProveedor is never checked, so a contact with zero passes. A name made only of spaces
        // fails because trimming runs first.
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE del contacto.");
    }
}
