/*
 * Defines only the constant MODALIDAD_VENTA, set to 1, and holds no instance state.
 */
package facturacion.ent;

import java.io.Serializable;

public class PurchaseGuide implements Serializable {
    public static final int MODALIDAD_VENTA = 1;

}
