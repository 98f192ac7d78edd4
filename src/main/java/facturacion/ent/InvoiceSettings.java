/*
 * Serializable class with no fields or methods of its own beyond serialVersionUID.
 */
package facturacion.ent;

import java.io.Serializable;

public class InvoiceSettings implements Serializable {
    private static final long serialVersionUID = 1L;


}
