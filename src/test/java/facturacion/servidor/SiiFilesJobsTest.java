package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.FileContent;

/** DTE files and PDFs, through the remote objects as the client calls them; the SII is not called. */
public class SiiFilesJobsTest {
    static final int FE = DocumentType.FACTURA_ELECTRONICA;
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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document pdf = new Document();
        PdfWriter.getInstance(pdf, out);
        pdf.open();
        pdf.add(new Paragraph("Factura 15, hoja 1"));
        pdf.newPage();
        pdf.add(new Paragraph("Factura 15, hoja 2"));
        pdf.close();
        assertNull(h.rmi.loadPdf(h.session, FE, 15));
        h.rmi.exportPdf(h.session, FE, 15, new FileContent(out.toByteArray()));
        FileContent back = h.rmi.loadPdf(h.session, FE, 15);
        assertEquals(2, new PdfReader(back.getContent()).getNumberOfPages());
    }

    @Test
    public void aReceivedEnvioNeedsTheExchangeMailFirst() throws Exception {
        FileContent xml = new FileContent("<EnvioDTE/>".getBytes("UTF-8"));
        xml.name = "envio.xml";
        try {
            h.rmi.envioDte(h.session, xml, "proveedor@example.com", true, false);
            fail();
        } catch (AppException e) {
            assertEquals("Indicar primero el E-MAIL de INTERCAMBIO de documentos electrónicos (opciones->predefinir->datos de la empresa)", e.getMessage());
        }
    }
}
