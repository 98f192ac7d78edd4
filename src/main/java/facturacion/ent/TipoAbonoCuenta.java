/*
 * Serializable record of id, inactivo and nombre; normalize makes nombre non-null and trimmed.
 */
package facturacion.ent;

import java.io.Serializable;

public class TipoAbonoCuenta implements Serializable {

    public int id;
    public int inactivo;
    public String nombre;

    public void normalize() {
        nombre = nombre == null ? "" : nombre.trim();
    }
}
