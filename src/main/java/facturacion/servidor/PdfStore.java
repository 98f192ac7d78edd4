/*
 * Writes and reads a document's PDF as the file archivos/cont<type>/<nDoc>.pdf. The public methods
 * call the static file helpers between DbHelper.begin and commit. On any exception they throw
 * whatever DbHelper.rollback returns. The helpers themselves never use the connection.
 */
package facturacion.servidor;

import java.io.File;

import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FileContent;

public class PdfStore {

    public void exportPdf(DbSession conn, int type, int nDoc, FileContent pdfDoc) throws AppException {

        try {
            DbHelper.begin(conn);

            writePdfFile(conn,type,nDoc,pdfDoc);

            DbHelper.commit(conn);
        }
        catch (Exception e) {
            throw DbHelper.rollback(conn,e);
        }
    }

    static void writePdfFile(DbSession conn, int type, int nDoc, FileContent pdfDoc) throws Exception {

		File fi = new File("archivos"+File.separator+"cont"+type+File.separator+nDoc+".pdf");
		pdfDoc.writeTo(fi);
	}

	public FileContent loadPdf(DbSession conn, int type, int nDoc) throws AppException {

	    FileContent pdfDoc;

	    try {
	        DbHelper.begin(conn);

	        pdfDoc = readPdfFile(conn,type,nDoc);

	        DbHelper.commit(conn);
	    }
	    catch (Exception e) {
	        throw DbHelper.rollback(conn,e);
	    }

	    return pdfDoc;
	}

	/**
	 * Returns null when the file does not exist, and loadPdf hands that null on to its caller.
	 */
	static reutil.PdfData readPdfFile(DbSession conn, int type, int nDoc) throws Exception {

		File fi = new File("archivos"+File.separator+"cont"+type+File.separator+nDoc+".pdf");

		if (!fi.exists()) {
		    return null;
		}

		reutil.PdfData pdf = new reutil.PdfData();
		pdf.readFrom(fi);

		return pdf;
	}

	static void deletePdf(DbSession conn, int type, int nDoc) {

	    // The result of delete is ignored, so a missing file raises no error.
	    new File("archivos"+File.separator+"cont"+type+File.separator+nDoc+".pdf").delete();
	}
}
