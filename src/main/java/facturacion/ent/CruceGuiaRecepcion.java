/*
 * Links a line of a reception guide to a line of another document, with the quantity crossed and a
 * room.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class CruceGuiaRecepcion implements Serializable {
    public int nDocGR;
    public int tipoDocGR;
    public int nItemGR;
    public BigDecimal cantidad;
    public int nItem;
    public int tipoDoc;
    public long nDoc;
    public int docType;
    public int roomId;
    public String roomName;

    public void normalize() {
        // A missing quantity counts as zero, so later arithmetic never meets null; roomName
        // becomes trimmed text.
        if (cantidad == null) cantidad = BigDecimal.ZERO;
        roomName = roomName == null ? "" : roomName.trim();
    }
}
