/*
 * Carries one document's status record as public fields with no behaviour; the fixed
 * serialVersionUID keeps serialized copies readable while the fields stay compatible.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class DocumentStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public long folio;
    public long idCasiDTE;
    public long idDocC;
    public long idDocV;
    public int idRespuesta;
    public DateValue issueDate;
    public String issuerRut;
    public int nItem;
    public int nSubItem;
    public String receiverRut;
    public int state;
    public String stateText;
    public long totalAmount;
    public int type;
}
