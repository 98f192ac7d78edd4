package reutil;

/** Kinds of backup a client may ask for. */
public class BackupType
{
    /** Data with images and attached files. */
    public static final int FULL = 1;
}
