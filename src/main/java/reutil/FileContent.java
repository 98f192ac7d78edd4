package reutil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** A file's name and bytes, as sent by a client or written by the server. */
public class FileContent implements Serializable
{
    public String name = "";
    public byte[] content = new byte[0];

    public FileContent()
    {
    }

    public FileContent(byte[] content)
    {
        this.content = content;
    }

    public byte[] getContent()
    {
        return content;
    }

    /** Writes the bytes to f, creating its folder when missing. */
    public void writeTo(File f) throws IOException
    {
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.write(f.toPath(), content);
    }
}
