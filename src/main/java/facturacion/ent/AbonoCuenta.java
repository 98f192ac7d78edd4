/*
 * A credit (abono) to an account: its date, amount, type, account and description. validate
 * rejects a missing date or account and an amount that is not positive, then turns a null
 * description into empty text.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import reutil.DateValue;
import reutil.Timestamp;

public class AbonoCuenta implements Serializable {
    public int id;
    public Timestamp fhRegistro;
    public String idUsuarioAg;
    public DateValue fecha;
    public long monto;
    public int idTipo;
    public int idCuenta;
    public String descripcion;

    public void validate() throws AppException {
        if (fecha == null) throw new AppException("Debe indicar la FECHA del abono.");
        if (idCuenta == 0) throw new AppException("Debe indicar la CUENTA del abono.");
        // The amount is whole units: 0 fails and 1 passes.
        if (monto <= 0) throw new AppException("El MONTO del abono debe ser mayor que cero.");
        // Reached only after every check has passed, so a failed validate leaves descripcion
        // unchanged.
        if (descripcion == null) descripcion = "";
    }
}
