/*
 * A customer record with identity, contact, credit and billing fields. Most texts default to empty
 * strings, while the sucursales list is left null. sanitize prepares every text field for pasting
 * into statements, and cleanFields does the same. esRutGenerico, isReservedRut and esRutReservado
 * give the same answer, so changing the rule in esRutGenerico changes all three.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class Client implements Serializable {
    /**
     * Text fields start as empty strings, so a new record binds no nulls even before sanitize
     * runs.
     */
    public String rut = "";
    public String nombre = "";
    public String giro = "";
    public String direccion = "";
    public String codigoExterno = "";
    public String valorExterno = "";
    public int tipoRegistro;
    public int activo;
    public int idListaPreciosBP;
    public int idCondicionPago;
    public int idVendedor;
    public String nombreCorto = "";
    public String fono1 = "";
    public String fono2 = "";
    public String fax = "";
    public String contacto = "";
    public String emailContacto = "";
    public String celular = "";
    public String detalles = "";
    public int idComuna;
    public int bloqueado;
    public int id;
    public int idPais;
    public int idTipo;
    public String fonoContacto = "";
    public int idListaPreciosEsp;
    public int ropaPersonalSeCobra;
    public DateValue fechaCreacion;
    public int selladoAVendedor;
    public int inactivo;
    public long credito;
    public int asegurado;
    public int idSeguroVentas;
    public String obsConsultaPagos = "";
    public String obsRetiroPagos = "";
    public String otrasObsCobranza = "";
    public int idRuta;
    public int esFacturElec;
    public String emailIntercambioXML = "";
    public String emailEnvioPDF = "";
    public int avisarOC;
    public int incluirPDF;
    /**
     * Left null at creation, unlike the text fields, so it must be checked or filled before use.
     */
    public java.util.Vector sucursales;
    public String comuna = "";
    public String email = "";
    public String name = "";
    public String paymentCondition = "";
    public String priceList = "";
    public int status;

    /** The generic RUTs: final consumer (66.666.666-6) and foreign or unidentified party (55.555.555-5). */
    public static boolean esRutGenerico(String rut) {
        // The match is exact on the formatted text, so a RUT without dots or with extra spaces is
        // not recognized; null returns false.
        return "66.666.666-6".equals(rut) || "55.555.555-5".equals(rut);
    }

    public static boolean isReservedRut(String rut) {
        // Same answer as esRutGenerico.
        return esRutGenerico(rut);
    }

    /** Every text trimmed, never null and with its quotes doubled, as the statements paste them between quotes. */
    public void sanitize() {
        // Trimming happens before escaping, so spaces are removed from the user's text and not
        // from the escaped result. Each call escapes whatever the fields hold, so afterwards they
        // keep the escaped form, and a second call doubles quotes that are already doubled. It
        // should run once, right before the statement is built.
        rut = reutil.Util.escapeSql(rut == null ? "" : rut.trim());
        nombre = reutil.Util.escapeSql(nombre == null ? "" : nombre.trim());
        giro = reutil.Util.escapeSql(giro == null ? "" : giro.trim());
        direccion = reutil.Util.escapeSql(direccion == null ? "" : direccion.trim());
        codigoExterno = reutil.Util.escapeSql(codigoExterno == null ? "" : codigoExterno.trim());
        valorExterno = reutil.Util.escapeSql(valorExterno == null ? "" : valorExterno.trim());
        nombreCorto = reutil.Util.escapeSql(nombreCorto == null ? "" : nombreCorto.trim());
        fono1 = reutil.Util.escapeSql(fono1 == null ? "" : fono1.trim());
        fono2 = reutil.Util.escapeSql(fono2 == null ? "" : fono2.trim());
        fax = reutil.Util.escapeSql(fax == null ? "" : fax.trim());
        contacto = reutil.Util.escapeSql(contacto == null ? "" : contacto.trim());
        emailContacto = reutil.Util.escapeSql(emailContacto == null ? "" : emailContacto.trim());
        celular = reutil.Util.escapeSql(celular == null ? "" : celular.trim());
        detalles = reutil.Util.escapeSql(detalles == null ? "" : detalles.trim());
        fonoContacto = reutil.Util.escapeSql(fonoContacto == null ? "" : fonoContacto.trim());
        obsConsultaPagos = reutil.Util.escapeSql(obsConsultaPagos == null ? "" : obsConsultaPagos.trim());
        obsRetiroPagos = reutil.Util.escapeSql(obsRetiroPagos == null ? "" : obsRetiroPagos.trim());
        otrasObsCobranza = reutil.Util.escapeSql(otrasObsCobranza == null ? "" : otrasObsCobranza.trim());
        emailIntercambioXML = reutil.Util.escapeSql(emailIntercambioXML == null ? "" : emailIntercambioXML.trim());
        emailEnvioPDF = reutil.Util.escapeSql(emailEnvioPDF == null ? "" : emailEnvioPDF.trim());
        comuna = reutil.Util.escapeSql(comuna == null ? "" : comuna.trim());
        email = reutil.Util.escapeSql(email == null ? "" : email.trim());
        name = reutil.Util.escapeSql(name == null ? "" : name.trim());
        paymentCondition = reutil.Util.escapeSql(paymentCondition == null ? "" : paymentCondition.trim());
        priceList = reutil.Util.escapeSql(priceList == null ? "" : priceList.trim());
    }

    public void cleanFields() {
        // Same effect as sanitize, including the escaping, so the same once-only rule applies.
        sanitize();
    }

    public static boolean esRutReservado(String rut) {
        // Same answer as esRutGenerico and isReservedRut.
        return esRutGenerico(rut);
    }
}
