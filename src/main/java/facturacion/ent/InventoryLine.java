/*
 * One counted line of a stock-taking: product, warehouse and quantity, with serial numbers, lots
 * and sub-details, under document nDoc and item nItem.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class InventoryLine implements Serializable {
    private static final long serialVersionUID = 1L;

    public BigDecimal cantidad;
    public int idBodega;
    public int idProducto;
    public Vector lotes = new Vector<>();
    public long nDoc;
    public int nItem;
    public Vector<SerialItem> series = new Vector<>();
    public Vector<RevisionSubDetail> subDetalles = new Vector<>();

    /** The line as a voucher line: product, warehouse, counted quantity, serials and lots. */
    public DetalleVD toDetail() {
        DetalleVD d = new DetalleVD();
        d.nDoc = nDoc;
        d.nItem = nItem;
        d.idProducto = idProducto;
        d.idBodega = idBodega;
        d.cantidad = cantidad;
        // series and lotes are handed over by reference, so changing them on the returned
        // DetalleVD changes this line too; subDetalles are not carried over.
        d.series = series;
        d.lotes = lotes;
        return d;
    }
}
