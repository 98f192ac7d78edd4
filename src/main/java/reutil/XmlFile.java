/*
 * Serializable holder for a file name and its bytes. Both start empty rather than null.
 */
package reutil;

import java.io.Serializable;

/** An XML file built by the server, by name and bytes, for a client to save. */
public class XmlFile implements Serializable
{
    public String nombre = "";
    public byte[] content = new byte[0];

    public void setContent(byte[] content)
    {
        this.content = content;
    }

    public byte[] getContent()
    {
        return content;
    }
}
