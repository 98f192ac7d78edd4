/*
 * Serializable row that gives one product in list idLista its two rule ids.
 */
package facturacion.ent;

import java.io.Serializable;

public class CommissionListItem implements Serializable {
    public int idLista;
    public int idProducto;
    public int idReglaComisionD;
    public int idReglaComisionM;
}
