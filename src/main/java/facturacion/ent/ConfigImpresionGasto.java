/*
 * Holds print settings: layout integers, four texts and the itemsPie and firmas vectors.
 * prepareForSave replaces tipoLetra, textoEsquina, textoAlPie and copias with what Util.escapeSql
 * returns.
 */
package facturacion.ent;

import reutil.Util;
import java.io.Serializable;
import java.util.Vector;

public class ConfigImpresionGasto implements Serializable {
    public String tipoLetra;
    public int porteLetraEsquina;
    public int detallesSoloMayusculas;
    public String textoEsquina;
    public int interlineadoTextoEsquina;
    public int textoEsquinaX;
    public int textoEsquinaY;
    public int textoEsquinaConTitulo;
    public int textoEsquinaCentrado;
    public int porteLetraDetalles;
    public String textoAlPie;
    public int unaSolaLineaAlPie;
    public String copias;
    public int orientacionH;
    public int topeImpY;
    public int ahorrarLineas;
    public int porteX;
    public int porteY;
    public int ajusteX;
    public int ajusteY;
    public Vector itemsPie = new Vector();
    public Vector firmas = new Vector();

    /** The texts go between quotes into the statement: never null, quotes doubled. */
    public void prepareForSave() {
        // copias is a String here, so it is handled with the other texts. The integer fields and
        // both vectors are not touched, and each text field ends up holding the returned value.
        tipoLetra = Util.escapeSql(tipoLetra);
        textoEsquina = Util.escapeSql(textoEsquina);
        textoAlPie = Util.escapeSql(textoAlPie);
        copias = Util.escapeSql(copias);
    }
}
