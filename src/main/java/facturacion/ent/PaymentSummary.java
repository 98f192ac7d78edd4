/*
 * Holds a cheque's account and plaza, plus two Vectors, documentos and totales, both created empty
 * so entries can be added at once.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class PaymentSummary implements Serializable {

    public String cuentaCheque;
    public Vector documentos = new Vector();
    public String plazaCheque;
    public Vector totales = new Vector();
}
