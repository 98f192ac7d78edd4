/*
 * Serializable production-order state record holding its lines, totals, responsible and warehouse
 * ids. prepare turns a null comment into an empty string. The static arrays give each state's
 * display name, looked up by the estado value.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class OrderStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public int anulada;
    public String comentario;
    /**
     * Typed Vector that getDetalles hands out raw and live.
     */
    public Vector<DetalleDocumento> detalles = new Vector<>();
    public int estado;
    public DateValue fechaEmision;
    public int idBodegaMP;
    public int idBodegaProduccion;
    public int idBodegaTrabajo;
    public int idEncargado;
    public int idOp;
    public long numero;
    public Totales totales = new Totales();

    public Vector getDetalles() {
        return detalles;
    }

    public void prepare() {
        if (comentario == null) comentario = "";
    }

    /** Production order states; the state is the index into the name arrays (-1 lists all). */
    public static final int TERMINADA = 1;
    /**
     * TERMINADA is 1, the index of its name here. All four arrays are this same instance, so
     * changing an element changes every one of them.
     */
    public static final String[] ESTADOS_TABLA = {"En proceso", "Terminada", "Anulada"};
    public static final String[] displayNames = ESTADOS_TABLA;
    public static final String[] ESTADOS_FILTRO = ESTADOS_TABLA;
    public static final String[] filterNames = ESTADOS_TABLA;

}
