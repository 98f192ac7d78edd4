/*
 * Serializable record with an employee id, amounts, a date and a Vector of detail lines; normalize
 * turns a null codigo or obs into an empty string and trims both.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class RendicionFondos implements Serializable {

    public String codigo;
    public int cuadrada;
    public Vector detalles = new Vector();
    public DateValue fecha;
    public int id;
    public int idCuadreRF;
    public int idEmpleado;
    public long monto;
    public long montoFacturas;
    public long montoOtrosDoc;
    public int nOrdenTrabajo;
    public String obs;

    public void normalize() {
        codigo = codigo == null ? "" : codigo.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
