/*
 * Serializable class with no fields or methods beyond its serialVersionUID.
 */
package facturacion.ent;

import java.io.Serializable;

public class NoteDocSettings implements Serializable {
    private static final long serialVersionUID = 1L;


}
