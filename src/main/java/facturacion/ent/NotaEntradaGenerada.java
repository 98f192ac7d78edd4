/*
 * Serializable class with no fields; its normalizar method has an empty body and changes nothing.
 */
package facturacion.ent;

import java.io.Serializable;

public class NotaEntradaGenerada implements Serializable {
    private static final long serialVersionUID = 1L;


    public void normalizar() {

    }
}
