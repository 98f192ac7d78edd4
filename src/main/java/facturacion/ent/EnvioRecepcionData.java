/*
 * A sending received by e-mail, with its sender, file names, issuer and receiver RUTs, set id,
 * reception date and time, and the lines of the documents it held.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;
import reutil.Timestamp;

public class EnvioRecepcionData implements Serializable {
    private static final long serialVersionUID = 1L;

    public Vector<DetalleEnvioRecibido> detalles = new Vector<>();
    public int emailId;
    public String emailRemitente;
    public DateValue fechaRecibo;
    public String fileName;
    public SqlTime horaRecibo;
    public int id;
    public int idCliente;
    public int idProveedor;
    public String issuerRut;
    public String nomArchivoOrig;
    public String receiverRut;
    public String setId;

    /** When the envio was received: its reception date and time. */
    public Timestamp fechaRecepcion() {
        // A new Timestamp is built on each call from fechaRecibo and horaRecibo, so both should be
        // set first.
        return new Timestamp(fechaRecibo, horaRecibo);
    }

    /**
     * Fills only null texts with empty strings; no dates are involved, and prepareText calls this
     * same step.
     */
    public void prepareDates() {
        if (emailRemitente == null) emailRemitente = "";
        if (fileName == null) fileName = "";
        if (issuerRut == null) issuerRut = "";
        if (nomArchivoOrig == null) nomArchivoOrig = "";
        if (receiverRut == null) receiverRut = "";
        if (setId == null) setId = "";
    }

    public void prepareText() {
        prepareDates();
    }
}
