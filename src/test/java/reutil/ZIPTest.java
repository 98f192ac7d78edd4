/*
 * Checks the reutil ZIP helpers against real files in a JUnit temporary folder, which the rule
 * creates before each test and deletes after it. One test zips a folder with a name filter, checks
 * the archive, then extracts it. The others cover a byte-array compression round trip, rejecting a
 * plain text file as a zip, and writing entries with and without data into an already open
 * ZipOutputStream.
 */
package reutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZIPTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void folderRoundTripKeepsItsNameAndLeavesOutFilteredFiles() throws Exception
    {
        File datos = tmp.newFolder("datos");
        File emp = new File(datos, "emp_1");
        emp.mkdirs();
        Files.write(new File(emp, "bd.h2.db").toPath(), "base".getBytes());
        // Only the ending differs from the kept file. The filter below is written in upper case,
        // so the final assertion holds only if it matches this lower-case name without regard to
        // case.
        Files.write(new File(emp, "bd.lock.db").toPath(), "lock".getBytes());
        File zip = new File(tmp.getRoot(), "r.zip");

        ZIP.zipFiltered(datos.getPath(), zip.getPath(), null, new Vector<>(Arrays.asList(".LOCK.DB")));

        assertTrue(ZIP.isZip(zip));
        // "datos" must appear among the entry names, which is what keeps the folder's own name in
        // the archive.
        assertTrue(ZIP.containsEntries(zip, new Vector<>(Arrays.asList("datos", "emp_")), true));
        assertFalse(ZIP.containsEntries(zip, new Vector<>(Arrays.asList("emp_")), false));
        File out = tmp.newFolder("out");
        ZIP.extract(zip.getPath(), out.getPath());
        // The extracted path starts with datos/, so entries are stored relative to the zipped
        // folder's parent and not to the folder itself.
        assertEquals("base", new String(Files.readAllBytes(new File(out, "datos/emp_1/bd.h2.db").toPath())));
        assertFalse(new File(out, "datos/emp_1/bd.lock.db").exists());
    }

    @Test
    public void compressedBytesComeBack() throws Exception
    {
        byte[] data = "<DTE>texto repetido texto repetido</DTE>".getBytes("ISO-8859-1");
        assertArrayEquals(data, ZIP.decompress(ZIP.compress(data)));
    }

    @Test
    public void aFileThatIsNotAZipIsSaidSo() throws Exception
    {
        File f = tmp.newFile("x.txt");
        Files.write(f.toPath(), "hola".getBytes());
        assertFalse(ZIP.isZip(f));
    }

    @Test
    public void aFileWithoutDataBecomesAnEmptyEntry() throws Exception
    {
        File zip = new File(tmp.getRoot(), "b.zip");
        // Try-with-resources closes the stream, which writes the zip's central directory; extract
        // needs it before it can read the entries.
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip)))
        {
            // Data is null here, and the test expects an empty file on extraction rather than a
            // failure.
            ZIP.agregar(new Archivo("sin.xml", null), zos);
            ZIP.agregar(new Archivo("con.xml", "x".getBytes()), zos);
        }
        File out = tmp.newFolder("out2");
        ZIP.extract(zip.getPath(), out.getPath());
        assertEquals(0, new File(out, "sin.xml").length());
        assertEquals("x", new String(Files.readAllBytes(new File(out, "con.xml").toPath())));
    }
}
