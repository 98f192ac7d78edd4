/*
 * Holds bytes, empty until write(byte[]) replaces them; write(File) puts them into a file and
 * replaces its contents.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Bytes kept to be written to a file. */
public class BinaryFile
{
    private byte[] data = new byte[0];

    public void write(byte[] data)
    {
        this.data = data;
    }

    public void write(File f) throws IOException
    {
        Files.write(f.toPath(), data);
    }
}
