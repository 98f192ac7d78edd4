/*
 * Serializable record of one product's counts, sent and returned, each split three ways into
 * arriendo, comodato and variable, held as plain int fields.
 */
package facturacion.ent;

import java.io.Serializable;

public class MovimientoDispositivo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int cantEnviadaArriendo;
    public int cantEnviadaComodato;
    public int cantEnviadaVariable;
    public int cantRetArriendo;
    public int cantRetComodato;
    public int cantRetVariable;
    public int idProducto;
}
