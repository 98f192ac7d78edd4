/*
 * Holds tasaIva and tasaAdicional as text rather than as numbers.
 */
package facturacion.ent;

import java.io.Serializable;

public class ConfiguracionEmpresa implements Serializable {
    public String tasaIva;
    public String tasaAdicional;
}
