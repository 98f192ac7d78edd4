/*
 * Holds a supplier record as public fields, with the sucursales vector starting empty. cleanFields
 * replaces every null String field with an empty string and trims the others, so later code can
 * read the text without null checks. normalizar and sanitize only call cleanFields. The int fields
 * and the vector are left unchanged.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class Supplier implements Serializable {

    public String celular;
    public String codigoExterno;
    public int comuna;
    public String contacto;
    public String detalles;
    public String direccion;
    public String emailContacto;
    public String emailEnvioPDF;
    public String emailIntercambioXML;
    public int esFacturElec;
    public int estado;
    public String fax;
    public String fono1;
    public String fono2;
    public String fonoContacto;
    public String giro;
    public int id;
    public int idComuna;
    public int idCondicionPago;
    public int idPais;
    public int inactivo;
    public String nombre;
    /**
     * nombreCorto and rut start as empty strings; every other text field stays null until
     * cleanFields runs.
     */
    public String nombreCorto = "";
    public String nombreGiradoA;
    public String obsPago;
    public String rut = "";
    public String rutGiradoA;
    public Vector sucursales = new Vector();
    public String valorExterno;

    /**
     * Example: " abc " becomes "abc" and a null fax becomes "". Running it again changes nothing,
     * so callers may invoke it more than once.
     */
    public void cleanFields() {
        celular = celular == null ? "" : celular.trim();
        codigoExterno = codigoExterno == null ? "" : codigoExterno.trim();
        contacto = contacto == null ? "" : contacto.trim();
        detalles = detalles == null ? "" : detalles.trim();
        direccion = direccion == null ? "" : direccion.trim();
        emailContacto = emailContacto == null ? "" : emailContacto.trim();
        emailEnvioPDF = emailEnvioPDF == null ? "" : emailEnvioPDF.trim();
        emailIntercambioXML = emailIntercambioXML == null ? "" : emailIntercambioXML.trim();
        fax = fax == null ? "" : fax.trim();
        fono1 = fono1 == null ? "" : fono1.trim();
        fono2 = fono2 == null ? "" : fono2.trim();
        fonoContacto = fonoContacto == null ? "" : fonoContacto.trim();
        giro = giro == null ? "" : giro.trim();
        nombre = nombre == null ? "" : nombre.trim();
        nombreCorto = nombreCorto == null ? "" : nombreCorto.trim();
        nombreGiradoA = nombreGiradoA == null ? "" : nombreGiradoA.trim();
        obsPago = obsPago == null ? "" : obsPago.trim();
        rut = rut == null ? "" : rut.trim();
        rutGiradoA = rutGiradoA == null ? "" : rutGiradoA.trim();
        valorExterno = valorExterno == null ? "" : valorExterno.trim();
    }

    /**
     * Same effect as sanitize; either name may be called before the record is saved or compared.
     */
    public void normalizar() {
        cleanFields();
    }

    public void sanitize() {
        cleanFields();
    }
}
