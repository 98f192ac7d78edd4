/*
 * Records a giro from source account idCuenta into one or more destination accounts, with amount,
 * slip number, dates and the adding user; normalize trims and blanks its text.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class Giro implements Serializable {
    private static final long serialVersionUID = 1L;

    public Vector<CuentaDestinoGiro> cuentas = new Vector<>();
    public DateValue fecha;
    public Timestamp fhRegistro;
    public int id;
    public int idCuenta;
    public String idUsuarioAg;
    public long monto;
    public long nBoleta;
    public String obs;

    /** The accounts the giro moves, each once: the source account, then the destinations. */
    public Vector cuentaIds() {
        Vector v = new Vector();
        // The source goes first, and any destination that repeats an id already listed is skipped;
        // source 5 with destinations 7, 5, 7 gives [5, 7].
        v.add(idCuenta);
        for (int i = 0; i < cuentas.size(); i++) {
            Integer id = cuentas.get(i).idCuenta;
            if (!v.contains(id)) v.add(id);
        }
        return v;
    }

    public void normalize() {
        idUsuarioAg = idUsuarioAg == null ? "" : idUsuarioAg.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
