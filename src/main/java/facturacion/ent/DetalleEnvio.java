/*
 * Serializable factoring-shipment line with amount, due date and accepted, rejected and
 * with-objections flags; data only.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class DetalleEnvio implements Serializable {
    public String itemNumber;
    public int nDocFactoring;
    public int nItemFactoring;
    public DateValue fechaV;
    public long monto;
    public int nDoc;
    public int nItem;
    public int aceptado;
    public int rechazado;
    public int conReparos;
}
