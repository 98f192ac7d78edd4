/*
 * Static facade over DocumentType: its constants re-export DocumentType codes, and each method
 * passes the type code straight to DocumentType for the name, the abbreviation or the amounts
 * check.
 */
package facturacion.ent;

import java.io.Serializable;

public class TipoDocumento implements Serializable {
    public static final int GUIA_DESPACHO = DocumentType.GUIA_DESPACHO;
    public static final int GUIA_DESPACHO_ELECTRONICA = DocumentType.GUIA_DESPACHO_ELECTRONICA;
    /**
     * TIPO_DESPACHO and TIPO_ORDEN carry the NOTA_VENTA and COTIZACION codes, so callers using
     * these names get those DocumentType values.
     */
    public static final int TIPO_DESPACHO = DocumentType.NOTA_VENTA;
    public static final int TIPO_ORDEN = DocumentType.COTIZACION;

    public static String getNombre(int tipo) {
        return DocumentType.getNombre(tipo);
    }

    public static String abreviatura(int tipo) {
        return DocumentType.getAbbreviation(tipo);
    }

    /** Whether documents of this type are shown to the user: the tax documents with amounts. */
    public static boolean isVisible(int tipo) {
        return DocumentType.tieneMontos(tipo);
    }
}
