/*
 * Schedules a future contact with a client contact: subject, mode, dates, state and adding user.
 * validate blanks a null subject and notes; a new record's estado starts at 0, ESTADO_PENDIENTE.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class FuturoContacto implements Serializable {
    private static final long serialVersionUID = 1L;

    public String asunto;
    public int estado;
    public DateValue fecha;
    public DateValue fechaModificacion;
    public DateValue fechaRegistro;
    public int id;
    public int idCliente;
    public int idContacto;
    public int idModo;
    public String idUsuarioAg;
    public String obsAdic;

    public void validate() {
        if (asunto == null) asunto = "";
        if (obsAdic == null) obsAdic = "";
    }

    public static final int ESTADO_PENDIENTE = 0;
}
