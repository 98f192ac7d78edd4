/*
 * Re-exports DocumentType's active and inactive list filters under this class.
 */
package facturacion.ent;

import java.io.Serializable;

public class Entidades implements Serializable {
    private static final long serialVersionUID = 1L;


    /** List filters, as in DocumentType (0 lists all). */
    public static final int ACTIVOS = DocumentType.ACTIVOS, INACTIVOS = DocumentType.INACTIVOS;
}
