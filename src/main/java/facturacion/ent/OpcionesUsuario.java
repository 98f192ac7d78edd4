/*
 * Serializable record of one user's options as int fields: approval and authorization values, a
 * set of aviso values, a preview factor, default expense ids and display values. It holds no
 * logic; the code using it reads and writes every value directly.
 */
package facturacion.ent;

import java.io.Serializable;

public class OpcionesUsuario implements Serializable {
    private static final long serialVersionUID = 1L;

    public int aprobandoNV;
    public int autVentaPB;
    public int autVentaSinCredito;
    public int avisarStockBajo;
    public int avisoCot;
    public int avisoNVAprob;
    public int avisoOCAprob;
    public int avisoOCAprobPropia;
    public int avisoOCSinAprob;
    public int avisoSolNC;
    public int avisoSolNCAprob;
    public int avisoSolNCAprobPropia;
    public int ejecutarMailto;
    public int factorPreview;
    public int idCCostoPDGastos;
    public int idQuienAutorizaPDGastos;
    public int idTipoPDGastos;
    public int mostrarGCAlInicio;
    public int verCostoAlVender;
}
