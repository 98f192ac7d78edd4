/*
 * Exercises the server's upkeep in two ways. One is a shared ServerHarness started once on a
 * template that run() has altered to look older; this must happen before h.start(), because the
 * server copies and upgrades that template on its first open. The other is databases opened inside
 * the test process with company(), which copies the template into a folder and registers it with
 * DbHelper. Tests that need their own configuration start a separate harness and stop it in
 * finally. Tests using company() end with DbHelper.closeAll so the H2 files are released.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import facturacion.ent.Bodega;
import facturacion.ent.Client;
import facturacion.stubs.SiiStub;
import reutil.AppException;
import reutil.ConectorBD;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.TaskProgress;
import reutil.Util;

/**
 * The server's own upkeep: schema upgrade on first open, backups, the stop file, and the remote
 * calls that start background work (e-invoicer e-mails, cost method, verification batch).
 */
public class MaintenanceJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static ServerHarness h;

    /** A company template as an older version left it: client 1 with the old RUT and a column still missing. */
    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness();
        DatabaseTemplates.createMissing(h.dir);
        // These edits must land before h.start(): the dropped BoletaV column, the changed RUT of
        // client 1 and the extra clients 2 to 4 are what the first open has to handle. Clients 3
        // and 4 get valid RUTs built with Util.checkDigit, so dataset rows keyed by the bare
        // number can find them.
        run(new File(h.dir, "emp_inicio/bd/bd"), "ALTER TABLE BoletaV DROP COLUMN fechaVencOrig",
                "UPDATE Cliente SET rut='5.555.555-5' WHERE id=1",
                "INSERT INTO Cliente (id, rut, rutNorm, nombre, nombreCorto) VALUES (2, '66.666.666-6', '666666666', 'Otro', 'Otro')",
                "INSERT INTO Cliente (id, rut, nombre) VALUES (3, '" + Util.formatRut("76333333-" + Util.checkDigit("76333333")) + "', 'Cliente')",
                "INSERT INTO Cliente (id, rut, nombre) VALUES (4, '" + Util.formatRut("76444444-" + Util.checkDigit("76444444")) + "', 'Cliente')");
        h.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void theFirstOpenUpgradesAnOldCompanyAndGivesClientOneTheAnonymousRut() throws Exception {
        // After the upgrade, client 1 reads back with the RUT that was inserted for client 2, and
        // client 2 reads back with 11.111.111-1.
        assertEquals("66.666.666-6", h.rmi.getClientData(h.session, 1).rut);
        assertEquals("11.111.111-1", h.rmi.getClientData(h.session, 2).rut);
    }

    @Test
    public void loadedInvoicerEmailsFlagTheirClients() throws Exception {
        DataTable t = new DataTable(new String[] { "rut", "email" });
        // Rows carry the RUT without check digit. The padded address exercises trimming, and the
        // value "s" is not an address at all.
        t.addRow(76333333, " dte@sur.cl ");
        t.addRow(76444444, "s");
        h.rmi.registerDataset(h.session, t);
        // registerDataset works in the background, so the loop waits up to 80 × 100 ms, eight
        // seconds, for client 4's flag to leave 0.
        for (int i = 0; i < 80 && h.rmi.getClientData(h.session, 4).esFacturElec == 0; i++) {
            Thread.sleep(100);
        }
        Client c = h.rmi.getClientData(h.session, 3);
        assertEquals(1, c.esFacturElec);
        assertEquals("dte@sur.cl", c.emailIntercambioXML);
        c = h.rmi.getClientData(h.session, 4);
        // A value that is not an address gives flag 2 and the fixed SII exchange address instead
        // of the submitted one.
        assertEquals(2, c.esFacturElec);
        assertEquals("FacturacionMIPYME@sii.cl", c.emailIntercambioXML);
    }

    @Test
    public void aNewCostMethodRecalculatesTheProductsCost() throws Exception {
        int id = SalesFixture.stockedProduct(h, "COS-1", "Cemento");
        Bodega b = new Bodega();
        b.nombre = "Central";
        int bodega = h.rmi.addBodega(h.session, b);
        SalesFixture.entry(h, id, bodega, "100");
        SalesFixture.entry(h, id, bodega, "200");
        // Entries at cost 100 and 200 give (100 + 200) / 2 = 150 under the current method.
        // stripTrailingZeros makes the string comparison ignore the decimal scale.
        assertEquals("150", h.rmiz.getProducto(h.session, id).costoNEX.stripTrailingZeros().toPlainString());
        Vector<Integer> ids = new Vector<>();
        ids.add(id);
        // Method 1 is applied to the listed ids and the call returns 0. The cost then equals the
        // later entry, 200.
        assertEquals(0, h.rmiz.runInBackground(h.session, ids, 1));
        assertEquals("200", h.rmiz.getProducto(h.session, id).costoNEX.stripTrailingZeros().toPlainString());
    }

    @Test
    public void aVerificationBatchNeedsTheCompanysVerifier() throws Exception {
        Vector<Integer> ids = new Vector<>();
        ids.add(1);
        try {
            // The shared harness in this class never loads a certificate, and the call must fail
            // with this message.
            h.rmi.sumVoucherAmounts(h.session, ids);
            fail();
        } catch (AppException e) {
            assertEquals("No se encuentra verificador activo.", e.getMessage());
        }
    }

    /** A received invoice checked again on request: the SII stand-in has no such document, so FAU is recorded. */
    @Test
    public void aVerificationBatchRecordsTheSiiAnswerForEachDocument() throws Exception {
        // SiiStub listens on its own port, and the config columns below point the production URL
        // at that port.
        SiiStub stub = new SiiStub(0);
        ServerHarness own = new ServerHarness();
        try {
            DatabaseTemplates.createMissing(own.dir);
            // Adding these columns with defaults turns sending and production mode on and sends
            // production requests to the stub's port.
            run(new File(own.dir, "datos/config/bd"), "ALTER TABLE CONFIG ADD enviosActivos BOOLEAN DEFAULT TRUE",
                    "ALTER TABLE CONFIG ADD productionMode BOOLEAN DEFAULT TRUE",
                    "ALTER TABLE CONFIG ADD urlSiiProduccion VARCHAR DEFAULT 'http://127.0.0.1:" + stub.port() + "'");
            // Received document 7 starts out marked 1 with code DOK, so the batch visibly
            // overwrites both fields.
            run(new File(own.dir, "emp_inicio/bd/bd"),
                    "INSERT INTO CasiDTE (id, nDoc, tipoDoc, rutProveedor, monto, fechaEmision) VALUES (7, 9, 33, '77.777.777-7', 5000, 20261201)",
                    "INSERT INTO DetalleEnvioRecibido (idCasiDTE, verifSII, codEstadoSII) VALUES (7, 1, 'DOK')",
                    "INSERT INTO ArchivoDTERecibido (id, idCasiDTE, firma) VALUES (7, 7, 'b3RyYQ==')");
            own.certificate();
            own.start();
            Vector<Integer> ids = new Vector<>();
            ids.add(7);
            // The call returns a task id. getCashBoxRecord reports that task's progress and is
            // polled every 250 ms for up to 30 seconds until done.
            long task = own.rmi.sumVoucherAmounts(own.session, ids);
            TaskProgress p = own.rmi.getCashBoxRecord(own.session, task);
            for (int i = 0; i < 120 && !p.done; i++) {
                Thread.sleep(250);
                p = own.rmi.getCashBoxRecord(own.session, task);
            }
            assertEquals(1, p.count);
            // The server process must have exited before this JVM opens the same H2 file, because
            // H2 locks a file database to the process holding it.
            own.process.destroy();
            own.process.waitFor();
            // The server keeps the company under datos/emp_ plus the harness RUT, as a copy of the
            // template edited above.
            try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(own.dir, "datos/emp_" + ServerHarness.RUT + "/bd/bd").getAbsolutePath(), "sa", "");
                 Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT verifSII, codEstadoSII FROM DetalleEnvioRecibido WHERE idCasiDTE=7")) {
                assertTrue(rs.next());
                // The batch has replaced the earlier 1 and DOK with -1 and FAU.
                assertEquals(-1, rs.getInt(1));
                assertEquals("FAU", rs.getString(2));
            }
        } finally {
            own.stop();
            stub.stop();
        }
    }

    /**
     * Opens the H2 file directly and runs the statements in order. JDBC autocommits by default, so
     * if one statement fails, the ones before it stay applied. The connection is closed on return
     * so a server process started later can open the file.
     */
    static void run(File db, String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + db.getAbsolutePath(), "sa", "");
             Statement st = c.createStatement()) {
            for (String q : sql) {
                st.execute(q);
            }
        }
    }

    /** A company database of the test process at dir, registered as the server registers it. */
    DbSession company(File dir, String rut) throws Exception {
        // The template set is created under tmp and then copied to dir, so dir may lie outside
        // tmp.
        DatabaseTemplates.createMissing(tmp.getRoot());
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), dir.getPath());
        ConectorBD c = new ConectorBD(rut);
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + dir.getAbsolutePath() + "/bd/bd", "sa", ""));
        // The registration exists only in this JVM; the caller owns the open connections and must
        // finish with DbHelper.closeAll.
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = rut;
        return s;
    }

    @Test
    public void theAutomaticBackupZipsTheCompanyFolder() throws Exception {
        String rut = "76.000.033-5";
        // The path is relative to the working directory. datosCreated records whether this test
        // made datos, so cleanup removes either all of datos or only this company's folder.
        File dir = new File("datos/emp_" + rut);
        boolean datosCreated = !new File("datos").exists();
        // basePath is static and shared, so it is saved here and restored in finally.
        String basePath = BackupManager.basePath;
        try {
            DbSession s = company(dir, rut);
            // The loop makes each company's folder before its first backup.
            BackupManager.basePath = tmp.getRoot().getPath() + File.separator;
            Util.createDirs(BackupManager.basePath + "respaldos" + File.separator + "emp_" + rut);
            BackupManager.backupCompany(s, "prueba");
            File zip = new File(tmp.getRoot(), "respaldos/emp_" + rut + "/resp_prueba.zip");
            assertTrue(zip.exists());
            try (ZipFile z = new ZipFile(zip)) {
                boolean db = false;
                for (ZipEntry e : java.util.Collections.list(z.entries())) {
                    // Backslashes are turned into slashes, so the database file is found whichever
                    // separator the archive used.
                    db |= e.getName().replace('\\', '/').endsWith("bd/bd.mv.db");
                }
                assertTrue(db);
            }
        } finally {
            BackupManager.basePath = basePath;
            DbHelper.closeAll();
            Util.deleteDirectory((datosCreated ? new File("datos") : dir).getPath());
        }
    }

    @Test
    public void theDataUpgradeGivesClientsTheDefaultCreditButTheTwoReservedOnes() throws Exception {
        DbSession s = company(new File(tmp.getRoot(), "datos/emp_76.000.041-6"), "76.000.041-6");
        try {
            DbHelper.execute(s, "INSERT INTO Cliente (id, rut, nombre, credito) VALUES (5, '76.555.555-3', 'Cliente', 0)");
            // Client 5 starts with credit 0 and gets the default 50000000 from the upgrade, while
            // client 1 keeps 0.
            DataUpgrader.runUpgrade(null, s);
            assertEquals(50000000, DbHelper.queryInt(s, "SELECT credito FROM Cliente WHERE id=5"));
            assertEquals(0, DbHelper.queryInt(s, "SELECT credito FROM Cliente WHERE id=1"));
            assertEquals(50000000, DbHelper.queryInt(s, "SELECT creditoPorDefecto FROM Valores"));
        } finally {
            DbHelper.closeAll();
        }
    }

    @Test
    public void theStopFileEndsTheHeadlessServer() throws Exception {
        ServerHarness own = new ServerHarness();
        try {
            File stop = new File(own.dir, "terminar.txt");
            // The stop file exists before start, so the headless server finds it at once. It must
            // exit within 40 seconds with status 0 and delete the file.
            stop.createNewFile();
            own.start();
            assertTrue(own.process.waitFor(40, TimeUnit.SECONDS));
            assertEquals(0, own.process.exitValue());
            assertFalse(stop.exists());
        } finally {
            own.stop();
        }
    }
}
