/*
 * A serializable name and byte pair with whole-file read and write helpers. The name starts as "",
 * and the bytes as an empty array.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** A file's name and bytes, as sent by a client or written by the server (an XML, a PDF). */
public class FileContent implements Serializable
{
    public String name = "";
    public byte[] content = new byte[0];

    public FileContent()
    {
    }

    /**
     * Only the bytes are set; the name stays "".
     */
    public FileContent(byte[] content)
    {
        this.content = content;
    }

    public byte[] getContent()
    {
        return content;
    }

    public void readFrom(File f) throws IOException
    {
        // Only the last part of the path is kept as the name.
        name = f.getName();
        content = Files.readAllBytes(f.toPath());
    }

    /** Writes the bytes to f, creating its folder when missing. */
    public void writeTo(File f) throws IOException
    {
        // getAbsoluteFile gives even a bare name such as "a.pdf" a parent folder. The result of
        // mkdirs is ignored, so a folder that cannot be made shows up as an IOException from
        // Files.write.
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.write(f.toPath(), content);
    }
}
