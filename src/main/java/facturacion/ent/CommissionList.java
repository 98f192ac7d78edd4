/*
 * Holds a commission list with two rule ids, porDefecto and per-product items in detalles, which
 * start empty. validate trims nombre and rejects only a blank one.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;

public class CommissionList implements Serializable {
    public int id;
    public String nombre;
    public int idReglaComisionDPD;
    public int idReglaComisionMPD;
    public int porDefecto;
    public Vector<CommissionListItem> detalles = new Vector<>();

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE de la lista.");
    }
}
