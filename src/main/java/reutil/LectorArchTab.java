/*
 * Reads a whole text file through TextFile.readText and splits it into lines and then fields. The
 * fields are optionally picked or padded, and the result goes into a DataTable whose columns are
 * named "0", "1", and so on. The three constructors fix the column rule once, and every read
 * method goes through parse. read, readTable and leer are the same call. read(char) skips the
 * separator guess.
 */
package reutil;

import java.io.File;
import java.io.IOException;

/**
 * Reads a delimited text file (tab, ';' or ',' between the fields) into a DataTable, one row per
 * non-empty line. The columns are named 0, 1, 2 ...
 */
public class LectorArchTab
{
    private final File file;
    /**
     * -1 means the width is taken from the longest row; otherwise every row is cut or padded to
     * this width.
     */
    private final int columnCount;
    /**
     * When not null, each row is built from these field indexes, and columnCount equals their
     * count.
     */
    private final int[] columns;

    /** Every field of each line. */
    public LectorArchTab(File file)
    {
        this(file, -1);
    }

    /** Each row cut or filled with "" to columnCount fields; -1 keeps every field. */
    public LectorArchTab(File file, int columnCount)
    {
        this.file = file;
        this.columnCount = columnCount;
        this.columns = null;
    }

    /** Only the given fields, in the given order. */
    public LectorArchTab(File file, int[] columns)
    {
        this.file = file;
        this.columnCount = columns.length;
        this.columns = columns;
    }

    /** Reads with the separator found in the file: a tab, else ';', else ','. */
    public DataTable read() throws IOException
    {
        String text = TextFile.readText(file);
        // The guess covers the whole text, so one tab anywhere, even inside a quoted field, makes
        // tab the separator for every line.
        char sep = text.indexOf('\t') >= 0 ? '\t' : text.indexOf(';') >= 0 ? ';' : ',';
        return parse(text, sep);
    }

    public DataTable read(char separator) throws IOException
    {
        return parse(TextFile.readText(file), separator);
    }

    public DataTable readTable() throws IOException
    {
        return read();
    }

    public DataTable leer() throws IOException
    {
        return read();
    }

    private DataTable parse(String text, char sep)
    {
        java.util.Vector<String[]> rows = new java.util.Vector<String[]>();
        int width = columnCount;
        // Splits on \n with an optional \r. Lines of only whitespace are dropped, so table rows do
        // not line up with file line numbers.
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] f = split(line, sep);
            if (columns != null) {
                String[] picked = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // An index beyond the line's fields gives "". For columns {2, 0} and the line
                    // "a;b", the row is ["", "a"].
                    picked[i] = columns[i] < f.length ? f[columns[i]] : "";
                }
                f = picked;
            }
            rows.add(f);
            // With -1, the lines "a;b" and "c;d;e" give a width of 3, and the first row is padded
            // to ["a", "b", ""].
            if (columnCount < 0) {
                width = Math.max(width, f.length);
            }
        }
        // An empty file read with -1 gives a table with no columns and no rows.
        String[] names = new String[Math.max(width, 0)];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i);
        }
        DataTable t = new DataTable(names);
        for (String[] f : rows) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < row.length; i++) {
                // With columnCount 2, "c;d;e" is cut to ["c", "d"], because the row length comes
                // from names.
                row[i] = i < f.length ? f[i] : "";
            }
            t.addRow(row);
        }
        return t;
    }

    /** The fields of a line; a field in double quotes may hold the separator ("" is a quote). */
    private static String[] split(String line, char sep)
    {
        java.util.Vector<String> out = new java.util.Vector<String>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote stands for one literal quote.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    b.append('"');
                    i++;
                } else if (c == '"') {
                    // After the closing quote, further characters join the same field, so "ab"c
                    // gives abc.
                    quoted = false;
                } else {
                    b.append(c);
                }
            } else if (c == '"' && b.length() == 0) {
                // A quote opens quoting only at the very start of a field; after a leading space
                // it is kept as a literal character.
                quoted = true;
            } else if (c == sep) {
                // Every field is trimmed, quoted ones too, so spaces just inside quotes are lost.
                out.add(b.toString().trim());
                b.setLength(0);
            } else {
                b.append(c);
            }
        }
        // The last field is always added, so a;"b;c"; gives ["a", "b;c", ""].
        out.add(b.toString().trim());
        return out.toArray(new String[0]);
    }
}
