/*
 * Serializable record of a payment pickup with its dates, state, client and notes.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;
import reutil.DateValue;

public class RetiroPago implements Serializable {
    /**
     * Value of estadoRetiroPago for a pickup that is still pending; this is the only state the
     * class names.
     */
    public static final int ESTADO_PENDIENTE = 0;

    public String detallePago;
    public int estadoRetiroPago;
    public DateValue fechaDisponibilidad;
    public DateValue fechaRegistro;
    public DateValue fechaRetiro;
    public DateValue fechaUltModif;
    public int id;
    public int idCliente;
    public String idUsuarioAg;
    public String obsAdic;
    public String obsRetiro;

    public void validate() throws AppException {
    }
}
