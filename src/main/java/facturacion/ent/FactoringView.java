/*
 * Bundles a FactoringOperation2 with two raw payment vectors, pagos and pagosFactoring; it carries
 * data only.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class FactoringView implements Serializable {
    private static final long serialVersionUID = 1L;

    public FactoringOperation2 factoring;
    public Vector pagos = new Vector<>();
    public Vector pagosFactoring = new Vector<>();
}
