/*
 * Serializable record that holds nothing but a long id.
 */
package facturacion.ent;

import java.io.Serializable;

public class CondicionPago implements Serializable {
    public long id;
}
