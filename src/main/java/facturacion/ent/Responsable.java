/*
 * Serializable holder of a name, a contact and a department text.
 */
package facturacion.ent;

import java.io.Serializable;

public class Responsable implements Serializable {
    public String nombre;
    public String contacto;
    public String departamento;
}
