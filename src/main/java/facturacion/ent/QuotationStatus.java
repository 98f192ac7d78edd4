/*
 * Defines two constants, ACTIVE_STATUS and RESPONDIDA, both equal to 1.
 */
package facturacion.ent;

import java.io.Serializable;

public class QuotationStatus implements Serializable {
    public static final int ACTIVE_STATUS = 1;
    public static final int RESPONDIDA = 1;

}
