/*
 * Holds corner text, logo, detail text and column layout settings. prepareForSave replaces its
 * five text fields with what Util.escapeSql returns and leaves every integer field unchanged.
 */
package facturacion.ent;

import reutil.Util;
import java.io.Serializable;

public class CornerPrintLayout implements Serializable {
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
    public String textoArribaDet;
    public String textoAbajoDet;
    public String textoComentario;
    public int comentarioConTitulo;
    public int conColNItem;
    public int conColCodigo;
    public int orientacionH;
    public int porteX;
    public int porteY;
    public int ajusteX;
    public int ajusteY;

    /** The texts go between quotes into the statement: never null, quotes doubled. */
    public void prepareForSave() {
        // This handles the same texts as ConfigImpresionNotaVenta except textoAlPie, which this
        // class lacks. The fields are replaced in place, so afterwards the object holds the
        // returned strings rather than the caller's originals.
        tipoLetra = Util.escapeSql(tipoLetra);
        textoEsquina = Util.escapeSql(textoEsquina);
        textoArribaDet = Util.escapeSql(textoArribaDet);
        textoAbajoDet = Util.escapeSql(textoAbajoDet);
        textoComentario = Util.escapeSql(textoComentario);
    }
}
