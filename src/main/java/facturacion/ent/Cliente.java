/*
 * Serializable record of a client's id, credito and idCondicionPago, with no methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class Cliente implements Serializable {
    public int id;
    public long credito;
    public long idCondicionPago;
}
