/*
 * Pairs a document type code with an integer value. valorDe finds a type's value by scanning a raw
 * Vector of these pairs.
 */
package reutil;

import java.io.Serializable;
import java.util.Vector;

/** A value that holds for one document type. */
public class ValorPorTipo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int tipo;
    public int valor;

    public ValorPorTipo(int tipo, int valor) {
        this.tipo = tipo;
        this.valor = valor;
    }

    /** The value for tipo among the ValorPorTipo of lista, or 0 when none is for it. */
    public static int valorDe(int tipo, Vector lista) {
        // The first matching entry wins. A non-ValorPorTipo element throws ClassCastException, and
        // a stored 0 cannot be told from a missing type.
        for (Object o : lista) {
            ValorPorTipo v = (ValorPorTipo) o;
            if (v.tipo == tipo)
                return v.valor;
        }
        return 0;
    }
}
