/*
 * A cargo record with two fixed ids, where id 1 is reserved. validate trims the name and requires
 * it.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Cargo implements Serializable {
    public static final int BODEGUERO = 2;
    public int id;
    public String nombre;
    public static final int VENDEDOR = 1;
    /**
     * RESERVED_ID, idPredefinido and idCargo all equal VENDEDOR, so each of them names the same
     * id, 1.
     */
    public static final int RESERVED_ID = VENDEDOR;
    public static final int idPredefinido = VENDEDOR;
    public static final int idCargo = VENDEDOR;

    /** The predefined cargo, which is never edited nor removed from an employee. */
    public static boolean isReserved(int id) {
        return id == RESERVED_ID;
    }

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE del cargo.");
    }
}
