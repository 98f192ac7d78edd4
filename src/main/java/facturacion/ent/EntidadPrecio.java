/*
 * Re-exports DocumentType's net and gross price-mode constants under this class.
 */
package facturacion.ent;

import java.io.Serializable;

public class EntidadPrecio implements Serializable {
    private static final long serialVersionUID = 1L;


    /** Prices shown net or gross, as in DocumentType. */
    public static final int NETO = DocumentType.NETO, BRUTO = DocumentType.BRUTO;
}
