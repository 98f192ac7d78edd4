/*
 * An amount posted to an account on a date, with the registering user and timestamp. validate
 * requires a date, an account and a positive amount, and makes a null description empty.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import reutil.DateValue;
import reutil.Timestamp;

public class CargoCuenta implements Serializable {
    public DateValue fecha;
    public int id;
    public Timestamp fhRegistro;
    public String idUsuarioAg;
    public long monto;
    public int idTipo;
    public int idCuenta;
    public String descripcion;

    public void validate() throws AppException {
        if (fecha == null) throw new AppException("Debe indicar la FECHA del cargo.");
        if (idCuenta == 0) throw new AppException("Debe indicar la CUENTA del cargo.");
        if (monto <= 0) throw new AppException("El MONTO del cargo debe ser mayor que cero.");
        // The description default is set last, so it stays null when an earlier check throws.
        if (descripcion == null) descripcion = "";
    }
}
