/*
 * Checks XmlReader on a small envelope in a default namespace. The finders match local names
 * whatever the namespace, and readInt and readDate convert element text. applyNamespace moves a
 * tree into a namespace except for excluded subtrees, and reemplazarElemento swaps an element's
 * serialized text for given text. toBytes output parses back to the same document.
 */
package reutil;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

public class XmlReaderTest
{
    private static final String SAMPLE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
        + "<EnvioDTE xmlns=\"http://www.sii.cl/SiiDte\"><SetDTE><Caratula><FchResol>2014-08-22</FchResol>"
        + "<NroResol>80</NroResol></Caratula><DTE><Signature>1</Signature></DTE><Signature>2</Signature>"
        + "</SetDTE></EnvioDTE>";

    @Test
    public void findsAndReadsElementsWhateverTheirNamespace() throws Exception
    {
        Element root = XmlReader.parse(SAMPLE, "ISO-8859-1").getRootElement();
        // findElement counts matches in document order starting at 1: Signature 1 is inside DTE,
        // Signature 2 sits directly in SetDTE, and asking for a third gives null. findChild still
        // returns the one inside DTE, so it searches below the root's direct children.
        assertEquals("2", XmlReader.findElement(root, "Signature", 2).getText());
        assertEquals("1", XmlReader.findChild(root, "Signature").getText());
        assertNull(XmlReader.findElement(root, "Signature", 3));
        assertEquals(80, XmlReader.readInt(XmlReader.findFirst(root, "NroResol")));
        // A missing element reads as 0 instead of throwing.
        assertEquals(0, XmlReader.readInt(null));
        DateValue d = XmlReader.readDate(XmlReader.findFirst(root, "FchResol"));
        // readDate parses the yyyy-MM-dd text, and the result is compared through its toSql text.
        assertEquals(new DateValue(22, 8, 2014).toSql(), d.toSql());
    }

    @Test
    public void namespaceIsAppliedBelowExceptToExcludedElements() throws Exception
    {
        Element root = new Element("Libro");
        Element sig = new Element("Signature");
        sig.addContent(new Element("SignedInfo"));
        root.addContent(new Element("Caratula")).addContent(sig);
        Namespace ns = Namespace.getNamespace("http://www.sii.cl/SiiDte");
        // Exclusion covers the whole Signature subtree: Signature and its child SignedInfo stay
        // without a namespace while Caratula moves into it.
        XmlReader.applyNamespace(root, ns, new Vector<>(Arrays.asList("Signature")));
        assertEquals(ns, root.getChild("Caratula", ns).getNamespace());
        assertEquals(Namespace.NO_NAMESPACE, sig.getNamespace());
        assertEquals(Namespace.NO_NAMESPACE, sig.getChild("SignedInfo").getNamespace());
    }

    @Test
    public void anElementIsReplacedByTheOriginalText() throws Exception
    {
        String xml = "<AEC><DTE version=\"1.0\"><A>x</A></DTE><DTEx/></AEC>";
        String orig = "<?xml version=\"1.0\"?>\n<DTE version=\"1.0\">\n <A>x</A>\n</DTE>";
        // The DTE element's text is replaced by orig without its XML declaration, keeping orig's
        // line breaks and indentation; DTEx is left alone because only the exact name matches.
        assertEquals("<AEC><DTE version=\"1.0\">\n <A>x</A>\n</DTE><DTEx/></AEC>",
            XmlReader.reemplazarElemento(xml, "DTE", orig));
    }

    @Test
    public void writtenBytesParseBackTheSame() throws Exception
    {
        Document d = XmlReader.parse(SAMPLE, "ISO-8859-1");
        byte[] b = XmlReader.toBytes(d, "ISO-8859-1");
        // Equal toXmlString output before and after the byte round trip shows that writing and
        // parsing again loses nothing, the default namespace included.
        assertEquals(XmlReader.toXmlString(d), XmlReader.toXmlString(XmlReader.parse(b)));
    }
}
