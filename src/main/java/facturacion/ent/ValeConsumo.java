/*
 * Serializable holder of a single numero string, null until set.
 */
package facturacion.ent;

import java.io.Serializable;

public class ValeConsumo implements Serializable {

    public String numero;
}
