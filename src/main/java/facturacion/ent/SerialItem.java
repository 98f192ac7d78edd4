/*
 * Serializable pair of code texts; limpiar trims both, turning null into empty.
 */
package facturacion.ent;

import java.io.Serializable;

public class SerialItem implements Serializable {

    public String code;
    public String codigo;

    public void limpiar() {
        code = code == null ? "" : code.trim();
        codigo = codigo == null ? "" : codigo.trim();
    }
}
