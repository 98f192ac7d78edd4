/*
 * One folio span from desde to hasta, kept in FolioSummary's lists of used and voided ranges.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class FolioRange implements Serializable {
    private static final long serialVersionUID = 1L;

    public long desde;
    public long hasta;
}
