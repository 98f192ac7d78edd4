/*
 * Serializable discount-or-surcharge record at sub-line level, with montoEsUnit and nSubItem
 * added; it has no normalization or validation of its own.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DescuentoRecargoDetalle implements Serializable {
    public int factorDescuento;
    public int tipo;
    public BigDecimal precioEnPorc;
    public BigDecimal monto;
    public int montoEsUnit;
    public int idConcepto;
    public String obsAdic;
    public long nDoc;
    public int tipoDoc;
    public int idProveedor;
    public int nItem;
    public int nSubItem;
}
