/*
 * Holds one image or document as a name and bytes. It offers disk loading and saving, renaming of
 * the extension, and a validate check that throws AppException with the first problem found.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** An image or document file (a signature, a product or employee picture): its name and bytes. */
public class FileDocument implements Serializable
{
    public String fileName = "";
    public byte[] data = new byte[0];

    public void loadFrom(File f) throws IOException
    {
        fileName = f.getName();
        data = Files.readAllBytes(f.toPath());
    }

    public void saveTo(File f) throws IOException
    {
        // Writes to f whatever the path, without using fileName.
        Files.write(f.toPath(), data);
    }

    /** Changes the name's extension from one to another, ignoring case: "a.JPEG" -> "a.jpg". */
    public void replaceExtension(String from, String to)
    {
        // A name with another ending is left alone. The new extension is used exactly as given,
        // with its case kept.
        String suffix = "." + from;
        if (fileName.toLowerCase().endsWith(suffix.toLowerCase()))
            fileName = fileName.substring(0, fileName.length() - suffix.length()) + "." + to;
    }

    /** A file needs a name with an extension, no folder in it, and some bytes. */
    public void validate() throws AppException
    {
        // indexOf('.') < 1 rejects both "png" and ".png". "a.b.c" passes, and so does "a.", whose
        // dot is last.
        if (fileName == null || fileName.indexOf('.') < 1)
            throw new AppException("El archivo debe tener nombre y extensi\u00f3n.");
        // Both separator kinds are refused, whatever the operating system.
        if (fileName.indexOf('/') != -1 || fileName.indexOf('\\') != -1)
            throw new AppException("El nombre del archivo no puede indicar carpetas.");
        // A null array and a zero-length one are refused alike.
        if (data == null || data.length == 0)
            throw new AppException("El archivo est\u00e1 vac\u00edo.");
    }
}
