/*
 * Holds one sending to the SII as a record: its detail lines, sending time, ids and state, plus
 * static predicates that classify a state value. Most state constants alias EnvioSii's values, so
 * several names share one number and a test against any alias gives the same result. esLibro
 * inspects the detail lines, while the predicates take only an int and need no instance.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.Timestamp;

public class EnvioSii2 implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Raw Vector, and esLibro casts each element to DetalleEnvioSii, so storing anything else
     * makes it throw ClassCastException.
     */
    public Vector detalles = new Vector<>();
    public Timestamp fechaEnvio;
    public int id;
    public int idEnvio;
    public int state;

    /** True when the envio carries a book (purchase, sales or receipts) rather than documents. */
    public boolean esLibro() {
        for (int i = 0; i < detalles.size(); i++) {
            DetalleEnvioSii d = (DetalleEnvioSii) detalles.get(i);
            // Returns on the first line with any positive book id, so an empty detalles gives
            // false.
            if (d.idLibroC > 0 || d.idLibroV > 0 || d.idLibroBol > 0) return true;
        }
        return false;
    }

    /** States of a sending to the SII, as in EnvioSii. */
    public static final int ESPERA_ENVIO = EnvioSii.IN_PROCESS, ESTADO_PROYECTO = ESPERA_ENVIO,
            ESTADO_NO_ENVIADO = ESPERA_ENVIO, REINTENTAR_ENVIO = EnvioSii.RETRY, ENVIADO = EnvioSii.SENT,
            SENT = ENVIADO, ESTADO_SIN_RESPUESTA = EnvioSii.QUERYING_STATUS, ACEPTADO = EnvioSii.ACCEPTED,
            ACCEPTED = ACEPTADO, ESTADO_ACEPTADO = ACEPTADO, ACEPTADO_CON_REPAROS = 11,
            ESTADO_ACEPTADO_REPAROS = ACEPTADO_CON_REPAROS, RECHAZADO = EnvioSii.REJECTED, ESTADO_RECHAZADO = RECHAZADO,
            ERROR = EnvioSii.FAILED;
    /** States of the sending folders. */
    public static final int cestDTEsPendienteDeProceso = 0, cestEsperandoDTERef = 1,
            cestDTERechazadosPorSII = 2, cestCarpetaEnvioRechazadasPorSII = 3, cestDTECanceladosPorRechazoDTERef = 4,
            cestSubeException = 5, cestListo = 6;

    /** A sending that has not been answered yet. */
    public static boolean estaPendiente(int estado) {
        return EnvioSii.isPendiente(estado);
    }

    /** Only sendings the SII never took in may be deleted. */
    public static boolean esEliminable(int estado) {
        // States are tested by value, so aliases such as ESTADO_PROYECTO or ESTADO_NO_ENVIADO pass
        // as well.
        return estado == ESPERA_ENVIO || estado == REINTENTAR_ENVIO || estado == RECHAZADO || estado == ERROR;
    }

    /**
     * Same answer as esEliminable, as isDeletableState also gives.
     */
    public static boolean permiteEliminar(int estado) {
        return esEliminable(estado);
    }

    public static boolean isPendiente(int estado) {
        return estaPendiente(estado);
    }

    public static boolean esPendiente(int estado) {
        return estaPendiente(estado);
    }

    /** Only sendings the SII rejected or has not answered may be sent again. */
    public static boolean puedeReenviarse(int estado) {
        // ESTADO_SIN_RESPUESTA takes the value of EnvioSii.QUERYING_STATUS, so a sending still
        // being queried counts as resendable.
        return estado == RECHAZADO || estado == ESTADO_SIN_RESPUESTA;
    }

    public static boolean isDeletableState(int estado) {
        return esEliminable(estado);
    }
}
