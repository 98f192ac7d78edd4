package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class CompanySettings implements Serializable {
    public long iva;
    public int decimales;
    public BigDecimal porcIva;
    public int tipoCalculo;
    public String tipoFactor;
    public String tipoFactorPondPXC;
}
