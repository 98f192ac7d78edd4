/*
 * Serializable request built around a TaxDocument, with requested and authorised amounts, users,
 * notes and a state.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;
import reutil.DateValue;

public class SinCreditoRequest implements Serializable {
    /**
     * estado runs 0 pending, 1 authorised, 2 rejected and 3 blocked; documento starts as a new
     * TaxDocument, so it is non-null until it is replaced.
     */
    public static final int ESTADO_AUTORIZADO = 1;
    public static final int ESTADO_BLOQUEADO = 3;
    public static final int ESTADO_PENDIENTE = 0;
    public static final int ESTADO_RECHAZADO = 2;

    public int claveAut;
    public TaxDocument documento = new TaxDocument();
    public int estado;
    public reutil.SqlTime hora;
    public String idUsuarioFacturador;
    public String idUsuarioRevisador;
    public long montoAutorizado;
    public long montoRequerido;
    public int numero;
    public String obsAutorizador;
    public String obsFacturador;

    public void validate() throws AppException {
    }
}
