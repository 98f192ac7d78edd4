package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.Timestamp;

public class EnvioSii implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codEnvio;
    public Vector details = new Vector<>();
    public Vector<DetalleEnvio> detalles = new Vector<>();
    public String direccionCes;
    public String direccionCesionario;
    public String emailCes;
    public String emailCesionario;
    public int estado;
    public String estadoSII;
    public String estadoSii;
    public Timestamp fhEnvio;
    public int id;
    public String nomArchivo;
    public String nombreCes;
    public String nombreCesionario;
    public String numAtencion;
    public String siiStatus;
    public int state;
    public String statusSII;
    public String statusSii;
    public String trackId;

    public String getFileName() {
        return nomArchivo;
    }

    public void prepareForSave() {
        if (codEnvio == null) codEnvio = "";
        if (direccionCes == null) direccionCes = "";
        if (direccionCesionario == null) direccionCesionario = "";
        if (emailCes == null) emailCes = "";
        if (emailCesionario == null) emailCesionario = "";
        if (estadoSII == null) estadoSII = "";
        if (estadoSii == null) estadoSii = "";
        if (nomArchivo == null) nomArchivo = "";
        if (nombreCes == null) nombreCes = "";
        if (nombreCesionario == null) nombreCesionario = "";
        if (numAtencion == null) numAtencion = "";
        if (statusSII == null) statusSII = "";
        if (statusSii == null) statusSii = "";
        if (trackId == null) trackId = "";
    }

    public void prepareInsert() {
        if (codEnvio == null) codEnvio = "";
        if (direccionCes == null) direccionCes = "";
        if (direccionCesionario == null) direccionCesionario = "";
        if (emailCes == null) emailCes = "";
        if (emailCesionario == null) emailCesionario = "";
        if (estadoSII == null) estadoSII = "";
        if (estadoSii == null) estadoSii = "";
        if (nomArchivo == null) nomArchivo = "";
        if (nombreCes == null) nombreCes = "";
        if (nombreCesionario == null) nombreCesionario = "";
        if (numAtencion == null) numAtencion = "";
        if (statusSII == null) statusSII = "";
        if (statusSii == null) statusSii = "";
        if (trackId == null) trackId = "";
    }

    /** States of a sending to the SII. */
    public static final int IN_PROCESS = 0, REQUESTING_TOKEN = 1, SENT = 2, QUERYING_STATUS = 3, RECEIVED = 4,
            WAITING_REF = 5, CHECKING_ASSIGNMENT = 6, RETRY = 7, ACCEPTED = 10, REJECTED = 20, UPLOAD_REJECTED = 21,
            DETAIL_REJECTED = 22, ALREADY_ASSIGNED = 23, FAILED = 24, CANCELLED = 30, DISCARDED = 31;

    /** A sending still waiting for an answer from the SII. */
    public static boolean isPendiente(int estado) {
        return estado < ACCEPTED;
    }

    /** A sending the SII refused. */
    public static boolean isRechazado(int estado) {
        return estado >= REJECTED && estado < CANCELLED;
    }
}
