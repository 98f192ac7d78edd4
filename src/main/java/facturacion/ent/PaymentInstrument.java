package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class PaymentInstrument implements Serializable {

    public String account;
    public String accountId;
    public BigDecimal amount;
    public String bankId;
    public DateValue chequeDate;
    public String cuenta;
    public String destBankId;
    public DateValue fecha;
    public DateValue fechaCheque;
    public DateValue fechaCobro;
    public int idBanco;
    public int idBancoDest;
    public int idCuenta;
    public BigDecimal monto;
    public String number;
    public String numero;
    public String plaza;
}
