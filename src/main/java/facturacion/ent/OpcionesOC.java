package facturacion.ent;

import java.io.Serializable;

public class OpcionesOC implements Serializable {
    private static final long serialVersionUID = 1L;

    public int confirmarTipoMoneda;
    public String cuentaEmail;
    public String firmaEmail;
    public int idCuentaEmail;
    public int incFolio;
    public int iniFolio;
    public int modParcial;
    public String notifAprobForzada;
    public String notifAprobPropiaForzada;
    public String notifSinAprobForzada;
    public int opcionTipoMoneda;
    public String responderA;
    public String textoSupEmail;
    public int usarNRevision;
}
