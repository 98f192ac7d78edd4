/*
 * Keeps the counts and amounts of one document type in a book, held in a Vector with one entry per
 * type. Callers get an entry with forType, which adds a zeroed one the first time a type appears,
 * then add to its public fields, then call computeTotals to derive total. The guide-book fields
 * count and sum documents per dispatch mode.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

/** The totals of one document type in a sales, purchase, receipt or guide book. */
public class DocumentTypeTotals implements Serializable {
    private static final long serialVersionUID = 1L;

    public int tipo;
    public int cantidad;
    public int nulas;
    public long exento;
    public long neto;
    public long iva;
    public long ivaFueraPlazo;
    public long impAdicional;
    public long impSinCredito;
    public long iaoMonto;
    /**
     * Set only by computeTotals, so it holds whatever was last assigned until that is called.
     */
    public long total;
    public long ivaRetenidoTotal;
    public long ivaRetenidoParcial;
    public long ivaNoRetenido;
    public long ivaNoRec;
    public long ley18211;
    public long creditoEC;
    public long liqExempt;
    public long liqNet;
    public long liqVat;
    public long comisionNeto;
    public long comisionExento;
    public long comisionIva;
    public long netoActivoFijo;
    public long ivaActivoFijo;
    public long tabPuros;
    public long tabCigarrillos;
    public long tabElaborado;
    public long impVehiculo;
    public int idLibro;
    // guide book: count and amount per dispatch mode
    public int cantidadVenta;
    public long montoVenta;
    public long montoVentaCorr;
    public long montoCorr;
    public int cantidadTrasladoInterno;
    public long montoTrasladoInterno;
    public int cantidadOtrosTraslados;
    public long montoOtrosTraslados;
    public int cantidadDevolucion;
    public long montoDevolucion;
    public int cantidadConsignacion;
    public long montoConsignacion;

    public DocumentTypeTotals() {
    }

    public DocumentTypeTotals(int tipo) {
        this.tipo = tipo;
    }

    /**
     * The book's total of a type that carries VAT: exempt, net, VAT, late VAT, non-recoverable
     * VAT and the other taxes, less the VAT the buyer retained.
     */
    public void computeTotals() {
        // Example: exento 100, neto 1000, iva 190, ivaRetenidoTotal 190, the rest 0, gives 100 +
        // 1000 + 190 - 190 = 1100; fields such as iaoMonto, ley18211 or creditoEC never enter the
        // sum.
        total = exento + neto + iva + ivaFueraPlazo + ivaNoRec + impAdicional + impSinCredito
                - ivaRetenidoTotal - ivaRetenidoParcial;
    }

    /** The totals of type tipo in the list, or null. */
    public static DocumentTypeTotals find(Vector totals, int tipo) {
        // Linear scan in list order, so when a type appears twice the first entry wins. Every
        // element must be a DocumentTypeTotals or the cast throws.
        for (int i = 0; i < totals.size(); i++) {
            DocumentTypeTotals typeTotals = (DocumentTypeTotals) totals.get(i);
            if (typeTotals.tipo == tipo) return typeTotals;
        }
        return null;
    }

    public static DocumentTypeTotals findByTipo(Vector totals, int tipo) {
        return find(totals, tipo);
    }

    /** The totals of type tipo in the list; a new zeroed entry is added when there is none. */
    public static DocumentTypeTotals forType(Vector totals, int tipo) {
        // Adding only through forType keeps at most one entry per type in the list.
        DocumentTypeTotals typeTotals = find(totals, tipo);
        if (typeTotals == null) {
            typeTotals = new DocumentTypeTotals(tipo);
            totals.add(typeTotals);
        }
        return typeTotals;
    }

    /** True when any document, void or not, was counted. */
    public boolean hasData() {
        return cantidad != 0 || nulas != 0;
    }

    public void prepare() {
    }

    public void validate() {
    }
}
