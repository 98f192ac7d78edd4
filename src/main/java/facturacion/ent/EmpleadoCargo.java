/*
 * An employee's position: the Cargo with its code and notes.
 */
package facturacion.ent;

import java.io.Serializable;

public class EmpleadoCargo implements Serializable {
    private static final long serialVersionUID = 1L;

    public Cargo cargo;
    public String codigo;
    public String obs;
}
