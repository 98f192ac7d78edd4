/*
 * Serializable reference that carries only an int id and nothing more.
 */
package facturacion.ent;

import java.io.Serializable;

public class CommissionListRef implements Serializable {
    public int id;
}
