/*
 * Serializable entry with a code, a name and an inactive flag; normalize trims the code and the
 * name, turning null into empty.
 */
package facturacion.ent;

import java.io.Serializable;

public class SeguroVenta implements Serializable {

    public String codigo;
    public int id;
    public int inactivo;
    public String nombre;

    public void normalize() {
        codigo = codigo == null ? "" : codigo.trim();
        nombre = nombre == null ? "" : nombre.trim();
    }
}
