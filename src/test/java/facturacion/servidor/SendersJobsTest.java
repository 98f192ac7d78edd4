/*
 * Runs the company's background senders against a fresh H2 company database for each test. setUp
 * copies the emp_inicio template into a temporary folder, registers a connector for RUT and
 * switches Configuracion.enviosActivos on. tearDown switches it off, stops all three senders for
 * the company, waits, and closes every connection. Each test writes the rows a sender looks for
 * directly, starts that one sender, and polls the database until the row changes state or a fixed
 * number of attempts runs out.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.pdf.PdfReader;

import facturacion.config.Configuracion;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleEnvioCliente;
import facturacion.ent.DetalleEnvioSii;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioCliente;
import facturacion.ent.EnvioSii;
import facturacion.ent.EnvioSii2;
import facturacion.ent.TaxDocument;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.ParametrosConexion;
import reutil.Timestamp;
import reutil.Util;

/** The senders a company's opening starts (SII queue, XML exchange, PDF e-mail), each on a pending row of its own. */
public class SendersJobsTest {
    /**
     * Static and only ever incremented, so invoice numbers stay distinct across all tests in one
     * JVM run.
     */
    static long folio;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Used both as the folder name under datos and as the key under which the connector is
     * registered.
     */
    private static final String RUT = "76.000.025-4";
    private DbSession s;
    private DocumentRecord company;

    @Before
    public void setUp() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File dir = new File(tmp.getRoot(), "datos/emp_" + RUT);
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), dir.getPath());
        ConectorBD c = new ConectorBD(RUT);
        // The H2 file database sits inside the copied company folder, so every test starts from
        // the template contents.
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + dir + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = RUT;
        company = new DocumentRecord();
        company.rut = RUT;
        company.name = "Empresa de prueba";
        // A static switch, so tearDown must reset it or it would stay on for any later test in the
        // same JVM.
        Configuracion.enviosActivos = true;
    }

    @After
    public void tearDown() throws Exception {
        Configuracion.enviosActivos = false;
        FeSenderManager.detenerEnvioEmpresa(company);
        OtherFeSender.stopByCompany(company);
        PdfEmailSender.cancelFor(company);
        // Gives the stopped sender threads over a second to finish before their connections are
        // closed.
        Thread.sleep(1100);
        DbHelper.closeAll();
    }

    /** An electronic invoice of 11 900 to a client whose PDF e-mail is given (none when null). */
    private TaxDocument invoice(int idCliente, String rut, String emailPdf) throws Exception {
        // Client 1 is expected in the template; a higher id inserts a client whose rutNorm drops
        // the dots and dash (76.111.111-6 becomes 761111116), with an empty PDF address when null.
        if (idCliente > 1) {
            DbHelper.execute(s, "INSERT INTO Cliente (id, rut, rutNorm, nombre, nombreCorto, emailEnvioPDF, emailIntercambioXML, esFacturElec) VALUES (?, ?, ?, ?, ?, ?, ?, 1)",
                    idCliente, rut, rut.replace(".", "").replace("-", ""), "Ferretería Sur", "Ferretería", emailPdf == null ? "" : emailPdf, "dte@sur.cl");
        }
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        // The first invoice of the run gets number 1, the next 2, and so on.
        f.numero = ++folio;
        f.idCliente = idCliente;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue();
        f.receptor.nombre = "Ferretería Sur";
        f.receptor.rut = rut;
        // A single line of 10000 plus 19% VAT gives the 11900 total written in the totals.
        f.totales.neto = new BigDecimal(10000);
        f.totales.iva = new BigDecimal(1900);
        f.totales.monto = new BigDecimal(11900);
        f.totales.porcIva = new BigDecimal(19);
        DetalleDocumento d = new DetalleDocumento();
        d.codigo = "PER";
        d.descripcion = "Perno";
        d.cantidad = BigDecimal.ONE;
        d.precio = d.precioNEX = d.precioNEXAjustado = d.precioTotal = new BigDecimal(10000);
        f.detalles.add(d);
        // siiSend and the client send both read f.idDoc after this call.
        InvoiceService.persistInvoice(s, f, new Vector(), new Vector());
        return f;
    }

    /** The document's send to the SII, as SiiSender registers it, in the state given. */
    private int siiSend(TaxDocument f, int estado, int aceptado) throws Exception {
        // The file is named after the invoice number and holds one detail for the invoice, with
        // the state and accepted flag given by the test.
        EnvioSii e = new EnvioSii();
        e.nomArchivo = "env_" + f.numero + ".xml";
        e.state = estado;
        e.fechaEnvio = new Timestamp();
        DetalleEnvioSii det = new DetalleEnvioSii();
        det.idDocV = f.idDoc;
        det.aceptado = aceptado;
        e.detalles.add(det);
        // The returned id is the EnvioAlSII row; the tests also use it as nDoc to find its
        // DetalleEnvioAlSII row.
        return SiiSender.insertEnvioSii(s, e);
    }

    @Test
    public void aPendingSendIsQueuedThenMarkedSentAndAccepted() throws Exception {
        int id = siiSend(invoice(2, "76.111.111-6", null), EnvioSii2.ESPERA_ENVIO, 0);
        // Only the constructor is called; the test then polls for at most 170 × 250 ms, about 42
        // s.
        new FeSenderManager(company);
        boolean sent = false;
        int estado = -1;
        for (int i = 0; i < 170 && estado != EnvioSii2.ACCEPTED; i++) {
            Thread.sleep(250);
            estado = DbHelper.queryInt(s, "SELECT estado FROM EnvioAlSII WHERE id=" + id);
            // SENT may hold for only one poll before ACCEPTED, so any sighting is kept.
            sent |= estado == EnvioSii2.SENT;
        }
        assertTrue(sent);
        assertEquals(EnvioSii2.ACCEPTED, estado);
        assertEquals(1, DbHelper.queryInt(s, "SELECT aceptado FROM DetalleEnvioAlSII WHERE nDoc=" + id));
    }

    @Test
    public void aDocumentWaitingForItsRecipientIsHandedOverOnce() throws Exception {
        TaxDocument f = invoice(2, "76.111.111-6", null);
        EnvioCliente e = new EnvioCliente();
        e.nomArchivo = "env_" + f.numero + "___otroContrib.xml";
        e.idCliente = 2;
        e.emailDestino = "dte@sur.cl";
        e.fhEnvio = new Timestamp();
        DetalleEnvioCliente det = new DetalleEnvioCliente();
        det.idDocV = f.idDoc;
        det.nItem = 1;
        e.detalles.add(det);
        int id = ClientSender.insertEnvio(s, e);
        // A freshly inserted client send holds codEstado -2, the state the sender moves to -1 once
        // it hands the send over.
        assertEquals(-2, DbHelper.queryInt(s, "SELECT codEstado FROM EnvioHecho WHERE id=" + id));
        // wakeup is set so the sender acts without waiting for its own interval; the test polls
        // for up to 80 × 250 ms, about 20 s.
        new OtherFeSender(company).wakeup = true;
        for (int i = 0; i < 80 && DbHelper.queryInt(s, "SELECT codEstado FROM EnvioHecho WHERE id=" + id) == -2; i++) {
            Thread.sleep(250);
        }
        assertEquals(-1, DbHelper.queryInt(s, "SELECT codEstado FROM EnvioHecho WHERE id=" + id));
    }

    @Test
    public void anAcceptedInvoiceIsMailedAsPdfAndOneWithNoAddressIsClosed() throws Exception {
        // Port 0 lets GreenMail take a free SMTP port, which is read back from getSmtp() for the
        // CuentaEmail row.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            mail.setUser("dte@empresa.cl", "dte@empresa.cl", "clave");
            DbHelper.execute(s, "INSERT INTO CuentaEmail (id, email, password, host, puerto) VALUES (?, ?, ?, ?, ?)",
                    1, "dte@empresa.cl", "clave", "127.0.0.1", mail.getSmtp().getPort());
            // Points the company's e-mail setting at account 1, the one inserted just above.
            DbHelper.execute(s, "UPDATE Empresa SET idEmailFE=?", 1);
            TaxDocument sinEmail = invoice(3, "76.222.222-8", null);
            TaxDocument f = invoice(2, "76.111.111-6", "compras@sur.cl");
            // Both sends are already accepted with aceptado 1; only the second client has a PDF
            // address.
            int closed = siiSend(sinEmail, EnvioSii2.ACCEPTED, 1);
            int mailed = siiSend(f, EnvioSii2.ACCEPTED, 1);
            // skipWait is set so the sender does not delay before its pass.
            new PdfEmailSender(company).skipWait = true;
            assertTrue(mail.waitForIncomingEmail(30000, 1));
            MimeMessage m = mail.getReceivedMessages()[0];
            assertEquals("compras@sur.cl", m.getAllRecipients()[0].toString());
            assertEquals(DocumentType.fullName(f.tipo) + " N\u00b0" + f.numero, m.getSubject());
            Multipart parts = (Multipart) m.getContent();
            // The message has two parts, and the second must parse as a PDF with at least one
            // page.
            assertEquals(2, parts.getCount());
            assertTrue(new PdfReader(parts.getBodyPart(1).getInputStream()).getNumberOfPages() >= 1);
            // The mailed send may be marked a little after the mail arrives, so this polls for up
            // to 40 × 250 ms.
            for (int i = 0; i < 40 && DbHelper.queryInt(s, "SELECT envioPDFRevisado FROM DetalleEnvioAlSII WHERE nDoc=" + mailed) == 0; i++) {
                Thread.sleep(250);
            }
            assertEquals(1, DbHelper.queryInt(s, "SELECT envioPDFRevisado FROM DetalleEnvioAlSII WHERE nDoc=" + mailed));
            // The send without an address is marked 2 and gets no mail, so exactly one message was
            // received in total.
            assertEquals(2, DbHelper.queryInt(s, "SELECT envioPDFRevisado FROM DetalleEnvioAlSII WHERE nDoc=" + closed));
            assertEquals(1, mail.getReceivedMessages().length);
        } finally {
            // Stopping in finally frees the SMTP port even when an assertion fails.
            mail.stop();
        }
    }
}
