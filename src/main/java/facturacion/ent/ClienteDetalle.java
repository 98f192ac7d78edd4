/*
 * Bundles a Client and a ContactoCobranza with retiros and futurosContactos, two raw vectors that
 * start empty rather than null.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class ClienteDetalle implements Serializable {
    public Client cliente;
    public ContactoCobranza contactoCobranza;
    public Vector retiros = new Vector();
    public Vector futurosContactos = new Vector();
}
