/*
 * Holds the totals of one document type for a period, with its per-rate groups as RateGroup
 * entries in totalesPorTasa. A static lookup finds one type's totals in a list, and two tests
 * answer questions about the base rate and VAT.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class PeriodTotals implements Serializable {

    public int anulado;
    public int cuentaDocumento;
    public int tipo;
    public Vector totalesPorTasa = new Vector();

    public PeriodTotals(int tipo) {
        this.tipo = tipo;
    }

    /** The totals of document type tipo in the list, or null. */
    public static PeriodTotals findByType(Vector totals, int tipo) {
        // Scans in list order and returns the first match, so a later entry with the same tipo is
        // never reached. An empty list gives null.
        for (int i = 0; i < totals.size(); i++) {
            PeriodTotals t = (PeriodTotals) totals.get(i);
            if (t.tipo == tipo) return t;
        }
        return null;
    }

    /** Whether any of its rate groups is of the base VAT rate. */
    public boolean hasBaseRate() {
        for (int i = 0; i < totalesPorTasa.size(); i++) {
            if (((RateGroup) totalesPorTasa.get(i)).tipo == DocumentType.TIPO_RATE_19) return true;
        }
        return false;
    }

    /** Whether its document type carries VAT (it is not an exempt type). */
    public boolean hasIva() {
        return !DocumentType.isExento(tipo);
    }

    /**
     * Leaves tipo at 0 with an empty rate list.
     */
    public PeriodTotals() {
    }
}
