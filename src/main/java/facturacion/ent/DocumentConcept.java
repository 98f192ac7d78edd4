/*
 * Holds a discount or surcharge line of a document and normalizes it before use.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.math.BigDecimal;

public class DocumentConcept implements Serializable {
    public int factorDescuento;
    public int tipo;
    public BigDecimal precioEnPorc;
    public BigDecimal monto;
    public int idConcepto;
    public String obsAdic;
    public int nDoc;
    public int tipoDoc;
    public int nItem;

    public void validate() throws AppException {
        // obsAdic is trimmed before the check below, so even when validate throws, the observation
        // is already non-null and trimmed.
        obsAdic = obsAdic == null ? "" : obsAdic.trim();
        if (idConcepto == 0) throw new AppException("Hay un descuento o recargo sin concepto.");
        if (monto == null) monto = BigDecimal.ZERO;
        if (precioEnPorc == null) precioEnPorc = BigDecimal.ZERO;
    }
}
