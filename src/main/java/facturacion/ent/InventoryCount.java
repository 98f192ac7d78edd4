/*
 * Stock-taking count: header data (date, warehouse, warehouse keeper, users, revision counters,
 * kind, title) plus a list of InventoryLine entries. Lines are appended with addLine and found by
 * product and warehouse with indexOfLine. The getters derive distinct warehouse and product id
 * lists and a DetalleVD view of the lines built through InventoryLine.toDetail. prepare(), also
 * reached through validate(), fills the null texts with empty strings.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class InventoryCount implements Serializable {
    private static final long serialVersionUID = 1L;

    public int anulada;
    public DateValue fecha;
    public Timestamp fhRegistro;
    public Timestamp fhUltRev;
    public int idBodegaUnica;
    public int idBodeguero;
    public int idOp;
    public String idUsuarioAgregador;
    /**
     * Raw Vector expected to hold only InventoryLine objects: every reader here casts its
     * elements, so anything else put in it makes those methods throw ClassCastException.
     */
    public Vector lineas = new Vector<>();
    public int nRevisiones;
    public long numero;
    public String obs;
    public int stockTakeId;
    public int tipo;
    public String titulo;

    /**
     * No check for an existing line with the same product and warehouse, so repeats can be added
     * and indexOfLine then returns the first of them.
     */
    public void addLine(InventoryLine linea) {
        lineas.add(linea);
    }

    /** The position of the line of product idProducto in warehouse idBodega, or -1. */
    public int indexOfLine(int idProducto, int idBodega) {
        for (int i = 0; i < lineas.size(); i++) {
            InventoryLine l = (InventoryLine) lineas.get(i);
            if (l.idProducto == idProducto && l.idBodega == idBodega) return i;
        }
        return -1;
    }

    /**
     * Returns the live list rather than a new Vector, so changes made through it change the count
     * itself.
     */
    public Vector details() {
        return lineas;
    }

    /** The warehouses whose stock the count changes (Integer ids), each once, as the stock recalculation takes them. */
    public Vector getDates() {
        Vector v = new Vector();
        for (int i = 0; i < lineas.size(); i++) {
            Integer b = ((InventoryLine) lineas.get(i)).idBodega;
            // Vector.contains compares with equals, so boxed ids collapse by value and the list
            // keeps the order of first appearance.
            if (!v.contains(b)) v.add(b);
        }
        return v;
    }

    /** The lines as voucher lines (DetalleVD), as revisions hold them. */
    public Vector getDetails() {
        Vector v = new Vector();
        // Builds new DetalleVD objects on every call; editing them does not change the lines'
        // fields, though series and lotes are shared with the lines.
        for (int i = 0; i < lineas.size(); i++) v.add(((InventoryLine) lineas.get(i)).toDetail());
        return v;
    }

    /** The products counted, each once. */
    public Vector getProductIds() {
        Vector v = new Vector();
        for (int i = 0; i < lineas.size(); i++) {
            Integer id = ((InventoryLine) lineas.get(i)).idProducto;
            if (!v.contains(id)) v.add(id);
        }
        return v;
    }

    /** One line naming the count, its number of lines and products. */
    public String getSummary() {
        // Lines for products 5, 5 and 7 give "3 líneas, 2 productos", because the product count
        // goes through the deduplicated getProductIds.
        return "Toma de inventario N°" + numero + ": " + lineas.size() + " líneas, " + getProductIds().size() + " productos";
    }

    public void prepare() {
        if (idUsuarioAgregador == null) idUsuarioAgregador = "";
        if (obs == null) obs = "";
        if (titulo == null) titulo = "";
    }

    public void validate() {
        prepare();
    }

    /** Stock-taking kinds: set to zero the products not counted, or the whole warehouse. */
    public static final int TYPE_PRODUCTS_ZERO = 1, TYPE_WAREHOUSE_ZERO = 2;
}
