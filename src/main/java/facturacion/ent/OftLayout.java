/*
 * Serializable set of print-layout settings: page size, orientation and x/y adjustments, a font
 * name, which header data and detail columns to show, corner-text position and size, and free
 * texts placed above, below and at the foot of the details. All settings are public fields that
 * the printing code reads directly. The class has no behaviour and gives its texts no null
 * defaults.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class OftLayout implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ajusteX;
    public int ajusteY;
    public int centrarLogosAbajo;
    public String codigoISO;
    public int comentarioConTitulo;
    public int conAceptacionCliente;
    public int conCiudad;
    public int conColCodigo;
    public int conColNItem;
    public int conColUnidad;
    public int conComuna;
    public int conDireccion;
    public int conFax;
    public int conFono;
    public int conLogo;
    public int detalleExtendidoAlFinal;
    public int detallesSoloMayusculas;
    /**
     * Created empty with each instance and typed to reutil.FooterItem, so footer entries can be
     * added without a null check.
     */
    public Vector<reutil.FooterItem> footerItems = new Vector<>();
    public int interlineadoTextoEsquina;
    public int logoALaDerecha;
    public int mostrarAno;
    public int orientacionH;
    public int porteLetraEsquina;
    public int porteX;
    public int porteY;
    public String textoAbajoAceptacionCliente;
    public String textoAbajoDet;
    public String textoAlPie;
    public String textoArribaDet;
    public String textoComentario;
    public String textoEsquina;
    public int textoEsquinaCentrado;
    public int textoEsquinaConTitulo;
    public int textoEsquinaX;
    public int textoEsquinaY;
    public String tipoLetra;
    public int unaSolaLineaAlPie;
    public int usarDiasValidez;
    public int vendedorAbajo;
    public int vendedorAbajoIzq;
}
