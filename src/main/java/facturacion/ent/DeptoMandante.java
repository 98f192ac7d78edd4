/*
 * Serializable record holding a code and name tied to an idMandante.
 */
package facturacion.ent;

import java.io.Serializable;

public class DeptoMandante implements Serializable {
    public int id;
    public String codigo;
    public String nombre;
    public int idMandante;
}
