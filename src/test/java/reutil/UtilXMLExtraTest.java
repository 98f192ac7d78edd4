/*
 * Signs JDOM elements with UtilXMLExtra and checks the output with the JDK's XML signature API.
 * makeCertificate runs the running JDK's keytool once for the class to create a self-signed
 * 2048-bit RSA PKCS12 keystore, which load opens into the shared cert. dom parses the signed bytes
 * with namespaces, and valid validates the last Signature in the document against the
 * certificate's public key. The tests compare computeSignature's values with those in sign's
 * output, break a signed value, sign with an empty id, and validate two signatures nested in an
 * envelope that adds namespaces after signing.
 */
package reutil;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UtilXMLExtraTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static UtilXMLExtra.CertificateData cert;

    @BeforeClass
    public static void makeCertificate() throws Exception
    {
        File p12 = new File(tmp.getRoot(), "c.p12");
        // keytool is taken from the bin folder of java.home. inheritIO sends its output to the
        // test log, and a non-zero exit code fails the class setup before any test runs.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=Prueba", "-validity", "30", "-storetype", "PKCS12", "-keystore", p12.getPath(),
            "-storepass", "clave1", "-keypass", "clave1").inheritIO().start();
        assertEquals(0, p.waitFor());
        cert = UtilXMLExtra.load(p12, "clave1".toCharArray());
    }

    private static Element documento()
    {
        Element e = new Element("DocumentoCesion");
        e.setAttribute("ID", "F1T33c");
        e.addContent(new Element("Monto").setText("1000"));
        return e;
    }

    private static boolean valid(Document doc) throws Exception
    {
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        org.w3c.dom.Element target = (org.w3c.dom.Element) doc.getElementsByTagName("DocumentoCesion").item(0);
        // A parser without a schema does not know that ID is an XML ID, so it is marked by hand;
        // otherwise the signature's same-document reference could not be resolved.
        if (target != null) target.setIdAttributeNS(null, "ID", true);
        DOMValidateContext ctx = new DOMValidateContext(cert.certificate.getPublicKey(), nl.item(nl.getLength() - 1));
        // With secureValidation off, the JDK skips its extra policy limits on algorithms and
        // references, so the result depends only on the digests and the signature value.
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        return f.unmarshalXMLSignature(ctx).validate(ctx);
    }

    private static Document dom(byte[] xml) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to find Signature by its
        // signature namespace.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    @Test
    public void aSignedElementValidatesAndItsValuesMatchTheSkeleton() throws Exception
    {
        byte[] signed = UtilXMLExtra.sign(cert, documento(), Namespace.NO_NAMESPACE, "F1T33c");
        Document doc = dom(signed);
        assertTrue(valid(doc));
        // A fresh copy of the same element must give the same values as the signed bytes. The
        // document text is passed through Base64Text.normalize before the comparison.
        SignatureData sd = UtilXMLExtra.computeSignature(cert, documento(), Namespace.NO_NAMESPACE, "F1T33c");
        org.jdom.Element root = XmlReader.parse(signed).getRootElement();
        assertEquals(Base64Text.normalize(XmlReader.findFirst(root, "DigestValue").getText()), sd.digestValue);
        assertEquals(Base64Text.normalize(XmlReader.findFirst(root, "SignatureValue").getText()), sd.signatureValue);
        // The key info must carry both the certificate and the RSA key value.
        assertNotNull(XmlReader.findFirst(root, "X509Certificate"));
        assertNotNull(XmlReader.findFirst(root, "RSAKeyValue"));
    }

    @Test
    public void changedContentNoLongerValidates() throws Exception
    {
        Document doc = dom(UtilXMLExtra.sign(cert, documento(), Namespace.NO_NAMESPACE, "F1T33c"));
        // Changing Monto after signing breaks the reference digest, so validate returns false
        // instead of throwing.
        doc.getElementsByTagName("Monto").item(0).setTextContent("9999");
        assertFalse(valid(doc));
    }

    @Test
    public void anEmptyIdEnvelopesTheSignatureInTheElement() throws Exception
    {
        // With an empty id the signature is placed inside the signed element, so the parsed root
        // is still getToken and the signature covers it.
        Element token = new Element("getToken").addContent(new Element("item").addContent(new Element("Semilla").setText("123")));
        Document doc = dom(UtilXMLExtra.sign(cert, token, Namespace.NO_NAMESPACE, ""));
        assertEquals("getToken", doc.getDocumentElement().getLocalName());
        assertTrue(valid(doc));
    }

    @Test
    public void anUnknownCompanyHasNoCertificate() throws Exception
    {
        try
        {
            // No certificate is set up for this company key, so loading must throw AppException.
            UtilXMLExtra.loadCertificateData("no-existe-1");
            fail();
        }
        catch (AppException ex)
        {
        }
    }

    /** The skeleton of sign with the values of computeSignature, as the envelope builders take it. */
    private static Element signature(Element e, String id, int n) throws Exception
    {
        byte[] signed = UtilXMLExtra.sign(cert, e, Namespace.NO_NAMESPACE, id);
        // buscarElementoNumero picks the n-th Signature in sign's output. The JDOM clone has no
        // parent, so it can be added to another element.
        Element sig = (Element) XmlReader.buscarElementoNumero(XmlReader.parse(signed).getRootElement(), "Signature", n).clone();
        SignatureData sd = UtilXMLExtra.computeSignature(cert, e, Namespace.NO_NAMESPACE, id);
        XmlReader.findFirst(sig, "DigestValue").setText(sd.digestValue);
        XmlReader.findFirst(sig, "SignatureValue").setText(sd.signatureValue);
        return sig;
    }

    @Test
    public void signaturesOfNestedElementsValidateInTheEnvelopeThatAddsNamespaces() throws Exception
    {
        // a DTE is signed without namespace; the envelope puts it in the SII namespace under a root declaring xsi
        Element dte = new Element("DTE").setAttribute("version", "1.0");
        Element doc = new Element("Documento").setAttribute("ID", "F1T33");
        doc.addContent(new Element("Folio").setText("1"));
        dte.addContent(doc);
        // Signature 1 is made while Documento has no namespace and is appended to DTE after
        // Documento.
        dte.addContent(signature(doc, "F1T33", 1));
        Namespace sii = Namespace.getNamespace("http://www.sii.cl/SiiDte");
        Namespace xsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        Element set = new Element("SetDTE").setAttribute("ID", "SetDoc");
        set.addContent(dte);
        Element root = new Element("EnvioDTE", sii).setAttribute("version", "1.0");
        root.addContent(set);
        // aplicarNamespace moves SetDTE and everything under it, except Signature elements, into
        // the SII namespace after the inner signature was made. The test expects that signature to
        // still validate after this change and after the xsi declarations are added.
        XmlReader.aplicarNamespace(set, sii, Util.vectorDe("Signature"));
        set.addNamespaceDeclaration(xsi);
        // The set's own signature is made after the namespace and xsi declaration are in place. In
        // sign's output the DTE signature comes first, so n is 2 to take the new one.
        root.addContent(signature(set, "SetDoc", 2));
        root.addNamespaceDeclaration(xsi);
        root.setAttribute("schemaLocation", "http://www.sii.cl/SiiDte EnvioDTE_v10.xsd", xsi);
        // The assembled envelope is written as ISO-8859-1 bytes and parsed again, so validation
        // runs over the serialized form.
        Document d = dom(XmlReader.aBytes(new org.jdom.Document(root), "ISO-8859-1"));
        NodeList ids = d.getElementsByTagNameNS(sii.getURI(), "*");
        for (int i = 0; i < ids.getLength(); i++)
            if (((org.w3c.dom.Element) ids.item(i)).hasAttribute("ID")) ((org.w3c.dom.Element) ids.item(i)).setIdAttribute("ID", true);
        NodeList nl = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // One signature covers Documento and one covers SetDTE; each is validated on its own.
        assertEquals(2, nl.getLength());
        for (int i = 0; i < nl.getLength(); i++)
        {
            DOMValidateContext ctx = new DOMValidateContext(cert.certificate.getPublicKey(), nl.item(i));
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            assertTrue("signature " + i, XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
        }
    }
}
