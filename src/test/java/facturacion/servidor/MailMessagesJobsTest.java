package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import facturacion.ent.AcknowledgmentResponse;
import facturacion.ent.Category2;
import facturacion.ent.Clasificacion;
import facturacion.ent.DetalleResp19983Data;
import facturacion.ent.DocumentType;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbSession;
import reutil.DiaHora;
import reutil.DocumentRecord;
import reutil.EmailAccount;
import reutil.MensajeAviso;
import reutil.SqlTime;

/** E-mail accounts, the users' notices and the goods receipt mailed to an issuer, through the remote objects as the client calls them. */
public class MailMessagesJobsTest {
    static ServerHarness h;
    static GreenMail mail;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick free ports; account reads back the ports that were actually
        // bound.
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
        mail.start();
        mail.setUser("ventas@empresa.cl", "ventas@empresa.cl", "clave");
        mail.setUser("dte@empresa.cl", "dte@empresa.cl", "clave");
        // The harness is created but not started yet, so the database can be seeded first.
        h = new ServerHarness();
        DatabaseTemplates.createMissing(h.dir);
        // The database file under the harness directory must exist for this connection, so
        // createMissing runs first, and the insert runs before h.start.
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(h.dir, "emp_inicio/bd/bd").getAbsolutePath(), "sa", "")) {
            // The goods receipt test sends its mail to the proveedor.cl domain through this row,
            // and its issuer RUT has the same digits.
            c.createStatement().execute("INSERT INTO FacturadorE (rutSinDV, email) VALUES (77777777, 'dte@proveedor.cl')");
        }
        h.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
        // The harness stops before the mail server it sends through.
        mail.stop();
    }

    static EmailAccount account(String email) {
        EmailAccount a = new EmailAccount();
        a.email = email;
        a.password = "clave";
        a.host = "127.0.0.1";
        a.puerto = mail.getSmtp().getPort();
        a.hostIMAP = "127.0.0.1";
        a.puertoIMAP = mail.getImap().getPort();
        return a;
    }

    @Test
    public void aTestMailFromARegisteredAccountArrivesAndItsMailboxIsRead() throws Exception {
        // saveProvider stores the account and returns its id; getEmpresa reads it back by that id.
        int id = h.rmi.saveProvider(h.session, account("ventas@empresa.cl"));
        assertEquals("ventas@empresa.cl", h.rmi.getEmpresa(h.session, id).email);
        h.rmi.sendTestMail(h.session, id, "cliente@example.com", "clave");
        // Waits up to 5000 ms for one message; it arrives with subject "prueba", addressed to the
        // given recipient.
        assertEquals(true, mail.waitForIncomingEmail(5000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("prueba", m.getSubject());
        assertEquals("cliente@example.com", m.getAllRecipients()[0].toString());
        // Reads the account's IMAP mailbox; the test only needs this call not to throw.
        h.rmi.testReceive(h.session, id);
        try {
            h.rmi.saveProvider(h.session, account("ventas@empresa.cl"));
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una cuenta registrada con ese e-mail. No se puede agregar.", e.getMessage());
        }
        try {
            // No account has id 99, so the send is refused.
            h.rmi.sendTestMail(h.session, 99, "cliente@example.com", "clave");
            fail();
        } catch (AppException e) {
            assertEquals("La cuenta de e-mail indicada YA NO EXISTE", e.getMessage());
        }
    }

    @Test
    public void aGoodsReceiptIsSignedAndMailedToTheIssuersExchangeAddress() throws Exception {
        h.certificate();
        DocumentRecord empresa = h.rmi.getTaxRates(h.session);
        // The company's mail configuration is set to the dte account and saved, so the receipt
        // goes out from that account.
        empresa.mailConfigId = h.rmi.saveProvider(h.session, account("dte@empresa.cl"));
        h.rmi.saveTaxRates(h.session, empresa);
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        f.numero = 77;
        f.fechaEmision = new DateValue();
        f.emisor.rut = "77.777.777-7";
        f.totales.monto = new BigDecimal(11900);
        DetalleResp19983Data d = new DetalleResp19983Data();
        d.tipoDoc = f.tipo;
        d.nDoc = f.numero;
        d.issueDate = f.fechaEmision;
        d.recinto = "Bodega central";
        AcknowledgmentResponse ar = new AcknowledgmentResponse();
        ar.detalles.add(d);
        // The receipt lists one detail for the electronic invoice number 77 dated today; -1 is
        // passed as the second argument.
        h.rmi.enviarSetdeRecibos(h.session, ar, -1, f);
        // The mail may arrive after the call returns, so this polls up to 20 times, 250 ms apart,
        // about 5 s in all.
        for (int i = 0; i < 20 && mail.getReceivedMessagesForDomain("proveedor.cl").length == 0; i++) {
            Thread.sleep(250);
        }
        MimeMessage m = mail.getReceivedMessagesForDomain("proveedor.cl")[0];
        assertEquals("EnvioRecibos", m.getSubject());
        // The second body part is the XML, read as ISO-8859-1; in it the issuer's RUT appears
        // without thousands dots.
        String xml = new String(((Multipart) m.getContent()).getBodyPart(1).getInputStream().readAllBytes(), "ISO-8859-1");
        assertTrue(xml, xml.contains("<RUTEmisor>77777777-7</RUTEmisor>") && xml.contains("<MntTotal>11900</MntTotal>")
                && xml.contains("<RUTRecep>" + ServerHarness.RUT + "</RUTRecep>") && xml.contains("<Folio>77</Folio>"));
    }

    @Test
    public void aNoticeToTheUserIsUnreadUntilFetchedAndThenDeleted() throws Exception {
        int id = h.rmi.createMessage(h.session, new MensajeAviso("Revisar factura", "ADMIN", 0, 0, 0, 0));
        // The new notice to ADMIN is the only unread one this session sees.
        assertEquals(1, h.rmi.countUnread(h.session));
        // Fetching marks the notices as read, so the count after it drops to 0.
        Vector v = h.rmi.fetchUnread(h.session);
        assertEquals(1, v.size());
        assertEquals("Revisar factura", ((MensajeAviso) v.get(0)).mensaje);
        assertEquals("ADMIN", ((MensajeAviso) v.get(0)).idUsuarioOrig);
        assertEquals(0, h.rmi.countUnread(h.session));
        h.rmi.deleteMessage(h.session, id);
        // After deletion, getMessage gives null for the id.
        assertNull(h.rmi.getMessage(h.session, id));
    }

    @Test
    public void aUserWithoutTheReadAllRightReachesOnlyItsOwnNotices() throws Exception {
        // CAJA gets 0 as its last argument, which leaves it without the right to read every user's
        // notices.
        UsersJobsTest.create(h, "CAJA", "clave", 0);
        DbSession caja = h.usuario.login(UsersJobsTest.session("CAJA", "clave"));
        int propio = h.rmi.createMessage(h.session, new MensajeAviso("Para caja", "CAJA", 0, 0, 0, 0));
        int ajeno = h.rmi.createMessage(h.session, new MensajeAviso("Para bodega", "BODEGA", 0, 0, 0, 0));
        assertEquals("Para caja", h.rmi.getMessage(caja, propio).mensaje);
        try {
            h.rmi.getMessage(caja, ajeno);
            fail();
        } catch (AppException e) {
            assertEquals("No tiene permiso para realizar esta operación.", e.getMessage());
        }
        try {
            h.rmi.deleteMessage(caja, ajeno);
            fail();
        } catch (AppException e) {
            assertEquals("No tiene permiso para realizar esta operación.", e.getMessage());
        }
        // The refusals above left the other user's notice in place, and the admin session still
        // reads it.
        assertEquals("Para bodega", h.rmi.getMessage(h.session, ajeno).mensaje);
    }

    @Test
    public void theScheduledLowStockMailListsTheProductsBelowTheirMinimum() throws Exception {
        mail.setUser("stock@empresa.cl", "stock@empresa.cl", "clave");
        int cuenta = h.rmi.saveProvider(h.session, account("stock@empresa.cl"));
        Clasificacion c = new Clasificacion();
        c.nombre = "Rubro";
        Category2 cat = new Category2();
        cat.idClasificacion = h.rmi.saveDriver(h.session, c);
        cat.nombre = "Ferretería";
        int categoria = h.rmi.saveProvider(h.session, cat);
        // Pairs of name and minimum stock; the new products have no stock, so Tornillo (5) and
        // Tuerca (3) are below their minimums, while Clavo, with a minimum of 0, is not.
        String[][] productos = { { "Tornillo", "5" }, { "Tuerca", "3" }, { "Clavo", "0" } };
        for (String[] p : productos) {
            Product pr = ProductsJobsTest.product(p[0], p[0]);
            pr.stockMinimo = new BigDecimal(p[1]);
            h.rmiz.saveProducto(h.session, pr, categoria, -1);
        }
        DiaHora ahora = new DiaHora();
        // The schedule is set to today's weekday (dayOfWeek + 1) and the current time, so the
        // notification is due at once.
        ahora.dia = 1 + DateFormatter.dayOfWeek(new DateValue());
        ahora.hora = new SqlTime();
        Vector horas = new Vector();
        horas.add(ahora);
        Vector emails = new Vector();
        emails.add("jefe@empresa.cl");
        h.rmiz.saveNotifSD(h.session, 1, horas, cuenta, emails);
        MimeMessage aviso = null;
        // Polls up to 90 times, 500 ms apart (45 s), for a subject starting with "Aviso de stock
        // bajo"; a later match replaces an earlier one.
        for (int i = 0; i < 90 && aviso == null; i++) {
            Thread.sleep(500);
            for (MimeMessage m : mail.getReceivedMessages()) {
                aviso = m.getSubject().startsWith("Aviso de stock bajo") ? m : aviso;
            }
        }
        Multipart parts = (Multipart) aviso.getContent();
        String hoja = new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8");
        // The attachment is trimmed and split on LF or CRLF, and must come to four lines.
        String[] filas = hoja.trim().split("\\r?\\n");
        assertEquals(hoja, 4, filas.length);
        assertTrue(hoja, hoja.contains("Tornillo") && hoja.contains("Tuerca") && !hoja.contains("Clavo"));
    }
}
