package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class FormulaDetalle implements Serializable {
    private static final long serialVersionUID = 1L;

    public int cantDesde;
    public int cantHasta;
    public BigDecimal precioNEX;
}
