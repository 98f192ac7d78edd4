/*
 * Header of a quotation request with its dates, delivery and payment terms, and a Vector of detail
 * lines that starts empty. ABIERTA and CERRADA are its two state codes, and nombreEstado names
 * them. normalize turns null text terms into empty strings and trims the rest; dates and numbers
 * are left as they are.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class QuotationRequest implements Serializable {
    public static final int ABIERTA = 0;
    public static final int CERRADA = 1;

    public int annulled;
    public int categoryId;
    public DateValue closeDate;
    public String comment;
    public int costCenterId;
    public String deliveryCondition;
    public DateValue deliveryDate;
    public String deliveryPlace;
    public Vector details = new Vector();
    public DateValue expiryDate;
    public int immediateDelivery;
    public DateValue issueDate;
    public int number;
    public String paymentCondition;
    public int warehouseId;

    public Vector getDetails() {
        // Returns the live Vector rather than a copy, so callers that add or remove lines change
        // this request.
        return details;
    }

    /** The name of a request state: open or closed. */
    public static String nombreEstado(int estado) {
        // Any code other than 0 or 1, such as 2, gives an empty string.
        return estado == ABIERTA ? "Abierta" : estado == CERRADA ? "Cerrada" : "";
    }

    public void normalize() {
        comment = comment == null ? "" : comment.trim();
        deliveryCondition = deliveryCondition == null ? "" : deliveryCondition.trim();
        deliveryPlace = deliveryPlace == null ? "" : deliveryPlace.trim();
        paymentCondition = paymentCondition == null ? "" : paymentCondition.trim();
    }
}
