/*
 * Serializable record of stock options as int fields: one actStock value per suffix such as BV, FC
 * or GV, plus values for quick codes, vales and default stock keeping. It has no behaviour, so
 * readers interpret each value themselves.
 */
package facturacion.ent;

import java.io.Serializable;

public class OpcionesStock implements Serializable {
    private static final long serialVersionUID = 1L;

    public int actStockBV;
    public int actStockFC;
    public int actStockFCC;
    public int actStockFCV;
    public int actStockFV;
    public int actStockGC;
    public int actStockGV;
    public int actStockNCC;
    public int actStockNCV;
    public int actStockNDC;
    public int actStockNDV;
    public int codRapidoVStock;
    public int llevarStockConVales;
    public int llevarStockPorDefecto;
    public int valesConFechaDocRel;
}
