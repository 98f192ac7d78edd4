/*
 * An approval record: the approver, date, time and notes, and a state of PENDING (0), APPROVED (1)
 * or REJECTED (2).
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class ApprovalState implements Serializable {
    public static final int APPROVED = 1;
    public static final int REJECTED = 2;
    public String approverName;
    public DateValue date;
    public reutil.SqlTime time;
    public int state;
    public String notes;
    public static final int PENDING = 0;
}
