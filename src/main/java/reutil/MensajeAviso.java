/*
 * Serializable notice record with public fields and one check: validate throws AppException when
 * the text or the recipient user is null or only spaces, testing the text first.
 */
package reutil;

import java.io.Serializable;

/** A notice from one user to another (table Mensaje), optionally pointing at a document. */
public class MensajeAviso implements Serializable
{
    public int id;
    public DateValue fecha;
    public SqlTime hora;
    public String mensaje = "";
    public String idUsuarioOrig = "";
    public String idUsuarioDest = "";
    public int idTema;
    public int codigo;
    public long param1;
    public int param2;
    public int param3;
    public DateValue fechaVisto;
    public SqlTime horaVisto;

    public MensajeAviso()
    {
    }

    /**
     * Sets only text, recipient, code and the three params; fecha, hora, idUsuarioOrig, idTema and
     * the seen fields stay at their defaults.
     */
    public MensajeAviso(String mensaje, String idUsuarioDest, int codigo, long param1, int param2, int param3)
    {
        this.mensaje = mensaje;
        this.idUsuarioDest = idUsuarioDest;
        this.codigo = codigo;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    public void validate() throws AppException
    {
        if (mensaje == null || mensaje.trim().length() == 0)
            throw new AppException("El mensaje est\u00e1 vac\u00edo.");
        if (idUsuarioDest == null || idUsuarioDest.trim().length() == 0)
            throw new AppException("Debe indicar el usuario destinatario del mensaje.");
    }
}
