/*
 * Holds a received message and its attachments as public fields. prepareText doubles single quotes
 * so the texts can sit inside quoted SQL literals. prepareDates fills only the dates and time that
 * are still null. Both change the object in place, and prepareText is meant to run exactly once
 * before the insert.
 */
package reutil;

import java.io.Serializable;
import java.util.Vector;

/** A received e-mail as it is stored in table EmailRecibido, with its attachments. */
public class EmailData implements Serializable
{
    public int id;
    public String tema = "";
    public String mensaje = "";
    public String emailRemitente = "";
    public String emailDestino = "";
    public DateValue fechaEmail;
    public SqlTime horaEmail;
    public DateValue fechaCarga;
    public String uid = "";
    public Vector<Attachment> adjuntos = new Vector<Attachment>();

    /** Makes the texts fit inside the quoted literals of the INSERT that stores them. */
    public void prepareText()
    {
        // Not idempotent: "it's" becomes "it''s", and a second call makes it "it''''s".
        // fechaEmail, horaEmail and the attachments are not touched.
        tema = quoteSafe(tema);
        mensaje = quoteSafe(mensaje);
        emailRemitente = quoteSafe(emailRemitente);
        emailDestino = quoteSafe(emailDestino);
        uid = quoteSafe(uid);
    }

    /** A message without a date takes today's date and time. */
    public void prepareDates()
    {
        // Set values are kept. Only null ones are replaced, each independently, so a message with
        // a date but no time still gets one.
        if (fechaEmail == null) fechaEmail = new DateValue();
        if (horaEmail == null) horaEmail = new SqlTime();
        if (fechaCarga == null) fechaCarga = new DateValue();
    }

    private static String quoteSafe(String s)
    {
        // Null becomes "", so after prepareText none of these texts is null.
        return s == null ? "" : s.replace("'", "''");
    }
}
