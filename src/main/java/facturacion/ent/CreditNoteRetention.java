/*
 * Holds a retention line tied to a document and to a supplier or customer, and can duplicate
 * itself.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class CreditNoteRetention implements Serializable, Cloneable {
    public long nDoc;
    public int tipoDoc;
    public int idProveedor;
    public int idRetencion;
    public String codigoSII;
    public BigDecimal monto;
    public BigDecimal porcentaje;
    public String siiCode;
    public long retentionId;
    public String docNumber;
    public int docType;
    public String supplierId;
    public String amount;
    public String rate;
    public String customerId;
    public int idCliente;

    /**
     * Object.clone makes a shallow copy, so the copy shares references to the same immutable
     * BigDecimal and String values. The catch cannot run because the class implements Cloneable.
     */
    public CreditNoteRetention copy() {
        try {
            return (CreditNoteRetention) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
