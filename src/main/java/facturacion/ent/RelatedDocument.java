/*
 * Serializable pair of a document number and the id of a related document.
 */
package facturacion.ent;

import java.io.Serializable;

public class RelatedDocument implements Serializable {

    public int docNumber;
    public int relatedDocId;
}
