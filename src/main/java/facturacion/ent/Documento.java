/*
 * A document's identity: its type code and its number.
 */
package facturacion.ent;

import java.io.Serializable;

public class Documento implements Serializable {
    public int tipo;
    public long numero;
}
