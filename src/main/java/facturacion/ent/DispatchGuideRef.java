/*
 * Serializable link between a dispatch guide and an invoice, carrying the same kind of data under
 * three independent field sets: Spanish names, English names and the nDoc/nDocG names. Setting one
 * set leaves the others at their defaults, so a reader must use the set its writer filled.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class DispatchGuideRef implements Serializable {
    public int numero;
    public int tipo;
    public int idProveedor;
    public long nroGuia;
    public int tipoGuia;
    public int idProveedorGuia;
    public DateValue fechaEmision;
    public long numeroFactura;
    public int tipoFactura;
    public int idCliente;
    public int facturar;
    public long invoiceNumber;
    public int invoiceType;
    public int supplierId;
    public int guideNumber;
    public int guideType;
    public int guideSupplierId;
    public DateValue guideIssueDate;
    public int markInvoiced;
    public long nDoc;
    public int tipoDoc;
    public int nDocG;
    public int tipoDocG;
    public int idProveedorG;
    public int marcarFacturada;
}
