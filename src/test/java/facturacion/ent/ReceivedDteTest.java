/*
 * Checks that a dispatch guide read from received DTE XML by TaxDocument.load matches the same
 * guide rebuilt from stored fields through GuiaDespacho.toTaxDocument, with and without an
 * additional tax. It also checks where the due date comes from. The helpers dte and guia build the
 * two sides from the same numbers.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ReceivedDteTest {

    /**
     * impuestos is inserted into the Totales element as is; an empty string leaves the document
     * without an additional tax.
     */
    private static TaxDocument dte(String impuestos) throws Exception {
        String xml = "<Documento><Encabezado>"
                + "<IdDoc><TipoDTE>52</TipoDTE><Folio>315</Folio><FchEmis>2024-03-07</FchEmis></IdDoc>"
                + "<Emisor><RUTEmisor>76123456-0</RUTEmisor><RznSoc>Proveedora Sur Ltda</RznSoc><GiroEmis>Ferreteria</GiroEmis></Emisor>"
                + "<Receptor><RUTRecep>11111111-1</RUTRecep><RznSocRecep>Empresa</RznSocRecep></Receptor>"
                + "<Totales><MntNeto>10000</MntNeto><MntExe>500</MntExe><TasaIVA>19</TasaIVA><IVA>1900</IVA>"
                + impuestos + "<MntTotal>" + (12400 + (impuestos.isEmpty() ? 0 : 1000)) + "</MntTotal></Totales>"
                + "</Encabezado></Documento>";
        Element documento = new SAXBuilder().build(new StringReader(xml)).getRootElement();
        TaxDocument d = new TaxDocument();
        d.load(documento);
        return d;
    }

    /** The guide as the purchase-guide store reads it back: every amount a whole number. */
    private static GuiaDespacho guia(long impAdic) {
        GuiaDespacho g = new GuiaDespacho();
        g.numero = 315;
        g.tipo = 52;
        g.fechaEmision = new reutil.DateValue(7, 3, 2024);
        g.totales.neto = new BigDecimal(10000);
        g.totales.exento = new BigDecimal(500);
        g.totales.iva = new BigDecimal(1900);
        g.totales.impAdic = new BigDecimal(impAdic);
        // The stored total follows the same sum, 12400 plus impAdic, which keeps both sides
        // comparable.
        g.totales.monto = new BigDecimal(12400 + impAdic);
        return g;
    }

    @Test
    public void receivedGuideMatchesTheStoredGuide() throws Exception {
        TaxDocument recibido = dte("");
        TaxDocument guardado = guia(0).toTaxDocument();
        assertEquals(guardado.numero, recibido.numero);
        assertEquals(guardado.tipo, recibido.tipo);
        assertEquals(0, guardado.fechaEmision.compareTo(recibido.fechaEmision));
        // matches compares the totals; the second argument is false in both calls.
        assertTrue(recibido.totales.matches(guardado.totales, false));
        assertEquals("76123456-0", recibido.emisor.rut);
        assertEquals("Proveedora Sur Ltda", recibido.emisor.nombre);

        TaxDocument conImpuesto = dte("<ImptoReten><TipoImp>27</TipoImp><TasaImp>10</TasaImp><MontoImp>1000</MontoImp></ImptoReten>");
        // An ImptoReten of 1000 on the received side matches a stored impAdic of 1000.
        assertTrue(conImpuesto.totales.matches(guia(1000).toTaxDocument().totales, false));
    }

    /** A DTE without FchVenc falls due on its issue date; one with FchVenc on that date. */
    @Test
    public void dueDateIsReadOrTakenFromTheIssueDate() throws Exception {
        // toInt packs the date as year, month and day digits. With no FchVenc element, the due
        // date equals FchEmis.
        assertEquals(20240307, dte("").fechaVencimiento.toInt());
        String xml = "<Documento><Encabezado><IdDoc><TipoDTE>33</TipoDTE><Folio>9</Folio>"
                + "<FchEmis>2024-03-07</FchEmis><FchVenc>2024-04-06</FchVenc></IdDoc></Encabezado></Documento>";
        TaxDocument d = new TaxDocument();
        d.load(new SAXBuilder().build(new StringReader(xml)).getRootElement());
        assertEquals(20240406, d.fechaVencimiento.toInt());
    }
}
