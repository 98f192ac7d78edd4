/*
 * A named group holding a list of bodega ids, empty at creation.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class BodegaInternet implements Serializable {
    public int id;
    public String nombre;
    public Vector idsBodegas = new Vector();
}
