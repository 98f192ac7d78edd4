/*
 * Signs XML elements with a company's PKCS#12 certificate, either enveloped in the element itself
 * or as a sibling Signature that points at the element's ID attribute. loadCertificateData reads a
 * company's key store from disk once and keeps it in a shared synchronized cache, which init
 * clears for that company. signer turns whatever a caller passes into those certificate values.
 * signDocument clones the element, builds the envelope with JDOM, can splice in a DTE given as
 * text, reparses the result into a DOM and signs it with the JDK XML-DSig API. Every public entry
 * point ends in sign, which serializes the signed DOM, or in computeSignature, which keeps only
 * the Base64 digest and signature values.
 */
package reutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * XML signatures (XML-DSig, RSA-SHA1, SHA-1 digest, inclusive C14N, KeyValue + X509Data) with the
 * company's PKCS#12 certificate: datos/emp_&lt;rut&gt;/certificado/ holds the .pfx/.p12 file and
 * clave.txt with its password.
 *
 * An element e is signed as in the SII envelope it is sent in: followed by its Signature, both inside
 * a root in the SII namespace that declares xsi, e's elements (its Signatures aside) in the SII
 * namespace, the reference pointing at e's ID attribute (ns is not used: every envelope takes the SII
 * namespace, whatever callers pass). Inclusive C14N takes in the namespaces the envelope gives the
 * element and its SignedInfo, so they are in place when signing. With an empty id, the signature
 * is enveloped in e itself and covers it all. sign returns that document (ISO-8859-1), whose
 * Signature callers take as a skeleton; computeSignature returns the digest and signature values
 * of the same signing.
 */
public class UtilXMLExtra
{
    /** A signing certificate and its private key. */
    public static class CertificateData
    {
        public X509Certificate certificate;
        public PrivateKey privateKey;
    }

    /**
     * The cache is keyed by the rut string exactly as passed, so one company written two ways is
     * loaded twice. An entry stays until init removes it.
     */
    private static final Map<String, CertificateData> certificates = Collections.synchronizedMap(new HashMap<>());

    /** Loads (again) the certificate of the company rut. */
    public static void init(String rut) throws Exception
    {
        // Removing the entry first makes loadCertificateData skip its cache check, so a replaced
        // key file or password is read again. If that reload throws, the company is left with no
        // cached entry.
        certificates.remove(rut);
        loadCertificateData(rut);
    }

    public static CertificateData loadCertificateData(String rut) throws Exception
    {
        CertificateData cd = certificates.get(rut);
        if (cd != null) return cd;
        // The path is relative to the working directory. For example, rut "1-9" gives
        // datos/emp_1-9/certificado.
        File dir = new File("datos" + File.separator + "emp_" + rut + File.separator + "certificado");
        // The extension test ignores case. listFiles returns null when the directory is missing,
        // and the next check turns that into an AppException. The order of listFiles is not
        // defined, so when several key files are present, the one taken as files[0] is not fixed.
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".pfx") || n.toLowerCase().endsWith(".p12"));
        File pwd = new File(dir, "clave.txt");
        if (files == null || files.length == 0 || !pwd.isFile())
            throw new AppException("No hay certificado digital registrado para la empresa " + rut);
        // The password file is decoded as UTF-8 and trimmed, so a trailing newline or spaces are
        // not part of the password.
        char[] password = new String(Files.readAllBytes(pwd.toPath()), StandardCharsets.UTF_8).trim().toCharArray();
        cd = load(files[0], password);
        // Only a successful load is cached. A failure throws before this line, so the next call
        // reads the disk again.
        certificates.put(rut, cd);
        return cd;
    }

    /** The first key entry of a PKCS#12 file. */
    public static CertificateData load(File p12, char[] password) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12))
        {
            // This throws when the password is wrong or the file is not PKCS#12.
            // try-with-resources closes the stream in either case.
            ks.load(in, password);
        }
        // Aliases that hold only a certificate are skipped, and the first key entry in enumeration
        // order is used. The same password must unlock both the store and the key.
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();)
        {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias))
            {
                CertificateData cd = new CertificateData();
                cd.privateKey = (PrivateKey) ks.getKey(alias, password);
                cd.certificate = (X509Certificate) ks.getCertificate(alias);
                return cd;
            }
        }
        throw new AppException("El archivo " + p12.getName() + " no contiene una llave privada.");
    }

    /** A signer is a company's RUT or loaded CertificateData. */
    private static CertificateData signer(Object signerRef) throws Exception
    {
        // A CertificateData is used as it is and is never cached. Any other non-null object
        // becomes a rut through toString; for example, the Integer 5 looks up emp_5.
        if (signerRef instanceof CertificateData) return (CertificateData) signerRef;
        if (signerRef == null) throw new AppException("No se indic\u00f3 con qu\u00e9 certificado firmar.");
        return loadCertificateData(signerRef.toString());
    }

    // ----- the one signing

    private static final class Signed
    {
        /**
         * The signed DOM, with the Signature appended as the last child of its root.
         */
        org.w3c.dom.Document doc;
        SignatureData values;
    }

    private static final Namespace SII = Namespace.getNamespace("http://www.sii.cl/SiiDte");
    private static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    /**
     * Returns both the signed DOM and the values, so sign and computeSignature share one signing
     * path. The work is done on a clone, so the caller's element keeps its namespaces and never
     * receives a Signature.
     */
    private static Signed signDocument(Object signerRef, Element e, Namespace ns, String id, String dteText)
        throws Exception
    {
        CertificateData cd = signer(signerRef);
        Element copy = (Element) e.clone();
        Document jd = new Document();
        boolean enveloped = id == null || id.length() == 0;
        if (enveloped)
        {
            jd.setRootElement(copy);
        }
        else
        {
            // The Firmado root carries the SII default namespace and the xsi declaration.
            // Inclusive C14N of the referenced child therefore includes both, just as it will
            // inside the real envelope.
            Element root = new Element("Firmado", SII);
            root.addNamespaceDeclaration(XSI);
            // Elements named Signature, and everything below them, keep their XML-DSig namespace,
            // so a signature already inside the element is not moved.
            XmlReader.aplicarNamespace(copy, SII, Collections.singleton("Signature"));
            root.addContent(copy);
            jd.setRootElement(root);
        }
        // Raw format keeps text and whitespace exactly as JDOM holds them. Any reformatting would
        // change the digest.
        String text = new XMLOutputter(Format.getRawFormat()).outputString(jd.getRootElement());
        // The splice is done on the serialized text, so the DTE keeps the exact bytes it was
        // signed with instead of JDOM's rewriting of them. If no DTE element is found, the text
        // stays unchanged.
        if (dteText != null) text = XmlReader.reemplazarElemento(text, "DTE", dteText);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        org.w3c.dom.Element root = doc.getDocumentElement();

        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        List<Transform> transforms = new ArrayList<>();
        String uri = "";
        if (enveloped)
        {
            transforms.add(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        }
        else
        {
            // Raw output puts nothing before the copied element, so the root's first child is that
            // element.
            org.w3c.dom.Element target = (org.w3c.dom.Element) root.getFirstChild();
            // Declaring ID as an ID attribute lets the DOM resolve the "#id" URI. The id argument
            // is not compared with the element's actual ID value; if they differ, the reference
            // cannot be resolved while signing.
            target.setIdAttributeNS(null, "ID", true);
            uri = "#" + id;
        }
        // An empty URI with the enveloped transform digests the whole document without its
        // Signature. A "#id" URI with no transforms digests the referenced element after the
        // default inclusive canonicalization.
        Reference ref = f.newReference(uri, f.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
        SignedInfo si = f.newSignedInfo(
            f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
            f.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
        KeyInfoFactory kif = f.getKeyInfoFactory();
        List<javax.xml.crypto.XMLStructure> content = new ArrayList<>();
        content.add(kif.newKeyValue(cd.certificate.getPublicKey()));
        content.add(kif.newX509Data(Collections.singletonList(cd.certificate)));
        KeyInfo ki = kif.newKeyInfo(content);
        XMLSignature sig = f.newXMLSignature(si, ki);
        // The Signature is appended as the root's last child: after the copied element in the
        // envelope, or inside the element itself when the signature is enveloped.
        sig.sign(new DOMSignContext(cd.privateKey, root));

        Signed r = new Signed();
        r.doc = doc;
        // The digest value can only be read here, after sign has computed it.
        r.values = new SignatureData(Base64.getEncoder().encodeToString(ref.getDigestValue()),
            Base64.getEncoder().encodeToString(sig.getSignatureValue().getValue()));
        return r;
    }

    private static byte[] bytes(org.w3c.dom.Document doc) throws Exception
    {
        // A default identity transform adds no indentation, so the signed content is written as
        // parsed, with an XML declaration that names ISO-8859-1.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    // ----- signed document

    public static byte[] sign(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        // Only the document is kept; the digest and signature values of this signing are dropped.
        return bytes(signDocument(signer, e, ns, id, null).doc);
    }

    public static byte[] firmar(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return sign(signer, e, ns, id);
    }

    public static byte[] signXml(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return sign(signer, e, ns, id);
    }

    public static byte[] signElement(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return sign(signer, e, ns, id);
    }

    public static byte[] signToBytes(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return sign(signer, e, ns, id);
    }

    public static byte[] canonicalBytes(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return sign(signer, e, ns, id);
    }

    public static byte[] canonicalize(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return sign(signer, e, ns, id);
    }

    // ----- signature values

    public static SignatureData computeSignature(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        // Each call runs the whole signing, from certificate lookup to parsing, and then throws
        // away the signed document.
        return signDocument(signer, e, ns, id, null).values;
    }

    /**
     * Values for e where its DTE element is taken as the text dteText, the bytes that DTE was signed
     * with.
     */
    public static SignatureData computeSignature(Object signer, Element e, Namespace ns, String id, String dteText)
        throws Exception
    {
        // dteText replaces the first DTE element of the serialized envelope before parsing, so the
        // digest covers those bytes rather than e's own DTE.
        return signDocument(signer, e, ns, id, dteText).values;
    }

    public static SignatureData calcularFirma(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return computeSignature(signer, e, ns, id);
    }

    public static SignatureData calcularFirmaSet(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return computeSignature(signer, e, ns, id);
    }

    public static SignatureData signatureValues(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return computeSignature(signer, e, ns, id);
    }

    public static SignatureData signDetached(Object signer, Element e, Namespace ns, String id) throws Exception
    {
        return computeSignature(signer, e, ns, id);
    }

    public static SignatureData calcularFirmaConDte(Object signer, Element e, Namespace ns, String id, String dteText)
        throws Exception
    {
        return computeSignature(signer, e, ns, id, dteText);
    }

    public static SignatureData calcularFirmaEnvioConDte(Object signer, Element e, Namespace ns, String id,
        String dteText) throws Exception
    {
        return computeSignature(signer, e, ns, id, dteText);
    }

    public static SignatureData signWithDigest(Object signer, Element e, Namespace ns, String id, String dteText)
        throws Exception
    {
        return computeSignature(signer, e, ns, id, dteText);
    }

    public static SignatureData signDetachedWithDigest(Object signer, Element e, Namespace ns, String id,
        String dteText) throws Exception
    {
        return computeSignature(signer, e, ns, id, dteText);
    }
}
