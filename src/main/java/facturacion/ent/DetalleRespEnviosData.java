/*
 * Serializable line of a shipment response: the shipment's ids, state code and text, document
 * count, digest, issuer, file name and reception timestamp, plus a Vector of its documents that
 * starts empty.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.Timestamp;

public class DetalleRespEnviosData implements Serializable {
    public String receiverRut;
    public String envioDteId;
    public int state;
    public String stateText;
    public int envioId;
    public long envioCode;
    public int dteCount;
    public int idRespuesta;
    public int nItem;
    public String digestEnvio;
    public String rutEmisorEnvio;
    public String nomArchivoEnv;
    public Timestamp fhRecepEnv;
    public Vector documentos = new Vector();
}
