/*
 * Serializable raw-material component: a quantity of product idProductoMp with its code,
 * description and NEX cost.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DetalleMateriaPrima implements Serializable {
    public BigDecimal cantidad;
    public int idProductoMp;
    public String codigo;
    public String descripcion;
    public BigDecimal costoNEX;
}
