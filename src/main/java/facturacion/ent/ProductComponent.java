/*
 * Describes one component line of a product: its quantity, code, description, short name, item
 * number and idProductoEs.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProductComponent implements Serializable {

    public BigDecimal cantidad;
    public String codigo;
    public String descripcion;
    public int idProductoEs;
    public int nItem;
    public String nombreCorto;
}
