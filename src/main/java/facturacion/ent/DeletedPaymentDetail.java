/*
 * Holds one line of an archived payment: the document it paid, that document's data and the amount
 * applied, under the archive's id.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;
import java.math.BigDecimal;

public class DeletedPaymentDetail implements Serializable {
    public int deletedPaymentId;
    public int item;
    public long docNumber;
    public int docType;
    public DateValue docDate;
    public BigDecimal docAmount;
    public BigDecimal amount;
}
