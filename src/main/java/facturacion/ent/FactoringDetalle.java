/*
 * Groups a factoring operation with its tax documents and a raw vector of payments, as one
 * serializable bundle with no logic.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class FactoringDetalle implements Serializable {
    private static final long serialVersionUID = 1L;

    public Vector<TaxDocument> documentos = new Vector<>();
    public FactoringOperation operacion;
    public Vector pagos = new Vector();
}
