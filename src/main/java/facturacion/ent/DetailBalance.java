/*
 * Serializable holder of a quantity matched across several documents, each named by number, type
 * and item fields; it holds data only.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class DetailBalance implements Serializable {
    public int nDocF;
    public int tipoDocF;
    public int nDocNC;
    public int tipoDocNC;
    public long nDoc;
    public int tipoDoc;
    public int nItem;
    public int nSubItem;
    public int nItemF;
    public int nItemNC;
    public BigDecimal cantidad;
    public int idProveedor;
    public int nDocB;
    public int tipoDocB;
    public int nDocNd;
    public int tipoDocNd;
    public int nItemB;
    public int nItemNd;
    /**
     * nDocND, tipoDocND and nItemND are separate fields from nDocNd, tipoDocNd and nItemNd;
     * setting one leaves the other at its default.
     */
    public int nDocND;
    public int tipoDocND;
    public int nItemND;
}
