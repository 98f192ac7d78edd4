package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;
import reutil.Timestamp;

public class DetalleResp19983Data implements Serializable {
    public long totalAmount;
    public String issuerRut;
    public String receiverRut;
    public Timestamp signedAt;
    public String signerRut;
    public String declaration;
    public String premises;
    public long folio;
    public int type;
    public DateValue issueDate;
    public int idCasiDTE;
    public int idRespuesta;
    public Timestamp tmstFirma;
    public String firma;
    public String recinto;
    public String rutFirma;
    public int nItem;
    public int idDoc;
    public long nDoc;
    public int tipoDoc;
    public String rutEmisor;
    public DateValue fchEmis;
    public String rutRecep;
    public String mntTotal;
    public long idDocV;
    public long idDocC;
    public String rutReceptor;
    public Timestamp fhFirma;
    public String rutFirmante;
    public DateValue fecha;
    public long montoTotal;
    public long numero;
    public String firmante;
}
