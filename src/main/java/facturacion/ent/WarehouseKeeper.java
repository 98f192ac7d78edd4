/*
 * Serializable warehouse keeper record; empleado starts as a new Empleado, so it stays non-null
 * until a caller replaces it.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class WarehouseKeeper implements Serializable {

    public String codigo;
    public Empleado empleado = new Empleado();
    public int idBodega;
    public String obs;

    public void validate() throws AppException {
    }
}
