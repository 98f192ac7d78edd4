package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class DetalleRespEnviosData implements Serializable {
    public String issuerRut;
    public String receiverRut;
    public String envioDteId;
    public int state;
    public String stateText;
    public String envioId;
    public Vector details = new Vector();
    public String envioName;
    public String receivedAt;
    public String digest;
    public String envioCode;
    public int dteCount;
    public int item;
    public int idRespuesta;
    public int nItem;
    public String idExtEnvio;
    public String digestEnvio;
    public String rutEmisorEnvio;
    public String rutReceptorEnvio;
    public int codEstado;
    public String glosaEstado;
    public int codExtEnvio;
    public String nomArchivoEnv;
    public DateValue fhRecepEnv;
    public Vector documentos = new Vector();
    public int idEnvioRecibido;
}
