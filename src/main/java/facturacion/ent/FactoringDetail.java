/*
 * One document line of a factoring operation, carrying amount, advance, payment ids and flags;
 * FactoringOperation2.assignDetailKeys sets its nDoc and nItem.
 */
package facturacion.ent;

import java.io.Serializable;

public class FactoringDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    public long anticipo;
    public int docCancelado;
    public int docDevuelto;
    public int idPago;
    public int idPagoEliminado;
    public long monto;
    public int nDoc;
    public int nItem;
}
