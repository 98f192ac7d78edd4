/*
 * Wraps JDOM to parse, find elements, read values, rewrite namespaces and write output without
 * reformatting, and validates against XSD with the JDK validator. Every parse goes through
 * builder, which refuses DOCTYPE declarations. String input first loses any BOM and XML
 * declaration, since its characters are already decoded. Lookups match by local name only, and the
 * reading helpers turn a missing element into empty text, zero or null, so calls can be chained
 * without null checks. Output always uses JDOM's raw format, which reemplazarElemento relies on
 * when splicing signed XML into serialized text.
 */
package reutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XML through JDOM: parsing, finding elements by name whatever their namespace, reading values,
 * moving elements into a namespace, and writing out without reformatting (signed content must keep
 * its bytes).
 */
public class XmlReader
{
    // ----- parsing

    private static SAXBuilder builder()
    {
        SAXBuilder b = new SAXBuilder();
        // With DOCTYPE refused, a document that declares one fails to parse instead of having its
        // entities expanded.
        b.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return b;
    }

    public static Document parse(InputStream in) throws Exception
    {
        return builder().build(in);
    }

    public static Document parse(byte[] xml) throws Exception
    {
        return parse(new ByteArrayInputStream(xml));
    }

    /** Parses text; the encoding names how the text was decoded and is only informative. */
    public static Document parse(String xml, String encoding) throws Exception
    {
        // Reading from a Reader leaves decoding to the caller, so the declaration and its encoding
        // are dropped first. The encoding argument is never used.
        return builder().build(new StringReader(stripDeclaration(xml)));
    }

    public static Document parse(String xml) throws Exception
    {
        return parse(xml, "UTF-8");
    }

    private static String stripDeclaration(String xml)
    {
        // A leading BOM is removed first. Whitespace before "<?xml" is allowed because of the
        // trim, so "  <?xml version='1.0'?><a/>" becomes "<a/>". Text without a declaration is
        // returned untrimmed.
        String s = xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
        if (s.trim().startsWith("<?xml"))
        {
            s = s.trim();
            s = s.substring(s.indexOf("?>") + 2);
        }
        return s;
    }

    public static Document parseDocument(String xml, String encoding) throws Exception
    {
        return parse(xml, encoding);
    }

    public static Document parseDocument(byte[] xml) throws Exception
    {
        return parse(xml);
    }

    public static Document parseXml(String xml, String encoding) throws Exception
    {
        return parse(xml, encoding);
    }

    public static Document leerDocumento(String xml, String encoding) throws Exception
    {
        return parse(xml, encoding);
    }

    public static Document parseBytes(byte[] xml) throws Exception
    {
        return parse(xml);
    }

    public static Document decode(String xml, String encoding) throws Exception
    {
        return parse(xml, encoding);
    }

    public static Document read(File f) throws Exception
    {
        return builder().build(f);
    }

    public static Document readDocument(File f) throws Exception
    {
        return read(f);
    }

    /** The root element, detached from its document so it can be added elsewhere. */
    public static Element parseElement(byte[] xml) throws Exception
    {
        return parse(xml).detachRootElement();
    }

    public static Element parseElement(String xml, String encoding) throws Exception
    {
        return parse(xml, encoding).detachRootElement();
    }

    public static Element parsear(byte[] xml) throws Exception
    {
        return parseElement(xml);
    }

    public static Element parseFragment(byte[] xml) throws Exception
    {
        return parseElement(xml);
    }

    public static Element parseRoot(byte[] xml) throws Exception
    {
        return parseElement(xml);
    }

    public static Element readRoot(String xml) throws Exception
    {
        return parseElement(xml, "UTF-8");
    }

    // ----- finding

    /** The n-th (from 1) element named name below e, in document order, whatever its namespace. */
    public static Element findElement(Element e, String name, int n)
    {
        // Null input gives null, so lookups can be chained. Descendants are visited depth-first in
        // document order, and e itself is never counted. For n = 2 and <a><b/><c><b/></c></a>, the
        // inner b is returned. An n of 0 or less never matches.
        if (e == null) return null;
        int count = 0;
        Iterator it = e.getDescendants(new ElementFilter());
        while (it.hasNext())
        {
            Element descendant = (Element) it.next();
            if (descendant.getName().equals(name) && ++count == n) return descendant;
        }
        return null;
    }

    public static Element findElement(Element e, String name)
    {
        return findElement(e, name, 1);
    }

    public static Element buscarElemento(Element e, String name)
    {
        return findElement(e, name, 1);
    }

    public static Element buscarElementoNumero(Element e, String name, int n)
    {
        return findElement(e, name, n);
    }

    public static Element findFirst(Element e, String name)
    {
        return findElement(e, name, 1);
    }

    public static Element findNth(Element e, String name, int n)
    {
        return findElement(e, name, n);
    }

    public static Element findDescendant(Element e, String name)
    {
        return findElement(e, name, 1);
    }

    public static Element findDescendant(Element e, String name, int n)
    {
        return findElement(e, name, n);
    }

    public static Element findChild(Element e, String name)
    {
        return findElement(e, name, 1);
    }

    public static Element child(Element e, String name)
    {
        return findElement(e, name, 1);
    }

    public static Element childElement(Element e, String name)
    {
        return findElement(e, name, 1);
    }

    public static Element getChild(Element e, String name)
    {
        return findElement(e, name, 1);
    }

    /** The children of e named name in namespace ns. */
    public static Vector getChildren(Element e, String name, Namespace ns)
    {
        // Unlike findElement, this looks only at direct children and compares the namespace as
        // well. The result is a new Vector, and e must not be null.
        return new Vector(e.getChildren(name, ns));
    }

    public static Vector hijos(Element e, String name, Namespace ns)
    {
        return getChildren(e, name, ns);
    }

    /** Every element named name in namespace ns below e. */
    public static List findAll(Element e, String name, Namespace ns)
    {
        // Matches name and namespace together, at any depth below e.
        List r = new Vector();
        Iterator it = e.getDescendants(new ElementFilter(name, ns));
        while (it.hasNext()) r.add(it.next());
        return r;
    }

    // ----- values (a missing element reads as empty or zero)

    public static String getText(Element e)
    {
        // getTextTrim also collapses runs of inner whitespace to a single space.
        return e == null ? "" : e.getTextTrim();
    }

    public static String readText(Element e)
    {
        return getText(e);
    }

    public static String leerTexto(Element e)
    {
        return getText(e);
    }

    public static String parseString(Element e)
    {
        return getText(e);
    }

    public static long getLong(Element e)
    {
        String s = getText(e);
        // Going through BigDecimal accepts decimals and exponents, and longValue drops any
        // fraction: "12.9" gives 12 and "-3.5" gives -3. Non-numeric text throws
        // NumberFormatException.
        return s.length() == 0 ? 0 : new BigDecimal(s).longValue();
    }

    public static long leerLong(Element e)
    {
        return getLong(e);
    }

    public static long parseLong(Element e)
    {
        return getLong(e);
    }

    public static long readNumber(Element e)
    {
        return getLong(e);
    }

    public static int getInt(Element e)
    {
        // This is a narrowing cast, so a value outside int range keeps only its low 32 bits.
        return (int) getLong(e);
    }

    public static int readInt(Element e)
    {
        return getInt(e);
    }

    public static int leerInt(Element e)
    {
        return getInt(e);
    }

    public static int parseInt(Element e)
    {
        return getInt(e);
    }

    public static BigDecimal leerDecimal(Element e)
    {
        String s = getText(e);
        // The scale of the text is kept, so "1.50" reads with scale 2.
        return s.length() == 0 ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static double parseDouble(Element e)
    {
        return leerDecimal(e).doubleValue();
    }

    /** A date written yyyy-mm-dd; null when the element is missing or empty. */
    public static DateValue readDate(Element e)
    {
        String s = getText(e);
        // Only the first ten characters are used: positions 0-3 become the year, 5-6 the month and
        // 8-9 the day. They are passed to DateValue as day, month, year. Separators are not
        // checked, and non-digits in those positions throw NumberFormatException.
        if (s.length() < 10) return null;
        return new DateValue(Integer.parseInt(s.substring(8, 10)), Integer.parseInt(s.substring(5, 7)),
            Integer.parseInt(s.substring(0, 4)));
    }

    public static DateValue leerFecha(Element e)
    {
        return readDate(e);
    }

    public static DateValue parseDate(Element e)
    {
        return readDate(e);
    }

    /** A time stamp written yyyy-mm-ddThh:mm:ss; null when missing. */
    public static Timestamp readTimestamp(Element e)
    {
        // Removing every non-digit turns yyyy-mm-ddThh:mm:ss into the 14 digits yyyymmddhhmmss,
        // read as one long. Extra digits, such as fractions or a zone offset, are cut off by the
        // substring.
        String s = getText(e).replaceAll("[^0-9]", "");
        if (s.length() < 14) return null;
        return new Timestamp(Long.parseLong(s.substring(0, 14)));
    }

    // ----- namespaces

    /**
     * Puts e and the elements below it in namespace ns, except the elements named in excluded,
     * which keep theirs along with everything below them.
     */
    public static void applyNamespace(Element e, Namespace ns, Collection excluded)
    {
        // Exclusion is tested by local name and stops the recursion there. Attributes are never
        // moved to ns.
        if (excluded != null && excluded.contains(e.getName())) return;
        e.setNamespace(ns);
        for (Object c : e.getChildren()) applyNamespace((Element) c, ns, excluded);
    }

    public static void aplicarNamespace(Element e, Namespace ns, Collection excluded)
    {
        applyNamespace(e, ns, excluded);
    }

    public static void normalizeNamespace(Element e, Namespace ns, Collection excluded)
    {
        applyNamespace(e, ns, excluded);
    }

    public static void setNamespace(Element e, Namespace ns, Collection excluded)
    {
        applyNamespace(e, ns, excluded);
    }

    public static void setNamespaceRecursive(Element e, Namespace ns, String excluded)
    {
        // A single name becomes a one-element set. A null name gives a set holding null, which
        // matches no element.
        applyNamespace(e, ns, java.util.Collections.singleton(excluded));
    }

    // ----- writing

    private static XMLOutputter outputter(String encoding)
    {
        // Raw format adds no indentation and trims no whitespace. The encoding sets the
        // declaration and, when writing to a stream, the charset of the bytes.
        return new XMLOutputter(Format.getRawFormat().setEncoding(encoding));
    }

    public static byte[] toBytes(Document d, String encoding) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        outputter(encoding).output(d, out);
        return out.toByteArray();
    }

    public static byte[] toBytes(Element e, String encoding) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        outputter(encoding).output(e, out);
        return out.toByteArray();
    }

    public static byte[] aBytes(Document d, String encoding) throws Exception
    {
        return toBytes(d, encoding);
    }

    public static byte[] serialize(Document d, String encoding) throws Exception
    {
        return toBytes(d, encoding);
    }

    public static byte[] elementoABytes(Element e, String encoding) throws Exception
    {
        return toBytes(e, encoding);
    }

    /** The document as text, with an ISO-8859-1 declaration. */
    public static String toXmlString(Document d)
    {
        // outputString returns characters, so ISO-8859-1 appears only in the declaration, and the
        // caller must encode the string to match.
        return outputter("ISO-8859-1").outputString(d);
    }

    /** The element as XML text. */
    public static String aTexto(Element e)
    {
        // A null element reads as empty text, as getText does.
        return e == null ? "" : outputter("ISO-8859-1").outputString(e);
    }

    /** Writes the document to a file, in ISO-8859-1. */
    public static void save(Document d, String path) throws Exception
    {
        // The file is created or truncated, then JDOM writes the whole document to it.
        try (OutputStream out = new FileOutputStream(path))
        {
            outputter("ISO-8859-1").output(d, out);
        }
    }

    public static void guardar(Document d, String path) throws Exception
    {
        save(d, path);
    }

    public static void guardarElemento(Element e, String path) throws Exception
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            // Unlike save, no XML declaration is written, because only the element is output.
            out.write(toBytes(e, "ISO-8859-1"));
        }
    }

    /**
     * Puts the text replacement (its XML declaration dropped) in place of the first element name
     * of the XML text, so that element keeps the exact bytes it was signed with.
     */
    public static String reemplazarElemento(String xml, String name, String replacement)
    {
        int start = -1;
        for (int i = xml.indexOf("<" + name); i != -1; i = xml.indexOf("<" + name, i + 1))
        {
            // The character after the name must end the tag name, so for DTE a tag <DTEx> is
            // skipped. Prefixed tags such as <ns:DTE> are never matched.
            char c = xml.charAt(i + name.length() + 1);
            if (c == '>' || c == ' ' || c == '/' || Character.isWhitespace(c))
            {
                start = i;
                break;
            }
        }
        // With no match, the input string is returned as it is.
        if (start == -1) return xml;
        String close = "</" + name + ">";
        int end = xml.indexOf(close, start);
        // The span ends at the first matching closing tag after the start. If there is none, the
        // element is taken as self-closing and ends at the next "/>".
        end = end == -1 ? xml.indexOf("/>", start) + 2 : end + close.length();
        // For example, "<a><DTE x='1'>old</DTE></a>" with the replacement "<?xml
        // version='1.0'?><DTE>new</DTE>" gives "<a><DTE>new</DTE></a>".
        return xml.substring(0, start) + stripDeclaration(replacement).trim() + xml.substring(end);
    }

    public static String embedSignature(String xml, String name, String replacement)
    {
        return reemplazarElemento(xml, name, replacement);
    }

    // ----- schema validation

    /** Whether the XML conforms to the schema in file xsd. */
    public static boolean validate(File xml, File xsd)
    {
        try (InputStream in = new java.io.FileInputStream(xml))
        {
            return validate(in, xsd);
        }
        catch (Exception ex)
        {
            // A file that cannot be opened reads as false, the same as an invalid document.
            return false;
        }
    }

    public static boolean validate(Attachment xml, File xsd)
    {
        // The attachment's bytes are validated in memory, without writing a file.
        return validate(new ByteArrayInputStream(xml.getContent()), xsd);
    }

    private static boolean validate(InputStream xml, File xsd)
    {
        try
        {
            SchemaFactory f = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The schema is compiled again on every call.
            Validator v = f.newSchema(xsd).newValidator();
            v.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            v.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            v.validate(new StreamSource(xml));
            return true;
        }
        catch (Exception ex)
        {
            // The error is printed to standard output and swallowed, so callers see only false,
            // with no reason.
            System.out.println("XML no v\u00e1lido: " + ex.getMessage());
            return false;
        }
    }
}
