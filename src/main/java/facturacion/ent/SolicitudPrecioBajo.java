/*
 * Serializable request built around a TaxDocument, with a state, an authorisation key, users and
 * notes; preparar trims the user ids and notes, turning null into empty.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.SqlTime;

public class SolicitudPrecioBajo implements Serializable {
    /**
     * estado runs 0 pending, 1 authorised, 2 rejected and 3 taken, unlike SinCreditoRequest, where
     * 3 means blocked.
     */
    public static final int ESTADO_AUTORIZADA = 1;
    public static final int ESTADO_PENDIENTE = 0;
    public static final int ESTADO_RECHAZADA = 2;
    public static final int ESTADO_TOMADA = 3;

    public int claveAutorizacion;
    public TaxDocument documento = new TaxDocument();
    public int estado;
    public SqlTime hora;
    public String idUsuarioFacturador;
    public String idUsuarioRevisador;
    public long numero;
    public String obsAutorizador;
    public String obsFacturador;

    public void preparar() {
        idUsuarioFacturador = idUsuarioFacturador == null ? "" : idUsuarioFacturador.trim();
        idUsuarioRevisador = idUsuarioRevisador == null ? "" : idUsuarioRevisador.trim();
        obsAutorizador = obsAutorizador == null ? "" : obsAutorizador.trim();
        obsFacturador = obsFacturador == null ? "" : obsFacturador.trim();
    }
}
