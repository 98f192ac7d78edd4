/*
 * Print layout settings made of font and text fields, int flags, page size and adjustment values.
 * It also holds a list of footer items that starts empty. normalize makes the six text fields
 * non-null before they are stored.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class CELayout implements Serializable {
    public String tipoLetra;
    public int porteLetraEsquina;
    public int detallesSoloMayusculas;
    public String textoEsquina;
    public int interlineadoTextoEsquina;
    public int textoEsquinaX;
    public int textoEsquinaY;
    public String textoArribaDet;
    public String textoAbajoDet;
    public String textoComentario;
    public int totalY;
    public int conDireccion;
    public int conComuna;
    public int conCiudad;
    public int conFono;
    public int conFax;
    public int conColNItem;
    public int conColCodigo;
    public String textoAlPie;
    public int unaSolaLineaAlPie;
    public int vendedorAbajo;
    public int vendedorAbajoIzq;
    public int orientacionH;
    public int centrarLogosAbajo;
    public int porteX;
    public int porteY;
    public int ajusteX;
    public int ajusteY;
    /**
     * Each element is a reutil.FooterItem; the list is never null unless it is replaced.
     */
    public Vector<reutil.FooterItem> itemPie = new Vector<>();

    /** The texts bound into the statement are never null. */
    public void normalize() {
        // Only null is replaced; the texts are not trimmed, so leading or trailing spaces stay.
        if (tipoLetra == null) tipoLetra = "";
        if (textoEsquina == null) textoEsquina = "";
        if (textoArribaDet == null) textoArribaDet = "";
        if (textoAbajoDet == null) textoAbajoDet = "";
        if (textoComentario == null) textoComentario = "";
        if (textoAlPie == null) textoAlPie = "";
    }
}
