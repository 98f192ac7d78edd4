/*
 * Holds a client contact as text fields plus idCliente and inactivo. normalize turns each null
 * text into an empty string and trims the rest, without rejecting anything.
 */
package facturacion.ent;

import java.io.Serializable;

public class ContactoClienteRecord implements Serializable {
    public int id;
    public String rut;
    public String nombre;
    public int idCliente;
    public String email;
    public String fono;
    public String celular;
    public String cargo;
    public String obs;
    public int inactivo;

    /**
     * idCliente may stay zero here, since nothing checks it.
     */
    public void normalize() {
        rut = rut == null ? "" : rut.trim();
        nombre = nombre == null ? "" : nombre.trim();
        email = email == null ? "" : email.trim();
        fono = fono == null ? "" : fono.trim();
        celular = celular == null ? "" : celular.trim();
        cargo = cargo == null ? "" : cargo.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
