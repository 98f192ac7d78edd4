/*
 * Serializable record of code, description, id and porDefecto; normalize turns null text into
 * empty strings and trims the rest.
 */
package facturacion.ent;

import java.io.Serializable;

public class TerminoPago implements Serializable {

    public String codigo;
    public String descripcion;
    public int id;
    public int porDefecto;

    public void normalize() {
        codigo = codigo == null ? "" : codigo.trim();
        descripcion = descripcion == null ? "" : descripcion.trim();
    }
}
