/*
 * Holds print settings of layout integers, six free texts and two vectors, itemsPie and firmas.
 * prepareForSave replaces tipoLetra, textoEsquina, textoArribaDet, textoAbajoDet, textoComentario
 * and textoAlPie with what Util.escapeSql returns. It leaves every integer, including the extra
 * contact switches, as it is.
 */
package facturacion.ent;

import reutil.Util;
import java.io.Serializable;
import java.util.Vector;

public class ConfigImpresionOtta implements Serializable {
    public String tipoLetra;
    public int porteLetraEsquina;
    public int detallesSoloMayusculas;
    public String textoEsquina;
    public int interlineadoTextoEsquina;
    public int textoEsquinaX;
    public int textoEsquinaY;
    public int textoEsquinaConTitulo;
    public int textoEsquinaCentrado;
    public int conLogo;
    public int logoALaDerecha;
    public int anchoMaxLogo;
    public int altoMaxLogo;
    public String textoArribaDet;
    public String textoAbajoDet;
    public String textoComentario;
    public int porteLetraDetalles;
    public int conDireccion;
    public int conComuna;
    public int conCiudad;
    public int conFono;
    /**
     * conFono2 and conCelular are switches that ConfigImpresionNotaVenta lacks. Like every int
     * field here, they bypass prepareForSave.
     */
    public int conFono2;
    public int conFax;
    public int conCelular;
    public int conColNItem;
    public int conColCodigo;
    public String textoAlPie;
    public int unaSolaLineaAlPie;
    public int vendedorAbajo;
    public int vendedorAbajoIzq;
    public int orientacionH;
    public int centrarLogosAbajo;
    public int mostrarCC;
    public int topeImpY;
    public int ahorrarLineas;
    public int porteX;
    public int porteY;
    public int ajusteX;
    public int ajusteY;
    public Vector itemsPie = new Vector();
    /**
     * Both vectors start empty rather than null, and prepareForSave never touches them.
     */
    public Vector firmas = new Vector();

    /** The texts go between quotes into the statement: never null, quotes doubled. */
    public void prepareForSave() {
        // Each text is reassigned in place, so after the call the object holds the returned
        // strings instead of the caller's originals.
        tipoLetra = Util.escapeSql(tipoLetra);
        textoEsquina = Util.escapeSql(textoEsquina);
        textoArribaDet = Util.escapeSql(textoArribaDet);
        textoAbajoDet = Util.escapeSql(textoAbajoDet);
        textoComentario = Util.escapeSql(textoComentario);
        textoAlPie = Util.escapeSql(textoAlPie);
    }
}
