/*
 * Carries what is returned after a quotation is registered: its number, revision, registration
 * stamp, approval, the customer's balances, and electronic-document and principal data. The
 * constructors fill only the stamp and id, plus either the revision or the approval pair. Every
 * other field stays at its default until it is set directly.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;
import reutil.SqlTime;

public class CotizacionRef implements Serializable {
    public long numero;
    public java.util.Vector referencias;
    public int estadoTimbre;
    public int idDoc;
    public long saldoCliente;
    public long saldoVencidoCliente;
    public DateValue fechaRegistro;
    public SqlTime horaRegistro;
    public DocumentRef docRef;
    public int esFacturaElectronica;
    public String emailEnvioPdf;
    public int nRevision;
    public String timbre;
    public int estadoCredito;
    public String observacionCliente;
    public String dte;
    public Mandante datosMandante;
    public String opcionesMandante;
    public int liquidacion;
    public String approverId;
    public int approvalState;

    public CotizacionRef() {
    }

    public CotizacionRef(DateValue fechaRegistro, SqlTime horaRegistro, int idDoc) {
        this.fechaRegistro = fechaRegistro;
        this.horaRegistro = horaRegistro;
        this.idDoc = idDoc;
    }

    /**
     * For callers that need the revision number; approverId stays null and approvalState stays 0.
     */
    public CotizacionRef(DateValue fechaRegistro, SqlTime horaRegistro, int idDoc, long numero, int nRevision) {
        this(fechaRegistro, horaRegistro, idDoc);
        this.numero = numero;
        this.nRevision = nRevision;
    }

    /**
     * Fills the approval pair instead of the revision, so nRevision stays 0.
     */
    public CotizacionRef(DateValue fechaRegistro, SqlTime horaRegistro, int idDoc, long numero, String approverId, int approvalState) {
        this(fechaRegistro, horaRegistro, idDoc);
        this.numero = numero;
        this.approverId = approverId;
        this.approvalState = approvalState;
    }
}
