/*
 * Holds one payment instrument's data with no logic: a BigDecimal amount, cheque and collection
 * dates, bank and account ids, number, account and plaza.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class PaymentInstrument implements Serializable {

    public String cuenta;
    public DateValue fechaCheque;
    public DateValue fechaCobro;
    public int idBanco;
    public int idBancoDest;
    public int idCuenta;
    public BigDecimal monto;
    public String numero;
    public String plaza;
}
