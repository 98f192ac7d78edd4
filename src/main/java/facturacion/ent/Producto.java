/*
 * Base product data: id, tipo, code, gross and NEX costs and prices, and tax info. Amounts start
 * at zero and codigo starts empty, so all are non-null on a new instance. esProductoOServicio
 * accepts tipo 0 or 4.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class Producto implements Serializable {

    public String codigo = "";
    public BigDecimal costoBruto = BigDecimal.ZERO;
    public BigDecimal costoNEX = BigDecimal.ZERO;
    public int id;
    public InfoImpuestosProducto impuestos = new InfoImpuestosProducto();
    public BigDecimal precioBruto = BigDecimal.ZERO;
    public BigDecimal precioNEX = BigDecimal.ZERO;
    public int tipo;

    public static boolean esProductoOServicio(int tipo) {
        return tipo == 0 || tipo == 4;
    }
}
