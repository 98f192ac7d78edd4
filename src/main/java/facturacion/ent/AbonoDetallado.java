/*
 * A balancing record (cuadre) that spreads a balance over destination accounts and refers to fund
 * requests and rendiciones. validate rejects a missing date or destination account before changing
 * anything. It then numbers the destinations under the cuadre's id and sets saldo to their sum.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class AbonoDetallado implements Serializable {
    public DateValue fecha;
    public int id;
    public long saldo;
    public Vector<AbonoItem> destinos = new Vector<>();
    public Vector solicitudes = new Vector();
    public Vector rendiciones = new Vector();

    /** Ids of the fund requests this cuadre balances. */
    public Vector getSolicitudIds() {
        // solicitudes must hold CargoDetallado elements; the ids come back boxed in their list
        // order.
        Vector v = new Vector();
        for (int i = 0; i < solicitudes.size(); i++) {
            v.add(Integer.valueOf(((CargoDetallado) solicitudes.get(i)).id));
        }
        return v;
    }

    /** The destinations are numbered 1..n under this cuadre's id. */
    public void normalize() {
        for (int i = 0; i < destinos.size(); i++) {
            AbonoItem d = destinos.get(i);
            d.idCuadreRF = id;
            // Renumbers from 1 on every call, so gaps left by removed destinations close.
            d.nItem = i + 1;
        }
    }

    /** The balance is what the destinations take. */
    public void recalculate() {
        // Reset first, so repeated calls give the same sum; destinations of 100 and 250 give saldo
        // 350, and none gives 0.
        saldo = 0;
        for (int i = 0; i < destinos.size(); i++) {
            saldo += destinos.get(i).monto;
        }
    }

    public void validate() throws AppException {
        if (fecha == null) throw new AppException("Debe indicar la FECHA del cuadre.");
        for (int i = 0; i < destinos.size(); i++) {
            AbonoItem d = destinos.get(i);
            // The message numbers destinations from 1, matching the nItem that normalize assigns.
            if (d.idCuenta == 0) throw new AppException("Debe indicar la CUENTA de destino del saldo N°" + (i + 1) + ".");
        }
        normalize();
        recalculate();
    }
}
