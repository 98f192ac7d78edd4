package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class Client implements Serializable {
    public String rut;
    public String nombre;
    public String giro;
    public String direccion;
    public String codigoExterno;
    public String valorExterno;
    public int tipoRegistro;
    public int activo;
    public int idListaPreciosBP;
    public int idCondicionPago;
    public int idVendedor;
    public String nombreCorto;
    public String fono1;
    public String fono2;
    public String fax;
    public String contacto;
    public String emailContacto;
    public String celular;
    public String detalles;
    public int idComuna;
    public int bloqueado;
    public int id;
    public int idPais;
    public int idTipo;
    public String fonoContacto;
    public int idListaPreciosEsp;
    public int ropaPersonalSeCobra;
    public DateValue fechaCreacion;
    public int selladoAVendedor;
    public int inactivo;
    public long credito;
    public int asegurado;
    public int idSeguroVentas;
    public String obsConsultaPagos;
    public String obsRetiroPagos;
    public String otrasObsCobranza;
    public int idRuta;
    public int esFacturElec;
    public String emailIntercambioXML;
    public String emailEnvioPDF;
    public int avisarOC;
    public int incluirPDF;
    public java.util.Vector sucursales;
    public String comuna;
    public String email;
    public String name;
    public String paymentCondition;
    public String priceList;
    public int status;

    /** The generic RUTs: final consumer (66.666.666-6) and foreign or unidentified party (55.555.555-5). */
    public static boolean esRutGenerico(String rut) {
        return "66.666.666-6".equals(rut) || "55.555.555-5".equals(rut);
    }

    public static boolean isReservedRut(String rut) {
        return esRutGenerico(rut);
    }

    /** Every text trimmed and never null, as the statements write them. */
    public void sanitize() {
        rut = rut == null ? "" : rut.trim();
        nombre = nombre == null ? "" : nombre.trim();
        giro = giro == null ? "" : giro.trim();
        direccion = direccion == null ? "" : direccion.trim();
        codigoExterno = codigoExterno == null ? "" : codigoExterno.trim();
        nombreCorto = nombreCorto == null ? "" : nombreCorto.trim();
        fono1 = fono1 == null ? "" : fono1.trim();
        fono2 = fono2 == null ? "" : fono2.trim();
        fax = fax == null ? "" : fax.trim();
        contacto = contacto == null ? "" : contacto.trim();
        emailContacto = emailContacto == null ? "" : emailContacto.trim();
        celular = celular == null ? "" : celular.trim();
        detalles = detalles == null ? "" : detalles.trim();
        fonoContacto = fonoContacto == null ? "" : fonoContacto.trim();
        obsConsultaPagos = obsConsultaPagos == null ? "" : obsConsultaPagos.trim();
        obsRetiroPagos = obsRetiroPagos == null ? "" : obsRetiroPagos.trim();
        otrasObsCobranza = otrasObsCobranza == null ? "" : otrasObsCobranza.trim();
        emailIntercambioXML = emailIntercambioXML == null ? "" : emailIntercambioXML.trim();
        emailEnvioPDF = emailEnvioPDF == null ? "" : emailEnvioPDF.trim();
        comuna = comuna == null ? "" : comuna.trim();
        email = email == null ? "" : email.trim();
        name = name == null ? "" : name.trim();
        paymentCondition = paymentCondition == null ? "" : paymentCondition.trim();
        priceList = priceList == null ? "" : priceList.trim();
    }

    public void cleanFields() {
        sanitize();
    }

    public static boolean esRutReservado(String rut) {
        return esRutGenerico(rut);
    }
}
