/*
 * Runs the server window's jobs and checks what they leave on disk: closing and reopening a
 * company, the hour adjustment, quitting, backup, restore, the file check, the rebuild from
 * scripts and the support fixes. prepare builds a fresh folder holding the template databases and
 * one company, and clean deletes it. Most tests call child(scenario), which starts this class's
 * main in a new JVM working in that folder. main opens the company as the start does, builds a
 * Servidor through window(), calls one private handler through handler(), prints marker lines and
 * exits; the test then checks that output and reads the files. The hour and quit tests run in this
 * JVM and put the static fields they touch back in finally blocks.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import facturacion.config.Configuracion;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FileCipher;
import reutil.FileEncryptor;
import reutil.Util;
import reutil.UtilI;
import reutil.ZIP;

/**
 * The jobs of the server window, run through Servidor's own handlers without a display. The window
 * can't be built headless, so the handlers are reached on a Servidor made without its Swing
 * constructor, with the session the start leaves. The program opens its databases relative to the
 * working directory, so the jobs on data run in a separate JVM in a folder holding one company, as
 * the company dialog leaves it; the checks read the files once that JVM has ended.
 */
public class ServidorWindowTest {
    /**
     * Shared with ServerHarness, so the folder built here is datos/emp_ followed by the same RUT
     * the harness uses.
     */
    static final String RUT = ServerHarness.RUT;
    /**
     * A new temporary folder for each test; it becomes the child JVM's working directory and clean
     * removes it.
     */
    File dir;

    /**
     * Leaves the folder as the company dialog does: one Empresa row in the config database and a
     * copy of emp_inicio under datos, so loadCompanies in main finds exactly one company at index
     * 0.
     */
    @Before
    public void prepare() throws Exception {
        dir = Files.createTempDirectory("ventana").toFile();
        DatabaseTemplates.createMissing(dir);
        // The config database is opened by absolute path here, while the child opens it by
        // relative path. The try closes it before any test starts a child, so the separate process
        // can open the same H2 file.
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(dir, "datos/config/bd").getAbsolutePath(), "sa", "");
             PreparedStatement add = c.prepareStatement("INSERT INTO Empresa (Rut, Nombre, pais, cache) VALUES (?, 'Empresa de prueba', 1, 22)")) {
            add.setString(1, RUT);
            add.executeUpdate();
        }
        // The company's folder starts as a full copy of the emp_inicio template that createMissing
        // left.
        Util.copyDirectory(new File(dir, "emp_inicio").getPath(), new File(dir, "datos/emp_" + RUT).getPath());
    }

    @After
    public void clean() throws Exception {
        Util.deleteDirectory(dir.getPath());
    }

    /**
     * In the child, setRowActive(0) closes the company and isRowActive(0) opens it again. Each
     * marker line reports whether DbHelper holds the database open and the list entry for the row.
     */
    @Test
    public void doubleClickClosesAndReopensTheCompany() throws Exception {
        String out = child("toggle");
        assertTrue(out, out.contains("closed open=false listed=false"));
        assertTrue(out, out.contains("reopened open=true listed=true"));
        // After the close and the reopen, the company folder still has its received-documents
        // folder.
        assertTrue(new File(dir, "datos/emp_" + RUT + "/archivos_recibidos/recibos_doc").isDirectory());
    }

    /**
     * Runs in this JVM because loadHourAdjust only reads a file from
     * HourAdjustDialog.dataDirectory.
     */
    @Test
    public void hourAdjustmentIsReadFromItsFileAtStart() throws Exception {
        // dataDirectory and Util.hourAdjustment are static and shared with other tests in the JVM,
        // so the finally block restores both.
        String before = HourAdjustDialog.dataDirectory;
        HourAdjustDialog.dataDirectory = dir.getPath();
        try {
            Files.write(new File(dir, "ajusteHora.txt").toPath(), "-1\n".getBytes());
            HourAdjustDialog.loadHourAdjust();
            assertEquals(-1, Util.hourAdjustment);
            // SqlTime applies the adjustment to the current hour modulo 24. For example, at 0
            // o'clock an adjustment of -1 gives (0 + 23) % 24 = 23. A check made just as the hour
            // changes can see two different hours.
            assertEquals((java.time.LocalTime.now().getHour() + 23) % 24, new reutil.SqlTime().hour);
            new File(dir, "ajusteHora.txt").delete();
            // With the file gone, loading again resets the adjustment to 0.
            HourAdjustDialog.loadHourAdjust();
            assertEquals(0, Util.hourAdjustment);
        } finally {
            HourAdjustDialog.dataDirectory = before;
            Util.hourAdjustment = 0;
        }
    }

    /**
     * The backup loop runs on its own thread until BackupManager.stopRequested is set.
     * closeApplication is called twice: first with ServerConfig.activo true, then with it false.
     */
    @Test
    public void quitWaitsForAnUpdateThenStopsTheBackupLoop() throws Exception {
        UtilI.headless = true;
        ServerConfig session = new ServerConfig(null, null, null);
        Servidor window = window(session);
        // runBackupLoop gets no window, the test session, a one-permit semaphore and an empty
        // list.
        Thread loop = new Thread(() -> BackupManager.runBackupLoop(null, session, new Semaphore(1), new Vector(), ""));
        loop.start();
        try {
            ServerConfig.activo = true;
            session.started = true;
            // The (Object) cast passes one null ActionEvent instead of a null argument array to
            // invoke.
            handler("closeApplication", ActionEvent.class).invoke(window, (Object) null);
            // While activo is true, closeApplication returns without asking the loop to stop.
            assertFalse(BackupManager.stopRequested);
            ServerConfig.activo = false;
            handler("closeApplication", ActionEvent.class).invoke(window, (Object) null);
            assertTrue(BackupManager.stopRequested);
            // Once the stop is requested, the loop thread must end within three seconds.
            loop.join(3000);
            assertFalse(loop.isAlive());
        } finally {
            // This runs even when an assertion failed, so the loop thread always ends. Then the
            // static flags go back to their defaults for the next test.
            BackupManager.stopRequested = true;
            loop.join(3000);
            BackupManager.stopRequested = false;
            ServerConfig.activo = false;
        }
    }

    @Test
    public void savedBackupIsEncryptedWithItsPasswordAndCanLeaveImagesOut() throws Exception {
        // The image is placed so the test can check that a backup made with the last BackupTask
        // argument false leaves img out.
        new File(dir, "datos/emp_" + RUT + "/img").mkdirs();
        Files.write(new File(dir, "datos/emp_" + RUT + "/img/logo.jpg").toPath(), new byte[] {1, 2, 3});
        String out = child("backup");
        assertTrue(out, out.contains("done=true"));
        File saved = new File(dir, "temp/respaldo.zip");
        // The saved file is no plain zip, because BackupTask encrypted it with the password passed
        // to it.
        assertFalse(ZIP.isZip(saved));
        File plain = new File(dir, "plain.zip");
        try {
            // The default password must fail with AppException; reaching the next line means the
            // file opened with it.
            FileCipher.decrypt("LAYLAFACTU".toCharArray(), saved, plain);
            throw new AssertionError("opened with the default password");
        } catch (reutil.AppException expected) {
        }
        FileCipher.decrypt("clave123".toCharArray(), saved, plain);
        try (ZipFile z = new ZipFile(plain)) {
            // The zip holds the company database and the config database, each under its path
            // relative to the working directory.
            assertTrue(z.getEntry("datos/emp_" + RUT + "/bd/bd.mv.db") != null);
            assertTrue(z.getEntry("datos/config/bd.mv.db") != null);
            assertTrue(z.getEntry("datos/emp_" + RUT + "/img/logo.jpg") == null);
        }
    }

    /**
     * In the child, the admin's name is GUARDADO when the backup is made and CAMBIADO when the
     * restore starts. Reading GUARDADO afterwards shows that the restore replaced the data.
     */
    @Test
    public void fullRestoreBringsBackTheSavedData() throws Exception {
        String out = child("restoreFull");
        assertTrue(out, out.contains("Listo.\nA continuaci\u00f3n el servidor se cerrar\u00e1"));
        // After the restore, BackupManager.stopRequested is true, as printed by main's last line.
        assertTrue(out, out.contains("stop=true"));
        assertEquals("GUARDADO", adminName());
        // The restore leaves no datos_viejo folder behind.
        assertFalse(new File(dir, "datos_viejo").exists());
    }

    /**
     * The backup holds only the company folder, so the restore replaces only that company. It must
     * leave neither the _viejo copy nor the unpacked copy under temp.
     */
    @Test
    public void oneCompanyRestoreReplacesOnlyThatCompany() throws Exception {
        String out = child("restoreOne");
        assertTrue(out, out.contains("stop=true"));
        assertEquals("GUARDADO", adminName());
        assertFalse(new File(dir, "datos/emp_" + RUT + "_viejo").exists());
        assertFalse(new File(dir, "temp/emp_" + RUT).exists());
    }

    /**
     * verificarArchivos runs twice: on intact data it reports the files ok, and after the Usuario
     * table is dropped it reports an error for the company's RUT.
     */
    @Test
    public void checkFindsABrokenCompany() throws Exception {
        String out = child("check");
        assertTrue(out, out.contains("Listo. Los archivos parecen estar ok."));
        assertTrue(out, out.contains("HAY ERROR en la empresa de RUT " + RUT));
        // The check's working copy under temp is removed after it runs.
        assertFalse(new File(dir, "temp/datos").exists());
    }

    /**
     * exportFullBackup writes a zip of .script files, with no .mv.db. Restoring that zip rebuilds
     * the databases from the scripts, so the admin's name set before the export comes back.
     */
    @Test
    public void rebuildFromScriptKeepsTheData() throws Exception {
        String out = child("rebuild");
        try (ZipFile z = new ZipFile(new File(dir, "temp/reco/datos.zip"))) {
            assertTrue(z.getEntry("datos/emp_" + RUT + "/bd/bd.script") != null);
            assertTrue(z.getEntry("datos/config/bd.script") != null);
            assertTrue(z.getEntry("datos/emp_" + RUT + "/bd/bd.mv.db") == null);
        }
        assertTrue(out, out.contains("stop=true"));
        assertEquals("ANTES DE RECONSTRUIR", adminName());
        // After the rebuild, the script is no longer in the company folder.
        assertFalse(new File(dir, "datos/emp_" + RUT + "/bd/bd.script").exists());
    }

    @Test
    public void supportFixesAlignPurchaseTypesAndRecountFolios() throws Exception {
        // The rows are written straight into the company database, and the try closes it before
        // the child opens the same file.
        try (Connection c = company()) {
            // Purchase invoice 7 has type 33 in period 2, while the DTC row with the same id has
            // type 30 in period 1. corregirTiposDocumentos copies the invoice's values, so the DTC
            // becomes 33/2.
            run(c, "INSERT INTO FacturaC (idDoc, numero, tipo, idPeriodoContable) VALUES (?, 10, 33, 2)", 7);
            run(c, "INSERT INTO DTC (id, tipoDoc, idPeriodoContable) VALUES (?, 30, 1)", 7);
            // The CAF covers folios 1 to 100 with 100 marked available. Three sales invoices of
            // type 33 use folios 1 to 3, so fixDocumentData counts 100 - 3 = 97 available.
            run(c, "INSERT INTO CAF (id, tipoDoc, desde, hasta, cantDisp) VALUES (?, 33, 1, 100, 100)", 1);
            for (int n = 1; n <= 3; n++) {
                run(c, "INSERT INTO FacturaV (idDoc, numero, tipo) VALUES (?, ?, 33)", n, n);
            }
            // A purchase book with estado 2 and an anomes but no fechaEmision. The fixes give it
            // the last day of that month as its issue date.
            run(c, "INSERT INTO LibroC (id, estado, anomes) VALUES (?, 2, 202402)", 5);
        }
        String out = child("fixes");
        assertTrue(out, out.contains("Listo."));
        try (Connection c = company()) {
            assertEquals("33/2", value(c, "SELECT tipoDoc || '/' || idPeriodoContable FROM DTC WHERE id=7"));
            assertEquals("97", value(c, "SELECT cantDisp FROM CAF WHERE id=1"));
            assertEquals("20240229", value(c, "SELECT fechaEmision FROM LibroC WHERE id=5"));
        }
    }

    // ------------------------------------------------------------------ helpers

    private Connection company() throws Exception {
        // Opens the company database by absolute path; only used while no child JVM holds the
        // file.
        return DriverManager.getConnection("jdbc:h2:file:" + new File(dir, "datos/emp_" + RUT + "/bd/bd").getAbsolutePath(), "sa", "");
    }

    private static void run(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, so value i goes to position i + 1.
                p.setObject(i + 1, values[i]);
            }
            p.executeUpdate();
        }
    }

    private static String value(Connection c, String sql) throws Exception {
        try (ResultSet r = c.createStatement().executeQuery(sql)) {
            // The first column of the first row as text, or null when the query returns no rows.
            return r.next() ? r.getString(1) : null;
        }
    }

    /**
     * The name of the ADMIN user, read after the child has ended; the tests use it to tell which
     * copy of the data is in place.
     */
    private String adminName() throws Exception {
        try (Connection c = company()) {
            return value(c, "SELECT nombre FROM Usuario WHERE nick='ADMIN'");
        }
    }

    /** Runs main(scenario) in a JVM working in dir; its output, stdout and stderr together. */
    private String child(String scenario) throws Exception {
        // The child uses the same Java runtime and, below, the same class path as this test, so
        // ServidorWindowTest.main is found.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = new File(dir, "child.log");
        // h2.implicitRelativePath lets H2 accept the relative file paths the program uses.
        // directory(dir) makes those paths resolve inside the test folder. Both streams go to one
        // log file.
        Process p = new ProcessBuilder(java, "-Dh2.implicitRelativePath=true", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), ServidorWindowTest.class.getName(), scenario)
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // The log is read only after the child has ended. A nonzero exit code fails the test with
        // the whole log as its message.
        int rc = p.waitFor();
        String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertEquals(out, 0, rc);
        return out;
    }

    /** The window as the start leaves it, without the Swing part that needs a display. */
    static Servidor window(ServerConfig session) throws Exception {
        // Creates the Servidor through a serialization constructor that runs only Object's
        // constructor, so no Servidor constructor or Swing code runs and its instance fields stay
        // at their defaults.
        Servidor w = (Servidor) sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(Servidor.class, Object.class.getDeclaredConstructor()).newInstance();
        Field f = Servidor.class.getDeclaredField("session");
        f.setAccessible(true);
        // session is a static field, so it is set with a null target and every Servidor sees it.
        f.set(null, session);
        return w;
    }

    /**
     * Finds a private method of Servidor by name and parameter types and makes it callable from
     * the test.
     */
    static Method handler(String name, Class<?>... types) throws Exception {
        Method m = Servidor.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /**
     * Renames the admin through DbHelper using the company's RUT, so it writes to the database
     * that the child's session has open.
     */
    private static void setAdminName(String name) throws Exception {
        DbSession s = new DbSession();
        s.companyRut = RUT;
        s.mode = 1;
        DbHelper.execute(s, "UPDATE Usuario SET nombre=? WHERE nick='ADMIN'", name);
    }

    /** The child JVM: the start's session with the company open, then one job through its handler. */
    public static void main(String[] a) throws Exception {
        // The same sequence the start uses: the server's database user and the config RUT go on
        // ServerConfig.db, which then also becomes Configuracion.database. Then the config
        // database is connected, the companies are listed, and company 0 is opened before started
        // is set.
        UtilI.headless = true;
        ServerConfig session = new ServerConfig(null, null, null);
        ServerConfig.db.user = "ADMIN_SERVIDOR";
        ServerConfig.db.companyRut = "LAYLA_SERVIDOR";
        ServerConfig.db.mode = 1;
        Configuracion.database = ServerConfig.db;
        session.connectConfigDb();
        session.loadCompanies();
        session.openCompany(0);
        session.started = true;
        Servidor w = window(session);
        // Each scenario is one job; an unknown name throws, so the child exits nonzero and the
        // test fails.
        switch (a[0]) {
        case "toggle":
            handler("setRowActive", int.class).invoke(w, 0);
            System.out.println("closed open=" + DbHelper.isOpen(RUT) + " listed=" + ServerConfig.empresas.get(0));
            handler("isRowActive", int.class).invoke(w, 0);
            System.out.println("reopened open=" + DbHelper.isOpen(RUT) + " listed=" + ServerConfig.empresas.get(0));
            break;
        case "backup":
            // run() is called directly, so the backup finishes on this thread before done and
            // error are printed.
            BackupTask task = new BackupTask(w, w, new File("temp/respaldo.zip").getAbsoluteFile(), "clave123", ServerConfig.companies, false);
            task.run();
            System.out.println("done=" + task.done + " error=" + task.error);
            break;
        case "restoreFull":
            setAdminName("GUARDADO");
            // The backup file is written while the name is still GUARDADO and restored after it
            // becomes CAMBIADO.
            new BackupTask(w, w, new File("temp/respaldo").getAbsoluteFile(), "LAYLAFACTU", ServerConfig.companies, true).run();
            setAdminName("CAMBIADO");
            handler("restoreFromFile", File.class).invoke(w, new File("temp/respaldo"));
            break;
        case "restoreOne":
            setAdminName("GUARDADO");
            // The company is closed while its folder is zipped and encrypted, and opened again
            // before the restore.
            session.closeCompanyLocked(0);
            ZIP.zip("datos/emp_" + RUT, "una.zip");
            FileEncryptor.encrypt("LAYLAFACTU".toCharArray(), new File("una.zip"), new File("una.respaldo"));
            session.openCompany(0);
            setAdminName("CAMBIADO");
            handler("restoreFromFile", File.class).invoke(w, new File("una.respaldo"));
            break;
        case "check":
            handler("verificarArchivos").invoke(w);
            DbSession s = new DbSession();
            s.companyRut = RUT;
            s.mode = 1;
            // Dropping Usuario breaks the company, so the second verificarArchivos reports it.
            DbHelper.execute(s, "DROP TABLE Usuario CASCADE");
            handler("verificarArchivos").invoke(w);
            break;
        case "rebuild":
            // rebuildDatabaseFromScript past its confirmation: the script export, then its restore
            setAdminName("ANTES DE RECONSTRUIR");
            // The export needs its parent folder; the test reads the zip here once the child has
            // ended.
            new File("temp/reco").mkdirs();
            File zip = new File("temp/reco/datos.zip").getAbsoluteFile();
            BackupManager.exportFullBackup(ServerConfig.bloqueoBD, ServerConfig.companies, zip.getPath(), "BACKUP_PASSWORD");
            handler("restoreFromFile", File.class).invoke(w, zip);
            break;
        case "fixes":
            // Types are corrected first, then fixDocumentData recounts the folios and fills the
            // book dates.
            handler("corregirTiposDocumentos", ActionEvent.class).invoke(w, (Object) null);
            handler("fixDocumentData", ActionEvent.class).invoke(w, (Object) null);
            break;
        default:
            throw new IllegalArgumentException(a[0]);
        }
        // Every scenario ends with this marker. The restore tests expect it true, and
        // System.exit(0) gives the exit code that child() checks.
        System.out.println("stop=" + BackupManager.stopRequested);
        System.exit(0);
    }
}
