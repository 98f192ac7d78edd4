/*
 * Builds the archived record of a payment being deleted, with one detail per payment line.
 * fromPayment copies the payment and pairs each of its lines with the document at the same index
 * of docs. Once id is assigned, stamp ties the details to that id and fills any missing
 * registration and comment values.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class DeletedPayment implements Serializable {
    public int id;
    public DateValue deleteDate;
    public SqlTime deleteTime;
    public String userDelete;
    public PaymentInstrument instrument;
    public DateValue date;
    public int currency;
    public BigDecimal amount;
    public int paymentId;
    public int providerId;
    public int expenseId;
    public int ncNumber;
    public int ncDocType;
    public DateValue ncDate;
    public BigDecimal ncAmount;
    public DateValue registerDate;
    public SqlTime registerTime;
    public String type;
    public String comment;
    public String userAdd;
    public Vector<DeletedPaymentDetail> details = new Vector<>();
    public int clientId;
    public int factoringId;
    public int factoringChequesId;

    /**
     * Copies a payment being deleted. docs holds the document of each payment detail, in detail
     * order; doc is the credit note the payment was made with, or null.
     */
    public void fromPayment(Payment p, Vector docs, DocumentRef doc) {
        paymentId = p.id;
        date = p.fecha;
        currency = p.tipoMoneda;
        amount = p.monto;
        type = p.tipo;
        comment = p.comentario;
        userAdd = p.idUsuarioAg;
        registerDate = p.fechaRegistro;
        clientId = p.idCliente;
        providerId = p.idProveedor;
        factoringId = p.idFactoring;
        factoringChequesId = p.idFactoringCheques;
        // A payment made with a credit note stores the note's data and no instrument. Otherwise
        // the instrument is kept and the nc fields keep what they had.
        if (doc != null) {
            instrument = null;
            // The note number is narrowed from long to int, so a value beyond the int range wraps.
            ncNumber = (int) doc.numero;
            ncDocType = doc.tipo;
            ncDate = doc.fecha;
            ncAmount = doc.monto;
        } else {
            instrument = p.instrumento;
        }
        // Clearing first means a second call replaces the details instead of appending to them.
        details.clear();
        for (int i = 0; i < p.detalles.size(); i++) {
            DetallePago dp = (DetallePago) p.detalles.get(i);
            // docs must have at least as many entries as p.detalles, in the same order. A null
            // entry leaves that detail's document fields at their defaults.
            DocumentRef r = (DocumentRef) docs.get(i);
            DeletedPaymentDetail d = new DeletedPaymentDetail();
            // Items are numbered 1..n in payment-line order.
            d.item = i + 1;
            if (r != null) {
                d.docNumber = r.numero;
                d.docType = r.tipo;
                d.docDate = r.fecha;
                d.docAmount = r.monto;
            }
            d.amount = dp.monto;
            details.add(d);
        }
    }

    /** The details are written under this record's id; a record without registration time takes the deletion's. */
    public void stamp() {
        for (int i = 0; i < details.size(); i++) {
            details.get(i).deletedPaymentId = id;
        }
        // Must run after deleteDate and deleteTime are set; otherwise the fallback copies null.
        if (registerDate == null) registerDate = deleteDate;
        if (registerTime == null) registerTime = deleteTime;
        if (comment == null) comment = "";
    }
}
