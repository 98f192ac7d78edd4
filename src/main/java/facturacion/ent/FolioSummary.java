/*
 * Summarises the folios of one document type: counts, amounts, and the used and voided ranges.
 * computeTotals derives iva and monto from neto, exento and tasaIva, and find picks a summary by
 * type from a list.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class FolioSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    public int cuantos;
    public int cuantosAnulados;
    public long exento;
    public long iva;
    public long monto;
    public long neto;
    public Vector<FolioRange> rangosAnulados = new Vector<>();
    public Vector<FolioRange> rangosUsados = new Vector<>();
    public double tasaIva;
    public int tipo;

    /** For a type with VAT: the VAT is tasaIva percent of the net, rounded, and the total adds it all. */
    public void computeTotals() {
        // For example, neto 1000 at tasaIva 19 gives iva 190, and with exento 0 the monto is 1190;
        // Math.round takes halves upward.
        iva = Math.round(neto * tasaIva / 100);
        monto = neto + iva + exento;
    }

    public static FolioSummary find(Vector summaries, int tipo) {
        for (int i = 0; i < summaries.size(); i++) {
            // Raw list, so any element that is not a FolioSummary throws ClassCastException, and
            // the first summary of a matching tipo wins.
            FolioSummary summary = (FolioSummary) summaries.get(i);
            if (summary.tipo == tipo) return summary;
        }
        return null;
    }

    public FolioSummary() {
    }

    public FolioSummary(int tipo) {
        this.tipo = tipo;
    }
}
