/*
 * One destination line of a cuadre; nItem and idCuadreRF are filled by AbonoDetallado.normalize.
 */
package facturacion.ent;

import java.io.Serializable;

public class AbonoItem implements Serializable {
    public int nItem;
    public int idCuadreRF;
    public int idCuenta;
    public long monto;
}
