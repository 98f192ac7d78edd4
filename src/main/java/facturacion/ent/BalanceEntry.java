/*
 * A registered balance for an account on a date. It can pick, from a list, the balance in force on
 * a given date, and it checks that date and account are set before saving.
 */
package facturacion.ent;

import reutil.AppException;
import java.util.Vector;
import java.io.Serializable;
import reutil.DateValue;

public class BalanceEntry implements Serializable {
    public DateValue fecha;
    public int cuentaId;
    public long saldo;
    public int id;
    public int idCuenta;

    /** The registered balance in force on fecha: the latest one dated on or before it, or null. */
    public static BalanceEntry findEntry(Vector saldos, DateValue fecha) {
        BalanceEntry mejor = null;
        for (int i = 0; i < saldos.size(); i++) {
            BalanceEntry e = (BalanceEntry) saldos.get(i);
            // On equal dates the first entry found is kept, because a later one must be strictly
            // newer; an empty list, or one with only later dates, returns null. Example: entries
            // on days 1, 10 and 20 queried for day 15 give the day-10 entry. Every entry needs a
            // non-null fecha.
            if (e.fecha.compareTo(fecha) <= 0 && (mejor == null || e.fecha.compareTo(mejor.fecha) > 0)) mejor = e;
        }
        return mejor;
    }

    public void validate() throws AppException {
        if (fecha == null) throw new AppException("Debe indicar la FECHA del saldo.");
        // Only idCuenta is checked here; cuentaId plays no part in validation.
        if (idCuenta == 0) throw new AppException("Debe indicar la CUENTA del saldo.");
    }
}
