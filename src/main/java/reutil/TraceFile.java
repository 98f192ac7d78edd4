package reutil;

import java.io.File;
import java.io.IOException;

/**
 * A file read line by line: a database trace whose entries are the statements run, or a file
 * handed to an import.
 */
public class TraceFile extends TextFile
{
    /** The file is read from disk. */
    public static final int FILE_MODE = 0;

    /** The lines read (the same list as lines). */
    public final java.util.Vector<String> entries = lines;

    public File file;
    public int mode;

    public TraceFile()
    {
    }

    public TraceFile(File file, int mode) throws IOException
    {
        this.file = file;
        this.mode = mode;
        load(file);
    }
}
