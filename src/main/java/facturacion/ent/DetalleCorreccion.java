/*
 * Serializable record of one product line's NEX and gross cost and price at revision nRevision;
 * data only.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DetalleCorreccion implements Serializable {
    public long nDoc;
    public int nItem;
    public int idProducto;
    public BigDecimal costoNEX;
    public BigDecimal costoBruto;
    public int quienManda;
    public BigDecimal precioNEX;
    public BigDecimal precioBruto;
    public int nRevision;
}
