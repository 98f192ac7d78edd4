/*
 * Holds a whole file's bytes in memory. load replaces them from disk, and save writes them back.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** The bytes of a file, read from and written to disk whole. */
public class FileBuffer implements Serializable
{
    /**
     * Starts empty, so save before load or setContent writes an empty file.
     */
    public byte[] content = new byte[0];

    public void load(File f) throws IOException
    {
        content = Files.readAllBytes(f.toPath());
    }

    public void save(File f) throws IOException
    {
        // Files.write creates f or truncates an existing one.
        Files.write(f.toPath(), content);
    }

    public byte[] getContent()
    {
        return content;
    }

    public void setContent(byte[] content)
    {
        // Keeps the caller's array itself, so later changes to it show here.
        this.content = content;
    }
}
