/*
 * One line of a reception guide: its product, document and item numbers, several kinds of
 * quantity, and kilos. ReceptionGuide.recalcKilos sets the three kilosTotal fields to kilosU times
 * cantidadOrig, cantidadEnReproceso and cantidadSaldo.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReceptionGuideDetail implements Serializable {

    public BigDecimal cantidadDevuelta;
    public BigDecimal cantidadEnReproceso;
    public BigDecimal cantidadEntregada;
    public BigDecimal cantidadMerma;
    public BigDecimal cantidadOrig;
    public BigDecimal cantidadSaldo;
    public int idProducto;
    public BigDecimal kilosTotalEnReproceso;
    public BigDecimal kilosTotalOrig;
    public BigDecimal kilosTotalSaldo;
    public BigDecimal kilosU;
    public int nDoc;
    public int nItem;
    public int tipoDoc;
}
