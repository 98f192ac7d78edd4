/*
 * Checks that PrintPosisLayout.getFieldValue reads the printed header fields from a TaxDocument
 * filled by load from DTE-style XML. Fields the XML does not carry, the due date and the payment
 * condition, are set on the document afterwards, and the printed values pick them up.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/** The printed header shows what the document loader filled: receiver, date, due date. */
public class PrintedHeaderTest {

    @Test
    public void aLoadedDocumentPrintsItsReceiverAndDates() throws Exception {
        String xml = "<Documento><Encabezado>"
                + "<IdDoc><TipoDTE>33</TipoDTE><Folio>88</Folio><FchEmis>2024-05-02</FchEmis></IdDoc>"
                + "<Receptor><RUTRecep>11111111-1</RUTRecep><RznSocRecep>Comercial Norte</RznSocRecep>"
                + "<GiroRecep>Abarrotes</GiroRecep><DirRecep>Calle 1</DirRecep><CmnaRecep>Osorno</CmnaRecep></Receptor>"
                + "</Encabezado></Documento>";
        TaxDocument d = new TaxDocument();
        d.load(new SAXBuilder().build(new StringReader(xml)).getRootElement());
        // These fields are set after load, so the check depends on getFieldValue reading the
        // document's current fields rather than the XML.
        d.fechaVencimiento = new reutil.DateValue(1, 6, 2024);
        d.condicionPago = "30 dias";

        assertEquals(33, d.tipo);
        // The field indexes: 0 is the receiver's name, 2 the line of business, 3 the address, 4
        // the commune, 7 the issue date, 8 the due date and 9 the payment condition. Indexes 1, 5
        // and 6 are not checked.
        assertEquals("Comercial Norte", PrintPosisLayout.getFieldValue(d, 0));
        assertEquals("Abarrotes", PrintPosisLayout.getFieldValue(d, 2));
        assertEquals("Calle 1", PrintPosisLayout.getFieldValue(d, 3));
        assertEquals("Osorno", PrintPosisLayout.getFieldValue(d, 4));
        // Dates are printed in year-month-day form with dashes.
        assertEquals("2024-05-02", PrintPosisLayout.getFieldValue(d, 7));
        assertEquals("2024-06-01", PrintPosisLayout.getFieldValue(d, 8));
        assertEquals("30 dias", PrintPosisLayout.getFieldValue(d, 9));
    }
}
