/*
 * A serializable name and fingerprint text, both set by the constructor and left public; this
 * class compares nothing itself.
 */
package reutil;

import java.io.Serializable;

/** A file's name with a fingerprint of its bytes, to tell whether two copies differ. */
public class FileChecksum implements Serializable
{
    public String nombre;
    public String huella;

    public FileChecksum(String nombre, String huella)
    {
        this.nombre = nombre;
        this.huella = huella;
    }
}
