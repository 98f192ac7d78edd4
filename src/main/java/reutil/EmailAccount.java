/*
 * Holds one mail account's settings as public fields. Texts start as "" and numbers as 0; the int
 * flags read as on when 1, as the useAuth comment shows. validate checks only the address shape,
 * that an SMTP host is set and the port ranges, and reports the first problem as an AppException.
 * hasImapConfig tells whether an IMAP host is set.
 */
package reutil;

import java.io.Serializable;

/**
 * An e-mail account (table CuentaEmail): the address and password, the SMTP server used to send
 * (SSL or STARTTLS), and the POP3 and IMAP servers used to read.
 */
public class EmailAccount implements Serializable
{
    public int id;
    public String email = "";
    public String password = "";
    public String host = "";
    public String protTransporte = "smtp";
    public int smtps;
    public int puerto;
    public int confiarSSL;
    public int startTLS;
    /** 1: log in to the SMTP server even when no password is stored. */
    public int useAuth;
    public String hostPop3 = "";
    public int puertoPop3;
    public int pop3s;
    public String hostIMAP = "";
    public int puertoIMAP;
    public int inactiva;

    public boolean hasImapConfig()
    {
        // A host made only of spaces counts as not configured.
        return hostIMAP != null && hostIMAP.trim().length() > 0;
    }

    public void validate() throws AppException
    {
        // Only the first '@' is checked: "a@b" passes, while "@b" (index 0) and "a@" ('@' last)
        // fail. A second '@' later in the text is not noticed.
        if (email == null || email.indexOf('@') < 1 || email.indexOf('@') == email.length() - 1)
            throw new AppException("Debe indicar un E-MAIL v\u00e1lido para la cuenta.");
        if (host == null || host.trim().length() == 0)
            throw new AppException("Debe indicar el servidor de salida (SMTP) de la cuenta.");
        // Port 0 passes, and the POP3 and IMAP ports are range-checked even when their hosts are
        // empty.
        if (puerto < 0 || puerto > 65535 || puertoPop3 < 0 || puertoPop3 > 65535
            || puertoIMAP < 0 || puertoIMAP > 65535)
            throw new AppException("Los puertos deben estar entre 0 y 65535.");
    }
}
