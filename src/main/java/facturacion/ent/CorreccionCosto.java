/*
 * Holds a cost correction document (its date, number, revision, author and lines) and checks
 * before saving that it is complete enough to store.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class CorreccionCosto implements Serializable {
    public DateValue fecha;
    public long nDoc;
    public Vector<DetalleCorreccion> items = new Vector<>();
    public int nRevision;
    public String idUsuario;
    public int automatica;

    /** A revision needs a date and at least one line, each for a product. */
    public void validate() throws AppException {
        if (fecha == null) throw new AppException("Debe indicar la FECHA de la corrección.");
        if (items.size() == 0) throw new AppException("La corrección debe tener al menos un detalle.");
        for (int i = 0; i < items.size(); i++) {
            // The message numbers lines from 1, so the line at index 2 is reported as N°3. A zero
            // idProducto means no product was chosen.
            if (items.get(i).idProducto == 0) throw new AppException("El detalle N°" + (i + 1) + " no tiene producto.");
        }
    }
}
