/*
 * Stand-in for the web services of the SII (the Chilean tax authority) that the program calls: seed
 * and token, document status with and without signature, AEC (cession) sending status, cession
 * registry, and the RTC annotation upload of AEC files. One HTTP server on 127.0.0.1. It issues
 * seeds, gives a token only for a seed it issued whose XML signature verifies, keeps each upload
 * under a track id with the documents and cessions it carries, and answers every query from what it
 * has received.
 *
 * Start: java -cp target/classes:target/test-classes:<deps> facturacion.stubs.SiiStub <port>
 * The program reaches it when the CONFIG columns urlSii and urlSiiProduccion hold http://127.0.0.1:<port>.
 */
package facturacion.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Requests to a path ending in RTCAnotEnvio.cgi go to upload, which reads the TOKEN cookie, parses
 * the multipart "archivo" part as an AEC and stores its state under a new track id counted up from
 * 1000. Any other request is read as a SOAP envelope whose operation is the first element inside
 * the envelope's first element. That operation's SII:RESPUESTA reply is escaped into an <op>Return
 * element. Because handle is synchronized, requests run one at a time over the shared seeds,
 * tokens, uploads, documents and ceded sets. A getToken call uses up the seed it names even when
 * the signature then fails. Any exception gives a 500 reply with an <error> body.
 */
public class SiiStub {

    /** A document received inside an upload. */
    static class Dte {
        String receptor, fecha, monto, firma;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> seeds = new HashSet<>();
    /** Tokens issued. */
    public final Set<String> tokens = new HashSet<>();
    /** Uploads by track id: the state of each. */
    public final Map<String, String> uploads = new LinkedHashMap<>();
    /** Received documents by issuer|type|folio, and those ceded. */
    private final Map<String, Dte> documents = new HashMap<>();
    private final Set<String> ceded = new HashSet<>();
    private long nextTrackId = 1000;

    public SiiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SiiStub s = new SiiStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SII stand-in on http://127.0.0.1:" + s.port());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().endsWith("RTCAnotEnvio.cgi")) {
                reply = upload(exchange, body);
            } else {
                Element op = firstChild(firstChild(parse(body).getDocumentElement()));
                String xml = answer(op.getLocalName(), op);
                reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv="
                        + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + op.getLocalName() + "Response><"
                        + op.getLocalName() + "Return>" + escape(xml) + "</" + op.getLocalName() + "Return></"
                        + op.getLocalName() + "Response></soapenv:Body></soapenv:Envelope>";
            }
        } catch (Exception e) {
            byte[] b = ("<error>" + escape(String.valueOf(e)) + "</error>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
            return;
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, b.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(b);
        }
    }

    private String answer(String op, Element request) throws Exception {
        switch (op) {
        case "getSeed":
            String seed = String.format("%012d", Math.abs(random.nextLong()) % 1000000000000L);
            seeds.add(seed);
            return respuesta("<SEMILLA>" + seed + "</SEMILLA>", "00");
        case "getToken":
            Document req = parse(text(request, "pszXml").getBytes(StandardCharsets.UTF_8));
            if (!seeds.remove(text(req.getDocumentElement(), "Semilla")) || !signatureValid(req)) {
                return respuesta("", "-07");
            }
            String token = Long.toString(Math.abs(random.nextLong()), 36).toUpperCase();
            tokens.add(token);
            return respuesta("<TOKEN>" + token + "</TOKEN>", "00");
        case "getEstDte":
        case "getEstDteAv":
            boolean av = op.equals("getEstDteAv");
            String estado = tokens.contains(text(request, "Token"))
                    ? documentState(text(request, av ? "RutEmpresa" : "RutCompania"), request, av ? text(request, "FirmaDte") : null) : "-11";
            return av ? respuesta("<ESTADO>" + estado + "</ESTADO>", "0") : respuesta("", estado);
        case "getEstEnvio":
            String uploadState = !tokens.contains(text(request, "Token")) ? "" : uploads.getOrDefault(text(request, "TrackId"), "");
            return respuesta("<ESTADO_ENVIO>" + uploadState + "</ESTADO_ENVIO>", tokens.contains(text(request, "Token")) ? "0" : "-11");
        case "getEstCesion":
            if (!tokens.contains(text(request, "Token"))) return respuesta("", "-11");
            return respuesta("", ceded.contains(key(text(request, "RutEmisor"), text(request, "TipoDoc"), text(request, "FolioDoc"))) ? "0" : "1");
        default:
            throw new IllegalArgumentException("operación desconocida " + op);
        }
    }

    /** FAU: not received; DNK: received with other data or signature; DOK: matches. */
    private String documentState(String emisor, Element request, String firma) {
        Dte d = documents.get(key(emisor, text(request, "TipoDte"), text(request, "FolioDte")));
        if (d == null) return "FAU";
        String fecha = text(request, "FechaEmisionDte");
        boolean same = d.receptor.equals(rut(text(request, "RutReceptor"))) && d.monto.equals(text(request, "MontoDte"))
                && fecha.length() == 8 && d.fecha.equals(fecha.substring(4) + "-" + fecha.substring(2, 4) + "-" + fecha.substring(0, 2))
                && (firma == null || d.firma.equals(firma.replaceAll("\\s", "")));
        return same ? "DOK" : "DNK";
    }

    /** The AEC annotation upload: multipart fields and the file, token in the TOKEN cookie. */
    private String upload(HttpExchange exchange, byte[] body) throws Exception {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Matcher m = Pattern.compile("(?:^|[;,]\\s*)TOKEN=\"?([^;,\"]*)").matcher(cookie);
        if (!m.find() || !tokens.contains(m.group(1))) return status("5", null);
        Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        Document aec;
        try {
            aec = parse(parts.get("archivo"));
        } catch (Exception e) {
            return status("7", null);
        }
        String track = "" + nextTrackId++;
        uploads.put(track, cession(aec.getDocumentElement()));
        return status("0", track);
    }

    /** Keeps the ceded documents of an AEC and gives its state: EOK, RCS (already ceded), RSC (not a cession). */
    private String cession(Element aec) {
        NodeList dtes = aec.getElementsByTagNameNS("*", "Documento");
        for (int i = 0; i < dtes.getLength(); i++) {
            Element doc = (Element) dtes.item(i);
            Dte d = new Dte();
            d.receptor = rut(text(doc, "RUTRecep"));
            d.fecha = text(doc, "FchEmis");
            d.monto = text(doc, "MntTotal");
            d.firma = text((Element) doc.getParentNode(), "SignatureValue").replaceAll("\\s", "");
            documents.put(key(text(doc, "RUTEmisor"), text(doc, "TipoDTE"), text(doc, "Folio")), d);
        }
        NodeList ids = aec.getElementsByTagNameNS("*", "IdDTE");
        if (!aec.getLocalName().equals("AEC") || ids.getLength() == 0 || dtes.getLength() == 0) return "RSC";
        Element id = (Element) ids.item(0);
        String k = key(text(id, "RUTEmisor"), text(id, "TipoDTE"), text(id, "Folio"));
        if (!documents.containsKey(k)) return "RSC";
        return ceded.add(k) ? "EOK" : "RCS";
    }

    private boolean signatureValid(Document d) {
        try {
            NodeList nl = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
                public KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo ki, Purpose p,
                        javax.xml.crypto.AlgorithmMethod a, javax.xml.crypto.XMLCryptoContext c) {
                    for (Object o : ki.getContent()) {
                        try {
                            Key k = o instanceof KeyValue ? ((KeyValue) o).getPublicKey()
                                    : o instanceof X509Data ? ((X509Certificate) ((X509Data) o).getContent().get(0)).getPublicKey() : null;
                            if (k != null) return () -> k;
                        } catch (Exception e) {
                            // the next entry may hold the key
                        }
                    }
                    return () -> null;
                }
            }, nl.item(0));
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
        } catch (Exception e) {
            return false;
        }
    }

    private static String respuesta(String body, String estado) {
        return "<SII:RESPUESTA xmlns:SII=\"http://www.sii.cl/XMLSchema\"><SII:RESP_BODY>" + body
                + "</SII:RESP_BODY><SII:RESP_HDR><ESTADO>" + estado + "</ESTADO></SII:RESP_HDR></SII:RESPUESTA>";
    }

    private static String status(String status, String track) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RECEPCIONAEC><STATUS>" + status + "</STATUS>"
                + (track == null ? "" : "<TRACKID>" + track + "</TRACKID>") + "</RECEPCIONAEC>";
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : s.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher nameMatcher = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !nameMatcher.find() || nameMatcher.start() > headerEnd) continue;
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(nameMatcher.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("sin elemento en " + e.getLocalName());
    }

    /** Text of the first element named name below e, "" when there is none. */
    private static String text(Element e, String name) {
        NodeList nl = e.getElementsByTagNameNS("*", name);
        return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
    }

    private static String key(String rut, String tipo, String folio) {
        return rut(rut) + "|" + tipo.trim() + "|" + folio.trim();
    }

    /** The number of a RUT, without dots or verifier. */
    private static String rut(String rut) {
        String r = rut.replace(".", "").trim();
        return r.indexOf('-') < 0 ? r : r.substring(0, r.indexOf('-'));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
