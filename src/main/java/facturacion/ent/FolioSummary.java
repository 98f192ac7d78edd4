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
        iva = Math.round(neto * tasaIva / 100);
        monto = neto + iva + exento;
    }

    public static FolioSummary find(Vector a0, int a1) {
        for (int i = 0; i < a0.size(); i++) {
            FolioSummary x = (FolioSummary) a0.get(i);
            if (x.tipo == a1) return x;
        }
        return null;
    }

    public FolioSummary() {
    }

    public FolioSummary(int tipo) {
        this.tipo = tipo;
    }
}
