package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class CommercialResult implements Serializable {
    public int envioId;
    public long totalAmount;
    public String issuerRut;
    public String receiverRut;
    public int state;
    public String stateText;
    public long folio;
    public int type;
    public DateValue issueDate;
    public long envioCode;
    public int idRespuesta;
    public long idDocV;
    public long idDocC;
    public long nDoc;
    public int tipoDoc;
    public DateValue fechaDoc;
    public String rutEmisor;
    public String rutReceptor;
    public long monto;
    public int codEstado;
    public String glosaEstado;
    public int idCasiDTE;
    public int idEnvioRecibido;
}
