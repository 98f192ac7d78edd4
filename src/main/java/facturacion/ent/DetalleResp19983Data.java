/*
 * Serializable data of one response line for a received document: issuer, receiver and signer Rut,
 * declaration text, signature with its timestamp, recinto, total amount and the linked document
 * ids; data only.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;
import reutil.Timestamp;

public class DetalleResp19983Data implements Serializable {
    public long totalAmount;
    public String receiverRut;
    public String signerRut;
    public String declaration;
    public DateValue issueDate;
    public int idCasiDTE;
    public int idRespuesta;
    public Timestamp tmstFirma;
    public String firma;
    public String recinto;
    public int nItem;
    public int idDoc;
    public long nDoc;
    public int tipoDoc;
    public String rutEmisor;
    public long idDocV;
    public long idDocC;
}
