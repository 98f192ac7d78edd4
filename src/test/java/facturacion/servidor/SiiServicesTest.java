/*
 * Runs the SII jobs against SiiStub: the token, a received invoice's status, and sending and
 * ceding an AEC. A PKCS12 certificate is made once with keytool and copied into each company
 * folder used. Some tests call the jobs in this JVM with a company folder under the working
 * directory. Others start a ServerHarness whose CONFIG table gets extra columns pointing it at the
 * stub and whose company template gets seeded rows; they then stop the server process and read its
 * company database. Each test gets a fresh stub on a free port, and afterwards the static settings
 * and the token cache are reset.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import facturacion.config.Configuracion;
import facturacion.config.Settings;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii;
import facturacion.ent.FactoringOperation;
import facturacion.ent.Supplier;
import facturacion.stubs.SiiStub;
import reutil.DbSession;
import reutil.Util;

/** The SII jobs against the SII stand-in: token, document status, AEC cession. */
public class SiiServicesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String RUT = ServerHarness.RUT;
    /**
     * The signature value placed in every AEC this class writes.
     */
    static final String FIRMA = "c2lnbmF0dXJlIG9mIGZvbGlvIDUwMQ==";
    static SiiStub stub;
    static File p12;
    /** The company folder of the in-process jobs, relative to the working directory as the program finds it. */
    static File empresa = new File("datos/emp_" + RUT);
    /**
     * True when this class created the datos folder. stop then deletes all of datos; otherwise it
     * deletes only the company folder it added.
     */
    static boolean datosCreated;

    @BeforeClass
    public static void start() throws Exception {
        p12 = new File(tmp.getRoot(), "c.p12");
        // keytool comes from the same runtime. It makes a self-signed 2048-bit RSA key, valid 30
        // days, with the store and key passwords equal to the text that certificate() writes to
        // clave.txt.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Prueba", "-validity", "30", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "clave1", "-keypass", "clave1").inheritIO().start();
        assertEquals(0, p.waitFor());
        datosCreated = !new File("datos").exists();
        certificate(empresa);
    }

    @AfterClass
    public static void stop() throws Exception {
        Util.deleteDirectory((datosCreated ? new File("datos") : empresa).getPath());
    }

    @Before
    public void startStub() throws Exception {
        // Port 0 gives the stub a free port, which url() reads back.
        stub = new SiiStub(0);
    }

    @After
    public void defaults() {
        // Restores the static settings the tests change and clears the token cache, so a token
        // from this test's stub never reaches the next one.
        stub.stop();
        Settings.urlSii = "https://maullin.sii.cl";
        Settings.tokenService = null;
        Configuracion.conectarSii = false;
        TokenCache.cache.clear();
    }

    /**
     * Copies the keystore and its password file into companyDir/certificado. Files.copy throws
     * when the file already exists there, so each company folder gets it only once.
     */
    static void certificate(File companyDir) throws Exception {
        File dir = new File(companyDir, "certificado");
        dir.mkdirs();
        Files.copy(p12.toPath(), new File(dir, "c.p12").toPath());
        Files.write(new File(dir, "clave.txt").toPath(), "clave1".getBytes(StandardCharsets.UTF_8));
    }

    /** An AEC ceding invoice folio of issuer to receptor, with the invoice and its signature inside. */
    static File aec(File dir, String issuer, String receptor, int folio, long monto) throws Exception {
        String xml = "<AEC xmlns=\"http://www.sii.cl/SiiDte\"><DocumentoAEC><Caratula><RutCedente>" + issuer + "</RutCedente></Caratula>"
                + "<Cesiones><DTECedido><DocumentoDTECedido><DTE><Documento><Encabezado><IdDoc><TipoDTE>33</TipoDTE>"
                + "<Folio>" + folio + "</Folio><FchEmis>2026-12-01</FchEmis></IdDoc><Emisor><RUTEmisor>" + issuer + "</RUTEmisor></Emisor>"
                + "<Receptor><RUTRecep>" + receptor + "</RUTRecep></Receptor><Totales><MntTotal>" + monto + "</MntTotal></Totales>"
                + "</Encabezado></Documento><Signature><SignatureValue>" + FIRMA + "</SignatureValue></Signature></DTE>"
                + "</DocumentoDTECedido></DTECedido><Cesion><DocumentoCesion><IdDTE><TipoDTE>33</TipoDTE>"
                + "<RUTEmisor>" + issuer + "</RUTEmisor><Folio>" + folio + "</Folio></IdDTE></DocumentoCesion></Cesion></Cesiones>"
                + "</DocumentoAEC></AEC>";
        dir.mkdirs();
        File f = new File(dir, "aec_" + folio + ".xml");
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A server in a temporary folder whose CONFIG row and company template have run the statements given. */
    static ServerHarness prepare(String[] config, String... company) throws Exception {
        ServerHarness h = new ServerHarness();
        DatabaseTemplates.createMissing(h.dir);
        run(new File(h.dir, "datos/config/bd"), config);
        run(new File(h.dir, "emp_inicio/bd/bd"), company);
        certificate(new File(h.dir, "datos/emp_" + RUT));
        return h;
    }

    static void run(File db, String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + db.getAbsolutePath(), "sa", "");
             Statement st = c.createStatement()) {
            for (String q : sql) {
                st.execute(q);
            }
        }
    }

    /** Stops the server and reads one row of its company database. */
    static Object[] stopAndRead(ServerHarness h, String sql) throws Exception {
        h.process.destroy();
        h.process.waitFor();
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(h.dir, "datos/emp_" + RUT + "/bd/bd").getAbsolutePath(), "sa", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        }
    }

    /**
     * Polls every 250 ms, up to 240 times (60 seconds), then waits afterMillis more so the server
     * can finish writing. A timeout does not fail here; the caller's assertions do.
     */
    static void waitFor(java.util.function.BooleanSupplier done, int afterMillis) throws Exception {
        for (int i = 0; i < 240 && !done.getAsBoolean(); i++) {
            Thread.sleep(250);
        }
        Thread.sleep(afterMillis);
    }

    static String url() {
        return "http://127.0.0.1:" + stub.port();
    }

    static DbSession session() {
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = RUT;
        return s;
    }

    @Test
    public void tokenComesFromASignedSeedAndIsKeptPerUser() throws Exception {
        Settings.urlSii = url();
        // The token is one the stub issued; a second call for the same company and user returns it
        // from the cache.
        String token = TokenCache.getCachedToken(session(), RUT, "11111111-1");
        assertTrue(stub.tokens.contains(token));
        assertEquals(token, TokenCache.getCachedToken(session(), RUT, "11111111-1"));
        // Another user of the company gets a token of its own.
        assertNotEquals(token, TokenCache.getCachedToken(session(), RUT, "22222222-2"));
    }

    /**
     * A supplier's invoice that reached the SII (inside the supplier's AEC) and the company received:
     * the verifier of the started program asks its status with the signature the company holds
     * (another one: DNK), then without it (DOK), and records DOK-FC.
     */
    @Test
    public void receivedInvoiceIsVerifiedFromTheStart() throws Exception {
        Settings.urlSii = url();
        Configuracion.conectarSii = true;
        // This token is the stub's first. The server's own request makes it the second, which is
        // what the wait below watches for.
        String token = TokenCache.getCachedToken(session(), RUT, "11111111-1");
        File f = aec(tmp.newFolder(), "77.777.777-7", "76.543.210-3", 9, 5000);
        // The stub receives the AEC holding invoice 9 and its signature, and answers with status
        // 0.
        assertEquals("0", SiiAnnotationClient.sendEnvioAnnotation("77.777.777-7", "77.777.777-7", f, "cesion@correo.example", token, false).status);
        // The added CONFIG columns turn on sending and production mode and give the stub as the
        // production address. The seeded rows give the received invoice an unverified detail and a
        // stored signature that differs from the one in the AEC.
        ServerHarness h = prepare(new String[] {"ALTER TABLE CONFIG ADD enviosActivos BOOLEAN DEFAULT TRUE",
                "ALTER TABLE CONFIG ADD productionMode BOOLEAN DEFAULT TRUE", "ALTER TABLE CONFIG ADD urlSiiProduccion VARCHAR DEFAULT '" + url() + "'"},
                "INSERT INTO CasiDTE (id, nDoc, tipoDoc, rutProveedor, monto, fechaEmision) VALUES (7, 9, 33, '77.777.777-7', 5000, 20261201)",
                "INSERT INTO DetalleEnvioRecibido (idCasiDTE, verifSII) VALUES (7, 0)",
                "INSERT INTO ArchivoDTERecibido (id, idCasiDTE, firma) VALUES (7, 7, 'b3RyYQ==')");
        try {
            h.start();
            // After the server's token is issued, five more seconds let the verifier query the
            // status and write its result.
            waitFor(() -> stub.tokens.size() == 2, 5000);
            Object[] row = stopAndRead(h, "SELECT verifSII, codEstadoSII FROM DetalleEnvioRecibido WHERE idCasiDTE=7");
            // verifSII 1 and the code DOK-FC are what the verifier wrote after checking with and
            // without the stored signature.
            assertEquals(1, row[0]);
            assertEquals("DOK-FC", row[1]);
        } finally {
            h.stop();
        }
    }

    /**
     * The program started with the SII switched on in CONFIG and pointed at the stand-in sends a
     * pending AEC sending: token, cession check, upload, status EOK read back, sending accepted.
     */
    @Test
    public void pendingAecSendingIsUploadedAndAcceptedFromTheStart() throws Exception {
        // Seeds a sale of invoice 501, a factoring line for it, and an AEC sending with estado 0
        // that points at aec_501.xml through its detail.
        ServerHarness h = prepare(new String[] {"ALTER TABLE CONFIG ADD enviosActivos BOOLEAN DEFAULT TRUE",
                "ALTER TABLE CONFIG ADD realSending BOOLEAN DEFAULT TRUE", "ALTER TABLE CONFIG ADD conectarSii BOOLEAN DEFAULT TRUE",
                "ALTER TABLE CONFIG ADD urlSii VARCHAR DEFAULT '" + url() + "'"},
                "UPDATE Empresa SET rutRepLegal='11.111.111-1'",
                "INSERT INTO DTV (id, nDoc, tipoDoc, fechaEmision, idCliente, monto) VALUES (1, 501, 33, 20261201, 1, 119000)",
                "INSERT INTO FacturaV (numero, tipo, idDoc, IdCliente) VALUES (501, 33, 1, 1)",
                "INSERT INTO DetalleFactoring (nDoc, nItem, idDoc) VALUES (1, 1, 1)",
                "INSERT INTO EnvioAEC (id, estado, nomArchivo) VALUES (1, 0, 'aec_501.xml')",
                "INSERT INTO DetalleEnvioAEC (nDoc, nItem, nDocFactoring, nItemFactoring) VALUES (1, 1, 1, 1)");
        try {
            // The file the pending sending names is written into the company's sent-AEC folder
            // before the server starts.
            aec(new File(h.dir, "datos/emp_" + RUT + "/archivos_enviados/envios_aec"), "76.543.210-3", "66.666.666-6", 501, 119000);
            h.start();
            // Waits until the stub has an upload in state EOK, then eight more seconds for the
            // server to read the status back and record it.
            waitFor(() -> stub.uploads.containsValue("EOK"), 8000);
            Object[] row = stopAndRead(h, "SELECT e.estado, e.codEnvio, e.statusSII, d.aceptado, d.intentosUpload "
                    + "FROM EnvioAEC e, DetalleEnvioAEC d WHERE e.id=1 AND d.nDoc=1");
            // The sending's codEnvio is the key under which the stub holds the EOK upload; the
            // detail is accepted after one upload attempt.
            assertEquals(EnvioSii.ACCEPTED, row[0]);
            assertEquals("EOK", stub.uploads.get(row[1]));
            assertEquals("0", row[2]);
            assertEquals(1, row[3]);
            assertEquals(1, row[4]);
        } finally {
            h.stop();
        }
    }

    /**
     * An electronic invoice issued by the started program is ceded through a factoring operation:
     * the program writes the AEC with the invoice's issuer, and the stand-in accepts it.
     */
    @Test
    public void anIssuedInvoiceIsCededAndTheCessionAccepted() throws Exception {
        ServerHarness h = prepare(new String[] {"ALTER TABLE CONFIG ADD enviosActivos BOOLEAN DEFAULT TRUE",
                "ALTER TABLE CONFIG ADD realSending BOOLEAN DEFAULT TRUE", "ALTER TABLE CONFIG ADD conectarSii BOOLEAN DEFAULT TRUE",
                "ALTER TABLE CONFIG ADD urlSii VARCHAR DEFAULT '" + url() + "'"},
                "UPDATE Empresa SET rutRepLegal='11.111.111-1', nombreRepLegal='Representante', fechaResolFE=20260101");
        try {
            h.start();
            // Loads folios 1 to 10 for electronic invoices so CafJobsTest.invoice can issue
            // invoice 0.
            h.rmi.importCaf(h.session, CafJobsTest.caf(RUT, DocumentType.FACTURA_ELECTRONICA, 1, 10));
            FactoringOperation op = ChequesFactoringJobsTest.operation(CafJobsTest.invoice(h, 0).idDoc);
            Supplier s = new Supplier();
            s.rut = "12.345.678-5";
            s.nombre = "Factoring del Sur";
            // A new supplier is added and its id set on the factoring operation before saveShift
            // stores it.
            op.idProveedor = h.rmiz.addProveedor(h.session, s).id;
            h.rmi.deleteReport(h.session, h.rmi.saveShift(h.session, op));
            // No extra wait after the upload; the next line repeats the check with the stub's
            // uploads as the failure message.
            waitFor(() -> stub.uploads.containsValue("EOK"), 0);
            assertTrue(stub.uploads.toString(), stub.uploads.containsValue("EOK"));
        } finally {
            h.stop();
        }
    }
}
