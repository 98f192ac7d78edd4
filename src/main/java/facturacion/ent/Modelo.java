/*
 * Serializable holder of a single public int field, idMarca, with no behaviour.
 */
package facturacion.ent;

import java.io.Serializable;

public class Modelo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int idMarca;
}
