/*
 * Header of a reception guide: its lines are ReceptionGuideDetail entries in detalles, and it
 * keeps guide-wide kilos totals. recalcKilos derives each line's three kilos totals from kilosU
 * and its quantities, then sums them into the guide. resetKilos zeroes the same fields and kilosU
 * too, so a recalc after a reset gives all zeros until kilosU is set again. containsProduct and
 * detailAt find lines by product or by position.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;

public class ReceptionGuide implements Serializable {

    public int anulada;
    /**
     * Every method here casts the elements to ReceptionGuideDetail, so any other type throws
     * ClassCastException.
     */
    public Vector detalles = new Vector();
    public DateValue fechaEmision;
    public int idAreaCliente;
    public int idCliente;
    public int idDoc;
    public int idLibro;
    public String idUsuarioAgregador;
    public BigDecimal kilosEnReproceso;
    public BigDecimal kilosOrig;
    public BigDecimal kilosSaldo;
    public int numero;
    public String obs;
    public int ropaAReproceso;
    public int ropaDePersonal;
    public int tipo;
    public int trabajada;

    public void assignDefaults() {
        idUsuarioAgregador = idUsuarioAgregador == null ? "" : idUsuarioAgregador.trim();
        obs = obs == null ? "" : obs.trim();
    }

    /** Whether a line of the guide is for product idProducto. */
    public boolean containsProduct(int idProducto) {
        for (int i = 0; i < detalles.size(); i++) {
            // Stops at the first matching line, so a product listed on several lines is found
            // once.
            if (((ReceptionGuideDetail) detalles.get(i)).idProducto == idProducto) return true;
        }
        return false;
    }

    /** The line at this 0-based position. */
    public ReceptionGuideDetail detailAt(int index) {
        // An out-of-range index makes Vector.get throw ArrayIndexOutOfBoundsException.
        return (ReceptionGuideDetail) detalles.get(index);
    }

    /**
     * Each line's kilos are its unit weight times its original, in-reprocess and balance
     * quantities; the guide's kilos are the sums over its lines.
     */
    public void recalcKilos() {
        // Totals restart at zero, so repeated calls give the same result instead of accumulating.
        kilosOrig = BigDecimal.ZERO;
        kilosEnReproceso = BigDecimal.ZERO;
        kilosSaldo = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            ReceptionGuideDetail d = (ReceptionGuideDetail) detalles.get(i);
            // A null unit weight or quantity counts as zero, so that line adds nothing to the
            // totals. Example: kilosU 2.5 with cantidadOrig 4 gives kilosTotalOrig 10.0.
            BigDecimal u = d.kilosU == null ? BigDecimal.ZERO : d.kilosU;
            d.kilosTotalOrig = u.multiply(cero(d.cantidadOrig));
            d.kilosTotalEnReproceso = u.multiply(cero(d.cantidadEnReproceso));
            d.kilosTotalSaldo = u.multiply(cero(d.cantidadSaldo));
            kilosOrig = kilosOrig.add(d.kilosTotalOrig);
            kilosEnReproceso = kilosEnReproceso.add(d.kilosTotalEnReproceso);
            kilosSaldo = kilosSaldo.add(d.kilosTotalSaldo);
        }
    }

    /** Clears the kilos of the guide and of its lines, to be computed again from product weights. */
    public void resetKilos() {
        kilosOrig = BigDecimal.ZERO;
        kilosEnReproceso = BigDecimal.ZERO;
        kilosSaldo = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            ReceptionGuideDetail d = (ReceptionGuideDetail) detalles.get(i);
            d.kilosU = BigDecimal.ZERO;
            d.kilosTotalOrig = BigDecimal.ZERO;
            d.kilosTotalEnReproceso = BigDecimal.ZERO;
            d.kilosTotalSaldo = BigDecimal.ZERO;
        }
    }

    /**
     * Null-to-zero helper that recalcKilos applies to each quantity.
     */
    private static BigDecimal cero(BigDecimal n) {
        return n == null ? BigDecimal.ZERO : n;
    }
}
