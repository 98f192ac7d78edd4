/*
 * Renames three AmountTotal methods. sum returns format, writeDetailTo appends the breakdown and
 * writeTo appends the detail, and each passes the decimals and title flags straight through.
 */
package facturacion.ent;

import reutil.DataTable;

/** The payment totals of AmountTotal under the names the deleted-payments report calls. */
public class PaymentTotals extends AmountTotal {

    public String sum(boolean conDecimales) {
        return format(conDecimales);
    }

    public void writeDetailTo(DataTable report, boolean conDecimales) {
        appendBreakdown(report, conDecimales);
    }

    public void writeTo(DataTable report, boolean conDecimales, boolean conTitulo) {
        appendDetail(report, conDecimales, conTitulo);
    }
}
