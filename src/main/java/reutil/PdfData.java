package reutil;

import java.io.Serializable;

/** A PDF kept for a document: its file name and bytes. */
public class PdfData implements Serializable
{
    public String fileName = "";
    public byte[] data = new byte[0];
}
