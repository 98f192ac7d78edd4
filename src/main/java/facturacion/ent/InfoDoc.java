/*
 * Serializable key of one document: an id, the document kind tipoDoc and the number nDoc.
 */
package facturacion.ent;

import java.io.Serializable;

public class InfoDoc implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public long nDoc;
    public int tipoDoc;
}
