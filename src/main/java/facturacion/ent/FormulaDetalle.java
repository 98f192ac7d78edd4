/*
 * Pairs a quantity band from cantDesde to cantHasta with a precioNEX, as plain data.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class FormulaDetalle implements Serializable {
    private static final long serialVersionUID = 1L;

    public BigDecimal cantDesde;
    public BigDecimal cantHasta;
    public BigDecimal precioNEX;
}
