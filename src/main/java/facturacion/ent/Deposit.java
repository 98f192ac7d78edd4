/*
 * Holds a bank deposit with date, bank, amount and branch; validate checks them in that order.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import reutil.DateValue;

public class Deposit implements Serializable {
    public int id;
    public DateValue date;
    public int bankId;
    public long amount;
    public String branch;

    public void validate() throws AppException {
        if (date == null) throw new AppException("Debe indicar la FECHA del depósito.");
        if (bankId == 0) throw new AppException("Debe indicar el BANCO del depósito.");
        // Zero and negative amounts are both rejected, and branch is tidied only once every check
        // has passed.
        if (amount <= 0) throw new AppException("El MONTO del depósito debe ser mayor que cero.");
        branch = branch == null ? "" : branch.trim();
    }
}
