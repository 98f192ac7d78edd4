/*
 * Holds a deposit into an account, with the received payments it contains and the origin accounts
 * it draws from. Payments are added through addPayment. Before saving, normalizar tidies the note
 * and prepararItems numbers both lists under the deposit's id, which must be set by then.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class Deposito implements Serializable {
    public DateValue fecha;
    public int id;
    public int tipo;
    public BigDecimal monto;
    public int idCuenta;
    public long nBoleta;
    public String obs;
    public Timestamp fhRegistro;
    public String idUsuarioAg;
    public Vector<DepositoDetalle> detalles = new Vector<>();
    public Vector<DepositoItem> cuentasOrigen = new Vector<>();

    /** Adds a received payment to the deposit, for its amount. */
    public void addPayment(DepositPayment p) {
        DepositoDetalle d = new DepositoDetalle();
        d.idPago = p.paymentId;
        d.monto = p.amount;
        // Every call appends a new line, so adding the same payment twice lists it twice.
        detalles.add(d);
    }

    /** The accounts the deposit moves: the destination and each origin, once. */
    public Vector idsCuentas() {
        // The destination comes first and origin ids follow in list order. For example,
        // destination 7 with origins 3, 7, 3 gives [7, 3].
        Vector v = new Vector();
        v.add(Integer.valueOf(idCuenta));
        for (int i = 0; i < cuentasOrigen.size(); i++) {
            Integer id = Integer.valueOf(cuentasOrigen.get(i).idCuenta);
            if (!v.contains(id)) v.add(id);
        }
        return v;
    }

    public void normalizar() {
        obs = obs == null ? "" : obs.trim();
    }

    /** Payments and origin accounts are numbered 1..n under the deposit's id. */
    public void prepararItems() {
        // The two lists are numbered separately, each starting from 1.
        for (int i = 0; i < detalles.size(); i++) {
            DepositoDetalle d = detalles.get(i);
            d.idDeposito = id;
            d.nItem = i + 1;
        }
        for (int i = 0; i < cuentasOrigen.size(); i++) {
            DepositoItem d = cuentasOrigen.get(i);
            d.idDeposito = id;
            d.nItem = i + 1;
        }
    }
}
