/*
 * Saves and loads the XML of issued documents and of ledgers through ArchiveStore on a fresh
 * company database. Content is passed as ISO-8859-1 bytes, so accented characters round-trip byte
 * for byte. A second save for the same document replaces the first, and loading with the header
 * flag puts the XML declaration in front. getDocumentFile finds a file by document number and type
 * once the document has been inserted with DteImporter.
 */
package facturacion.servidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** XML files of documents and ledgers kept zipped in a new company's database. */
public class ArchiveStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    private DbSession session() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.001-1");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.001-1");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.001-1";
        s.setPassword("123456");
        return s;
    }

    /**
     * Encodes in ISO-8859-1 so each character such as ñ is a single byte, matching the encoding
     * named in the declaration the store adds.
     */
    private static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aSignedDocumentIsStoredOnceAndReadBackWithItsHeader() throws Exception {
        DbSession s = session();
        ArchiveStore.saveDteGeneradoVenta(s, 7, latin1("<DTE>Peña</DTE>"));
        // Saving again for idDocV 7 leaves one row, and its content becomes the second XML.
        ArchiveStore.saveDteGeneradoVenta(s, 7, latin1("<DTE>Año</DTE>"));
        assertEquals(1, DbHelper.query(s, "SELECT id FROM ArchivoDTEGenerado WHERE idDocV=7").rowCount());
        assertArrayEquals(latin1("<DTE>Año</DTE>"), ArchiveStore.loadDteGeneradoVenta(s, 7));
        // With true, the declaration and a newline come before the stored bytes.
        assertArrayEquals(latin1("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<DTE>Año</DTE>"),
                ArchiveStore.loadDteGeneradoVenta(s, 7, true));
        // A document with nothing stored yields null, not an empty array.
        assertNull(ArchiveStore.loadDteGeneradoVenta(s, 8));
    }

    @Test
    public void ledgersOfEachKindAreKeptApart() throws Exception {
        DbSession s = session();
        ArchiveStore.saveLibroVenta(s, 3, latin1("<LibroVenta/>"));
        ArchiveStore.saveLibroCompra(s, 3, latin1("<LibroCompra/>"));
        assertArrayEquals(latin1("<LibroVenta/>"), ArchiveStore.loadLibroVenta(s, 3));
        assertArrayEquals(latin1("<LibroCompra/>"), ArchiveStore.loadLibroCompra(s, 3));
        // Sales and purchase ledgers saved under id 3 are kept apart, and the guide ledger for the
        // same id stays empty.
        assertNull(ArchiveStore.loadLibroGuias(s, 3));
    }

    @Test
    public void theFileOfAnIssuedDocumentIsFoundByNumberAndType() throws Exception {
        DbSession s = session();
        int t = facturacion.ent.DocumentType.FACTURA_ELECTRONICA;
        // The returned idDoc is the key the archive is saved under; getDocumentFile reaches it
        // from number 120 and the type.
        int idDoc = DteImporter.insertSalesDocument(s, new facturacion.ent.DocumentRef(120, t, new reutil.DateValue(5, 3, 2024), 1, -1), 1);
        ArchiveStore.saveDteGeneradoVenta(s, idDoc, latin1("<DTE>Peña</DTE>"));
        ArchiveStore store = new ArchiveStore();
        assertArrayEquals(latin1("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<DTE>Peña</DTE>"), store.getDocumentFile(s, 120, t));
        // Number 121 was never inserted, so there is no file.
        assertNull(store.getDocumentFile(s, 121, t));
    }
}
