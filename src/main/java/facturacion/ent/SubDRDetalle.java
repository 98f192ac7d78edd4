/*
 * Ties an amount and a percentage of kind tipo to one document line, keyed by number, type, item
 * and supplier.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class SubDRDetalle implements Serializable {

    public int idProveedor;
    public BigDecimal monto;
    public long nDoc;
    public int nItem;
    public int nSubDR;
    public BigDecimal porcentaje;
    public int tipo;
    public int tipoDoc;
}
