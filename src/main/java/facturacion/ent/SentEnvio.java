/*
 * Serializable holder of a Vector of details, which starts empty.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class SentEnvio implements Serializable {

    public Vector details = new Vector();
}
