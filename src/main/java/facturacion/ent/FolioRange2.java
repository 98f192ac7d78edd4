/*
 * Holds a folio span from desde to hasta for one document type and branch, as int values.
 */
package facturacion.ent;

import java.io.Serializable;

public class FolioRange2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public int desde;
    public int hasta;
    public int idSucursal;
    public int tipoDoc;

    public void validate() {

    }
}
