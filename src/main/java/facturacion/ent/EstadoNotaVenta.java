/*
 * Maps a sales note state number to its display name through a fixed table, with no instance data.
 */
package facturacion.ent;

import java.io.Serializable;

public class EstadoNotaVenta implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * The table is indexed by state number, so 0 gives Pendiente and 5 gives Anulada, while 6
     * falls back to "6".
     */
    private static final String[] NOMBRES = {"Pendiente", "Aprobada", "Rechazada", "Despachada", "Facturada", "Anulada"};

    /** The name of a sales note state, or its number when it is unknown. */
    public static String getEstadoNombre(int estado) {
        return estado >= 0 && estado < NOMBRES.length ? NOMBRES[estado] : String.valueOf(estado);
    }
}
