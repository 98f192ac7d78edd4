package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;

public class ShiftCode implements Serializable {
    public static final int AFTERNOON = 2;
    public static final int MORNING = 1;

    public int clientId;
    public String createdBy;
    public Vector days;
    public int deliveryBranchId;
    public Vector details;
    public int grossAmounts;
    public String notes;
    public long number;
    public int reasonCode;
    public DateValue registeredAt;
    public TaxDocument.Totals totals = new TaxDocument.Totals();

    public void createGrandTotal() { }

    public Vector getDetails() { return null; }

    public void recalculateTotals() { }

    public void validate() throws AppException {
    }
}
