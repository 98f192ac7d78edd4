/*
 * Tests the background tasks that watch a company: the low-folio warning, the certificate-expiry
 * warning, and the full server start that launches them and pushes the product catalog to the
 * pivot. setUp starts a GreenMail SMTP server on a free local port, builds a company database,
 * points its mail account at that server and turns sending on. tearDown undoes all of this.
 * Because the tasks run on their own threads, the tests wait for mail and poll the database.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import facturacion.config.Configuracion;
import facturacion.stubs.PivotStub;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.ParametrosConexion;
import reutil.Util;

/** The background work a company's opening starts, and the warnings it mails. */
public class BackgroundJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The company folder is also used relative to the working directory: the certificate test
     * writes there and tearDown deletes it.
     */
    private static final String RUT = "76.000.017-K";
    private GreenMail mail;
    private DbSession s;
    private DocumentRecord company;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets GreenMail choose a free port; the real port is read back with
        // getSmtp().getPort() when the account row is inserted.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        mail.setUser("dte@empresa.cl", "dte@empresa.cl", "clave");
        DatabaseTemplates.createMissing(tmp.getRoot());
        File dir = new File(tmp.getRoot(), "datos/emp_" + RUT);
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), dir.getPath());
        ConectorBD c = new ConectorBD(RUT);
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + dir + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = RUT;
        // Account id 1 is the one the company row names through idEmailFE just below, so warnings
        // go out through the local test server.
        DbHelper.execute(s, "INSERT INTO CuentaEmail (id, email, password, host, puerto) VALUES (?, ?, ?, ?, ?)",
                1, "dte@empresa.cl", "clave", "127.0.0.1", mail.getSmtp().getPort());
        DbHelper.execute(s, "UPDATE Empresa SET idEmailFE=?", 1);
        company = new DocumentRecord();
        company.rut = RUT;
        company.name = "Empresa de prueba";
        // The switch is static, so tearDown sets it back to false for whatever runs next.
        Configuracion.enviosActivos = true;
    }

    @After
    public void tearDown() throws Exception {
        Configuracion.enviosActivos = false;
        // The company's tasks are stopped first, before the database they query is closed.
        FolioAlertTask.stopFor(company);
        CertExpiryNotifier.stopForCompany(company);
        mail.stop();
        Thread.sleep(1100);
        DbHelper.closeAll();
        // Removes the certificate folder that the second test creates under the working directory,
        // outside the temporary root.
        Util.deleteDirectory("datos/emp_" + RUT);
    }

    @Test
    public void lowFoliosOfATypeWithAThresholdAreMailedOnceAndRecorded() throws Exception {
        // Sets the warning recipient and a threshold of 50 for one document kind.
        DbHelper.execute(s, "UPDATE Valores2 SET emailDestPocosFolios=?, pocosFoliosF=?", "jefe@empresa.cl", 50);
        // An electronic invoice CAF below its threshold; boletas have no threshold and are left out.
        DbHelper.execute(s, "INSERT INTO CAF (id, tipoDoc, desde, hasta, cantDisp) VALUES (1, 33, 1, 100, 20)");
        DbHelper.execute(s, "INSERT INTO CAF (id, tipoDoc, desde, hasta, cantDisp) VALUES (2, 39, 1, 100, 5)");
        // skipWait is set so the check happens within the 20-second wait below; 20 available
        // folios are under the threshold of 50, so a warning is mailed.
        FolioAlertTask task = new FolioAlertTask(company);
        task.skipWait = true;
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("jefe@empresa.cl", m.getAllRecipients()[0].toString());
        assertTrue(m.getSubject(), m.getSubject().startsWith("ADVERTENCIA: hay pocos folios de ") && m.getSubject().contains("(20)"));
        assertFalse(m.getSubject(), m.getSubject().contains("(5)"));
        // The record of the warning is written on the task's thread, so the test polls for up to
        // 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !DbHelper.exists(s, "SELECT tipoDoc FROM DetPocosFolios WHERE tipoDoc=33 AND cantDisp=20"); i++) {
            Thread.sleep(100);
        }
        assertTrue(DbHelper.exists(s, "SELECT id FROM AvisoPocosFolios WHERE emailDest='jefe@empresa.cl'"));
        // The same warning is not repeated the same day.
        task.skipWait = true;
        Thread.sleep(2500);
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    public void aCertificateThatExpiresWithinThreeWeeksIsMailed() throws Exception {
        // Relative to the working directory rather than the temporary root; tearDown deletes it.
        File certDir = new File("datos/emp_" + RUT + "/certificado");
        certDir.mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // keytool makes a PKCS12 keystore whose certificate is valid for 10 days, inside the
        // three-week warning window; its password is written to clave.txt beside it.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Prueba", "-validity", "10", "-storetype", "PKCS12", "-keystore",
                new File(certDir, "firma.p12").getPath(), "-storepass", "clave1", "-keypass", "clave1")
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        Files.write(new File(certDir, "clave.txt").toPath(), "clave1".getBytes());
        DbHelper.execute(s, "UPDATE Valores2 SET emailDestVencCert=?", "jefe@empresa.cl");
        CertExpiryNotifier n = new CertExpiryNotifier(company);
        // wakeRequested is set so the check happens within the 20-second wait below.
        n.wakeRequested = true;
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertTrue(m.getSubject(), m.getSubject().startsWith("ADVERTENCIA: el Certificado Digital est\u00e1 a punto de vencer!"));
        for (int i = 0; i < 50 && !DbHelper.exists(s, "SELECT id FROM AvisoVencCert"); i++) {
            Thread.sleep(100);
        }
        assertTrue(DbHelper.exists(s, "SELECT id FROM AvisoVencCert WHERE emailDest='jefe@empresa.cl'"));
    }

    @Test
    public void openingACompanyStartsItsBackgroundWorkAndPushesTheCatalogToThePivot() throws Exception {
        // This test uses its own ServerHarness folder; the database prepared in setUp plays no
        // part.
        int port = ServerHarness.freePort();
        PivotStub pivot = PivotStub.start(port);
        ServerHarness h = new ServerHarness();
        try {
            DatabaseTemplates.createMissing(h.dir);
            try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(h.dir, "datos/config/bd").getAbsolutePath(), "sa", "");
                 Statement st = c.createStatement()) {
                // The config database gets an enviosActivos column defaulting to TRUE and the
                // pivot address on the stub's port, both before the server starts.
                st.execute("ALTER TABLE CONFIG ADD COLUMN enviosActivos BOOLEAN DEFAULT TRUE");
                st.execute("UPDATE CONFIG SET DireccionPivote='localhost:" + port + "'");
            }
            try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(h.dir, "emp_inicio/bd/bd").getAbsolutePath(), "sa", "");
                 Statement st = c.createStatement()) {
                // The product is inserted into the template before start, so the catalog the
                // server pushes must contain code T-1, its description and stock 5.
                st.execute("INSERT INTO Producto (id, codigo, descripcion, tipo, inactivo, seVende, stock) VALUES (3, 'T-1', 'Tornillo', 0, 0, 1, 5)");
            }
            h.start();
            String xml = pivot.awaitCatalog(30000);
            assertNotNull(xml);
            assertTrue(xml, xml.contains("<Cod>T-1</Cod>") && xml.contains("<Descripcion>Tornillo</Descripcion>") && xml.contains("<Stock>5</Stock>"));
            // All four background-task start lines must appear in servidor.log.
            String log = new String(Files.readAllBytes(new File(h.dir, "servidor.log").toPath()), "UTF-8");
            for (String started : new String[] { "VerificadorDTEs iniciado", "AvisadorFolios iniciado", "AvisadorVencCert iniciado", "Actualizador emails iniciado" }) {
                assertTrue(started, log.contains(started));
            }
        } finally {
            h.stop();
            pivot.stop();
        }
    }
}
