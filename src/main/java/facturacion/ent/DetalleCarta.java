/*
 * Serializable document line whose formato starts as a fresh DetailLine.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DetailLine;

public class DetalleCarta implements Serializable {
    public int nDoc;
    public int nItem;
    public DetailLine formato = new DetailLine();
}
