/*
 * Holds a named record with an id, an inactivo flag, idProductoES and cantidadProductoESxM2.
 * normalize trims nombre and turns a null into an empty string.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class Sustrato implements Serializable {

    public BigDecimal cantidadProductoESxM2;
    public int id;
    public int idProductoES;
    public int inactivo;
    public String nombre;

    public void normalize() {
        nombre = nombre == null ? "" : nombre.trim();
    }
}
