/*
 * One cost-center assignment of a document item, keyed by document number, document type, item
 * number and supplier. It holds the item's quantity and amounts; Boleta fills one with the item's
 * totals.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class AsignacionCentroCosto implements Serializable {
    public int idCentroCosto;
    public long nDoc;
    public int tipoDoc;
    public int nItem;
    public BigDecimal cantidad;
    public BigDecimal cantidadInf;
    /**
     * A whole-unit amount, while the other totals keep their decimals as BigDecimal.
     */
    public long precioTotal;
    public BigDecimal precioTotalBruto;
    public BigDecimal precioTotalNex;
    public BigDecimal precioTotalBrutoAjustado;
    public BigDecimal precioTotalNexAjustado;
    public int idProveedor;
    public BigDecimal precioTotalNEX;
    public BigDecimal precioTotalNEXAjustado;
}
