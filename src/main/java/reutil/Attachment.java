package reutil;

import java.io.Serializable;

/** A file that came attached to an e-mail or was sent by a client: its name and bytes. */
public class Attachment implements Serializable
{
    public String fileName = "";
    public byte[] content = new byte[0];

    public Attachment()
    {
    }

    public Attachment(String fileName, byte[] content)
    {
        this.fileName = fileName;
        this.content = content;
    }

    public byte[] getContent()
    {
        return content;
    }
}
