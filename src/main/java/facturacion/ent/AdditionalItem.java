/*
 * One line of an additional charge on a document, keyed by nDoc and nItem, with its cause, amount,
 * document type and supplier.
 */
package facturacion.ent;

import java.io.Serializable;

public class AdditionalItem implements Serializable {
    public long nDoc;
    public int nItem;
    public int causal;
    public long monto;
    public int tipoDoc;
    public int idProveedor;
}
