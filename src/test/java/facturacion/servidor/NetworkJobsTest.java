/*
 * Exercises the jobs and window code that talk over the network, each against a server the test
 * starts on a free local port: an HTTP server for email-list zip files, an RMI service, and an
 * SMTP server behind a published SOAP endpoint. Tests that need a company database first build the
 * template databases under the temporary folder, copy emp_inicio into a company folder and
 * register an H2 connector for it. Two tests start a second JVM with the same class path and the
 * temporary folder as working directory, so files read relative to the current directory are only
 * what the test wrote there. Those tests then assert on the child's collected output.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import facturacion.config.Configuracion;
import facturacion.stubs.DescargasStub;
import facturacion.stubs.SiiComStub;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.ParametrosConexion;
import reutil.Util;

/** The jobs that reach outside systems, each against its stand-in on this machine. */
public class NetworkJobsTest {
    /**
     * A new folder for each test, holding the databases, the download folder and the child
     * processes' working directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Closes every connection registered through DbHelper, so the H2 files are released before
        // the temporary folder is deleted.
        DbHelper.closeAll();
    }

    @Test
    public void theEmailListOfTheLatestDayWithMoreThan60000RowsIsDownloadedAndLoaded() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.007-0");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.007-0");
        // The JDBC URL points at the copied bd/bd file, so the job writes only into this test's
        // copy.
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.007-0";

        // Today's list is one row short of the rule, so the job takes yesterday's.
        DateValue d = new DateValue();
        // The no-argument DateValue is taken as today, and its fields build the LocalDate used to
        // name the list files.
        LocalDate today = LocalDate.of(d.year, d.mes, d.day);
        File folder = tmp.newFolder("descargas");
        // A list of 60000 rows dated today and one of 60001 dated yesterday, both in the folder
        // the HTTP server serves.
        DescargasStub.listaEmails(folder, today, 60000);
        DescargasStub.listaEmails(folder, today.minusDays(1), 60001);
        HttpServer server = DescargasStub.start(ServerHarness.freePort(), folder);
        // Saved so the finally block can restore the static base directory the job resolves its
        // files against.
        String baseDir = Util.baseDir;
        ActualizadorEmailsAuto job = new ActualizadorEmailsAuto();
        try {
            // Static settings read by the job: the download host is the local server, and sending
            // is switched on.
            Configuracion.hostDescargas = "127.0.0.1:" + server.getAddress().getPort();
            Configuracion.enviosActivos = true;
            Util.baseDir = tmp.getRoot().getPath();
            job.conn = s;
            job.company = new DocumentRecord();
            job.company.rut = s.companyRut;
            job.skipRequested = true;
            // The job runs on its own thread, so the loop below polls the database for its result
            // instead of joining.
            new Thread(job).start();
            // Yesterday as yyyymmdd, the form compared with fechaUltActEmails: a date written
            // 2024-03-05 becomes 20240305.
            int yesterday = Integer.parseInt(today.minusDays(1).toString().replace("-", ""));
            // Polls every 500 ms for at most 240 tries, about two minutes, until the job has
            // stored a nonzero date.
            for (int i = 0; i < 240 && DbHelper.query(s, "SELECT fechaUltActEmails FROM Valores2").getInt(0, 0) == 0; i++) {
                Thread.sleep(500);
            }
            // After the wait, the stored date must be yesterday's, and all 60001 rows of that list
            // must be in FacturadorE.
            assertEquals(yesterday, DbHelper.query(s, "SELECT fechaUltActEmails FROM Valores2").getInt(0, 0));
            assertEquals(60001, DbHelper.query(s, "SELECT COUNT(*) FROM FacturadorE").getInt(0, 0));
            assertEquals("dte1000000@correo.example",
                    DbHelper.query(s, "SELECT email FROM FacturadorE WHERE rutSinDV=1000000").get(0, 0));
        } finally {
            // Asks the job's thread to end and restores the statics, which would otherwise outlive
            // this test in the same JVM.
            job.stopRequested = true;
            server.stop(0);
            Util.baseDir = baseDir;
            Configuracion.enviosActivos = false;
        }
    }

    @Test
    public void theDownloadMainRunInTheWorkingDirectoryFetchesFromTheHostOfItsConfigRow() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File zip = DescargasStub.listaEmails(tmp.newFolder("descargas"), LocalDate.of(2016, 9, 3), 3);
        HttpServer server = DescargasStub.start(ServerHarness.freePort(), zip.getParentFile());
        try {
            // Adds a hostDescargas column to CONFIG whose default is the local server's address,
            // so the existing config row reads that host.
            SiiServicesTest.run(new File(tmp.getRoot(), "datos/config/bd"),
                    "ALTER TABLE CONFIG ADD hostDescargas VARCHAR DEFAULT '127.0.0.1:" + server.getAddress().getPort() + "'");
            // The java executable of the running JVM, so the child runs on the same runtime and
            // class path.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The child runs ActualizadorEmailsAuto's main in the temporary folder; the H2 setting
            // lets the relative database paths resolve there, and stderr is merged into the output
            // read below.
            Process p = new ProcessBuilder(java, "-Dh2.implicitRelativePath=true", "-cp", System.getProperty("java.class.path"),
                    ActualizadorEmailsAuto.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).start();
            // Reading all output before waitFor keeps a full pipe from blocking the child.
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(out, 0, p.waitFor());
            // The only output allowed is the elapsed time, for example "1234 ms".
            assertTrue(out, out.trim().matches("\\d+ ms"));
            // The prueba.zip written in the working directory must equal the served file byte for
            // byte.
            assertTrue(Arrays.equals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(tmp.getRoot(), "prueba.zip").toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theWindowsRmiCheckFindsTheCommunicationServiceOfConfigCom() throws Exception {
        int port = ServerHarness.freePort();
        SiiComStub stub = SiiComStub.start(port);
        try {
            // The port goes into config_com.txt as puertoRMI, the file the child reads from its
            // working directory.
            Files.write(new File(tmp.getRoot(), "config_com.txt").toPath(), ("puertoRMI=" + port + "\n").getBytes());
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), NetworkJobsTest.class.getName())
                    .directory(tmp.getRoot()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            // Success shows as the printed service being an RMI proxy whose toString names
            // RemoteService.
            assertTrue(out, out.contains("servicio: Proxy[RemoteService"));
        } finally {
            stub.stop();
        }
    }

    /** Runs the window's RMI check (connectRmi) in this working directory; no window is built. */
    public static void main(String[] args) throws Exception {
        // newConstructorForSerialization creates a Servidor running only Object's constructor, so
        // none of Servidor's own fields or constructor code are set up before connectRmi is
        // invoked.
        Servidor window = (Servidor) sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(Servidor.class, Object.class.getDeclaredConstructor()).newInstance();
        // connectRmi is private, so it is found by name and parameter type and opened with
        // setAccessible.
        Method connectRmi = Servidor.class.getDeclaredMethod("connectRmi", ActionEvent.class);
        connectRmi.setAccessible(true);
        // Invoked with a null event; its outcome is read afterwards from the static
        // ServiceRegistry.service.
        connectRmi.invoke(window, (ActionEvent) null);
        System.out.println("servicio: " + ServiceRegistry.service);
    }

    @Test
    public void thePublishedMailServiceAnswersTheTestClientAndSendsTheDecodedMail() throws Exception {
        // SMTP on a free loopback port with authentication disabled, so the service sends without
        // credentials.
        GreenMail mail = new GreenMail(new ServerSetup(ServerHarness.freePort(), "127.0.0.1", "smtp"));
        mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        String endPoint = "127.0.0.1:" + ServerHarness.freePort();
        // Publishes the SOAP service at host:port; the returned Endpoint is stopped in the finally
        // block.
        Endpoint published = ExtEnvioEmail.publicar(endPoint);
        try {
            // Static settings the service reads when sending: the SMTP host:port and the sender
            // address.
            Configuracion.smtpEnvioExterno = "127.0.0.1:" + mail.getSmtp().getPort();
            Configuracion.remitenteEnvioExterno = "servidor@correo.example";
            // The same WSDL address and service name as the window's "prueba web service".
            Service service = Service.create(new URL("http://" + endPoint + "/ws/ComExt?wsdl"),
                    new QName("http://reutil3/", "ComExtService"));
            // The arguments are URL-encoded; the asserts show the service decodes them, %40
            // becoming @ and + a space.
            String r = service.getPort(ExtEnvioEmailI.class).enviarEmail("cliente%40correo.example", "Aviso+de+prueba", "hola");
            assertEquals("ok", r);
            assertEquals("Aviso de prueba", mail.getReceivedMessages()[0].getSubject());
            assertEquals("cliente@correo.example", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            published.stop();
            mail.stop();
            // Restores the statics, since they persist across tests in the same JVM.
            Configuracion.smtpEnvioExterno = "smtp.gmail.com";
            Configuracion.remitenteEnvioExterno = "";
        }
    }
}
