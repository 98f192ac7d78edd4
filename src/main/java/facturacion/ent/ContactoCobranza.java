/*
 * Holds a contact entry with date, time, people ids and audit fields. validate trims obs, requires
 * idCliente and then fecha, and only after both checks fills a missing hora.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import reutil.DateValue;
import reutil.SqlTime;

public class ContactoCobranza implements Serializable {
    public int id;
    public DateValue fecha;
    public SqlTime hora;
    public int idEmpleado;
    public int idCliente;
    public int idContacto;
    public int idModo;
    public String obs;
    public DateValue fechaRegistro;
    public DateValue fechaUltModif;
    public String idUsuarioAg;

    public void validate() throws AppException {
        obs = obs == null ? "" : obs.trim();
        if (idCliente == 0) throw new AppException("Debe indicar el CLIENTE.");
        if (fecha == null) throw new AppException("Debe indicar la FECHA del contacto.");
        // This line is reached only when both checks pass, so a failed call leaves hora null.
        // Otherwise it gets a freshly built SqlTime.
        if (hora == null) hora = new SqlTime();
    }
}
