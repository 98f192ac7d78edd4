package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class CompanySettings implements Serializable {
    public long iva;
    public int decimales;
    public BigDecimal porcIva;
    public int tipoCalculo;
    public int tipoFactor;
    public int tipoPrecios;
    public String tipoFactorLP;
    public String tipoFactorPondPXC;
    public int nDecPreciosCalculados;
}
