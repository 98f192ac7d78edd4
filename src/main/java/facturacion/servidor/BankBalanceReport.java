/*
 * Builds the cash position summary. It holds a per-bank table of account balances, the balances of
 * two fixed accounts, and totals of uncashed received cheques, pending payments, and issued
 * cheques and card or other payments not yet tied to an account. getCashBalances opens a read
 * session and checks permission. It then fills a CashBalances object one query at a time, using
 * bankBalanceTable and DbHelper. The session is ended only when every query succeeds.
 */
package facturacion.servidor;

import java.sql.SQLException;

import facturacion.ent.CashBalances;

public class BankBalanceReport {

    /**
     * Lists accounts of tipo 3 with their bank name, sorted by bank name and then account number.
     * An inactive account is kept only while its balance is nonzero.
     */
    static reutil.DataTable bankBalanceTable(reutil.DbSession pm, reutil.DateValue date) throws SQLException {
        reutil.DataTable t = new reutil.DataTable("Saldo en Bancos");
        t.load(pm,
                "SELECT a.numero, b.nombre, a.saldo FROM CuentaPropia a, Banco b"
                + " WHERE a.idBanco=b.id AND a.tipo=3"
                + " AND (a.inactiva=0 OR a.saldo<>0) ORDER BY b.nombre, a.numero");
        t.setColumnNames(new String[]{"N°Cuenta", "Banco", "Saldo"});
        // Index 2 is the Saldo column, so only the balance is formatted as an amount.
        t.setAmountColumns(new int[]{2});
        return t;
    }

    public CashBalances getCashBalances(reutil.DbSession pm, reutil.DateValue date) throws reutil.AppException {

        try {
            reutil.DbHelper.beginRead(pm);
            reutil.Permisos.check(pm, 0);
            CashBalances balances = new CashBalances();
            balances.bankBalances = bankBalanceTable(pm, date);
            // ORDER BY id puts account 1 in row 0 and account 2 in row 1, which is the order the
            // two getLong calls below read.
            reutil.DataTable dt = reutil.DbHelper.query(pm, "SELECT saldo FROM CuentaPropia WHERE id=1 OR id=2 ORDER BY id");
            balances.balanceAccount1 = dt.getLong(0, 0);
            balances.balanceAccount2 = dt.getLong(1, 0);
            //cada total es la suma de la columna monto
            balances.receivedChequesDue = reutil.DbHelper.query(pm, "SELECT monto FROM Pago WHERE tipo='CH' AND fechaCheque<='"
                    + date.toDbString()
                    + "' AND fechaCobro IS NULL").sumColumn(0);
            // Uncashed received cheques are split at the given date: those dated on or before it
            // are due (above), and those dated after it are future (here).
            balances.receivedChequesFuture = reutil.DbHelper.query(pm, "SELECT monto FROM Pago WHERE tipo='CH' AND fechaCheque>'"
                    + date.toDbString() + "' AND fechaCobro IS NULL").sumColumn(0);
            // Pending VV payments are not split by date; every row with no cashed date counts.
            balances.pendingMiscSales = reutil.DbHelper.query(pm, "SELECT monto FROM Pago WHERE tipo='VV' AND fechaCobro IS NULL").sumColumn(0);
            //pagos otros sin cuenta destino
            balances.otherIncomingPayments
                    = reutil.DbHelper.query(pm, "SELECT monto FROM Pago WHERE tipo='OT' AND id NOT IN (SELECT idPago FROM CuentaDestinoPago)").sumColumn(0);

            // Issued cheques are split at today plus 30 days rather than at the date argument. A
            // cheque dated 20 days from now counts as due, and one dated 40 days from now counts
            // as future.
            reutil.DateValue oneMonthAway = reutil.DateFormatter.addDays(new reutil.DateValue(), 30);
            balances.issuedChequesDue = reutil.DbHelper.query(pm, "SELECT monto FROM PagoC WHERE tipo='CH' AND fechaCheque<='"
                    + oneMonthAway.toDbString() + "' AND fechaCobro IS NULL").sumColumn(0);
            balances.issuedChequesFuture = reutil.DbHelper.query(pm, "SELECT monto FROM PagoC WHERE tipo='CH' AND fechaCheque>'"
                    + oneMonthAway.toDbString() + "' AND fechaCobro IS NULL").sumColumn(0);

            //pagC tc/otros sin cta origen
            balances.creditCardPayments
                    = reutil.DbHelper.query(pm,
                                    "SELECT monto FROM PagoC WHERE tipo='TC' AND id NOT IN" +
                                    " (SELECT idPago FROM CuentaOrigenPago)").sumColumn(0);
            // Like the card total above, this counts only PagoC rows whose id has no entry in
            // CuentaOrigenPago.
            balances.otherOutgoingPayments
                    = reutil.DbHelper.query(pm,
                                    "SELECT monto FROM PagoC WHERE tipo='OT' AND id NOT IN" +
                                    " (SELECT idPago FROM CuentaOrigenPago)").sumColumn(0);

            // The session ends only after every total is filled. Any exception, including a
            // SQLException from the helpers, leaves through wrapException as an AppException.
            reutil.DbHelper.end(pm);
            return balances;
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

}
