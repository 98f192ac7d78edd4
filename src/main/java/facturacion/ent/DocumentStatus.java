package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class DocumentStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public int codEstado;
    public int documentId;
    public DateValue fechaDoc;
    public long folio;
    public String glosaEstado;
    public long idCasiDTE;
    public long idDocC;
    public long idDocV;
    public int idRespuesta;
    public DateValue issueDate;
    public String issuerRut;
    public long monto;
    public long nDoc;
    public int nItem;
    public int nSubItem;
    public int pendingId;
    public String receiverRut;
    public String rutEmisor;
    public String rutReceptor;
    public int state;
    public String stateText;
    public int subItem;
    public int tipoDoc;
    public long totalAmount;
    public int type;
}
