/*
 * Adds numeric iva, porcIva and calculation settings to the text rates it inherits.
 */
package facturacion.ent;

import java.math.BigDecimal;

public class CompanySettings extends ConfiguracionEmpresa {
    public long iva;
    public int decimales;
    public BigDecimal porcIva;
    public int tipoCalculo;
    public String tipoFactor;
    public String tipoFactorPondPXC;
}
