/*
 * Records how much of an exit line is matched against one line of an entry or adjustment document,
 * used when loading cost corrections.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class CorreccionCostoLoader implements Serializable {
    public int nSubItem;
    public long nDoc;
    public int nItem;
    public BigDecimal cantidad;
    public long nDocVE;
    public long nItemVE;
    public long nDocVA;
    public long nItemVA;

    public CorreccionCostoLoader() {
    }

    /**
     * A crossing of exit line (nDoc, nItem) with cantidad of entry line nItemE of document nDocE,
     * an entry voucher when tipoE is one, else an adjustment voucher.
     */
    public CorreccionCostoLoader(int nDoc, int nItem, BigDecimal cantidad, int nDocE, int tipoE, int nItemE) {
        this.nDoc = nDoc;
        this.nItem = nItem;
        this.cantidad = cantidad;
        // Exactly one pair is filled. Any tipoE other than DocumentType.VALE_ENTRADA lands in
        // nDocVA/nItemVA, and the other pair keeps its default of 0.
        if (tipoE == DocumentType.VALE_ENTRADA) {
            nDocVE = nDocE;
            nItemVE = nItemE;
        } else {
            nDocVA = nDocE;
            nItemVA = nItemE;
        }
    }
}
