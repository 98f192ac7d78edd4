/*
 * Checks Util's text, number, list and file helpers with worked values. Amounts use a dot for
 * thousands and a comma for decimals. Vectors mixing Integer, Long and BigDecimal are handled by
 * numeric value. removeDuplicates and depurar change the vector they are given, which later
 * assertions in the same test rely on.
 */
package reutil;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void textHelpers()
    {
        // escapeSql only doubles the quote and keeps the double space; sanitize also trims and
        // collapses runs of spaces to one.
        assertEquals("O''Higgins  sur", Util.escapeSql("O'Higgins  sur"));
        assertEquals("O''Higgins sur", Util.sanitize("  O'Higgins   sur "));
        assertEquals("", Util.normalize((String) null));
        assertNull(Util.trim(null));
        String two = "Saludos,\nC:\\firma 'A'";
        // escape turns a newline into backslash-n, doubles backslashes and doubles single quotes.
        // unescape undoes the first two once the doubled quotes are restored to single ones.
        assertEquals("Saludos,\\nC:\\\\firma ''A''", Util.escape(two));
        assertEquals(two, Util.unescape(Util.escape(two).replace("''", "'")));
        // Words match whole, in any order and any case: juan and perez both appear in the name,
        // but diaz does not.
        assertTrue(Util.containsWords("juan perez", "PEREZ SOTO, JUAN"));
        assertFalse(Util.containsWords("juan diaz", "PEREZ SOTO, JUAN"));
        assertEquals("07", Util.zeroPad(7, 2));
    }

    @Test
    public void numbersAndAmounts()
    {
        assertEquals("1.234.567", Util.formatNumber(1234567));
        assertEquals("1.234,5", Util.formatDecimal(new BigDecimal("1234.500")));
        // MONEDA_EXTRANJERA keeps two decimals, so 1234.567 rounds to 1.234,57; with 0 decimals
        // 1234.5 rounds up to 1.235.
        assertEquals("1.234,57", Util.formatAmount(new BigDecimal("1234.567"), Util.MONEDA_EXTRANJERA));
        assertEquals("1.235", Util.formatAmount(new BigDecimal("1234.5"), 0));
        assertEquals(190, Util.percentOf(1000, new BigDecimal("19")));
        // 19% of 1000 is 190; IVA on 10 at 19% is 1.9, rounded to 2.
        assertEquals(2, Util.computeIva(10, new BigDecimal("19")));
        // assertEquals on BigDecimal compares scale too, so normalize must give plain 300 with
        // scale 0, not 3E+2, while 2.500 loses its trailing zeros to become 2.5.
        assertEquals(new BigDecimal("300"), Util.normalize(new BigDecimal("300.00")));
        assertEquals(new BigDecimal("2.5"), Util.normalize(new BigDecimal("2.500")));
        // toLong reads dots as thousands separators and gives 0 for text that is not a number;
        // normalizarDecimal turns 1.234,5 into 1234.5.
        assertEquals(1234, Util.toLong("1.234"));
        assertEquals(0, Util.toLong("x"));
        assertEquals("1234.5", Util.normalizarDecimal("1.234,5"));
    }

    @Test
    public void lists()
    {
        Vector<Object> v = new Vector<Object>(Arrays.asList(5, 1, 2, 3, 8, 7, 3));
        // Sorted, the values are 1,2,3,3,5,7,8, which compact to the runs 1-3 and 7-8 with 5
        // alone. The second 3 sits at index 6, which is what findDuplicate returns.
        assertEquals("1-3, 5, 7-8", Util.compactNumbers(v));
        assertEquals(6, Util.findDuplicate(v));
        // The first occurrence of each value is kept, in the original order.
        Util.removeDuplicates(v);
        assertEquals(Arrays.asList(5, 1, 2, 3, 8, 7), v);
        // Between 1 and 8 the values 4 and 6 are missing; they are returned as Long.
        assertEquals(Arrays.asList(4L, 6L), Util.missingInRange(1, 8, v));
        // intersect keeps the vector's order (1, 3) and ignores 9, which is only in the array;
        // combine appends only the array values not already present.
        assertEquals(Arrays.asList(1, 3), Util.intersect(new Vector<Object>(Arrays.asList(1, 2, 3)), new int[] {3, 1, 9}));
        assertEquals(Arrays.asList(1, 2, 9), Util.combine(new Vector<Object>(Arrays.asList(1, 2)), new int[] {2, 9}));
        Vector<Object> names = new Vector<Object>(Arrays.asList(" a  b ", "", null, "c"));
        // Entries are trimmed and inner spaces collapsed; the empty and null entries are dropped.
        Util.depurar(names);
        assertEquals(Arrays.asList("a b", "c"), names);
    }

    @Test
    public void copyLeavesOutTheGivenEndings() throws Exception
    {
        File dir = Files.createTempDirectory("cp").toFile();
        try {
            new File(dir, "src/sub").mkdirs();
            Files.write(new File(dir, "src/bd.mv.db").toPath(), new byte[] {1});
            Files.write(new File(dir, "src/sub/x.lock.db").toPath(), new byte[] {1});
            // Excluded endings match without regard to case, so ".LOCK.DB" keeps x.lock.db in the
            // subfolder out of the copy while bd.mv.db is copied. Afterwards only dst matches "ds"
            // in listFiles, and deleteDir returns true once the whole tree is gone.
            Util.copyDir(new File(dir, "src").getPath(), new File(dir, "dst").getPath(), new Vector<String>(Arrays.asList(".LOCK.DB")));
            assertTrue(new File(dir, "dst/bd.mv.db").isFile());
            assertFalse(new File(dir, "dst/sub/x.lock.db").exists());
            assertEquals(1, Util.listFiles(dir, "ds").size());
            assertTrue(Util.deleteDir(dir.getPath()));
            assertFalse(dir.exists());
        } finally {
            // The call in finally removes the folder when an assertion fails before the deletion
            // in the try block.
            Util.deleteDir(dir.getPath());
        }
    }

    @Test
    public void consecutiveFoliosFormOneRange()
    {
        // Folios given as Long, Integer and BigDecimal are read by value: 1, 2 and 3 form one
        // range, the lone 5 forms a range that ends on itself, and 7 and 8 form the last.
        Vector<RangoFolio> r = Util.toFolioRanges(new Vector<Object>(Arrays.asList(1L, 2, 3, new BigDecimal(5), 7L, 8L)));
        assertEquals(3, r.size());
        assertEquals(1, r.get(0).inicial);
        assertEquals(3, r.get(0).fin);
        assertEquals(5, r.get(1).fin);
        assertEquals(7, r.get(2).inicial);
        assertEquals(8, r.get(2).fin);
    }
}
