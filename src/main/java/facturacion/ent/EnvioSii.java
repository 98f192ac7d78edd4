/*
 * Extends EnvioSii2 with the identifiers, SII state texts and cessionary contact data of a
 * sending, and numbers its details before saving. The state constants are numbered so that
 * isPendiente and isRechazado test ranges: below 10 the sending is pending, 20 to 29 refused, 30
 * and up cancelled or discarded.
 */
package facturacion.ent;

import java.io.Serializable;

/** A sending to the SII with the fields of an AEC (cession) sending; the sending and its states are those of EnvioSii2. */
public class EnvioSii extends EnvioSii2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codEnvio;
    public String direccionCes;
    public String emailCes;
    public String estadoSII;
    public String nomArchivo;
    public String nombreCes;
    public String numAtencion;
    public String statusSII;

    public String getFileName() {
        return nomArchivo;
    }

    public void prepareForSave() {
        if (codEnvio == null) codEnvio = "";
        if (direccionCes == null) direccionCes = "";
        if (emailCes == null) emailCes = "";
        if (estadoSII == null) estadoSII = "";
        if (nomArchivo == null) nomArchivo = "";
        if (nombreCes == null) nombreCes = "";
        if (numAtencion == null) numAtencion = "";
        if (statusSII == null) statusSII = "";
        // The cession and document details are stored under this sending, numbered from 1 in list order.
        for (int i = 0; i < detalles.size(); i++) {
            if (detalles.get(i) instanceof DetalleEnvio) {
                DetalleEnvio d = (DetalleEnvio) detalles.get(i);
                d.nDoc = id;
                d.nItem = i + 1;
            } else if (detalles.get(i) instanceof DetalleEnvioSii) {
                DetalleEnvioSii d = (DetalleEnvioSii) detalles.get(i);
                d.nDoc = id;
                d.nItem = i + 1;
            }
        }
    }

    public void prepareInsert() {
        prepareForSave();
    }

    /** States of a sending to the SII. */
    public static final int IN_PROCESS = 0, REQUESTING_TOKEN = 1, SENT = 2, QUERYING_STATUS = 3, RECEIVED = 4,
            WAITING_REF = 5, CHECKING_ASSIGNMENT = 6, RETRY = 7, ACCEPTED = 10, REJECTED = 20, UPLOAD_REJECTED = 21,
            DETAIL_REJECTED = 22, ALREADY_ASSIGNED = 23, FAILED = 24, CANCELLED = 30, DISCARDED = 31;

    /** A sending still waiting for an answer from the SII. */
    public static boolean isPendiente(int estado) {
        // Example: WAITING_REF (5) and RETRY (7) are pending, ACCEPTED (10) is not.
        return estado < ACCEPTED;
    }

    /** A sending the SII refused. */
    public static boolean isRechazado(int estado) {
        // Example: UPLOAD_REJECTED (21) and FAILED (24) are refused; ACCEPTED (10) and CANCELLED
        // (30) are not.
        return estado >= REJECTED && estado < CANCELLED;
    }
}
