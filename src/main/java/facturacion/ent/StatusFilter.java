/*
 * Declares two distinct int status codes as constants; instances hold no state.
 */
package facturacion.ent;

import java.io.Serializable;

public class StatusFilter implements Serializable {
    public static final int STATUS_NO_VIGENTE = 2;
    public static final int STATUS_VIGENTE = 1;

}
