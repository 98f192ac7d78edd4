/*
 * Pairs a source object with a kind code. getBytes reads the whole file into memory and casts
 * source to File, whatever kind says.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Where an XML to import comes from: for now a file on disk. */
public class XmlInput
{
    public static final int FILE = 1;

    public final Object source;
    public final int kind;

    public XmlInput(Object source, int kind)
    {
        this.source = source;
        this.kind = kind;
    }

    public byte[] getBytes() throws IOException
    {
        return Files.readAllBytes(((File) source).toPath());
    }
}
