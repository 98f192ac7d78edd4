/*
 * A plain serializable pair, both values set by the constructor.
 */
package reutil;

import java.io.Serializable;

/** The id of a row and its type. */
public class IdTipo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int tipo;

    public IdTipo(int id, int tipo) {
        this.id = id;
        this.tipo = tipo;
    }
}
