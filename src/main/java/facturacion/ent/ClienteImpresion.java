/*
 * Plain serializable holder of a client's rut, nombre, direccion, comuna, ciudad, fono and fax,
 * all as text.
 */
package facturacion.ent;

import java.io.Serializable;

public class ClienteImpresion implements Serializable {
    public String rut;
    public String nombre;
    public String direccion;
    public String comuna;
    public String ciudad;
    public String fono;
    public String fax;
}
