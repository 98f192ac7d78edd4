/*
 * Serializable record of one mandante's data as public fields: identification, contact numbers and
 * addresses, e-mail destinations, descriptive texts, and four observation texts each paired with a
 * BigDecimal amount. It has no methods, so callers fill and read the fields directly and must
 * handle nulls themselves.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class Mandante implements Serializable {
    private static final long serialVersionUID = 1L;

    public String celular;
    public String codigo;
    public String contacto;
    public String detalles;
    public String direccion;
    public String email;
    public String emailEnvioPDF;
    public String emailIntercambioXML;
    public int esFacturElec;
    public String fax;
    public String fono1;
    public String fono2;
    public String giro;
    public int id;
    public int idComuna;
    public int idVendedor;
    public int inactivo;
    public int incluirPDF;
    public String name;
    public String nombre;
    public String nombreCorto;
    public String obsComision;
    public String obsFletes;
    public String obsGrua;
    public String obsPublicidad;
    public String rut;
    /**
     * Raw Vector created empty with each instance, so it is never null on a new object; its
     * element type is not fixed here.
     */
    public Vector sucursales = new Vector<>();
    public BigDecimal valorComision;
    public BigDecimal valorFletes;
    public BigDecimal valorGrua;
    public BigDecimal valorPublicidad;
}
