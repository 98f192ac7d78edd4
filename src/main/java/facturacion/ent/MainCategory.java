/*
 * Serializable holder of a single public text field, nombre, with no behaviour of its own.
 */
package facturacion.ent;

import java.io.Serializable;

public class MainCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public String nombre;
}
