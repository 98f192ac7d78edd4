/*
 * Serializable record of numero, fechaEmision, monto, comentario and idsPagoC, which starts as an
 * empty vector. normalize makes comentario a trimmed, non-null string and fills a missing
 * fechaEmision.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class ClientLookup implements Serializable {
    public int numero;
    public DateValue fechaEmision;
    public long monto;
    public String comentario;
    public Vector idsPagoC = new Vector();

    public void normalize() {
        comentario = comentario == null ? "" : comentario.trim();
        if (fechaEmision == null) fechaEmision = new DateValue();
    }
}
