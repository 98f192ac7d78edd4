/*
 * Serializable record holding a client id, a number, an emission date, an int anulada and four
 * free-text fields; validate() turns the null texts into empty strings.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class GuiaInterna implements Serializable {
    private static final long serialVersionUID = 1L;

    public int anulada;
    public DateValue fechaEmision;
    public int idCliente;
    public String nombreTrabajo;
    public int numero;
    public String obs;
    public String ordenCompra;
    public String ordenTrabajo;

    /**
     * Only the four String fields are filled; fechaEmision is left as it is and may stay null.
     */
    public void validate() {
        if (nombreTrabajo == null) nombreTrabajo = "";
        if (obs == null) obs = "";
        if (ordenCompra == null) ordenCompra = "";
        if (ordenTrabajo == null) ordenTrabajo = "";
    }
}
