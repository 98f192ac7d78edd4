/*
 * Names an attachment's bytes through the name and content fields inherited from FileContent; the
 * two-argument constructor fills both, and the empty one leaves them as FileContent sets them.
 */
package reutil;

/** A file that came attached to an e-mail or was sent by a client: its name and bytes. */
public class Attachment extends FileContent
{
    public Attachment()
    {
    }

    public Attachment(String fileName, byte[] content)
    {
        this.name = fileName;
        this.content = content;
    }
}
