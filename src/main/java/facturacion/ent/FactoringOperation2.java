/*
 * Holds a factoring operation whose FactoringDetail lines are tied to payments. assignDetailKeys
 * stamps each line with the operation id and its position, and removeDetailAt relies on it before
 * summing montoDocs and cantDocs again. Lookups scan the lines in order and return the first match
 * or null, and validate turns null strings into empty ones.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class FactoringOperation2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public long anticipo;
    public int cantDocs;
    public String codigoInterno;
    public Vector<FactoringDetail> detalles = new Vector<>();
    public DateValue fecha;
    public long gastos;
    public int id;
    public int idProveedor;
    public long montoACobrar;
    public long montoCobrado;
    public long montoDocs;
    public int nOperacion;
    public String obs;
    public int pagoListo;

    /** Each line gets the operation's id and its position, 1..n. */
    public void assignDetailKeys() {
        for (int i = 0; i < detalles.size(); i++) {
            detalles.get(i).nDoc = id;
            detalles.get(i).nItem = i + 1;
        }
    }

    /** Removes the line at index, numbers the rest again and brings the count and amount up to date. */
    public void removeDetailAt(int index) {
        // index is 0-based here, unlike FactoringOperation.removeItem, and a value outside
        // 0..size-1 throws ArrayIndexOutOfBoundsException.
        detalles.remove(index);
        assignDetailKeys();
        // Reset before summing, so remaining lines of 100 and 250 give 350 rather than being added
        // to the old total.
        montoDocs = 0;
        for (int i = 0; i < detalles.size(); i++) montoDocs += detalles.get(i).monto;
        cantDocs = detalles.size();
    }

    public FactoringDetail findDetailByDeletedPayment(int idPagoEliminado) {
        // A line whose idPagoEliminado was never set holds 0, so searching for 0 returns the first
        // such line.
        for (int i = 0; i < detalles.size(); i++)
            if (detalles.get(i).idPagoEliminado == idPagoEliminado) return detalles.get(i);
        return null;
    }

    public FactoringDetail findDetailByPayment(int idPago) {
        for (int i = 0; i < detalles.size(); i++)
            if (detalles.get(i).idPago == idPago) return detalles.get(i);
        return null;
    }

    /** The payment of each line, in line order (repeats kept). */
    public Vector paymentIds() {
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++) v.add(detalles.get(i).idPago);
        return v;
    }

    public void validate() {
        if (codigoInterno == null) codigoInterno = "";
        if (obs == null) obs = "";
    }
}
