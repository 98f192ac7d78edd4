/*
 * Holds a client-sent file's name and bytes, both starting empty, and writes the bytes into a
 * given folder after cutting the name down to its last part.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** A file a client sends to be attached to an e-mail. */
public class AttachmentFile implements Serializable
{
    public String fileName = "";
    public byte[] content = new byte[0];

    /** Writes the file in the folder dir under the last part of its name, which fileName keeps. */
    public void writeTo(String dir) throws IOException
    {
        // A name carrying folders, such as a/b/c.txt, becomes c.txt before the path is built.
        fileName = new File(fileName).getName();
        Files.write(new File(dir, fileName).toPath(), content);
    }
}
