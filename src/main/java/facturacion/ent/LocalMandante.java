/*
 * Serializable record of a location of a mandante: its own id, the owning idMandante, a code and a
 * name.
 */
package facturacion.ent;

import java.io.Serializable;

public class LocalMandante implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codigo;
    public int id;
    public int idMandante;
    public String nombre;
}
