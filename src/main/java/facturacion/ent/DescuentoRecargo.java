/*
 * Serializable discount-or-surcharge record for a document line. validate first runs normalizar,
 * which blanks a null note and turns null amounts into zero, and only then checks signs, so a
 * missing amount passes as zero instead of failing.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.math.BigDecimal;

public class DescuentoRecargo implements Serializable {
    public int factorDescuento;
    public int tipo;
    public BigDecimal precioEnPorc;
    public BigDecimal monto;
    public int idConcepto;
    public String obsAdic;
    public long nDoc;
    public int tipoDoc;
    public int idProveedor;
    public int nItem;

    public void normalizar() {
        obsAdic = obsAdic == null ? "" : obsAdic.trim();
        if (monto == null) monto = BigDecimal.ZERO;
        if (precioEnPorc == null) precioEnPorc = BigDecimal.ZERO;
    }

    /**
     * Zero passes, and so does a null that normalizar made zero; for example, monto -1 fails with
     * AppException.
     */
    public void validate() throws AppException {
        normalizar();
        if (monto.signum() < 0 || precioEnPorc.signum() < 0)
            throw new AppException("El descuento o recargo no puede ser negativo.");
    }
}
