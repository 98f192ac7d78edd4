/*
 * Serializable record with nombre, nombreCorto, rut, giro, direccion with idComuna, contacto,
 * celular, fono1, fono2, fax, email and detalles.
 */
package facturacion.ent;

import java.io.Serializable;

public class LugarDespacho implements Serializable {
    private static final long serialVersionUID = 1L;

    public String celular;
    public String contacto;
    public String detalles;
    public String direccion;
    public String email;
    public String fax;
    public String fono1;
    public String fono2;
    public String giro;
    public int id;
    public int idComuna;
    public String nombre;
    public String nombreCorto;
    public String rut;

    /**
     * Fills all twelve String fields, so afterwards no text field is null; id and idComuna are
     * left as they are.
     */
    public void validar() {
        if (celular == null) celular = "";
        if (contacto == null) contacto = "";
        if (detalles == null) detalles = "";
        if (direccion == null) direccion = "";
        if (email == null) email = "";
        if (fax == null) fax = "";
        if (fono1 == null) fono1 = "";
        if (fono2 == null) fono2 = "";
        if (giro == null) giro = "";
        if (nombre == null) nombre = "";
        if (nombreCorto == null) nombreCorto = "";
        if (rut == null) rut = "";
    }
}
