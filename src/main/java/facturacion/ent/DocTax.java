/*
 * Carries one tax line of a document as public fields, with copy() to duplicate it.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DocTax implements Serializable, Cloneable {
    public long nDoc;
    public int idImpuesto;
    public String codigoSII;
    public BigDecimal monto;
    public BigDecimal porcentaje;
    public int daCredF;
    public int tipo;
    public int tipoDoc;
    public BigDecimal montoXm3;
    public BigDecimal montoXm3Base;
    public int idProveedor;
    public long taxId;
    public int idCliente;
    public int importado;
    public String nombre;
    public BigDecimal montoXM3;
    public BigDecimal montoXM3Base;
    public int daCreditoFiscal;
    public String codigo;
    public BigDecimal montoRetenido;
    public BigDecimal montoAdicional;
    public int esCompra;
    public int activo;

    public DocTax copy() {
        try {
            // Object.clone makes a shallow copy, so the copy shares the BigDecimal and String
            // objects; these are immutable, so reassigning a field on one copy never alters the
            // other.
            return (DocTax) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
