/*
 * Serializable wrapper around a raw Vector of taxes, created empty; its elements carry no declared
 * type and must be cast when read.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class InfoImpuestos implements Serializable {
    private static final long serialVersionUID = 1L;

    public Vector impuestos = new Vector<>();
}
