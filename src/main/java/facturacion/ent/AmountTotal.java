/*
 * Accumulates payment amounts into one total and into a per-form map kept in the order forms first
 * appear. appendBreakdown writes one report summary line per form, named by Payment.nombreTipo.
 * texto formats an amount either with decimals or rounded half-up to a whole number. The agregar,
 * formatear and volcar methods are aliases of add, format, appendBreakdown and appendDetail.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import reutil.DataTable;
import reutil.Util;

/** A running total of payment amounts, kept also per payment form (EF, CH, TC ...). */
public class AmountTotal implements Serializable {
    private BigDecimal total = BigDecimal.ZERO;
    /**
     * LinkedHashMap keeps the order in which forms were first added, which is the order of the
     * report lines.
     */
    private final LinkedHashMap<String, BigDecimal> porForma = new LinkedHashMap<>();

    public void add(BigDecimal monto, String forma) {
        // A null amount changes neither the total nor the breakdown.
        if (monto == null) return;
        total = total.add(monto);
        // Adds to the form's existing amount: add(100, "EF") then add(50, "EF") leaves EF at 150.
        porForma.merge(forma, monto, BigDecimal::add);
    }

    public void agregar(BigDecimal monto, String forma) {
        add(monto, forma);
    }

    public BigDecimal total() {
        return total;
    }

    public BigDecimal getTotal() {
        return total();
    }

    /** The total as text: with its decimals, or rounded to a whole amount. */
    public String format(boolean conDecimales) {
        return texto(total, conDecimales);
    }

    public String formatear(boolean conDecimales) {
        return format(conDecimales);
    }

    /** One summary line per payment form, named and with its amount. */
    public void appendBreakdown(DataTable report, boolean conDecimales) {
        for (Map.Entry<String, BigDecimal> e : porForma.entrySet()) {
            report.addSummary("   " + Payment.nombreTipo(e.getKey()), texto(e.getValue(), conDecimales));
        }
    }

    /** The breakdown per payment form, under a title line when conTitulo is set. */
    public void appendDetail(DataTable report, boolean conDecimales, boolean conTitulo) {
        // The title is written only when there is at least one form, so an empty total adds no
        // lines at all.
        if (conTitulo && !porForma.isEmpty()) report.addSummary("Detalle por Forma de Pago:", "");
        appendBreakdown(report, conDecimales);
    }

    public void volcar(DataTable report, boolean conDecimales) {
        appendBreakdown(report, conDecimales);
    }

    public void volcar(DataTable report, boolean conDecimales, boolean conTitulo) {
        appendDetail(report, conDecimales, conTitulo);
    }

    private static String texto(BigDecimal n, boolean conDecimales) {
        // Without decimals, 1234.5 prints as 1235.
        return conDecimales ? Util.formatDecimal(n) : Util.formatNumber(n.setScale(0, RoundingMode.HALF_UP).longValue());
    }
}
