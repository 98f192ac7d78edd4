/*
 * Sends requests to the SII's SOAP services and hands back the raw text of each answer. Every
 * public method only picks a service path, an operation name and alternating parameter names and
 * values, then delegates to call. call builds the envelope with JDOM, posts it with
 * HttpURLConnection, parses the reply and returns the text of the element named after the
 * operation plus "Return". RUTs travel split into number and check digit, and dates as ddMMyyyy.
 * No state is kept between calls: each opens its own connection to the base URL current at that
 * moment.
 */
package facturacion.servidor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;

import facturacion.config.Configuracion;
import facturacion.config.Settings;
import reutil.DateValue;
import reutil.Util;
import reutil.XmlReader;

/**
 * The program's client of the SII's web services: seed and token, document status with and
 * without its signature, AEC (cession) sending status and cession registry. Each call is a SOAP
 * request over HTTP to the base URL of Settings.siiUrl, and returns the XML text the service
 * answers, whose tags the callers read.
 */
public class SiiSoapClient implements Configuracion.SiiClient, Settings.TokenService {

    /**
     * The SOAP 1.1 envelope namespace; only Envelope and Body carry it, and the operation and its
     * parameters have none.
     */
    private static final Namespace SOAP = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");

    public String getSeed() throws RemoteException {
        return call("/DTEWS/CrSeed.jws", "getSeed");
    }

    public String getToken(String signedRequest) throws RemoteException {
        return call("/DTEWS/GetTokenFromSeed.jws", "getToken", "pszXml", signedRequest);
    }

    /** rutEmisor issued the document to rutCompania; rutConsultante asks. */
    public String consultarEstado(String rutConsultante, String rutEmisor, String rutCompania, int tipo, long folio,
            DateValue fechaEmision, long monto, String firma, String token) throws Exception {
        // The issuer goes in RutEmpresa/DvEmpresa and the receiving company in
        // RutReceptor/DvReceptor; a null date or signature is sent as an empty element.
        return call("/DTEWS/services/QueryEstDteAv", "getEstDteAv", "RutEmpresa", Util.rutSinDv(rutEmisor), "DvEmpresa", dv(rutEmisor),
                "RutReceptor", Util.rutSinDv(rutCompania), "DvReceptor", dv(rutCompania), "TipoDte", "" + tipo, "FolioDte", "" + folio,
                "FechaEmisionDte", fecha(fechaEmision), "MontoDte", "" + monto, "FirmaDte", firma, "Token", token);
    }

    public String consultarEstadoSinFirma(String rutConsultante, String rutEmisor, String rutCompania, int tipo,
            long folio, DateValue fechaEmision, long monto, String token) throws Exception {
        // Three RUTs go here: the one asking as RutConsultante, rutEmisor as RutCompania and
        // rutCompania as RutReceptor, each split into number and check digit.
        return call("/DTEWS/QueryEstDte.jws", "getEstDte", "RutConsultante", Util.rutSinDv(rutConsultante), "DvConsultante",
                dv(rutConsultante), "RutCompania", Util.rutSinDv(rutEmisor), "DvCompania", dv(rutEmisor), "RutReceptor", Util.rutSinDv(rutCompania),
                "DvReceptor", dv(rutCompania), "TipoDte", "" + tipo, "FolioDte", "" + folio, "FechaEmisionDte",
                fecha(fechaEmision), "MontoDte", "" + monto, "Token", token);
    }

    public String getConsultaEstadoEnvioAEC(String rutCompania, String trackId, String token) throws Exception {
        return call("/DTEWS/services/wsRPETCConsulta", "getEstEnvio", "Token", token, "TrackId", trackId);
    }

    /** Cession registry entry of the document folio of type tipo issued by rutCompania. */
    public String getConsultaCesionDTE(String rutCompania, long folio, int tipo, String token) throws Exception {
        return call("/DTEWS/services/wsRPETCConsulta", "getEstCesion", "Token", token, "RutEmisor", Util.rutSinDv(rutCompania),
                "DvEmisor", dv(rutCompania), "TipoDoc", "" + tipo, "FolioDoc", "" + folio);
    }

    /** Posts operation op with its parameters (name, value, ...) and returns the text of its return element. */
    private String call(String path, String op, String... params) throws RemoteException {
        Element request = new Element(op);
        // params must hold name/value pairs, so i steps by two; a null value still yields its
        // element, empty.
        for (int i = 0; i < params.length; i += 2) {
            request.addContent(new Element(params[i]).setText(params[i + 1] == null ? "" : params[i + 1]));
        }
        Element envelope = new Element("Envelope", SOAP);
        envelope.addContent(new Element("Body", SOAP).addContent(request));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Settings.siiUrl(Settings.productionMode) + path).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            c.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(XmlReader.toBytes(new Document(envelope), "UTF-8"));
            }
            // A status of 400 or more reads the error stream, so a fault body is still parsed; it
            // has no Return element and ends in the RemoteException below, carrying the reply's
            // XML.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            Document reply = XmlReader.parse(in);
            in.close();
            // Walks every descendant at any depth and takes the first whose local name matches,
            // e.g. "getSeedReturn" for op "getSeed", whatever prefix the reply uses.
            for (Iterator it = reply.getRootElement().getDescendants(new ElementFilter()); it.hasNext();) {
                Element e = (Element) it.next();
                if (e.getName().equals(op + "Return")) return e.getText();
            }
            throw new RemoteException("Respuesta del SII sin resultado de " + op + ": " + XmlReader.toXmlString(reply));
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Error al llamar " + op + " del SII", e);
        }
    }

    /** The check digit of a RUT written with or without dots, "12.345.678-K" gives "K". */
    private static String dv(String rut) {
        String r = Util.normalizeRut(rut);
        // With no hyphen, indexOf gives -1 and the whole normalized RUT comes back.
        return r.substring(r.indexOf('-') + 1);
    }

    /** ddMMyyyy. */
    private static String fecha(DateValue d) {
        // Day and month pad to two digits and year to four, e.g. day 5, mes 3 gives "0503" then
        // the year.
        return d == null ? "" : String.format("%02d%02d%04d", d.day, d.mes, d.year);
    }
}
