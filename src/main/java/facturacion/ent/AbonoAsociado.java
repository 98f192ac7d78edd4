/*
 * Links a quantity of one product, in one warehouse and with its lots, to a payment id. fromLines
 * builds one entry for each stock voucher line. contieneProducto scans a list of entries for a
 * product. validate requires a product and a quantity, and each of the other six instance methods
 * runs only that check.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class AbonoAsociado implements Serializable {
    public int idBodega;
    public BigDecimal cantidad;
    public int idProducto;
    /**
     * fromLines never sets idPago, so it stays 0 until the caller assigns it.
     */
    public int idPago;
    /**
     * fromLines replaces this with the line's own Vector, so the entry and the line then refer to
     * the same list of lots.
     */
    public Vector lotes = new Vector();

    public static boolean containsProduct(Vector abonos, int idProducto) {
        return contieneProducto(abonos, idProducto);
    }

    /** True when one of the entries of abonos is for product idProducto. */
    public static boolean contieneProducto(Vector abonos, int idProducto) {
        // A linear scan over the raw Vector; an empty list gives false, and an element that is not
        // an AbonoAsociado throws ClassCastException.
        for (int i = 0; i < abonos.size(); i++) {
            if (((AbonoAsociado) abonos.get(i)).idProducto == idProducto) return true;
        }
        return false;
    }

    /** An entry needs a product and a quantity before it is written. */
    public void validate() throws AppException {
        if (idProducto == 0) throw new AppException("Hay un abono asociado sin producto.");
        // Only null is rejected; a zero or negative cantidad passes.
        if (cantidad == null) throw new AppException("Hay un abono asociado sin cantidad.");
    }

    public void validar() throws AppException {
        validate();
    }

    public void aplicar() throws AppException {
        validate();
    }

    public void calcular() throws AppException {
        validate();
    }

    public void prepare() throws AppException {
        validate();
    }

    public void prepararGuardado() throws AppException {
        validate();
    }

    public void recalculate() throws AppException {
        validate();
    }

    /** One entry per line of a stock voucher: product, warehouse, quantity and lots. */
    public static Vector fromLines(Vector lines) {
        Vector v = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            // Every element of lines must be a DetalleVD.
            DetalleVD d = (DetalleVD) lines.get(i);
            AbonoAsociado a = new AbonoAsociado();
            a.idProducto = d.idProducto;
            a.idBodega = d.idBodega;
            a.cantidad = d.cantidad;
            a.lotes = d.lotes;
            v.add(a);
        }
        return v;
    }
}
