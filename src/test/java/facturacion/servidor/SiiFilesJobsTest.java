/*
 * Drives the DTE file, PDF and exchange-mailbox jobs through the harness's remote objects, just as
 * the client calls them. One ServerHarness is started for the whole class, so all tests share its
 * company and the state each test leaves, such as a saved mail account or an added sale. The
 * mailbox test runs SMTP and IMAP through GreenMail on the loopback address: it checks the
 * refusals made before a mailbox is set, then receives a message, processes a supplier's envelope,
 * and reads back the answer the server mails. The other tests store and read back a PDF and list a
 * customer's reception answer.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.mail.Multipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import facturacion.ent.DetalleRespEnviosData;
import facturacion.ent.DocumentType;
import facturacion.ent.ProcesoDteResult;
import reutil.AppException;
import reutil.Attachment;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DocumentRecord;
import reutil.EmailAccount;
import reutil.FileContent;
import reutil.Util;
import reutil.XmlReader;

/** DTE files, PDFs and the exchange mailbox, through the remote objects as the client calls them; the SII is not called. */
public class SiiFilesJobsTest {
    /**
     * The type used for the stored PDF.
     */
    static final int FE = DocumentType.FACTURA_ELECTRONICA;
    /**
     * Started once for the class and stopped after the last test; every test uses its session.
     */
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void aDocumentsPdfIsStoredAndReadBackWithItsPages() throws Exception {
        // Builds a two-page PDF in memory, so the page count read back shows that the whole
        // content was kept.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document pdf = new Document();
        PdfWriter.getInstance(pdf, out);
        pdf.open();
        pdf.add(new Paragraph("Factura 15, hoja 1"));
        pdf.newPage();
        pdf.add(new Paragraph("Factura 15, hoja 2"));
        pdf.close();
        // No PDF exists yet for type FE and number 15, so loadPdf returns null.
        assertNull(h.rmi.loadPdf(h.session, FE, 15));
        h.rmi.exportPdf(h.session, FE, 15, new FileContent(out.toByteArray()));
        FileContent back = h.rmi.loadPdf(h.session, FE, 15);
        assertEquals(2, new PdfReader(back.getContent()).getNumberOfPages());
    }

    @Test
    public void theExchangeMailboxIsReadOnceItIsSetAndEnviosNeedItFirst() throws Exception {
        FileContent xml = new FileContent("<EnvioDTE/>".getBytes("UTF-8"));
        xml.name = "envio.xml";
        try {
            h.rmi.envioDte(h.session, xml, "proveedor@example.com", true, false);
            fail();
        } catch (AppException e) {
            assertEquals("Indicar primero el E-MAIL de INTERCAMBIO de documentos electrónicos (opciones->predefinir->datos de la empresa)", e.getMessage());
        }
        DateRange hoy = new DateRange(new DateValue(), new DateValue());
        try {
            h.rmi.fetchMessages(h.session, -1, 10, hoy);
            fail();
        } catch (AppException e) {
            assertEquals("No hay definido email de intercambio electrónico", e.getMessage());
        }
        // Port 0 lets GreenMail choose free ports; the account reads them back through getSmtp and
        // getImap.
        GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
        mail.start();
        try {
            mail.setUser("dte@empresa.cl", "dte@empresa.cl", "clave");
            EmailAccount a = new EmailAccount();
            a.email = "dte@empresa.cl";
            a.password = "clave";
            a.host = a.hostIMAP = "127.0.0.1";
            a.puerto = mail.getSmtp().getPort();
            a.puertoIMAP = mail.getImap().getPort();
            // The record read by getTaxRates carries mailConfigId; the id returned by saveProvider
            // is set on it and the record is written back.
            DocumentRecord empresa = h.rmi.getTaxRates(h.session);
            empresa.mailConfigId = h.rmi.saveProvider(h.session, a);
            h.rmi.saveTaxRates(h.session, empresa);
            GreenMailUtil.sendTextEmail("dte@empresa.cl", "proveedor@example.com", "EnvioDTE 76.111.111-1", "adjunto", mail.getSmtp().getServerSetup());
            // fetchMessages with -1, 10 and today's range lists the one message sent, with its
            // subject in column 2.
            DataTable list = h.rmi.fetchMessages(h.session, -1, 10, hoy);
            assertEquals(1, list.rowCount());
            assertEquals("EnvioDTE 76.111.111-1", list.getString(0, 2));

            // A supplier's envelope addressed to the company is stored and answered by mail; one that is no
            // envelope is refused by the schema step.
            h.certificate();
            String envio = "<EnvioDTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><SetDTE ID=\"SetDoc\"><Caratula version=\"1.0\">"
                    + "<RutEmisor>77777777-7</RutEmisor><RutEnvia>5555555-5</RutEnvia><RutReceptor>" + ServerHarness.RUT + "</RutReceptor>"
                    + "<TmstFirmaEnv>2026-12-01T10:00:00</TmstFirmaEnv></Caratula><DTE version=\"1.0\"><Documento ID=\"F88T33\"><Encabezado>"
                    + "<IdDoc><TipoDTE>33</TipoDTE><Folio>88</Folio><FchEmis>2026-12-01</FchEmis></IdDoc><Emisor><RUTEmisor>77777777-7</RUTEmisor>"
                    + "</Emisor><Receptor><RUTRecep>" + ServerHarness.RUT + "</RUTRecep></Receptor><Totales><MntNeto>1000</MntNeto><IVA>190</IVA>"
                    + "<MntTotal>1190</MntTotal></Totales></Encabezado></Documento><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
                    + "<SignatureValue>c2lnbmF0dXJl</SignatureValue></Signature></DTE></SetDTE></EnvioDTE>";
            xml = new FileContent(envio.getBytes("UTF-8"));
            xml.name = "envio.xml";
            // With both flags true, the envelope is accepted, its one document is stored with a
            // new id, and an answer is mailed to the supplier.
            ProcesoDteResult r = h.rmi.envioDte(h.session, xml, "proveedor@example.com", true, true);
            assertEquals("Envio Recibido Conforme", ((DetalleRespEnviosData) r.response.details.get(0)).stateText);
            assertEquals(1, r.envio.detalles.size());
            assertTrue(r.envio.detalles.get(0).idCasiDTE > 0);
            // Two messages are expected: the one sent above and the answer, which is at index 1.
            assertTrue(mail.waitForIncomingEmail(20000, 2));
            assertEquals("RespuestaEnvioDTE", mail.getReceivedMessages()[1].getSubject());
            // The answer is one the exchange mailbox takes for a reception answer, by the same schema step.
            byte[] answer = ((Multipart) mail.getReceivedMessages()[1].getContent()).getBodyPart(1).getInputStream().readAllBytes();
            // detectDocumentType runs in this JVM, so Util.baseDir points at the harness folder
            // during the call and goes back to the working directory afterwards.
            Util.baseDir = h.dir.getPath();
            try {
                assertEquals(EmailReceiptProcessor.kindRecepcionEnvio, EmailReceiptProcessor.detectDocumentType(null,
                        new Attachment("r.xml", answer), XmlReader.parse(answer)));
            } finally {
                Util.baseDir = System.getProperty("user.dir");
            }
            // Renaming the root element turns the file into something other than an envelope, and
            // the schema step sets schemaRejected.
            xml = new FileContent(envio.replace("EnvioDTE", "LibroCompraVenta").getBytes("UTF-8"));
            xml.name = "libro.xml";
            assertTrue(h.rmi.envioDte(h.session, xml, "proveedor@example.com", false, false).schemaRejected);
        } finally {
            mail.stop();
        }
    }

    @Test
    public void aCustomersAnswerToAnEnvioIsListedWithTheDocumentsShortTypeAndNumber() throws Exception {
        // Adds sales receipt 601, which the customer's answer below refers to by type and folio.
        h.rmi.agregar(h.session, SalesFixture.boleta(601, SalesFixture.product(h)), new Vector(), new Vector());
        String respuesta = "<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><Resultado ID=\"R1\"><Caratula version=\"1.0\">"
                + "<RutResponde>66666666-6</RutResponde><RutRecibe>" + ServerHarness.RUT + "</RutRecibe><IdRespuesta>1</IdRespuesta>"
                + "<NroDetalles>1</NroDetalles><TmstFirmaResp>2026-12-01T10:00:00</TmstFirmaResp></Caratula><RecepcionEnvio>"
                + "<NmbEnvio>envio.xml</NmbEnvio><FchRecep>2026-12-01T09:00:00</FchRecep><CodEnvio>1</CodEnvio><EnvioDTEID>SetDoc</EnvioDTEID>"
                + "<RutEmisor>" + ServerHarness.RUT + "</RutEmisor><RutReceptor>66666666-6</RutReceptor><EstadoRecepEnv>0</EstadoRecepEnv>"
                + "<RecepEnvGlosa>Envio Recibido Conforme</RecepEnvGlosa><NroDTE>1</NroDTE><RecepcionDTE><TipoDTE>" + DocumentType.BOLETA
                + "</TipoDTE><Folio>601</Folio><FchEmis>2026-12-01</FchEmis><RUTEmisor>" + ServerHarness.RUT + "</RUTEmisor>"
                + "<RUTRecep>66666666-6</RUTRecep><MntTotal>2380</MntTotal><EstadoRecepDTE>0</EstadoRecepDTE>"
                + "<RecepDTEGlosa>DTE Recibido OK</RecepDTEGlosa></RecepcionDTE></RecepcionEnvio></Resultado>"
                + "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo><Reference><DigestValue>ZGlnZXN0</DigestValue>"
                + "</Reference></SignedInfo><SignatureValue>c2lnbmF0dXJl</SignatureValue></Signature></RespuestaDTE>";
        // saveSupplier stores the customer's RespuestaDTE under its file name.
        h.rmi.saveSupplier(h.session, new Attachment("respuesta.xml", respuesta.getBytes("UTF-8")), "respuesta.xml");
        // The report lists the answer with the receipt's short type name in column 2, folio 601 in
        // column 3, its source XML in column 6 and the state ok in column 7.
        DataTable t = h.infs.otherTaxpayerResponsesReport(h.session, 0, null, -1, -1, -1, -1, null, false, false);
        assertEquals(1, t.rowCount());
        assertEquals(DocumentType.getShortName(DocumentType.BOLETA), t.getValue(0, 2));
        assertEquals(601, t.getLong(0, 3));
        assertEquals("XML", t.getValue(0, 6));
        assertEquals("ok", t.getValue(0, 7));
    }
}
