/*
 * Holds a client id and a Vector of documentos that starts empty, not null.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class PaymentCombination implements Serializable {

    public Vector documentos = new Vector();
    public int idCliente;
}
