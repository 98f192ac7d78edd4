/*
 * Two int fields and two raw Vectors, both created empty so they are non-null on a new object;
 * their elements have no declared type and readers must cast them.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

/** How a product or a line is taxed: exempt or not, its additional taxes and its retentions. */
public class InfoImpuestosProducto implements Serializable {
    private static final long serialVersionUID = 1L;

    public int conIvaRetenido;
    public int exento;
    public Vector impuestos = new Vector<>();
    public Vector retenciones = new Vector<>();
}
