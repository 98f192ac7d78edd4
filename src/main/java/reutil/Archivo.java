/*
 * Holds a file's name and bytes in public fields and writes the bytes to a file the caller picks;
 * the name plays no part in where guardar writes.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** A file by name and contents, e.g. a ZIP of XML files handed to a client. */
public class Archivo implements Serializable
{
    public String nombre;
    public byte[] datos;

    public Archivo()
    {
    }

    public Archivo(String nombre, byte[] datos)
    {
        this.nombre = nombre;
        this.datos = datos;
    }

    public void setDatos(byte[] datos)
    {
        this.datos = datos;
    }

    /**
     * Files.write with no options creates the file or replaces what it held.
     */
    public void guardar(File f) throws IOException
    {
        Files.write(f.toPath(), datos);
    }
}
