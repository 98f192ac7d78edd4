/*
 * Builds and sends MIME mail over SMTP or SMTPS with JavaMail, and reads an account's inbox over
 * IMAP, IMAPS, POP3 or POP3S. Every public send overload ends in the eight-argument send and then
 * sendAs, which alone builds the session, message and transport; sendMail reaches sendAs directly
 * with a typed password. Reading starts in connect, which picks protocol, host and port;
 * openMessages and readMessages then open INBOX read-only, and listMessages and testConnection are
 * built on them. getDate, getUid, from and toEmailData turn one fetched Message into plain values,
 * and readPart walks its MIME tree.
 */
package reutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.sun.mail.pop3.POP3Folder;

/**
 * Sends mail through the SMTP server of an EmailAccount and reads its mailbox (IMAP, or POP3 when
 * no IMAP server is set). With envioDeshabilitado set, nothing is sent.
 */
public class Mail
{
    /** Set in development (file ambiente_desarrollo.txt): sending is skipped. */
    public static boolean envioDeshabilitado = false;

    /**
     * One minute, in milliseconds, used as both connection and read timeout for every protocol
     * here, so a dead server fails instead of hanging.
     */
    private static final int TIMEOUT_MS = 60000;

    // ----- sending

    /**
     * Sends body to the addresses in to (and copyTo, comma separated), with the files attached. The
     * sender is the account's address, shown with senderName when given; replies go to replyTo
     * when given.
     */
    public static void send(EmailAccount acc, Collection to, String subject, String body, String replyTo,
        String senderName, Collection files, String copyTo) throws Exception
    {
        // The password comes from the account; only sendMail passes a different one.
        sendAs(acc, acc.password, to, subject, body, replyTo, senderName, files, copyTo);
    }

    private static void sendAs(EmailAccount acc, String password, Collection to, String subject, String body,
        String replyTo, String senderName, Collection files, String copyTo) throws Exception
    {
        // Checked before anything is built, so in development no address is parsed and no
        // recipient error can occur.
        if (envioDeshabilitado)
        {
            System.out.println("(envio de e-mails deshabilitado) " + subject + " -> " + to);
            return;
        }
        // JavaMail reads settings under the protocol's own prefix, so every property below is
        // keyed by proto: smtps=1 gives mail.smtps.host, otherwise mail.smtp.host.
        String proto = acc.smtps == 1 ? "smtps" : "smtp";
        // Authentication is used when the account asks for it or when any non-empty password is at
        // hand, so a password alone turns it on.
        boolean auth = acc.useAuth == 1 || (password != null && password.length() > 0);
        Properties p = new Properties();
        p.put("mail." + proto + ".host", acc.host);
        // A port of 0 or less sets no port property, leaving the protocol's default.
        if (acc.puerto > 0) p.put("mail." + proto + ".port", "" + acc.puerto);
        p.put("mail." + proto + ".auth", "" + auth);
        if (acc.startTLS == 1) p.put("mail." + proto + ".starttls.enable", "true");
        if (acc.confiarSSL == 1) p.put("mail." + proto + ".ssl.trust", "*");
        p.put("mail." + proto + ".connectiontimeout", "" + TIMEOUT_MS);
        p.put("mail." + proto + ".timeout", "" + TIMEOUT_MS);
        Session session = Session.getInstance(p);

        MimeMessage msg = new MimeMessage(session);
        // With a sender name the From header carries it encoded in UTF-8; without one it is the
        // bare account address.
        if (senderName != null && senderName.length() > 0)
            msg.setFrom(new InternetAddress(acc.email, senderName, "UTF-8"));
        else
            msg.setFrom(new InternetAddress(acc.email));
        msg.setRecipients(Message.RecipientType.TO, addresses(to));
        // copyTo is one comma separated string; addresses trims each piece and skips empty ones,
        // so a value such as " , " leaves no address and throws the no-recipient AppException.
        if (copyTo != null && copyTo.trim().length() > 0)
            msg.setRecipients(Message.RecipientType.CC, addresses(List.of(copyTo.split(","))));
        if (replyTo != null && replyTo.trim().length() > 0)
            msg.setReplyTo(new Address[] { new InternetAddress(replyTo.trim()) });
        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new Date());

        // The body is always the first part, even when empty; each file follows as its own
        // attachment part, in the collection's order.
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body == null ? "" : body, "UTF-8");
        mp.addBodyPart(text);
        if (files != null)
        {
            for (Object f : files)
            {
                if (f == null) continue;
                MimeBodyPart att = new MimeBodyPart();
                // Entries may be File objects or anything whose toString is a path; null entries
                // were skipped just above.
                att.attachFile(f instanceof File ? (File) f : new File(f.toString()));
                mp.addBodyPart(att);
            }
        }
        msg.setContent(mp);
        // The instance sendMessage below does not call saveChanges itself, unlike the static
        // Transport.send, so it is called here to set the headers from the content.
        msg.saveChanges();

        Transport tr = session.getTransport(proto);
        try
        {
            // With auth the login is the account address plus the given password, and -1 asks for
            // the default port; without auth, connect takes host and port from the session
            // properties.
            if (auth) tr.connect(acc.host, acc.puerto > 0 ? acc.puerto : -1, acc.email, password);
            else tr.connect();
            // getAllRecipients holds both the TO and CC addresses, so copies go out in the same
            // call.
            tr.sendMessage(msg, msg.getAllRecipients());
        }
        finally
        {
            // The transport is closed whether sending succeeded or failed.
            tr.close();
        }
    }

    /**
     * Turns each element's trimmed toString into an InternetAddress, skipping null and blank
     * entries; a malformed address fails in the InternetAddress constructor, and when none are
     * left an AppException is thrown.
     */
    private static Address[] addresses(Collection to) throws Exception
    {
        List<Address> r = new ArrayList<Address>();
        for (Object o : to)
        {
            String s = o == null ? "" : o.toString().trim();
            if (s.length() > 0) r.add(new InternetAddress(s));
        }
        if (r.isEmpty()) throw new AppException("No hay destinatarios para el e-mail.");
        return r.toArray(new Address[0]);
    }

    /**
     * Wraps one value in a list, or gives an empty list for null: a null recipient then ends in
     * the no-recipient error, and a null file adds no attachment.
     */
    private static List<Object> list(Object o)
    {
        List<Object> l = new ArrayList<Object>();
        if (o != null) l.add(o);
        return l;
    }

    /**
     * These overloads fill the arguments they lack with null and all end in the eight-argument
     * send.
     */
    public static void send(EmailAccount acc, String to, String subject, String body) throws Exception
    {
        send(acc, list(to), subject, body, null, null, null, null);
    }

    public static void send(EmailAccount acc, String to, String subject, String body, File file) throws Exception
    {
        send(acc, list(to), subject, body, null, null, list(file), null);
    }

    public static void send(EmailAccount acc, Collection to, String subject, String body, File file) throws Exception
    {
        send(acc, to, subject, body, null, null, list(file), null);
    }

    public static void send(EmailAccount acc, Collection to, String subject, String body, Collection files)
        throws Exception
    {
        send(acc, to, subject, body, null, null, files, null);
    }

    public static void send(EmailAccount acc, Collection to, String subject, String body, String replyTo,
        String senderName, Collection files) throws Exception
    {
        send(acc, to, subject, body, replyTo, senderName, files, null);
    }

    /**
     * postMail only forwards to send with the same arguments.
     */
    public static void postMail(EmailAccount acc, Collection to, String subject, String body, File file)
        throws Exception
    {
        send(acc, to, subject, body, file);
    }

    public static void postMail(EmailAccount acc, Collection to, String subject, String body, String replyTo,
        String senderName, Collection files, String copyTo) throws Exception
    {
        send(acc, to, subject, body, replyTo, senderName, files, copyTo);
    }

    /** Test mail from the account with a password typed by its owner. */
    public static void sendMail(EmailAccount acc, String to, String password, String subject) throws Exception
    {
        // The typed password decides both auth and login, so the account's stored password is not
        // used; the body names the sending account.
        sendAs(acc, password, list(to), subject, "Correo de prueba desde " + acc.email, null, null, null, null);
    }

    // ----- reading

    /** Connects to the account's mailbox: IMAP when it has an IMAP server, else POP3. */
    static Store connect(EmailAccount acc, boolean imap) throws Exception
    {
        Properties p = new Properties();
        String proto;
        String host;
        int port;
        // IMAP is used only when imap is true and the account has IMAP settings; otherwise the
        // POP3 host and port are used. The login is always the account address with its stored
        // password.
        if (imap && acc.hasImapConfig())
        {
            // IMAPS is chosen by port 993 alone; any other IMAP port uses plain imap, with
            // STARTTLS when the account sets it.
            proto = acc.puertoIMAP == 993 ? "imaps" : "imap";
            host = acc.hostIMAP;
            port = acc.puertoIMAP;
            if (acc.startTLS == 1) p.put("mail.imap.starttls.enable", "true");
        }
        else
        {
            // pop3s=1 selects the SSL variant of POP3.
            proto = acc.pop3s == 1 ? "pop3s" : "pop3";
            host = acc.hostPop3;
            port = acc.puertoPop3;
        }
        // Keyed by the chosen protocol, as in sendAs, so the settings reach the store that is
        // actually opened.
        if (acc.confiarSSL == 1) p.put("mail." + proto + ".ssl.trust", "*");
        p.put("mail." + proto + ".connectiontimeout", "" + TIMEOUT_MS);
        p.put("mail." + proto + ".timeout", "" + TIMEOUT_MS);
        Store store = Session.getInstance(p).getStore(proto);
        // A port of 0 or less becomes -1, JavaMail's value for the protocol's default port.
        store.connect(host, port > 0 ? port : -1, acc.email, acc.password);
        return store;
    }

    /**
     * Opens the inbox read-only and keeps the messages dated within range (all when range is null).
     * With log set, output receives one line per message; the caller closes folder, store and
     * output.
     */
    public static MailFetchResult openMessages(EmailAccount acc, DateRange range, boolean log) throws Exception
    {
        MailFetchResult r = new MailFetchResult();
        // Passes imap=true, so the mailbox is read over IMAP when the account has IMAP settings
        // and over POP3 otherwise.
        r.store = connect(acc, true);
        r.folder = r.store.getFolder("INBOX");
        // Opened read-only, so reading messages does not change their flags or delete anything.
        r.folder.open(Folder.READ_ONLY);
        if (log)
        {
            // The log goes to a new temp file named correos_*.txt; the PrintStream flushes on
            // every println and writes UTF-8.
            File f = File.createTempFile("correos_", ".txt");
            r.output = new PrintStream(new FileOutputStream(f), true, "UTF-8");
        }
        // Messages are kept in the mailbox's own order; the callers read from the end to take the
        // newest first.
        for (Message m : r.folder.getMessages())
        {
            // Messages without a date are kept, since inRange accepts a null date.
            if (range != null && !inRange(getDate(m), range)) continue;
            r.messages.add(m);
            if (r.output != null) r.output.println(getDate(m) + "\t" + from(m) + "\t" + m.getSubject());
        }
        return r;
    }

    private static boolean inRange(DateValue d, DateRange range)
    {
        // Both ends are inclusive, and a missing date counts as inside; range.start and range.end
        // must both be set, since each goes through yyyymmdd.
        if (d == null) return true;
        long v = yyyymmdd(d);
        return v >= yyyymmdd(range.start) && v <= yyyymmdd(range.end);
    }

    private static long yyyymmdd(DateValue d)
    {
        // Parses the date's trimmed toSql text as a number; text that is not digits throws
        // NumberFormatException.
        return Long.parseLong(d.toSql().trim());
    }

    /**
     * Reads up to max messages of the range (newest first): date, sender, subject and UID. Fails when
     * the mailbox can't be reached.
     */
    public static DataTable listMessages(EmailAccount acc, int max, DateRange range) throws Exception
    {
        // log is false, so no temp file is made; the range was already applied inside
        // openMessages.
        MailFetchResult r = openMessages(acc, range, false);
        try
        {
            DataTable t = new DataTable();
            t.setHeaders(new String[] { "Fecha", "Remitente", "Asunto", "UID" });
            int n = 0;
            // Walks back from the last message; a max of 0 or less means no limit. With five
            // messages and max 2 it reads indexes 4 and 3 and stops when n reaches 2.
            for (int i = r.messages.size() - 1; i >= 0 && (max <= 0 || n < max); i--, n++)
            {
                Message m = r.messages.get(i);
                t.addRow(new Object[] { getDate(m), from(m), m.getSubject(), getUid(m) });
            }
            return t;
        }
        finally
        {
            // Closes without expunging, then closes the store; this runs even when building the
            // table fails.
            r.folder.close(false);
            r.store.close();
        }
    }

    /** Reads up to max messages of the range through IMAP (or POP3); returns how many were read. */
    public static int readMessages(EmailAccount acc, int max, DateRange range, boolean imap) throws Exception
    {
        Store store = connect(acc, imap);
        try
        {
            Folder folder = store.getFolder("INBOX");
            folder.open(Folder.READ_ONLY);
            try
            {
                int n = 0;
                Message[] all = folder.getMessages();
                // Here the range is tested inside the walk and n rises only for kept messages, so
                // max counts messages in range: with max 3 and the two newest outside it, the walk
                // reads the third to fifth from the end.
                for (int i = all.length - 1; i >= 0 && (max <= 0 || n < max); i--)
                {
                    if (range != null && !inRange(getDate(all[i]), range)) continue;
                    // getSubject makes the header be fetched, so a mailbox that cannot be read
                    // fails here; the value itself is discarded.
                    all[i].getSubject();
                    n++;
                }
                return n;
            }
            finally
            {
                // The folder is closed before the store, by the nesting of the two finally blocks.
                folder.close(false);
            }
        }
        finally
        {
            store.close();
        }
    }

    /** Logs in to the SMTP server and reads the mailbox: fails when either can't be reached. */
    public static void testConnection(EmailAccount acc, int max, DateRange range, boolean imap) throws Exception
    {
        String proto = acc.smtps == 1 ? "smtps" : "smtp";
        Properties p = new Properties();
        if (acc.startTLS == 1) p.put("mail." + proto + ".starttls.enable", "true");
        if (acc.confiarSSL == 1) p.put("mail." + proto + ".ssl.trust", "*");
        // auth here follows only the stored password; unlike sendAs, useAuth is not read.
        p.put("mail." + proto + ".auth", "" + (acc.password != null && acc.password.length() > 0));
        p.put("mail." + proto + ".connectiontimeout", "" + TIMEOUT_MS);
        Transport tr = Session.getInstance(p).getTransport(proto);
        // Logging in is the whole SMTP test: it throws when the server or the login fails, and the
        // mailbox is then not tried.
        tr.connect(acc.host, acc.puerto > 0 ? acc.puerto : -1, acc.email, acc.password);
        tr.close();
        // Reads the mailbox with the same limits; the count it returns is dropped.
        readMessages(acc, max, range, imap);
    }

    // ----- one message

    /** Date the message was sent (or received), null when it has none. */
    public static DateValue getDate(Message m) throws Exception
    {
        Date d = m.getSentDate();
        if (d == null) d = m.getReceivedDate();
        if (d == null) return null;
        // Uses the JVM's default time zone, so near midnight the day can differ from the one in
        // the message header. Calendar months start at 0, hence the +1.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return new DateValue(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /** The mailbox's unique id of the message (IMAP UID or POP3 UIDL), "" when there is none. */
    public static String getUid(Message m) throws Exception
    {
        Folder f = m.getFolder();
        // IMAP folders implement UIDFolder and give a numeric UID, returned as text; POP3 folders
        // give the server's UIDL string, which may be null.
        if (f instanceof UIDFolder) return "" + ((UIDFolder) f).getUID(m);
        if (f instanceof POP3Folder)
        {
            String s = ((POP3Folder) f).getUID(m);
            return s == null ? "" : s;
        }
        return "";
    }

    private static String from(Message m) throws Exception
    {
        Address[] senders = m.getFrom();
        // Only the first sender is used.
        return senders == null || senders.length == 0 ? "" : senders[0].toString();
    }

    /** The message as an EmailData: subject, text, sender, first recipient, date, UID and attachments. */
    public static EmailData toEmailData(Message m, boolean withAttachments) throws Exception
    {
        EmailData email = new EmailData();
        email.tema = m.getSubject() == null ? "" : m.getSubject();
        email.emailRemitente = from(m);
        Address[] to = m.getRecipients(Message.RecipientType.TO);
        // Only the first TO recipient is kept; CC addresses are not read.
        email.emailDestino = to == null || to.length == 0 ? "" : to[0].toString();
        // Same fallback as getDate, so fechaEmail and horaEmail come from the same instant.
        Date d = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
        if (d != null)
        {
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            email.fechaEmail = getDate(m);
            // The time is packed as hhmmss: 14:05:09 becomes 14*10000 + 5*100 + 9 = 140509.
            email.horaEmail = new SqlTime(c.get(Calendar.HOUR_OF_DAY) * 10000 + c.get(Calendar.MINUTE) * 100
                + c.get(Calendar.SECOND));
        }
        email.uid = getUid(m);
        StringBuilder text = new StringBuilder();
        readPart(m, email, text, withAttachments);
        email.mensaje = text.toString();
        return email;
    }

    private static void readPart(Part p, EmailData email, StringBuilder text, boolean withAttachments) throws Exception
    {
        String name = p.getFileName();
        // Any part with a file name, or marked as attachment, counts as an attachment even when it
        // is text, and is never searched for body text; without withAttachments it is dropped.
        if (name != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()))
        {
            // An attachment marked by disposition alone gets an empty name.
            if (withAttachments) email.adjuntos.add(new Attachment(name == null ? "" : name, bytes(p)));
        }
        else if (p.isMimeType("multipart/*"))
        {
            // Sub-parts are visited in order and depth first, so text and attachments come out in
            // MIME order.
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++)
            {
                readPart(mp.getBodyPart(i), email, text, withAttachments);
            }
        }
        else if (p.isMimeType("text/plain") && text.length() == 0)
        {
            // Only the first text/plain part is kept: later ones are skipped once text is
            // non-empty, and an HTML-only message leaves the text empty.
            text.append(p.getContent().toString());
        }
    }

    private static byte[] bytes(Part p) throws Exception
    {
        // Reads the whole decoded content into memory; try-with-resources closes the stream even
        // when reading fails.
        try (InputStream in = p.getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
