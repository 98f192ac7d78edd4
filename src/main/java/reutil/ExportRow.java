/*
 * A serializable price-list row with two pairwise duplicate checks over a Vector of rows, used to
 * refuse a list or code that appears twice. Both checks return on the first repeat found, and an
 * empty or one-row list gives false.
 */
package reutil;

import java.io.Serializable;
import java.util.Vector;

/** A price list offered for export, with the code it goes under. */
public class ExportRow implements Serializable {
    private static final long serialVersionUID = 1L;

    public int listaId;
    public String codigo;
    public int mostrarPorc;

    /** True when two rows of filas name the same price list. */
    public static boolean tieneListaRepetida(Vector filas) {
        // Compares every pair, so n rows cost about n*n/2 comparisons. Every element must be an
        // ExportRow or the cast throws.
        for (int i = 0; i < filas.size(); i++)
            for (int j = i + 1; j < filas.size(); j++)
                if (((ExportRow) filas.get(i)).listaId == ((ExportRow) filas.get(j)).listaId)
                    return true;
        return false;
    }

    /** True when two rows of filas have the same code. */
    public static boolean tieneCodigoRepetido(Vector filas) {
        // Objects.equals treats two null codes as repeated. The match is case-sensitive, so "A"
        // and "a" differ.
        for (int i = 0; i < filas.size(); i++)
            for (int j = i + 1; j < filas.size(); j++)
                if (java.util.Objects.equals(((ExportRow) filas.get(i)).codigo, ((ExportRow) filas.get(j)).codigo))
                    return true;
        return false;
    }
}
