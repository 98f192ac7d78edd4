/*
 * Holds an idDocV together with its fechaEmision date.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class Receipt implements Serializable {

    public DateValue fechaEmision;
    public int idDocV;
}
