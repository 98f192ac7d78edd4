/*
 * Emails the PDF of documents accepted by the SII to their recipient, with one background thread
 * per company. The constructor starts the thread and registers the instance in the static pending
 * list; cancelFor finds it by RUT, flags it stopped and removes it. Each cycle of run waits up to
 * a minute, reads the DetalleEnvioAlSII lines still at envioPDFRevisado=0, reloads company and
 * mail settings, then resolves each document's email and builds its PDF. sendPdfEmail mails it
 * while holding the shared semaphore and marks the line as sent.
 */
package facturacion.servidor;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import facturacion.config.Configuracion;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Mail;
import reutil.EmailAccount;
import reutil.Util;

// Enviador de PDFs por email (un thread por empresa). Lee la tabla
// DetalleEnvioAlSII para buscar DTEs aceptados por el SII que aun no se
// les envio el PDF por email al cliente. Para cada uno:
//   - Compara la fecha de registro del documento con el primer dia del mes
//     en curso, 3 meses atras si el dia actual es menor que 20, sino 2.
//     Si es anterior marca envioPDFRevisado=2 antes de enviarlo.
//   - Genera un PDF temporal con PdfFactura y lo envia por mail a los
//     emails configurados (pueden ser varios separados por coma).
//   - Marca envioPDFRevisado=1 si envio, =2 si no hay email o no corresponde.
// Solo un email se manda a la vez a nivel global por un Semaphore (mailLock).
// Pausa 5 seg entre cada envio ademas.
public class PdfEmailSender implements Runnable {

    /**
     * Session acting as ADMIN for the company RUT, used by the thread for all queries.
     */
    public DbSession connection;
    public DocumentRecord company;
    /**
     * Checked by run, waitForNextCycle and pauseBetweenSends; volatile so a stop from another
     * thread is seen.
     */
    public volatile boolean stopped = false;
    /**
     * Reloaded in each cycle that has work, before any call to sendPdfEmail from run.
     */
    private EmailAccount mailSession;
    /**
     * Static registry of every running sender, shared across companies and searched by cancelFor.
     */
    public static Vector pending = new Vector();
    /**
     * One permit, so at most one email is in progress across all companies.
     */
    public static Semaphore mailLock = new Semaphore(1);
    /**
     * Setting it true ends the current wait early; waitForNextCycle resets it to false.
     */
    public boolean skipWait = false;

    /**
     * The thread starts before the instance is added to pending.
     */
    public PdfEmailSender(DocumentRecord e) {
        this.company = e;
        connection = new DbSession();
        connection.user = "ADMIN";
        connection.companyRut = e.rut;
        new Thread(this).start();
        pending.add(this);
    }

    /**
     * Matches the RUT case-insensitively and acts on the first match only. stop only sets the
     * flag, so the thread ends at its next check. Returns false when no sender exists for the RUT.
     */
    public static boolean cancelFor(DocumentRecord e) {
        for (int i = 0; i < pending.size(); i++) {
            PdfEmailSender it = (PdfEmailSender) pending.get(i);
            if (it.company.rut.equalsIgnoreCase(e.rut)) {
                boolean ok = it.stop();
                pending.removeElementAt(i);
                return ok;
            }
        }
        return false;
    }

    @Override
    public void run() {
        System.out.println("EnviadorPDF iniciado " + connection.companyRut);
        while (!stopped) {
            try {
                waitForNextCycle();
                if (stopped) return;
                if (!Configuracion.isEnabled(connection)) continue;
                // Local list of lines to process; it hides the static pending field inside this
                // loop.
                DataTable pending;
                // A failed query is logged and retried on the next cycle.
                try {
                    pending = DbHelper.query(connection,
                            "SELECT nDoc, nItem, idDocV FROM DetalleEnvioAlSII WHERE envioPDFRevisado=0 AND aceptado=1 AND idDocV>0");
                } catch (Exception e) {
                    e.printStackTrace();
                    if (stopped) return;
                    continue;
                }
                if (pending.rowCount() == 0) continue;
                try {
                    // Company data and the mail account are reloaded only when there is something
                    // to send.
                    CompanyInfoRepository.refreshCompanyInfo(connection, company);
                    mailSession = EmailAccountService.loadEmailAccount(connection, company.mailConfigId);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (stopped) return;
                    continue;
                }
                for (int i = 0; i < pending.rowCount(); i++) {
                    int idEnvio = pending.getInt(i, 0);
                    int nItem = pending.getInt(i, 1);
                    DocumentRef doc;
                    try {
                        int idDocV = pending.getInt(i, 2);
                        doc = DteImporter.fetchSalesDocument(connection, idDocV);
                        // A missing document is skipped without marking, so it is tried again next
                        // cycle.
                        if (doc == null) continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    System.out.println("(pdf) para tipo " + doc.tipo + " nro " + doc.numero);
                    // A receipt with no client cannot be emailed and is marked 2.
                    if (DocumentType.isBoleta(doc.tipo) && doc.idCliente == 0) {
                        DbHelper.update(connection,
                                "UPDATE DetalleEnvioAlSII SET envioPDFRevisado=2 WHERE nDoc=" + idEnvio
                                + " AND nItem=" + nItem);
                        continue;
                    }
                    if (DocumentType.isBoleta(doc.tipo) && doc.idCliente == 0) {
                        DbHelper.update(connection,
                                "UPDATE DetalleEnvioAlSII SET envioPDFRevisado=2 WHERE nDoc=" + idEnvio
                                + " AND nItem=" + nItem);
                        continue;
                    }
                    String emailEnvioPDF;
                    // Recipient order is client (id above 1), then supplier, then mandante. With
                    // idCliente=1 and both other ids 0, the line is marked 2.
                    if (doc.idCliente > 1) {
                        emailEnvioPDF = ClienteServicio.obtenerEmailEnvioPdf(connection, doc.idCliente);
                    } else if (doc.idProveedor > 0) {
                        emailEnvioPDF = ProveedorDao.fetchPdfEmail(connection, doc.idProveedor);
                    } else if (doc.idMandante > 0) {
                        emailEnvioPDF = MandanteDao.getEmailEnvioPDF(connection, doc.idMandante);
                    } else {
                        DbHelper.update(connection,
                                "UPDATE DetalleEnvioAlSII SET envioPDFRevisado=2 WHERE nDoc=" + idEnvio
                                + " AND nItem=" + nItem);
                        continue;
                    }
                    System.out.println("(pdf) emailEnvioPDF=" + emailEnvioPDF);
                    if (emailEnvioPDF.length() == 0) {
                        DbHelper.update(connection,
                                "UPDATE DetalleEnvioAlSII SET envioPDFRevisado=2 WHERE nDoc=" + idEnvio
                                + " AND nItem=" + nItem);
                        continue;
                    }
                    String table;
                    // The table holding fechaRegistro depends on the document type.
                    if (!DocumentType.usesSecondaryTable(doc.tipo)) table = DteImporter.primaryTableName(doc.tipo);
                    else table = DteImporter.secondaryTableName(doc.tipo);
                    DateValue fechaRegistro = DbHelper.queryDate(connection,
                            "SELECT fechaRegistro FROM " + table + " WHERE idDoc=" + doc.idDoc);
                    // The limit is the first of the month, three or two months back. For example,
                    // the 15th of March gives 1 December, and the 25th of March gives 1 January.
                    DateValue hoy = new DateValue();
                    DateValue limit;
                    if (hoy.day < 20) {
                        hoy.day = 1;
                        limit = DateFormatter.addMonths(hoy, -3);
                    } else {
                        hoy.day = 1;
                        limit = DateFormatter.addMonths(hoy, -2);
                    }
                    // The line is marked 2 and processing continues. A successful send below sets
                    // it to 1, while a failed send leaves it at 2 so it is not retried.
                    if (fechaRegistro.compare(limit) < 0) {
                        DbHelper.update(connection,
                                "UPDATE DetalleEnvioAlSII SET envioPDFRevisado=2 WHERE nDoc=" + idEnvio
                                + " AND nItem=" + nItem);
                    }
                    PdfFactura pdf = new PdfFactura(connection);
                    TaxDocument d = DteServicio.cargarDocumento(connection, doc);
                    pdf.setDocument(d);
                    pdf.setPages(1, false);
                    // The temp file is named by type and number; deleteOnExit removes it only when
                    // the JVM exits.
                    File tmpFile = new File(Util.tempDir(),
                            DocumentType.shortName(d.tipo) + "_" + d.numero + ".pdf");
                    PdfFactura.writePdf(tmpFile, pdf);
                    tmpFile.deleteOnExit();
                    System.out.println("(pdf) se guardo " + DocumentType.shortName(d.tipo) + "_"
                            + d.numero + ".pdf y se va a enviar");
                    Vector attachments = new Vector();
                    attachments.add(tmpFile);
                    // An exception here reaches the outer catch and ends this cycle's remaining
                    // lines. The line stays at 0 and is retried.
                    sendPdfEmail(connection, company, idEnvio, nItem, emailEnvioPDF, doc, attachments);
                    pauseBetweenSends();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (stopped) return;
            }
        }
    }

    /**
     * Returns true once the mail is posted and the line marked 1; otherwise throws.
     */
    public boolean sendPdfEmail(DbSession connection, DocumentRecord company, int idEnvio,
                                int nItem, String toEmails, DocumentRef doc, Vector files) throws Exception {
        String msg = "lleg\u00f3 petici\u00f3n email PDF rut " + company.rut + ", idEnvioAlSII="
                + idEnvio + ", " + DocumentType.shortName(doc.tipo) + doc.numero;
        System.out.println(msg);
        try {
            // Blocks until the single global permit is free; an interruption propagates to the
            // caller.
            mailLock.acquire();
        } catch (Exception e) {
            throw e;
        }
        try {
            // Recipients are comma-separated and each one is trimmed.
            Vector dests = Util.split(toEmails, ",");
            for (int i = 0; i < dests.size(); i++) {
                dests.set(i, ((String) dests.get(i)).trim());
            }
            String replyTo = CodigoSecuencia.readValorTexto(connection, "responderAPDF");
            // The reply-to address falls back to the company email when no value is configured.
            if (replyTo.length() == 0) replyTo = company.email;
            String copyTo = CodigoSecuencia.readValorTexto(connection, "emailsCopiaPDFsDTE");
            String firma = CodigoSecuencia.readValorTexto(connection, "firmaPDFFacturas");
            firma = Util.unescape(firma);
            String body = "Estimado cliente, adjuntamos el siguiente documento:\n\n"
                    + DocumentType.fullName(doc.tipo) + " N\u00b0" + doc.numero
                    + ", de parte de:\n" + company.name
                    + "\n\nFecha de Emisi\u00f3n: " + doc.fecha + ",  monto: $"
                    + Util.formatNumber(doc.monto.longValue());
            if (firma.length() > 0) body = body + "\n\n" + firma;
            // The "do not reply" notice is added only when both the configured value and the
            // company email are empty.
            if (replyTo.length() == 0) {
                body = body + "\n\n" + "Favor NO responda al correo remitente pues es desatendido. Para cualquier duda comun\u00edquese con el e-mail de ventas de la empresa.";
            }
            System.out.println("(pdf) Mail.postMail");
            Mail.postMail(mailSession, dests, DocumentType.fullName(doc.tipo) + " N\u00b0"
                    + doc.numero, body, replyTo, null, files, copyTo);
            // The line is marked 1 while the permit is still held.
            DbHelper.update(connection,
                    "UPDATE DetalleEnvioAlSII SET envioPDFRevisado=1 WHERE nDoc=" + idEnvio
                    + " AND nItem=" + nItem);
            mailLock.release();
            return true;
        } catch (Exception e) {
            // The permit is released on the failure path too, so a failed send does not block
            // other companies.
            mailLock.release();
            throw e;
        }
    }

    public void waitForNextCycle() {
        // Up to 60 one-second sleeps. Returns early on stop or skipWait, clearing skipWait.
        for (int i = 0; i < 60; i++) {
            Util.sleep(1000);
            if (stopped || skipWait) {
                skipWait = false;
                return;
            }
        }
    }

    public void pauseBetweenSends() {
        // About five seconds, checking stopped before each one-second sleep.
        for (int i = 0; i < 5; i++) {
            if (stopped) return;
            Util.sleep(1000);
        }
    }

    /**
     * Only sets the flag and always returns true; the thread ends at its next check.
     */
    public boolean stop() {
        stopped = true;
        return true;
    }
}
