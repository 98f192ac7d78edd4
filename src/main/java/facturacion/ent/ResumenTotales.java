/*
 * Serializable summary that pairs two Totales with normal and minimum totals, a minimum amount, a
 * Vector of minimum prices, a DataTable and a message that starts empty.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DataTable;

public class ResumenTotales implements Serializable {

    public Totales documento;
    public Totales documentoAlterno;
    public String mensaje = "";
    public BigDecimal montoMinimo;
    public Vector preciosMinimos = new Vector();
    public DataTable tabla = new DataTable();
    public BigDecimal totalMinimo;
    public BigDecimal totalNormal;
}
