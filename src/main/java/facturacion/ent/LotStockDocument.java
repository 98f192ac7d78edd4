/*
 * Stock voucher made of DetalleVD lines, with header data for the issuer, the withdrawer, related
 * documents, revisions and users. prepare() numbers the lines and fills null texts before a new
 * voucher is written. computeTotals(), also reached through recalculate(), sums the lines' net
 * totals into montoNEX, and updateSummary() sets idBodegaUnica from the distinct warehouses.
 * Warehouse and product id lists come from static DetalleVD helpers applied to detalles, and
 * addDetalle, getItems and productIds only forward to other methods here.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class LotStockDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    public int anulado;
    public String cargoRetirador;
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
    public int idRetirador;
    public String idUsuarioAgregador;
    public long montoNEX;
    public int nRevisiones;
    public long numero;
    public String obs;
    public String obsDocRelEliminado;
    public String titulo;

    public void addDetail(DetalleVD d) {
        detalles.add(d);
    }

    /**
     * Like addDetail, it appends without renumbering, so nItem stays sequential only after
     * prepare() runs again.
     */
    public void addDetalle(DetalleVD d) {
        addDetail(d);
    }

    /** The voucher's net amount: the sum of its lines' net totals, in whole pesos. */
    public void computeTotals() {
        java.math.BigDecimal t = java.math.BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleVD d = detalles.get(i);
            // A line with a null precioTotalNEX adds nothing instead of failing.
            if (d.precioTotalNEX != null) t = t.add(d.precioTotalNEX);
        }
        // Rounds half up to whole units: lines of 10.40 and 5.25 add to 15.65, stored as 16; a
        // voucher with no lines gives 0.
        montoNEX = t.setScale(0, java.math.RoundingMode.HALF_UP).longValue();
    }

    /**
     * Deep copy made by serializing to a byte array and reading it back, so lines and their nested
     * vectors are duplicated too. Any value reachable from the voucher that cannot be serialized
     * makes writeObject throw, and that failure comes out as an IllegalStateException.
     */
    public LotStockDocument copy() {
        try {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream oo = new java.io.ObjectOutputStream(bo);
            oo.writeObject(this);
            oo.close();
            return (LotStockDocument) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bo.toByteArray())).readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The warehouses of the lines of product idProducto (Integer ids), each once, as the stock recalculation takes them. */
    public Vector entriesFor(int idProducto) {
        return DetalleVD.warehousesOf(detalles, idProducto);
    }

    /** The warehouses the lines move, each once. */
    public Vector getBodegas() {
        return DetalleVD.warehouses(detalles);
    }

    /**
     * Returns the live list, so changes through it change the voucher.
     */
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

    /**
     * Unlike prepare(), it trims the texts and leaves the lines' nDoc and nItem alone.
     */
    public void normalize() {
        cargoRetirador = cargoRetirador == null ? "" : cargoRetirador.trim();
        description = description == null ? "" : description.trim();
        idUsuarioAgregador = idUsuarioAgregador == null ? "" : idUsuarioAgregador.trim();
        obs = obs == null ? "" : obs.trim();
        obsDocRelEliminado = obsDocRelEliminado == null ? "" : obsDocRelEliminado.trim();
        titulo = titulo == null ? "" : titulo.trim();
    }

    /** Before a new voucher is written: empty texts for nulls, and the lines numbered 1..n under the voucher's number. */
    public void prepare() {
        // numero must be set before this runs, since each line copies it: with numero 120 and
        // three lines they become 120/1, 120/2 and 120/3, replacing any earlier values.
        for (int i = 0; i < detalles.size(); i++) {
            detalles.get(i).nDoc = numero;
            detalles.get(i).nItem = i + 1;
        }
        if (cargoRetirador == null) cargoRetirador = "";
        if (description == null) description = "";
        if (idUsuarioAgregador == null) idUsuarioAgregador = "";
        if (obs == null) obs = "";
        if (obsDocRelEliminado == null) obsDocRelEliminado = "";
        if (titulo == null) titulo = "";
    }

    public Vector productIds() {
        return getProductIds();
    }

    public void recalculate() {
        computeTotals();
    }

    /** idBodegaUnica is the warehouse of every line when they all share one, else 0. */
    public void updateSummary() {
        Vector bodegas = getBodegas();
        // Exactly one distinct warehouse gives its id; no lines or several warehouses give 0. The
        // cast requires the helper's elements to be Integer.
        idBodegaUnica = bodegas.size() == 1 ? ((Integer) bodegas.get(0)).intValue() : 0;
    }
}
