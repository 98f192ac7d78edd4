package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;
import reutil.Timestamp;

public class EnvioRecepcionData implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codEnvio;
    public DateValue date;
    public String destination;
    public Vector<DetalleEnvioRecibido> details = new Vector<>();
    public Vector<DetalleEnvioRecibido> detalles = new Vector<>();
    public int emailId;
    public String emailRemitente;
    public String envioDteId;
    public DateValue fechaRecibo;
    public String fileName;
    public SqlTime horaRecibo;
    public int id;
    public int idCliente;
    public int idEmailRecibido;
    public String idExterno;
    public int idProveedor;
    public String issuerRut;
    public String nmbEnvio;
    public String nomArchivo;
    public String nomArchivoOrig;
    public String originalName;
    public String receiverRut;
    public String rutEmisor;
    public String rutReceptor;
    public String setId;
    public SqlTime time;

    /** When the envio was received: its reception date and time. */
    public Timestamp fechaRecepcion() {
        return new Timestamp(fechaRecibo, horaRecibo);
    }

    public void prepareDates() {
        if (codEnvio == null) codEnvio = "";
        if (destination == null) destination = "";
        if (emailRemitente == null) emailRemitente = "";
        if (envioDteId == null) envioDteId = "";
        if (fileName == null) fileName = "";
        if (idExterno == null) idExterno = "";
        if (issuerRut == null) issuerRut = "";
        if (nmbEnvio == null) nmbEnvio = "";
        if (nomArchivo == null) nomArchivo = "";
        if (nomArchivoOrig == null) nomArchivoOrig = "";
        if (originalName == null) originalName = "";
        if (receiverRut == null) receiverRut = "";
        if (rutEmisor == null) rutEmisor = "";
        if (rutReceptor == null) rutReceptor = "";
        if (setId == null) setId = "";
    }

    public void prepareText() {
        prepareDates();
    }
}
