/*
 * Filled by openMessages: the connected store, INBOX open read-only, kept messages in mailbox
 * order and, only when logging was asked, an open log stream. It closes nothing itself.
 */
package reutil;

import java.io.PrintStream;
import java.util.Vector;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

/**
 * Messages of an open mailbox: the caller reads them and then closes folder and store. output,
 * when asked for, logs what was read.
 */
public class MailFetchResult
{
    public Store store;
    public Folder folder;
    public Vector<Message> messages = new Vector<Message>();
    public PrintStream output;
}
