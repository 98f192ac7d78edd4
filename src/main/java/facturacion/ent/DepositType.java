/*
 * Names the two deposit kinds; getName maps each code to its label.
 */
package facturacion.ent;

import java.io.Serializable;

/** The kinds of deposit (Deposito.tipo). */
public class DepositType implements Serializable {
    /** Cash taken from the origin accounts. */
    public static final int EFECTIVO = 1;
    /** Documents: the received payments listed in the deposit ("D.DOC."). */
    public static final int DOCUMENTOS = 2;

    public static String getName(int tipo) {
        // Any other code, 0 included, returns an empty string instead of failing.
        switch (tipo) {
            case EFECTIVO: return "Efectivo";
            case DOCUMENTOS: return "Documentos";
            default: return "";
        }
    }
}
