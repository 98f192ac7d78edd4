/*
 * A serializable pair of folio numbers with both ends included, so 5 to 7 covers three folios.
 */
package reutil;

import java.io.Serializable;

/** A run of consecutive folios, first and last included. */
public class RangoFolio implements Serializable {

    private static final long serialVersionUID = 1L;

    public long inicial;
    public long fin;
}
