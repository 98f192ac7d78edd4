/*
 * Work order document with client, delivery and payment data, a nested receiver party and totals,
 * and Vectors of lines, sections and related documents. prepareForSave(), also reached through
 * prepareInsert(), normalizes the text fields, and applyRounding() rounds the totals before they
 * are stored. The two are independent of each other, and neither touches the Vectors.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class WorkOrder implements Serializable {
    /**
     * The status codes 0..3 double as indexes into estadosFiltro and estadosNombre, so
     * estadosNombre[RECHAZADA] is "Rechazada"; both arrays must keep this order.
     */
    public static final int ACEPTADA = 1;
    public static final int EMITIDA = 0;
    public static final int FACTURADA = 3;
    public static final int RECHAZADA = 2;
    public static final String[] estadosFiltro = {"Emitidas", "Aceptadas", "Rechazadas", "Facturadas"};
    public static final String[] estadosNombre = {"Emitida", "Aceptada", "Rechazada", "Facturada"};

    public int annulled;
    public String attention;
    public int clientId;
    public String comment;
    public int commentWithTitle;
    public int costCenterId;
    public String cotizacion;
    public String deliveryCondition;
    public DateValue deliveryDate;
    public String deliveryPlace;
    public String despachoA;
    public Vector detalles = new Vector();
    public int diasValidez;
    public String dispatchedBy;
    public int docId;
    public DateValue dueDate;
    public int grossAmounts;
    public int immediateDelivery;
    public DateValue issueDate;
    public long number;
    public int opId;
    public long paidAmount;
    public long paidInterest;
    public String paymentCondition;
    public int paymentDays;
    public int paymentForm;
    public String paymentMethod;
    public String paymentTermsCode;
    public String paymentTermsDescription;
    public int printPartial;
    public String productStatus;
    public String purchaseOrder;
    public String receivedBy;
    /**
     * receiver and totals start as fresh objects, so applyRounding() can read totals without a
     * null check unless a caller sets it to null.
     */
    public TaxDocument.Party receiver = new TaxDocument.Party();
    public String reference;
    public Vector relatedDocs = new Vector();
    public Vector sections = new Vector();
    public int sellerId;
    public int settled;
    public DateValue startDate;
    public SqlTime startTime;
    public int status;
    public int totalized;
    public TaxDocument.Totals totals = new TaxDocument.Totals();

    /** Rounds the totals to whole pesos, half up, as they are stored. */
    public void applyRounding() {
        // Each total is rounded on its own, and amount is not recomputed from the rounded parts:
        // net 100.5 becomes 101 and vat 19.5 becomes 20, while an amount of 120.0 stays 120.
        totals.net = redondear(totals.net);
        totals.exempt = redondear(totals.exempt);
        totals.vat = redondear(totals.vat);
        totals.additionalTax = redondear(totals.additionalTax);
        totals.amount = redondear(totals.amount);
    }

    private static BigDecimal redondear(BigDecimal n) {
        // A null total stays null; HALF_UP rounds ties away from zero, so 2.5 gives 3 and -2.5
        // gives -3.
        return n == null ? null : n.setScale(0, RoundingMode.HALF_UP);
    }

    public Vector getDetalles() {
        return detalles;
    }

    public void prepareForSave() {
        // Null text fields become empty strings and the others lose surrounding whitespace;
        // numeric, date and Vector fields are left as they are.
        attention = attention == null ? "" : attention.trim();
        comment = comment == null ? "" : comment.trim();
        cotizacion = cotizacion == null ? "" : cotizacion.trim();
        deliveryCondition = deliveryCondition == null ? "" : deliveryCondition.trim();
        deliveryPlace = deliveryPlace == null ? "" : deliveryPlace.trim();
        despachoA = despachoA == null ? "" : despachoA.trim();
        dispatchedBy = dispatchedBy == null ? "" : dispatchedBy.trim();
        paymentCondition = paymentCondition == null ? "" : paymentCondition.trim();
        paymentMethod = paymentMethod == null ? "" : paymentMethod.trim();
        paymentTermsCode = paymentTermsCode == null ? "" : paymentTermsCode.trim();
        paymentTermsDescription = paymentTermsDescription == null ? "" : paymentTermsDescription.trim();
        productStatus = productStatus == null ? "" : productStatus.trim();
        purchaseOrder = purchaseOrder == null ? "" : purchaseOrder.trim();
        receivedBy = receivedBy == null ? "" : receivedBy.trim();
        reference = reference == null ? "" : reference.trim();
    }

    public void prepareInsert() {
        prepareForSave();
    }
}
