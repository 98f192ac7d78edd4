/*
 * One entry of a payment list, pointing at payment idPago and document nDoc, item nItem.
 */
package facturacion.ent;

import java.io.Serializable;

public class ListaPagosDetalle implements Serializable {
    private static final long serialVersionUID = 1L;

    public int idPago;
    public int nDoc;
    public int nItem;
}
