/*
 * Carries one imported client as twenty text fields, with numeric ones such as id and credito
 * among them, and nothing in this class parses any of them. sanitize turns each null into an empty
 * string and trims every other value. normalizar simply calls sanitize.
 */
package facturacion.ent;

import java.io.Serializable;

public class ClienteImportado implements Serializable {
    public String rut;
    public String nombre;
    public String nombreCorto;
    public String giro;
    public String direccion;
    public String fono1;
    public String fono2;
    public String fax;
    public String contacto;
    public String emailContacto;
    public String celular;
    public String detalles;
    public String vendedor;
    public String comuna;
    public String condicionPago;
    public String bloqueado;
    public String credito;
    public String id;
    public String ciudad;
    public String fonoContacto;

    /** Every imported text trimmed, blanks collapsed, never null. */
    public void sanitize() {
        // Only the two ends of each value are trimmed, so "  a  b  " becomes "a  b" with its inner
        // spaces kept, and a second run changes nothing.
        rut = rut == null ? "" : rut.trim();
        nombre = nombre == null ? "" : nombre.trim();
        nombreCorto = nombreCorto == null ? "" : nombreCorto.trim();
        giro = giro == null ? "" : giro.trim();
        direccion = direccion == null ? "" : direccion.trim();
        fono1 = fono1 == null ? "" : fono1.trim();
        fono2 = fono2 == null ? "" : fono2.trim();
        fax = fax == null ? "" : fax.trim();
        contacto = contacto == null ? "" : contacto.trim();
        emailContacto = emailContacto == null ? "" : emailContacto.trim();
        celular = celular == null ? "" : celular.trim();
        detalles = detalles == null ? "" : detalles.trim();
        vendedor = vendedor == null ? "" : vendedor.trim();
        comuna = comuna == null ? "" : comuna.trim();
        condicionPago = condicionPago == null ? "" : condicionPago.trim();
        bloqueado = bloqueado == null ? "" : bloqueado.trim();
        credito = credito == null ? "" : credito.trim();
        id = id == null ? "" : id.trim();
        ciudad = ciudad == null ? "" : ciudad.trim();
        fonoContacto = fonoContacto == null ? "" : fonoContacto.trim();
    }

    public void normalizar() {
        // It delegates, so both names always give the same result, and any change to the cleaning
        // belongs in sanitize.
        sanitize();
    }
}
