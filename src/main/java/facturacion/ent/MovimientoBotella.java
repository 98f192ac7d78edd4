/*
 * Serializable record of one product's counts, sent, returned good and returned bad, held as plain
 * int fields.
 */
package facturacion.ent;

import java.io.Serializable;

public class MovimientoBotella implements Serializable {
    private static final long serialVersionUID = 1L;

    public int cantEnviada;
    public int cantRetBuena;
    public int cantRetMala;
    public int idProducto;
}
