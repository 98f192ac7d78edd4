/*
 * Exposes filter constants and document-type tests that all delegate to DocumentType, so their
 * results follow DocumentType rather than any rule written here.
 */
package facturacion.ent;

import java.io.Serializable;

public class Constantes implements Serializable {
    public static final int FILTRO_VIGENTES = DocumentType.ACTIVE;
    public static final int FILTRO_INACTIVOS = DocumentType.INACTIVE;
    /**
     * Aliases FILTRO_VIGENTES, so filtering by vigentes and by no-inactivos uses one and the same
     * value.
     */
    public static final int FILTRO_NO_INACTIVOS = FILTRO_VIGENTES;

    public static boolean esFactura(int tipo) {
        return DocumentType.isFactura(tipo);
    }

    public static boolean esBoleta(int tipo) {
        return DocumentType.isBoleta(tipo);
    }

    public static boolean esGuia(int tipo) {
        return DocumentType.isGuia(tipo);
    }

    public static boolean esNotaCredito(int tipo) {
        return DocumentType.isNotaCredito(tipo);
    }

    public static boolean esNotaDebito(int tipo) {
        return DocumentType.isNotaDebito(tipo);
    }
}
