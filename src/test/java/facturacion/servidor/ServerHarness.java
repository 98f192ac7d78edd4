/*
 * Starts the server in a child JVM for tests and connects to it. The constructor picks a temporary
 * directory and the RMI port. start() builds the databases, writes the company row and a second
 * free port into the config database, copies the template, and launches Servidor with its output
 * in servidor.log. It then polls that log for LISTO before logging in through Usuario and looking
 * up the other three remote objects. certificate() may be called afterwards, and stop() kills the
 * process and deletes the whole directory.
 */
package facturacion.servidor;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import facturacion.remoto.InvoicingService;
import facturacion.remoto.InvoicingServiceZ;
import facturacion.remoto.ReportsService;
import reutil.DbSession;
import reutil.UserRemote;
import reutil.Util;

/**
 * The server as its README starts it: a separate JVM running Servidor headless in a temporary
 * working directory, on free ports, with one company registered the way the window's company
 * dialog registers it (a row in Empresa and a copy of emp_inicio). Clients take the remote objects
 * from the registry and log in through Usuario as ADMIN.
 */
public class ServerHarness {
    /**
     * Used for the Empresa row, the datos/emp_ folder name and every session this harness opens.
     */
    public static final String RUT = "76543210-3";
    public final File dir;
    public final int port;
    public Process process;
    public InvoicingService rmi;
    public InvoicingServiceZ rmiz;
    public ReportsService infs;
    public UserRemote usuario;
    /**
     * Stays null until a login succeeds; the start loop runs while it is null.
     */
    public DbSession session;

    public ServerHarness() throws Exception {
        dir = Files.createTempDirectory("servidor").toFile();
        port = freePort();
    }

    /**
     * Binding to port 0 makes the system pick an unused port, and the number is read before the
     * socket closes.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Builds the databases, registers the company, starts the server and logs in as ADMIN. */
    public ServerHarness start() throws Exception {
        DatabaseTemplates.createMissing(dir);
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(dir, "datos/config/bd").getAbsolutePath(), "sa", "");
             PreparedStatement add = c.prepareStatement("INSERT INTO Empresa (Rut, Nombre, pais, cache) VALUES (?, 'Empresa de prueba', 1, 22)");
             PreparedStatement ports = c.prepareStatement("UPDATE CONFIG SET PuertoDatos=?, PuertoDatos2=0, PuertoRMI2=0")) {
            add.setString(1, RUT);
            add.executeUpdate();
            ports.setInt(1, freePort());
            ports.executeUpdate();
        }
        Util.copyDirectory(new File(dir, "emp_inicio").getPath(), new File(dir, "datos/emp_" + RUT).getPath());
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child runs with the test JVM's java and class path, in dir, with stdout and stderr
        // merged into servidor.log, which the start loop reads.
        process = new ProcessBuilder(java, "-Dh2.implicitRelativePath=true",
                "-Djava.security.policy=" + new File("servidor.policy").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "facturacion.servidor.Servidor",
                "127.0.0.1:" + port, "servidor", "clave")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "servidor.log")).start();
        String url = "rmi://127.0.0.1:" + port + "/";
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.setPassword("123456");
        s.companyRut = RUT;
        s.mode = 1;
        Exception last = null;
        // Up to 480 tries 250 ms apart, about two minutes, and it stops early once the child
        // process has exited.
        for (int i = 0; i < 480 && session == null; i++) {
            try {
                // No call reaches the registry before the server says its objects are bound: a
                // connection that arrives while the security manager is being installed can leave
                // the server unable to read any call.
                if (!new String(Files.readAllBytes(new File(dir, "servidor.log").toPath())).contains("LISTO")) {
                    // Throwing sends the not-ready case through the same catch, retry and liveness
                    // check as a failed lookup.
                    throw new IllegalStateException("not bound yet");
                }
                usuario = (UserRemote) Naming.lookup(url + "Usuario");
                session = usuario.login(s);
            } catch (Exception e) {
                last = e;
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(250);
            }
        }
        // The log is read before stop() deletes the directory, so the startup output ends up in
        // the exception message.
        if (session == null) {
            process.destroy();
            process.waitFor();
            String log = new String(Files.readAllBytes(new File(dir, "servidor.log").toPath()));
            stop();
            throw new IllegalStateException("server did not start: " + log, last);
        }
        rmi = (InvoicingService) Naming.lookup(url + "RMI");
        rmiz = (InvoicingServiceZ) Naming.lookup(url + "RMIz");
        infs = (ReportsService) Naming.lookup(url + "Infs");
        return this;
    }

    /** Gives the company a signing certificate: a new key pair in its certificado folder, and clave.txt. */
    public void certificate() throws Exception {
        File cert = new File(dir, "datos/emp_" + RUT + "/certificado");
        cert.mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // keytool writes an RSA 2048 key pair, alias firma, valid for 30 days, into the PKCS12
        // store c.p12 with password clave1; a non-zero exit fails.
        if (new ProcessBuilder(keytool, "-genkeypair", "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Prueba",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", new File(cert, "c.p12").getPath(), "-storepass", "clave1",
                "-keypass", "clave1").redirectErrorStream(true).start().waitFor() != 0) {
            throw new IllegalStateException("keytool");
        }
        // clave.txt holds the same password that was given to the key store.
        Files.write(new File(cert, "clave.txt").toPath(), "clave1".getBytes());
    }

    public void stop() throws Exception {
        // process is null when start() failed before the launch, and then only the directory is
        // removed.
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
        Util.deleteDirectory(dir.getPath());
    }
}
