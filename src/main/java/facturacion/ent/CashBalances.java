package facturacion.ent;

import java.io.Serializable;

public class CashBalances implements Serializable {
    public reutil.DataTable bankBalances;
    public String balanceAccount1;
    public String balanceAccount2;
    public String receivedChequesDue;
    public String receivedChequesFuture;
    public String pendingMiscSales;
    public String otherIncomingPayments;
    public String issuedChequesDue;
    public String issuedChequesFuture;
    public String creditCardPayments;
    public String otherOutgoingPayments;
}
