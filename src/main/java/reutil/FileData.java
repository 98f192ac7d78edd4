package reutil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** The bytes of a stored file (a document's PDF), moved between client and server. */
public class FileData implements Serializable
{
    public byte[] data = new byte[0];

    public void readFrom(File f) throws IOException
    {
        data = Files.readAllBytes(f.toPath());
    }

    /** Writes the bytes to f, creating its folder when missing. */
    public void writeTo(File f) throws IOException
    {
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.write(f.toPath(), data);
    }
}
