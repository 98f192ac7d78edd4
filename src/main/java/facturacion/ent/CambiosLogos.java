/*
 * Pending logo changes: strings to delete and new entries to add, both empty lists at creation.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class CambiosLogos implements Serializable {
    public Vector<String> borrar = new Vector<>();
    public Vector nuevos = new Vector();
}
