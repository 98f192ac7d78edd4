/*
 * Moves an amount between two own accounts. summary gives the changeable values for the change
 * log, and validate requires a date, a positive amount and two set, different accounts.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import reutil.DateValue;

public class BankTransfer implements Serializable {
    /**
     * These type codes belong to this class; BankAccount uses 3 for bank and 1 for cash.
     */
    public static final int TIPO_BANCO = 1;
    public static final int TIPO_CAJA = 2;
    public int id;
    public DateValue date;
    public long amount;
    public int sourceAccountId;
    public int targetAccountId;
    public long number;
    public String notes;
    public int type;

    /** The values an update may change, for the change log. */
    public String summary() {
        // id and type are left out, and notes prints as null when validate has not run yet.
        return "fecha=" + date + ", monto=" + amount + ", idCuentaOrigen=" + sourceAccountId
            + ", idCuentaDestino=" + targetAccountId + ", numero=" + number + ", obs=" + notes;
    }

    public void validate() throws AppException {
        notes = notes == null ? "" : notes.trim();
        if (date == null) throw new AppException("Debe indicar la FECHA de la transferencia.");
        if (amount <= 0) throw new AppException("El MONTO de la transferencia debe ser mayor que cero.");
        // The checks run in order, so a zero account reports missing accounts before the two ids
        // are compared.
        if (sourceAccountId == 0 || targetAccountId == 0) throw new AppException("Debe indicar las cuentas de ORIGEN y DESTINO.");
        if (sourceAccountId == targetAccountId) throw new AppException("La cuenta de ORIGEN y la de DESTINO deben ser distintas.");
    }
}
