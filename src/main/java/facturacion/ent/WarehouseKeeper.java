package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class WarehouseKeeper implements Serializable {

    public String codigo;
    public Empleado empleado;
    public int idBodega;
    public String obs;

    public void validate() throws AppException {
    }
}
