/*
 * One retention applied to an item: retention id, its codigoSII, its name and its percentage.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class ItemRetention implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codigoSII;
    public int idRetencion;
    public String nombre;
    public BigDecimal porcentaje;
}
