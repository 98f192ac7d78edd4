/*
 * Gathers a customer's debt, cheques, credit notes and credit limit, and derives the pending
 * balance and remaining credit from them.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DataTable;

public class CreditBalance implements Serializable {
    public long deudaVencida;
    public long deudaVigente;
    public long chequesCartera;
    public boolean chequesCarteraSonDeuda;
    public long saldoNcAbonos;
    public long credito;
    public DataTable ultimosDocumentos;

    /** Overdue and current debt, plus cheques in portfolio when they count as debt, less credit notes. */
    public long totalPendiente() {
        // For example, overdue 100, current 50, cheques 30 counted as debt and credit notes 20
        // give 160; with the cheques not counted, 130.
        return deudaVencida + deudaVigente + (chequesCarteraSonDeuda ? chequesCartera : 0) - saldoNcAbonos;
    }

    /** What is left of the assigned credit: the largest new sale. */
    public long saldoCredito() {
        // Negative when pending exceeds the credit: credit 150 with pending 160 gives -10.
        return credito - totalPendiente();
    }
}
