/*
 * Holds a document loaded for printing, either a TaxDocument or a GuiaDespacho, with its issuer's
 * record, and copies the number, type and adding user out of it when built. matches picks the
 * entry for a print request. Each create method lays the document out with PdfFactura, writes it
 * to a temporary file and reads it back as PdfData, named from the type's short name and the
 * number.
 */
package facturacion.ent;

import facturacion.servidor.PdfFactura;
import java.io.File;
import java.io.Serializable;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.PdfData;

/** A document loaded for printing, with the issuing company's data, kept until its PDFs are made. */
public class DocumentoCacheEntry implements Serializable {
    public boolean impreso;
    public DocumentRecord empresa;
    public TaxDocument documento;
    public GuiaDespacho guia;
    public long numero;
    public int tipo;
    public String usuario;

    public DocumentoCacheEntry(boolean impreso, DocumentRecord empresa, TaxDocument documento) {
        this.impreso = impreso;
        this.empresa = empresa;
        this.documento = documento;
        // The document must be non-null; the copied number, type and user are what matches and the
        // file names use.
        this.numero = documento.numero;
        this.tipo = documento.tipo;
        this.usuario = documento.idUsuarioAgregador;
    }

    public DocumentoCacheEntry(boolean impreso, DocumentRecord empresa, GuiaDespacho guia) {
        this.impreso = impreso;
        this.empresa = empresa;
        this.guia = guia;
        this.numero = guia.numero;
        this.tipo = guia.tipo;
        this.usuario = guia.idUsuarioAgregador;
    }

    public int getNumber() {
        return (int) numero;
    }

    /** True for the entry of document ref loaded by user (an entry without user matches any). */
    public boolean matches(String user, DocumentRef ref) {
        return ref.numero == numero && ref.tipo == tipo
            && (usuario == null || usuario.length() == 0 || usuario.equals(user));
    }

    /** The document's PDF: every page of the original. */
    public PdfData createPrimaryPdf() throws Exception {
        PdfFactura pdf = printer();
        pdf.setPages(pdf.pagesOriginal.getPageCount(), false);
        return write(pdf, "");
    }

    /**
     * The cedible copy (receipt box and CEDIBLE mark) alone; null for a type that has none, i.e.
     * anything but the assignable invoices and the guides.
     */
    public PdfData createSecondaryPdf() throws Exception {
        if (!DocumentType.isCedible(tipo) && !DocumentType.isGuideType(tipo)) return null;
        PdfFactura pdf = printer();
        pdf.setPages(0, true);
        return write(pdf, "_cedible");
    }

    /** The printer laid out for the cached document, on the issuing company's database. */
    private PdfFactura printer() throws Exception {
        DbSession ses = new DbSession();
        // The session runs as ADMIN on the issuer's RUT, so the printer reads that company's data
        // whoever asked for the print.
        ses.user = "ADMIN";
        ses.companyRut = empresa.rut;
        PdfFactura pdf = new PdfFactura(ses);
        // Each constructor sets just one of documento and guia, and a guide is turned into a
        // TaxDocument because the printer takes only that.
        pdf.setDocument(documento != null ? documento : guia.toTaxDocument());
        return pdf;
    }

    private PdfData write(PdfFactura pdf, String suffix) throws Exception {
        // The temporary file is deleted in the finally block, even when writing or reading it
        // throws.
        File f = File.createTempFile("doc", ".pdf");
        try {
            PdfFactura.writePdf(f, pdf);
            PdfData data = new PdfData();
            data.readFrom(f);
            // Example: numero 1234 with suffix "_cedible" gives the short name, then
            // "_1234_cedible.pdf".
            data.name = DocumentType.shortName(tipo) + "_" + numero + suffix + ".pdf";
            return data;
        } finally {
            f.delete();
        }
    }
}
