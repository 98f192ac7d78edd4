/*
 * Holds one destination account line under idGiro, with its item number and amount.
 */
package facturacion.ent;

import java.io.Serializable;

public class CuentaDestinoGiro implements Serializable {
    public int nItem;
    public int idGiro;
    public int idCuenta;
    public long monto;
}
