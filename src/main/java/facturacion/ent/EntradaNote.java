/*
 * A stock voucher with its DetalleVD lines and links to purchase or sales documents. prepareNew
 * stamps each line with the voucher's number and position and fills null texts before a new
 * voucher is written. computeTotals derives the line totals and montoNEX, and updateSummary sets
 * idBodegaUnica from the lines' warehouses. The product and warehouse lists are worked out by
 * DetalleVD helpers from the current detalles on every call. copy gives a deep copy through
 * serialization.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class EntradaNote implements Serializable {
    private static final long serialVersionUID = 1L;

    public int anulado;
    public DateValue date;
    public int deDoc;
    public String description;
    public Vector<DetalleVD> detalles = new Vector<>();
    public DateValue fechaEmision;
    public Timestamp fhRegistro;
    public Timestamp fhUltRev;
    public int idBodegaUnica;
    public int idBodeguero;
    public int idDoc;
    public int idDocC;
    public int idDocV;
    public int idOp;
    public int idRecibidor;
    public long montoNEX;
    public int nRevisiones;
    public long numero;
    public String obs;
    public String obsDocRelEliminado;
    public int relatedDocId;
    public String titulo;
    public String usuarioAgregador;

    public void addDetail(DetalleVD d) {
        detalles.add(d);
    }

    public void addDetalle(DetalleVD d) {
        addDetail(d);
    }

    /** Each priced line's totals are its quantity times its net and gross prices; the voucher's net amount is their sum, in whole pesos. */
    public void computeTotals() {
        // The sum stays in BigDecimal, and rounding happens only once at the end, not on each
        // line.
        java.math.BigDecimal t = java.math.BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleVD d = detalles.get(i);
            // A line with no price keeps the total it already had. A priced line needs a non-null
            // cantidad.
            if (d.precioNEX != null) d.precioTotalNEX = d.cantidad.multiply(d.precioNEX);
            if (d.precioBruto != null) d.precioTotalBruto = d.cantidad.multiply(d.precioBruto);
            // Lines without a net total add nothing to montoNEX.
            if (d.precioTotalNEX != null) t = t.add(d.precioTotalNEX);
        }
        montoNEX = t.setScale(0, java.math.RoundingMode.HALF_UP).longValue();
    }

    public EntradaNote copy() {
        try {
            // The whole object graph is written and read back, so the copy's lines are new
            // objects. Any stream or class failure is rethrown unchecked as IllegalStateException.
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream oo = new java.io.ObjectOutputStream(bo);
            oo.writeObject(this);
            oo.close();
            return (EntradaNote) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bo.toByteArray())).readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lines of product idProducto. */
    public Vector detailsForProduct(int idProducto) {
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++)
            if (detalles.get(i).idProducto == idProducto) v.add(detalles.get(i));
        return v;
    }

    /** The warehouses of the lines of product idProducto (Integer ids), each once, as the stock recalculation takes them. */
    public Vector entriesFor(int idProducto) {
        return DetalleVD.warehousesOf(detalles, idProducto);
    }

    /** The warehouses the lines move, each once. */
    public Vector getBodegas() {
        return DetalleVD.warehouses(detalles);
    }

    public Vector getDetalles() {
        return detalles;
    }

    /** The products whose stock crossings the voucher holds (Integer ids), each once. */
    public Vector getItems() {
        return getProductIds();
    }

    /** The products on the lines, each once. */
    public Vector getProductIds() {
        return DetalleVD.productIds(detalles);
    }

    /** A voucher made from a document keeps the title it was given then. */
    public boolean isTituloFixed() {
        return idDocC != 0 || idDocV != 0;
    }

    public void normalize() {
        description = description == null ? "" : description.trim();
        obs = obs == null ? "" : obs.trim();
        obsDocRelEliminado = obsDocRelEliminado == null ? "" : obsDocRelEliminado.trim();
        titulo = titulo == null ? "" : titulo.trim();
        usuarioAgregador = usuarioAgregador == null ? "" : usuarioAgregador.trim();
    }

    /** Before a new voucher is written: empty texts for nulls, and the lines numbered 1..n under the voucher's number. */
    public void prepareNew() {
        for (int i = 0; i < detalles.size(); i++) {
            // numero must be set first. Lines are numbered 1..n in list order, so removing or
            // reordering lines before this call renumbers them.
            detalles.get(i).nDoc = numero;
            detalles.get(i).nItem = i + 1;
        }
        if (description == null) description = "";
        if (obs == null) obs = "";
        if (obsDocRelEliminado == null) obsDocRelEliminado = "";
        if (titulo == null) titulo = "";
        if (usuarioAgregador == null) usuarioAgregador = "";
    }

    public Vector productIds() {
        return getProductIds();
    }

    public void recalcTotals() {
        computeTotals();
    }

    /** idBodegaUnica is the warehouse of every line when they all share one, else 0. */
    public void updateSummary() {
        Vector bodegas = getBodegas();
        // Example: lines in warehouses 3 and 3 give one entry, so 3; lines in 3 and 5, or no lines
        // at all, give 0. Entries must be Integer.
        idBodegaUnica = bodegas.size() == 1 ? ((Integer) bodegas.get(0)).intValue() : 0;
    }
}
