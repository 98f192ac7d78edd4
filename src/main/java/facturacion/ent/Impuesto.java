/*
 * Serializable tax definition: codes, names, a percentage, base and total amounts, and an int tipo
 * compared against the kind constants declared at the end of the class. validate() turns the null
 * texts into empty strings.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class Impuesto implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codigo;
    public String codigoSII;
    public int daCreditoFiscal;
    public String descripcion;
    public int id;
    public int inactivo;
    public BigDecimal montoBase;
    public BigDecimal montoTotal;
    public String nombre;
    public BigDecimal porcentaje;
    public int tipo;

    /**
     * Only the four String fields are touched; porcentaje, montoBase and montoTotal may still be
     * null afterwards.
     */
    public void validate() {
        if (codigo == null) codigo = "";
        if (codigoSII == null) codigoSII = "";
        if (descripcion == null) descripcion = "";
        if (nombre == null) nombre = "";
    }

    /** Tax kinds: a percentage retained, or a specific amount per unit. */
    public static final int tipoRetencion = 1, TIPO_ESPECIFICO = 2;
}
