/*
 * Serializable holder of a book's numeric id and its kind code, with no logic.
 */
package reutil;

import java.io.Serializable;

/** A book sent to the SII: its id and kind ("V" sales, "C" purchases ...). */
public class LibroRef implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String tipo;
}
