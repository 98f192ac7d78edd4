package reutil;

/** A PDF kept for a document: its file name and bytes. */
public class PdfData extends FileContent
{
}
