/*
 * Plain serializable holder; both fields start null, and nothing here fills or checks them.
 */
package reutil;

import java.io.Serializable;

/** The purchase orders quoted by a set of dispatch guides, and their date when only one. */
public class OrdenCompraInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String ordenesCompra;
    public DateValue fecha;
}
