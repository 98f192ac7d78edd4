/*
 * Reads delimited text through LectorArchTab into a DataTable, and key=value lines through
 * ConfigFile, rewriting one temporary file for each case and deleting it at the end.
 */
package reutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LectorArchTabTest
{
    @Test
    public void readsDelimitedFiles() throws Exception
    {
        File f = File.createTempFile("lat", ".csv");
        try {
            // Semicolons separate the fields, and a quoted field keeps its inner semicolon. The
            // blank line is skipped, so there are 2 rows. The short second row, read with 4
            // columns, gives "" in column 3.
            Files.write(f.toPath(), "1;05/03/2024;\"Pérez; Juan\";12.345.678-5\n\n2;06/03/2024\n".getBytes(StandardCharsets.UTF_8));
            DataTable t = new LectorArchTab(f, 4).read();
            assertEquals(2, t.rowCount());
            assertEquals("Pérez; Juan", t.getValue(0, 2));
            assertEquals("", t.getValue(1, 3));
            // With an index array the columns come out in the array's order: source column 3
            // first, then column 0.
            DataTable picked = new LectorArchTab(f, new int[] {3, 0}).read();
            assertEquals("12.345.678-5", picked.getValue(0, 0));
            assertEquals("2", picked.getValue(1, 1));

            Files.write(f.toPath(), "a\tb,c\n".getBytes(StandardCharsets.ISO_8859_1));
            // With no column count given, a tab splits the line and the comma stays inside the
            // second field.
            assertEquals("b,c", new LectorArchTab(f).read().getValue(0, 1));

            ConfigFile cf = new ConfigFile();
            // The line starting with # is skipped, spaces around = are dropped from key and value,
            // and a key that is not present gives null.
            Files.write(f.toPath(), "# puertos\npuertoRMI = 1099\n".getBytes(StandardCharsets.UTF_8));
            cf.load(f);
            assertEquals("1099", cf.get("puertoRMI"));
            assertNull(cf.get("otro"));
        } finally {
            f.delete();
        }
    }
}
