/*
 * Checks backups and the company's stored logos against one server that start brings up for the
 * class and stop shuts down, shared by every test in it. Two tests go through the remote objects
 * h.usuario and h.rmi with h.session. The other two call BackupManager directly, one of them
 * against its own H2 database built under a temporary folder and registered through DbHelper.
 * Tests that may create the working folders datos or temp first note whether each existed, and
 * delete only what they created.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.BackupType;
import reutil.ConectorBD;
import reutil.ConnectionParams;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.FileEntry;
import reutil.Util;

/** Backups and the company's own data (name, logos), through the remote objects as the client calls them. */
public class BackupsJobsTest {
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void aBackupOfTheCompanyHoldsItsDatabaseAndMatchesItsHash() throws Exception {
        // An empty name is passed to list the companies, and the assert expects exactly one, whose
        // rut and name the next lines check.
        Vector companies = h.usuario.searchByName("");
        assertEquals(1, companies.size());
        DocumentRecord c = (DocumentRecord) companies.get(0);
        assertEquals(ServerHarness.RUT, c.rut);
        assertEquals("Empresa de prueba", c.name);
        FileEntry zip = h.usuario.createBackupZip(h.session, companies, BackupType.FULL, null, false);
        assertTrue(zip.name, zip.name.endsWith(".zip"));
        // The expected hash is the SHA-1 of the zip bytes as 40 lowercase hex digits. BigInteger
        // with signum 1 keeps a digest whose first byte is 0x9f positive, and %040x pads with
        // zeros, so a digest starting with byte 0x0a still prints as 0a.
        assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(zip.datos))), zip.hash);
        boolean db = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.datos))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Backslashes become slashes so the check holds whichever separator the entry
                // names use; one entry ending in bd/bd.mv.db is enough to set db.
                db |= e.getName().replace('\\', '/').endsWith("bd/bd.mv.db");
            }
        }
        assertTrue(db);
    }

    @Test
    public void aFullExportToAFolderThatIsGoneFailsAndLeavesTheCompanyFree() throws Exception {
        File dir = Files.createTempDirectory("export").toFile();
        // The company to export gets its own H2 file database, created from the templates under
        // the temporary folder and registered with DbHelper under the connector built for the
        // given rut.
        DatabaseTemplates.createMissing(dir);
        ConectorBD c = new ConectorBD("76.000.001-1");
        c.connect(new ConnectionParams("org.h2.Driver", "jdbc:h2:file:" + dir + "/emp_inicio/bd/bd", "sa", ""));
        DbHelper.registerConnector(c, false);
        DocumentRecord company = new DocumentRecord();
        // Both company.rut and the session's companyRut come from c.name, so the export and the
        // lock taken later refer to the connector registered just above.
        company.rut = c.name;
        Vector companies = new Vector();
        companies.add(company);
        DbSession s = new DbSession();
        s.companyRut = c.name;
        // Taken before the export so that finally removes datos and temp only when this test
        // brought them into being.
        boolean datosCreated = !new File("datos").exists(), tempCreated = !new File("temp").exists();
        try {
            // The folder ya-no-esta is never created under dir, so the export is expected to throw
            // IOException; reaching fail means it did not.
            BackupManager.exportFullBackup(new Semaphore(1), companies, dir + File.separator + "ya-no-esta" + File.separator + "datos.zip", "LAYLAFACTU");
            fail();
        } catch (IOException e) {
            // After the failed export, the company is locked and unlocked from a new thread rather
            // than the one that ran the export, and other.get waits for that to finish or rethrows
            // its error.
            FutureTask<Object> other = new FutureTask<>(() -> {
                DbHelper.bloquear(s, false);
                DbHelper.desbloquear(s);
                return null;
            });
            new Thread(other).start();
            other.get();
        } finally {
            // closeAll runs before dir is deleted, so the database files under it are no longer
            // held by the registered connector.
            DbHelper.closeAll();
            Util.deleteDirectory(dir.getPath());
            if (datosCreated) {
                Util.deleteDirectory("datos");
            }
            if (tempCreated) {
                Util.deleteDirectory("temp");
            }
        }
    }

    @Test
    public void savedLogosAreListedBackAndASalesBookWithNoFileIsNotBackedUp() throws Exception {
        Vector logos = new Vector();
        logos.add(new FileEntry("logo.png", new byte[] { 1, 2, 3 }));
        h.usuario.saveLogos(h.session, logos);
        Vector back = h.usuario.listLogos(h.session);
        assertEquals(1, back.size());
        assertEquals("logo.png", ((FileEntry) back.get(0)).name);
        assertEquals(3, ((FileEntry) back.get(0)).datos.length);
        // A boleta is saved so that its idLibro can be read back; getBankAccount for that book
        // must then fail with the no-sales-book message.
        int producto = SalesFixture.product(h);
        h.rmi.agregar(h.session, SalesFixture.boleta(1, producto), new Vector(), new Vector());
        int libro = h.rmi.loadBoletaBasic(h.session, 1, DocumentType.BOLETA).idLibro;
        try {
            h.rmi.getBankAccount(h.session, libro);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No hay libro de venta "));
        }
    }

    @Test
    public void aFolderBackupMayGoBesideTheProgramFolderButNotInsideIt() throws Exception {
        // program is the absolute working directory, the parent of datos; beside is a sibling
        // folder with -bk added to its name, so /x/app gives /x/app-bk.
        File program = new File("datos").getAbsoluteFile().getParentFile();
        File beside = new File(program.getPath() + "-bk");
        // mkdir returns true only if it created datos, which decides whether finally removes it.
        boolean datosCreated = new File("datos").mkdir();
        try {
            Util.createDirs(beside.getPath());
            // An export into the sibling folder is accepted and must leave respaldo.zip there.
            BackupManager.exportMasterBackup(null, new Vector(), beside + File.separator + "respaldo.zip", null, false);
            assertTrue(new File(beside, "respaldo.zip").exists());
            try {
                // An export into a folder inside program must be refused, and its message must
                // start with the same-directory text.
                BackupManager.exportMasterBackup(null, new Vector(), program + File.separator + "respaldos" + File.separator + "respaldo.zip", null, false);
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("NO PUEDE USAR EL MISMO DIRECTORIO DEL PROGRAMA"));
            }
        } finally {
            Util.deleteDirectory(beside.getPath());
            if (datosCreated) {
                Util.deleteDirectory("datos");
            }
        }
    }
}
