/*
 * Serializable options record: folio start and increment, e-mail account, signature, reply-to and
 * upper text, currency-type options, and three lists of Integer values for forced notifications.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class OpcionesOC implements Serializable {
    private static final long serialVersionUID = 1L;

    public int confirmarTipoMoneda;
    public String cuentaEmail;
    public String firmaEmail;
    public int idCuentaEmail;
    public int incFolio;
    public int iniFolio;
    public int modParcial;
    /**
     * These three lists start empty with each instance and are never null on a new object.
     */
    public Vector<Integer> notifAprobForzada = new Vector<>();
    public Vector<Integer> notifAprobPropiaForzada = new Vector<>();
    public Vector<Integer> notifSinAprobForzada = new Vector<>();
    public int opcionTipoMoneda;
    public String responderA;
    public String textoSupEmail;
    public int usarNRevision;
}
