/*
 * Serializable record tying a name to a document number, a document type and an item number.
 */
package facturacion.ent;

import java.io.Serializable;

public class PantoneEntry implements Serializable {

    public long nDoc;
    public int nItem;
    public String nombre;
    public int tipoDoc;
}
