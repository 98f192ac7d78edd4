/*
 * Sends and reads mail through Mail against a GreenMail server running SMTP, IMAP and POP3 on
 * loopback. Port 0 lets each server take a free port when it starts, and start then copies the
 * ports into the EmailAccount. One mailbox user is created whose login and password match the
 * account. stop shuts the server and clears Mail.envioDeshabilitado, a static flag that would
 * otherwise stay set for the tests that follow.
 */
package reutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail mail;
    private EmailAccount acc;

    @Before
    public void start()
    {
        ServerSetup smtp = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        ServerSetup imap = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        ServerSetup pop3 = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3);
        mail = new GreenMail(new ServerSetup[] { smtp, imap, pop3 });
        mail.start();
        mail.setUser("dte@empresa.cl", "dte@empresa.cl", "clave");
        acc = new EmailAccount();
        acc.email = "dte@empresa.cl";
        acc.password = "clave";
        acc.host = "127.0.0.1";
        // The ports are read only after mail.start(), once the servers have bound to the free
        // ports.
        acc.puerto = mail.getSmtp().getPort();
        acc.hostIMAP = "127.0.0.1";
        acc.puertoIMAP = mail.getImap().getPort();
        acc.hostPop3 = "127.0.0.1";
        acc.puertoPop3 = mail.getPop3().getPort();
    }

    @After
    public void stop()
    {
        mail.stop();
        Mail.envioDeshabilitado = false;
    }

    @Test
    public void aMailWithAnAttachmentIsSentAndReadBackThroughImap() throws Exception
    {
        File xml = tmp.newFile("envio.xml");
        Files.write(xml.toPath(), "<EnvioDTE/>".getBytes());
        Mail.send(acc, "dte@empresa.cl", "EnvioDTE", "Empresa de prueba", xml);

        // A range from today to today picks up the message just sent. openMessages leaves the
        // folder and store open, so the finally block closes them, the folder first and with false
        // so nothing is expunged.
        MailFetchResult r = Mail.openMessages(acc, new DateRange(new DateValue(), new DateValue()), false);
        try
        {
            assertEquals(1, r.messages.size());
            assertTrue(Mail.getUid(r.messages.get(0)).length() > 0);
            // The converted message must carry the subject in tema, the body in mensaje (trimmed,
            // since the body may gain trailing line breaks) and exactly one attachment with its
            // file name and bytes.
            EmailData e = Mail.toEmailData(r.messages.get(0), true);
            assertEquals("EnvioDTE", e.tema);
            assertEquals("Empresa de prueba", e.mensaje.trim());
            assertEquals(1, e.adjuntos.size());
            assertEquals("envio.xml", e.adjuntos.get(0).name);
            assertEquals("<EnvioDTE/>", new String(e.adjuntos.get(0).getContent()));
        }
        finally
        {
            r.folder.close(false);
            r.store.close();
        }
        // With a limit of 10, readMessages is expected to report the one message in the mailbox.
        assertEquals(1, Mail.readMessages(acc, 10, null, false));
    }

    @Test
    public void messagesOutsideTheRangeAreLeftOut() throws Exception
    {
        Mail.send(acc, new Vector<>(Arrays.asList("dte@empresa.cl")), "a", "b", (File) null);
        // A range two days long and years in the past leaves out the message sent just now, so the
        // list is empty; only the store is closed here.
        MailFetchResult r = Mail.openMessages(acc, new DateRange(new DateValue(1, 1, 2000), new DateValue(2, 1, 2000)), false);
        assertEquals(0, r.messages.size());
        r.store.close();
    }

    @Test
    public void nothingIsSentWhileSendingIsDisabled() throws Exception
    {
        // With the static flag set, send returns without delivering anything, so the server has
        // received no message.
        Mail.envioDeshabilitado = true;
        Mail.send(acc, "dte@empresa.cl", "a", "b");
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test(expected = Exception.class)
    public void aWrongPasswordIsRefusedWhenTesting() throws Exception
    {
        // The server knows a different password for this user, so testConnection must throw.
        acc.password = "otra";
        Mail.testConnection(acc, 2, null, true);
    }
}
