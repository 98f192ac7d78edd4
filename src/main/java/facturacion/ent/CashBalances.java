/*
 * Cash-position figures: a bank balance table plus long totals for two accounts, received and
 * issued cheques split into due and future, and other pending amounts.
 */
package facturacion.ent;

import java.io.Serializable;

public class CashBalances implements Serializable {
    public reutil.DataTable bankBalances;
    public long balanceAccount1;
    public long balanceAccount2;
    public long receivedChequesDue;
    public long receivedChequesFuture;
    public long pendingMiscSales;
    public long otherIncomingPayments;
    public long issuedChequesDue;
    public long issuedChequesFuture;
    public long creditCardPayments;
    public long otherOutgoingPayments;
}
