/*
 * Builds a company database in a temporary folder from the template, registers it with DbHelper in
 * this process, stores one invoice through InvoiceService and has ItemLoader cache it for
 * printing. The cache entry is then found by number and type. It renders two PDFs, and pdfText
 * pulls the drawn text out of each so the test can look for the item and the copy markings.
 * tearDown closes every connection after each test. The TemporaryFolder rule wraps the @After
 * method, so this happens before the folder and its H2 files are deleted.
 */
package facturacion.servidor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.DocumentoCacheEntry;
import facturacion.ent.TaxDocument;
import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The PDFs of a document loaded for printing. */
public class ItemLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /** The text drawn on every page of the PDF (the pages are painted into form templates). */
    private static String pdfText(byte[] pdf) throws Exception {
        // Requiring at least one page makes sure the bytes parse as a real document before their
        // streams are searched.
        PdfReader r = new PdfReader(pdf);
        assertTrue(r.getNumberOfPages() > 0);
        StringBuilder sb = new StringBuilder();
        // Walks every object number in the cross-reference table from 1, since object 0 is never a
        // real object, and joins each stream's decoded bytes. Pages painted into form templates
        // keep their text in those form streams, not in the page content. ISO-8859-1 maps each
        // byte to one char, so literal strings such as (Tornillo) survive unchanged.
        for (int i = 1; i < r.getXrefSize(); i++) {
            PdfObject o = r.getPdfObject(i);
            if (o instanceof PRStream) sb.append(new String(PdfReader.getStreamBytes((PRStream) o), "ISO-8859-1"));
        }
        return sb.toString();
    }

    @Test
    public void loadedInvoicePrintsItsOriginalAndCedibleCopy() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        // The folder name carries the same RUT used for the connector and the session, and all
        // three must agree.
        File company = new File(tmp.getRoot(), "datos/emp_76.000.003-8");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.003-8");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.003-8";

        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        f.numero = 1;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue(5, 3, 2024);
        f.totales.monto = new BigDecimal("11900");
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = 1;
        d.descripcion = "Tornillo";
        d.cantidad = new BigDecimal("10");
        d.precioTotalNEX = new BigDecimal("10000");
        f.detalles.add(d);
        // The invoice is persisted first, because loadItems is given the copy that loadInvoice
        // reads back, not the object built here.
        InvoiceService.persistInvoice(s, f, new Vector(), new Vector());
        new ItemLoader().loadItems(s, InvoiceService.loadInvoice(s, f.numero, f.tipo));
        DocumentoCacheEntry entry = ItemLoader.findEntry(s, new DocumentRef(f.numero, f.tipo));

        // PDF content streams write shown text as a parenthesised literal, which is why the
        // searched strings include the parentheses.
        String original = pdfText(entry.createPrimaryPdf().content);
        assertTrue(original.contains("(Tornillo)"));
        assertFalse(original.contains("CEDIBLE"));
        String cedible = pdfText(entry.createSecondaryPdf().content);
        assertTrue(cedible.contains("(Tornillo)"));
        assertTrue(cedible.contains("(CEDIBLE)"));
        assertTrue(cedible.contains("(ACUSE DE RECIBO)"));

        // a credit note has no cedible copy
        TaxDocument nota = new TaxDocument();
        nota.tipo = DocumentType.NOTA_CREDITO_ELECTRONICA;
        // Only the type matters here. An otherwise empty credit note built beside the loaded
        // company must still yield null for the second copy.
        assertNull(new DocumentoCacheEntry(false, entry.empresa, nota).createSecondaryPdf());
    }
}
