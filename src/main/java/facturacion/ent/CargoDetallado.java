/*
 * A funds request split into items, one per account it draws from. getSaldo gives the part not yet
 * rendered, and getAccountIds lists each account once. normalize cleans the texts, and validate
 * checks the header and stamps each item with the request id and a 1-based position.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class CargoDetallado implements Serializable {
    public Vector<CargoItem> items = new Vector<>();
    public int id;
    public DateValue date;
    public long amount;
    public long amountRendered;
    public int employeeId;
    public int costCenterId;
    public int paymentMethodId;
    public String project;
    public String obs;
    public int cuadreId;
    public int workOrderId;
    public int rendida;

    /** What is left of the request once its rendered part is taken off. */
    public long getSaldo() {
        // Example: an amount of 50000 with 20000 rendered leaves 30000; the result goes negative
        // when more was rendered than requested.
        return amount - amountRendered;
    }

    /** The accounts the request draws from, each once. */
    public Vector getAccountIds() {
        Vector v = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Integer id = Integer.valueOf(items.get(i).accountId);
            // The ids compare by value, so repeats are dropped and first-seen order is kept; an
            // empty item list gives an empty vector.
            if (!v.contains(id)) v.add(id);
        }
        return v;
    }

    public void normalize() {
        project = project == null ? "" : project.trim();
        obs = obs == null ? "" : obs.trim();
    }

    /** Checks the request and numbers its items 1..n under its id. */
    public void validate() throws AppException {
        if (date == null) throw new AppException("Debe indicar la FECHA de la solicitud.");
        if (amount <= 0) throw new AppException("El MONTO de la solicitud debe ser mayor que cero.");
        if (employeeId == 0) throw new AppException("Debe indicar el EMPLEADO de la solicitud.");
        for (int i = 0; i < items.size(); i++) {
            CargoItem it = items.get(i);
            // The message numbers items from 1, matching the item field set just below.
            if (it.accountId == 0) throw new AppException("Debe indicar la CUENTA del origen de fondos N°" + (i + 1) + ".");
            // Items take whatever id holds at this moment, so validate must run after id is
            // assigned or they keep the earlier value.
            it.fundRequestId = id;
            it.item = i + 1;
        }
    }
}
