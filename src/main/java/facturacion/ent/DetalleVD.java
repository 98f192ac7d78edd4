/*
 * Serializable line of a stock voucher: product, warehouse, quantity and prices, stock and cost
 * before and after, and the target warehouse of a transfer. Lines come from ProductRef entries,
 * through buildDetails and ProductRef.expand, or from an AbonoAsociado. Static helpers compare two
 * line lists and collect the distinct product and warehouse ids of a list.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class DetalleVD implements Serializable {
    public int idProducto;
    public BigDecimal precio = BigDecimal.ZERO;
    public long costo;
    public int revision;
    public Vector subDetails = new Vector();
    public BigDecimal precioNEX = BigDecimal.ZERO;
    public BigDecimal precioBruto = BigDecimal.ZERO;
    public long nDoc;
    public int nItem;
    public BigDecimal precioTotalNEX = BigDecimal.ZERO;
    public BigDecimal precioTotalBruto = BigDecimal.ZERO;
    public BigDecimal cantidad;
    public int idBodega;
    public String codigo;
    public String unidad;
    public String descripcion;
    public BigDecimal stockAnterior;
    public BigDecimal stockPosterior;
    public BigDecimal stockAnteriorTotal;
    public BigDecimal stockPosteriorTotal;
    public Vector<SerialItem> series = new Vector<>();
    public BigDecimal costoNEXAnterior;
    public BigDecimal costoNEXPosterior;
    public BigDecimal precioTotal = BigDecimal.ZERO;
    public Vector lotes = new Vector();
    public BigDecimal costoNex;
    public BigDecimal costoNexOriginal;
    public int idBodegaDestinoTraspaso;
    public BigDecimal stockAnteriorDestinoTraspaso;
    public BigDecimal stockPosteriorDestinoTraspaso;

    public DetalleVD() {
    }

    /** A line for quantity of product in warehouse idBodega. */
    public DetalleVD(ProductRef p, int idBodega) {
        // Only product and quantity come from the reference; the price fields keep their zero
        // defaults and the stock fields stay null.
        this.idProducto = p.productId;
        this.cantidad = p.quantity;
        this.idBodega = idBodega;
    }

    /**
     * One voucher line per product reference, in warehouse idBodega; with negar the quantities
     * change sign.
     */
    public static Vector buildDetails(Vector refs, int idBodega, boolean negar) {
        Vector v = new Vector();
        // Each entry of the expanded list, in order, becomes one line, so the result follows
        // expand rather than refs directly.
        Vector copias = ProductRef.expand(refs, false, negar);
        for (int i = 0; i < copias.size(); i++) {
            v.add(new DetalleVD((ProductRef) copias.get(i), idBodega));
        }
        return v;
    }

    /** The voucher line of an entry associated with a document. */
    public static DetalleVD fromAbono(AbonoAsociado a) {
        DetalleVD d = new DetalleVD();
        d.idProducto = a.idProducto;
        d.idBodega = a.idBodega;
        d.cantidad = a.cantidad;
        // lotes is the entry's own Vector, not a copy, so changes made through either object show
        // in both.
        d.lotes = a.lotes;
        return d;
    }

    /** True when both lists hold the same lines: product, warehouse and quantity, in order. */
    public static boolean sameDetails(Vector a, Vector b) {
        // Order matters: the same lines in another order compare unequal. Prices, costs and lots
        // are not compared.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            DetalleVD x = (DetalleVD) a.get(i), y = (DetalleVD) b.get(i);
            if (x.idProducto != y.idProducto || x.idBodega != y.idBodega) return false;
            // Quantities compare by value with compareTo, so 5 equals 5.00; two nulls match, and a
            // null against a number does not.
            if (x.cantidad == null ? y.cantidad != null : y.cantidad == null || x.cantidad.compareTo(y.cantidad) != 0) return false;
        }
        return true;
    }

    /**
     * Same comparison under another name.
     */
    public static boolean sameDetalles(Vector a, Vector b) {
        return sameDetails(a, b);
    }

    /** The products of the lines (Integer ids), each once. */
    public static Vector productIds(Vector lines) {
        Vector v = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            // Boxed to Integer so that contains compares with equals; the list keeps first-seen
            // order, and each contains is a linear scan.
            Integer id = ((DetalleVD) lines.get(i)).idProducto;
            if (!v.contains(id)) v.add(id);
        }
        return v;
    }

    /** The warehouses of the lines (Integer ids), each once, as the stock recalculation takes them. */
    public static Vector warehouses(Vector lines) {
        return warehouses(lines, null);
    }

    /** The warehouses of the lines of product idProducto (Integer ids), each once. */
    public static Vector warehousesOf(Vector lines, int idProducto) {
        return warehouses(lines, idProducto);
    }

    /**
     * Shared by warehouses and warehousesOf; a null idProducto keeps every line.
     */
    private static Vector warehouses(Vector lines, Integer idProducto) {
        Vector v = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            DetalleVD d = (DetalleVD) lines.get(i);
            Integer b = d.idBodega;
            // Comparing an int with an Integer unboxes it, so products match by number, not by
            // reference; warehouses keep first-seen order.
            if ((idProducto == null || d.idProducto == idProducto) && !v.contains(b)) v.add(b);
        }
        return v;
    }
}
