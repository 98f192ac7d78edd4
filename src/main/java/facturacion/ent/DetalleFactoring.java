/*
 * Serializable factoring line: document, due date, amount and advance, with returned and cancelled
 * flags; data only.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class DetalleFactoring implements Serializable {
    public int docDevuelto;
    public int idDoc;
    public int nItem;
    public DateValue fechaV;
    public long monto;
    public int nDoc;
    public long anticipo;
    public int docCancelado;
}
