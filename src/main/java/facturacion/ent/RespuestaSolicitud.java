/*
 * Serializable answer to a request, holding its state, number, reviewer names and authoriser
 * notes.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class RespuestaSolicitud implements Serializable {

    public int estado;
    public String nombreRevisor;
    public String numero;
    public String obsAutorizador;
    public String usuarioRevisor;

    public void validar() throws AppException {
    }
}
