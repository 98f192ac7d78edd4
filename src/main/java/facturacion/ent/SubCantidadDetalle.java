/*
 * Ties a BigDecimal quantity to one document line, keyed by document number, type, item and
 * supplier.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class SubCantidadDetalle implements Serializable {

    public BigDecimal cantidad;
    public String codigo;
    public int idProveedor;
    public int nCantidad;
    public long nDoc;
    public int nItem;
    public int tipoDoc;
}
