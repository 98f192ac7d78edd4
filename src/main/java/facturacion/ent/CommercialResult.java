/*
 * Serializable record without methods. It pairs issuerRut and receiverRut with document ids,
 * number, type, date and amount, plus codEstado and its glosaEstado text.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class CommercialResult implements Serializable {
    public String issuerRut;
    public String receiverRut;
    public long envioCode;
    public int idRespuesta;
    public long idDocV;
    public long idDocC;
    public long nDoc;
    public int tipoDoc;
    public DateValue fechaDoc;
    public long monto;
    public int codEstado;
    public String glosaEstado;
    public int idCasiDTE;
    public int idEnvioRecibido;
}
