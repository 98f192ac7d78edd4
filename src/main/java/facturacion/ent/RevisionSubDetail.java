/*
 * Serializable sub-line of a document line, keyed by document, item and sub-item, with a quantity
 * and a note.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class RevisionSubDetail implements Serializable {

    public BigDecimal cantidad;
    public long docNumber;
    public int item;
    public long nDoc;
    public int nItem;
    public int nSubItem;
    public String obs;
    public BigDecimal quantity;
    public int subItem;
}
