/*
 * Serializable record tying a list id, a position and an item number to a margin, a maximum
 * discount percentage, an additional value and a text, all public, with no behaviour.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class MargenCodigo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int idLista;
    public int lugar;
    public BigDecimal margen;
    public int nItem;
    public BigDecimal porcMaxDescuento;
    public String texto;
    public BigDecimal valorAdic;
}
