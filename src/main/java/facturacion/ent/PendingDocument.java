/*
 * Holds one pending document: issue and due dates; client, supplier and factoring ids; the amount
 * and the interest, each with what has been paid; and its number and type.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class PendingDocument implements Serializable {

    public DateValue fechaEmision;
    public DateValue fechaVencimiento;
    public int idCliente;
    public int idDoc;
    public int idFactoring;
    public int idProveedor;
    public BigDecimal monto;
    public BigDecimal montoInteres;
    public BigDecimal montoPagado;
    public BigDecimal montoPagadoInteres;
    public long numero;
    public int tipo;
}
