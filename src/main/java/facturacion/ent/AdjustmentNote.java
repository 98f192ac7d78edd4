/*
 * A stock voucher (vale) of DetalleVD lines, optionally tied to a sales or purchase document.
 * refresh renumbers the lines under the voucher number and recomputes line totals and montoNEX.
 * The product and warehouse queries delegate to DetalleVD's static helpers on the same lines.
 * validate requires at least one line, with a product, a warehouse and a non-zero quantity on
 * each, and it trims the title and notes. validate neither numbers lines nor computes totals, so
 * refresh is still needed before the figures are used.
 */
package facturacion.ent;

import reutil.AppException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class AdjustmentNote implements Serializable {
    public int idDoc;
    public int revisionCount;
    public DateValue fechaEmision;
    public int idDocV;
    public int idDocC;
    public String titulo;
    public Vector<DetalleVD> items = new Vector<>();
    public long numero;
    public int anulado;
    public String idUsuarioAgregador;
    public Timestamp fhRegistro;
    public Timestamp fhUltRev;
    public String obs;
    public long nTomaInventario;
    public int nOrdenProduccion;
    public int idBodegaUnica;
    public int deDoc;
    public int idBodeguero;
    public long montoNEX;
    public String obsDocRelEliminado;
    public int idOp;

    /**
     * Returns the live Vector, not a copy; changes through it affect the voucher.
     */
    public Vector<DetalleVD> getItems() {
        return items;
    }

    public Vector<DetalleVD> getDetails() {
        return getItems();
    }

    public void addItem(DetalleVD d) {
        items.add(d);
    }

    /** The lines are numbered 1..n under the voucher's number. */
    public void linkItems() {
        for (int i = 0; i < items.size(); i++) {
            DetalleVD d = items.get(i);
            // Renumbers from 1 every time, so removed lines leave no gaps.
            d.nDoc = numero;
            d.nItem = i + 1;
        }
    }

    /** Line totals are quantity times unit price, net and gross; the voucher's net amount is their sum. */
    public void computeTotals() {
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DetalleVD d = items.get(i);
            // A null quantity counts as zero without being written back, while null prices are
            // written back as zero.
            BigDecimal c = d.cantidad == null ? BigDecimal.ZERO : d.cantidad;
            if (d.precioNEX == null) d.precioNEX = BigDecimal.ZERO;
            if (d.precioBruto == null) d.precioBruto = BigDecimal.ZERO;
            d.precioTotalNEX = c.multiply(d.precioNEX);
            d.precioTotalBruto = c.multiply(d.precioBruto);
            // Only the net line totals make up montoNEX; gross totals are kept per line but not
            // summed.
            total = total.add(d.precioTotalNEX);
        }
        // Rounded half-up to whole units: lines of 2 × 10.25 and 1 × 5.30 total 25.80, which gives
        // 26, and 25.50 would give 26.
        montoNEX = total.setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /** Numbers the lines again and recomputes the totals, after the lines were replaced. */
    public void refresh() {
        linkItems();
        computeTotals();
    }

    /** The products of the voucher, each once. */
    public Vector productIds() {
        return DetalleVD.productIds(items);
    }

    public Vector getProductIds() {
        return productIds();
    }

    /** The products whose stock crossings the voucher holds. */
    public Vector getStockItems() {
        // Returns exactly what productIds returns.
        return productIds();
    }

    /** The warehouses of the lines for product idProducto, each once. */
    public Vector entriesFor(int idProducto) {
        return DetalleVD.warehousesOf(items, idProducto);
    }

    /** The warehouses the voucher moves, each once: where its stock must be recomputed. */
    public Vector getDates() {
        // Returns warehouse ids, each once, not dates.
        return DetalleVD.warehouses(items);
    }

    /** True when no sales or purchase document stands behind the voucher. */
    public boolean isIndependent() {
        // Only when deDoc, idDocV and idDocC are all 0.
        return deDoc == 0 && idDocV == 0 && idDocC == 0;
    }

    public void validate() throws AppException {
        if (items.size() == 0) throw new AppException("El vale debe tener al menos un detalle.");
        for (int i = 0; i < items.size(); i++) {
            DetalleVD d = items.get(i);
            if (d.idProducto == 0) throw new AppException("El detalle N°" + (i + 1) + " no tiene producto.");
            if (d.idBodega == 0) throw new AppException("El detalle N°" + (i + 1) + " no tiene bodega.");
            // Negative quantities pass; only a null or zero quantity is rejected.
            if (d.cantidad == null || d.cantidad.signum() == 0) throw new AppException("El detalle N°" + (i + 1) + " no tiene cantidad.");
        }
        // Trimming comes after the line checks, so a voucher that fails keeps its texts untouched.
        titulo = titulo == null ? "" : titulo.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
