/*
 * A serializable name and bytes, plus hash and signature texts that start as "" and are only
 * carried, not computed here. Names arrive from the other side, so validateName is the check to
 * run before saveTo uses a name to build a path.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/**
 * A named file sent between client and server (a logo, a part of a backup), with the backup's
 * hash and signature when it is one.
 */
public class FileEntry implements Serializable
{
    public String name = "";
    public byte[] datos = new byte[0];
    public String hash = "";
    public String signature = "";

    public FileEntry()
    {
    }

    public FileEntry(String name, byte[] datos)
    {
        this.name = name;
        this.datos = datos;
    }

    public void loadFrom(File f) throws IOException
    {
        // Only the last part of the path is kept as the name.
        name = f.getName();
        datos = Files.readAllBytes(f.toPath());
    }

    /** Writes the file under its name in the folder dir. */
    public void saveTo(String dir) throws IOException
    {
        // saveTo does not check the name itself, so a name with folders or ".." would land outside
        // dir unless validateName ran first.
        Files.write(new File(dir, name).toPath(), datos);
    }

    /** The name must be a plain file name, without folders. */
    public void validateName() throws AppException
    {
        // Rejects blank, ".", ".." and any slash or backslash. A name such as "a..b" passes, since
        // only the whole name is compared with "..".
        if (name == null || name.trim().length() == 0 || name.equals(".") || name.equals("..")
            || name.indexOf('/') != -1 || name.indexOf('\\') != -1)
            throw new AppException("Nombre de archivo inv\u00e1lido: " + name);
    }
}
