/*
 * Transfer voucher that moves stock between two warehouses: header fields plus a Vector of
 * DetalleVD lines. recalculate() stamps the header's number and warehouses on every line and
 * derives the line totals and montoNEX, so it should run after lines or warehouses change.
 * entries() reports whatever warehouses the lines hold at the time, so it reflects the header only
 * after recalculate(). applyDefaults() turns null text fields into empty strings and trims the
 * rest.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;
import reutil.Timestamp;

public class ValeTraspaso implements Serializable {

    public int anulado;
    public String cargoRetirador;
    /**
     * Raw Vector holding DetalleVD lines; addDetalle appends to it and getDetalles returns this
     * same Vector, so callers can change it directly.
     */
    public Vector detalles = new Vector();
    public DateValue fechaEmision;
    public Timestamp fhRegistro;
    public Timestamp fhUltRev;
    public int idBodegaDestino;
    public int idBodegaOrigen;
    public int idBodeguero;
    public int idDoc;
    public int idDocV;
    public int idOp;
    public int idRetirador;
    public String idUsuarioAgregador;
    public long montoNEX;
    public int nRevisiones;
    public long numero;
    public String obs;
    public String obsDocRelEliminado;
    public String titulo;

    public void applyDefaults() {
        cargoRetirador = cargoRetirador == null ? "" : cargoRetirador.trim();
        idUsuarioAgregador = idUsuarioAgregador == null ? "" : idUsuarioAgregador.trim();
        obs = obs == null ? "" : obs.trim();
        obsDocRelEliminado = obsDocRelEliminado == null ? "" : obsDocRelEliminado.trim();
        titulo = titulo == null ? "" : titulo.trim();
    }

    public void addDetalle(DetalleVD d) {
        detalles.add(d);
    }

    public Vector getDetalles() {
        return detalles;
    }

    /** The products of its lines, each once. */
    public Vector getProductIds() {
        return DetalleVD.productIds(detalles);
    }

    /** The warehouses whose stock the voucher moves (Integer ids), each once, as the stock recalculation takes them. */
    public Vector getProducts() {
        return entries();
    }

    public Vector productIds() {
        return getProductIds();
    }

    /** The warehouses its lines move stock between, each once. */
    public Vector entries() {
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++) {
            DetalleVD d = (DetalleVD) detalles.get(i);
            // Both warehouses of each line are collected, origin before destination, in first-seen
            // order; after recalculate() this gives [origen, destino], or a single id when the two
            // are equal.
            if (!v.contains(d.idBodega)) v.add(d.idBodega);
            if (!v.contains(d.idBodegaDestinoTraspaso)) v.add(d.idBodegaDestinoTraspaso);
        }
        return v;
    }

    /**
     * After its lines or warehouses changed: the lines are numbered 1..n and move from the
     * voucher's origin to its destination warehouse, each line's total is quantity times price,
     * and the voucher's net amount is their sum in whole pesos.
     */
    public void recalculate() {
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleVD d = (DetalleVD) detalles.get(i);
            d.nDoc = numero;
            d.nItem = i + 1;
            d.idBodega = idBodegaOrigen;
            d.idBodegaDestinoTraspaso = idBodegaDestino;
            // A missing quantity or price counts as zero, so that line adds nothing.
            BigDecimal c = d.cantidad == null ? BigDecimal.ZERO : d.cantidad;
            BigDecimal p = d.precio == null ? BigDecimal.ZERO : d.precio;
            d.precioTotal = c.multiply(p);
            total = total.add(d.precioTotal);
        }
        montoNEX = total.setScale(0, RoundingMode.HALF_UP).longValue();
    }

    public void validate() throws AppException {
    }
}
