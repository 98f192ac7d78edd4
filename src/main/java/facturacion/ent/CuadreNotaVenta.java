/*
 * Holds one settlement line that matches a document line against an origin or a related line. It
 * carries parallel sets of number, type and item fields. Each accessor pair exposes one set as a
 * DocumentRef plus an item number.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class CuadreNotaVenta implements Serializable {
    public long orderNumber;
    public int orderType;
    public int orderItem;
    public int sequence;
    public BigDecimal quantity;
    public long docNumber;
    public int docType;
    public int itemNumber;
    public long nDocB;
    public int tipoDocB;
    public int nItemB;
    public int orden;
    public BigDecimal cantidad;
    public long nDoc;
    public int tipoDoc;
    public int nItem;
    public long nDocRel;
    public int tipoDocRel;
    public int nItemRel;
    public int nSubItem;

    /** The sales note (or work order) this line settles. */
    public DocumentRef getDocOrigen() {
        // Built from nDoc and tipoDoc only, so the reference has no date or amount.
        return new DocumentRef(nDoc, tipoDoc);
    }

    public int getItemOrigen() {
        return nItem;
    }

    /** The sales note line a dispatch-guide line settles. */
    public DocumentRef getDocRelacionado() {
        // Reads the nDocRel set; the nDocB set and the order fields are not read by any accessor
        // here.
        return new DocumentRef(nDocRel, tipoDocRel);
    }

    public int getItemRelacionado() {
        return nItemRel;
    }

    /** The sales note line a purchase-order line settles. */
    public DocumentRef salesDocKey() {
        // Reads docNumber, docType and itemNumber, not nDoc and tipoDoc, so whoever fills the
        // object must fill the set each caller reads.
        return new DocumentRef(docNumber, docType);
    }

    public int salesItemKey() {
        return itemNumber;
    }
}
