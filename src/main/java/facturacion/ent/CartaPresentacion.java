/*
 * A letter for a customer, with a responsible party and numbered details. validate requires the
 * customer and the issue date. normalize trims the responsible party's texts and stamps each
 * detail with the letter number and its position.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class CartaPresentacion implements Serializable {
    public int numero;
    public int idCliente;
    public DateValue fechaEmision;
    public int anulada;
    public Responsable responsable = new Responsable();
    public int idVendedor;
    public Vector<DetalleCarta> detalles = new Vector<>();

    public void validate() throws AppException {
        if (idCliente == 0) throw new AppException("Debe indicar el CLIENTE de la carta.");
        if (fechaEmision == null) throw new AppException("Debe indicar la FECHA de emisión.");
    }

    /** Texts trimmed and never null, and the details numbered 1..n under the letter. */
    public void normalize() {
        responsable.nombre = responsable.nombre == null ? "" : responsable.nombre.trim();
        responsable.contacto = responsable.contacto == null ? "" : responsable.contacto.trim();
        responsable.departamento = responsable.departamento == null ? "" : responsable.departamento.trim();
        for (int i = 0; i < detalles.size(); i++) {
            DetalleCarta d = detalles.get(i);
            // Details take numero as it stands now, so the number must be assigned before
            // normalize; order in the vector sets nItem.
            d.nDoc = numero;
            d.nItem = i + 1;
        }
    }
}
