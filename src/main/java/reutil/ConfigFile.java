/*
 * Reads and writes a small settings file through the lines list inherited from TextFile: save
 * builds the file from the folder and fileName and hands it to TextFile's save, and get scans the
 * lines for a key.
 */
package reutil;

import java.io.File;
import java.io.IOException;

/**
 * A small settings file: its lines, and for lines "key=value" the value of a key.
 */
public class ConfigFile extends TextFile
{
    /** The file's name inside the folder given to save. */
    public String fileName;

    /** Writes the lines to fileName in the folder. */
    public void save(String folder) throws IOException
    {
        save(new File(folder, fileName));
    }

    /** The value of the first line "key=value" (blanks around both trimmed); null when none. */
    public String get(String key)
    {
        for (String l : lines) {
            int eq = l.indexOf('=');
            // Only the first = splits, so "a=b=c" gives "b=c" for a. A line that starts with = or
            // has none is skipped, and keys are compared case-sensitively.
            if (eq > 0 && l.substring(0, eq).trim().equals(key)) {
                return l.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
