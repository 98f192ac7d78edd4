/*
 * Serializable authorisation with a state, an authorised amount, a reviewer name, a number and an
 * observation.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class SinCreditoAuthorization implements Serializable {

    public int estado;
    public long montoAutorizado;
    public String nombreRevisador;
    public String numero;
    public String observacion;

    public void validate() throws AppException {
    }
}
