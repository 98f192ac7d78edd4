/*
 * Recomputes the taken stock of the products a sales note touches. reserve and release pass the
 * same list, note.productIds(0), to ProductoDao.recalcStockTaken. releaseDoc works by number and
 * type directly on DetalleNV, so it must run while the note's lines still exist.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.SalesNote;
import java.sql.SQLException;
import java.util.Vector;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * Keeps the stock that a sales note takes (Producto.stockTomado) when the note is approved, stops
 * being approved or is deleted. The taken stock of a product is what ProductoDao.recalcStockTaken
 * counts from the note lines, so approval and its withdrawal recompute it for the note's products,
 * and a note about to be deleted is left out of the count. Called inside the
 * caller's open transaction: nothing here begins or commits one.
 */
public class StockReservationService {

    /** The approved note takes the stock of its lines. */
    static void reserve(DbSession session, SalesNote note) throws SQLException {
        ProductoDao.recalcStockTaken(session, note.productIds(0));
    }

    /** The note gives back the stock of its lines. */
    static void release(DbSession session, SalesNote note) throws SQLException {
        ProductoDao.recalcStockTaken(session, note.productIds(0));
    }

    /**
     * The sales note of ref (number and type), about to be deleted, gives back the stock of its
     * lines: its products' taken stock is counted as recalcStockTaken does, leaving its lines out.
     */
    static void releaseDoc(DbSession session, DocumentRef ref) throws SQLException {
        // DISTINCT lists each product once and idProducto>0 skips lines without one; no rows means
        // no update at all.
        Vector<Integer> ids = DbHelper.select(session, "SELECT DISTINCT idProducto FROM DetalleNV WHERE nDoc=? AND tipoDoc=? AND idProducto>0",
            rs -> Integer.valueOf(rs.getInt(1)), ref.numero, ref.tipo);
        for (Integer id : ids) {
            // Sums quantity minus cantidadFBG over the product's lines on every other document,
            // e.g. 10−4 and 3−0 give 9; with none, COALESCE gives 0. Only rows with tipo=0 change.
            DbHelper.execute(session, "UPDATE Producto SET stockTomado=(SELECT COALESCE(SUM(cantidad-cantidadFBG), 0) FROM DetalleNV "
                + "WHERE idProducto=? AND NOT (nDoc=? AND tipoDoc=?)) WHERE id=? AND tipo=0", id, ref.numero, ref.tipo, id);
        }
    }
}
