/*
 * Holds one scheduled payment: long amounts, DateValue dates, a document id and text. Each appears
 * under both a Spanish and an English field name, and nothing here copies one to the other.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class PaymentSchedule implements Serializable {

    public long amount;
    public DateValue date;
    public String descripcion;
    public String description;
    public int docId;
    public DateValue fecha;
    public int idDoc;
    public long monto;
}
