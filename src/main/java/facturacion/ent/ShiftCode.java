/*
 * Serializable document with a client, lines, a gross-amounts flag and Totals; its totals come
 * from TaxDocument rather than from calculations of its own.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;

public class ShiftCode implements Serializable {
    public static final int AFTERNOON = 2;
    public static final int MORNING = 1;

    public int clientId;
    public String createdBy;
    public Vector days;
    public int deliveryBranchId;
    public Vector details = new Vector();
    public int grossAmounts;
    public String notes;
    public long number;
    public int reasonCode;
    public DateValue registeredAt;
    public TaxDocument.Totals totals = new TaxDocument.Totals();

    /**
     * createGrandTotal is only another name for recalculateTotals.
     */
    public void createGrandTotal() {
        recalculateTotals();
    }

    public Vector getDetails() {
        return details;
    }

    /**
     * Recalculates the lines and the totals as a sales document does: net, exempt, VAT at the
     * document's rate, additional taxes and amount.
     */
    public void recalculateTotals() {
        // A throwaway TaxDocument is given this object's details Vector itself, not a copy, so
        // whatever calcularTotales does to the lines is kept here; its results are then copied
        // field by field into totals.
        TaxDocument doc = new TaxDocument();
        doc.detalles = details;
        doc.montosBrutos = grossAmounts;
        doc.totales.porcIva = totals.vatRate;
        doc.calcularTotales();
        totals.net = doc.totales.neto;
        totals.exempt = doc.totales.exento;
        totals.vat = doc.totales.iva;
        totals.additionalTax = doc.totales.impAdic;
        totals.amount = doc.totales.monto;
    }

    public void validate() throws AppException {
    }
}
