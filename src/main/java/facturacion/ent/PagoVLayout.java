/*
 * Serializable print-layout settings: page size, orientation and offsets, a font and a detail font
 * size, corner-text placement, a copies text, a limit in y and two FooterItem lists. normalize
 * makes the four text fields trimmed and never null.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class PagoVLayout implements Serializable {

    public int ahorrarLineas;
    public int ajusteX;
    public int ajusteY;
    public String copias;
    public int detallesSoloMayusculas;
    /**
     * Both FooterItem lists start empty with each instance.
     */
    public Vector<reutil.FooterItem> firma = new Vector<>();
    public int interlineadoTextoEsquina;
    public Vector<reutil.FooterItem> itemPie = new Vector<>();
    public int orientacionH;
    public int porteLetraDetalles;
    public int porteLetraEsquina;
    public int porteX;
    public int porteY;
    public String textoAlPie;
    public String textoEsquina;
    public int textoEsquinaCentrado;
    public int textoEsquinaConTitulo;
    public int textoEsquinaX;
    public int textoEsquinaY;
    public String tipoLetra;
    public int topeImpY;
    public int unaSolaLineaAlPie;

    /**
     * Trims as well as defaulting, so any surrounding whitespace in these texts is lost.
     */
    public void normalize() {
        copias = copias == null ? "" : copias.trim();
        textoAlPie = textoAlPie == null ? "" : textoAlPie.trim();
        textoEsquina = textoEsquina == null ? "" : textoEsquina.trim();
        tipoLetra = tipoLetra == null ? "" : tipoLetra.trim();
    }
}
