package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class PeriodTotals implements Serializable {

    public int anulado;
    public int cuentaDocumento;
    public Vector rates;
    public int tipo;
    public Vector totalesPorTasa;

    public PeriodTotals(int a0) { }

    public static PeriodTotals findByType(Vector a0, int a1) { return null; }

    public boolean hasBaseRate() { return false; }

    public boolean hasIva() { return false; }

    public PeriodTotals() {
    }
}
