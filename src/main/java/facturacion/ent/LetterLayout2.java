/*
 * Extended print layout for a document: the same corner, footer, logo and company-data settings as
 * the simpler layout, plus maximum logo size, optional detail columns (code, supplier code, item
 * number), detail font size and upper-case details, texts printed above and below the details, a
 * comment text, copies, a vertical limit topeImpY and year and CC display options. itemsPie is a
 * raw Vector created empty; validate() turns the seven null strings into empty ones.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class LetterLayout2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ahorrarLineas;
    public int ajusteX;
    public int ajusteY;
    public int altoMaxLogo;
    public int anchoMaxLogo;
    public int centrarLogosAbajo;
    public int comentarioConTitulo;
    public int conCiudad;
    public int conColCodigo;
    public int conColCodigoProv;
    public int conColNItem;
    public int conComuna;
    public int conDireccion;
    public int conFax;
    public int conFono;
    public int conLogo;
    /**
     * Kept as free text; nothing in this class parses it or turns it into a number.
     */
    public String copias;
    public int detallesSoloMayusculas;
    public int interlineadoTextoEsquina;
    public Vector itemsPie = new Vector<>();
    public int logoALaDerecha;
    public int mostrarAno;
    public int mostrarCC;
    public int orientacionH;
    public int porteLetraDetalles;
    public int porteLetraEsquina;
    public int porteX;
    public int porteY;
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
    public int topeImpY;
    public int unaSolaLineaAlPie;

    /**
     * Covers every String field of the class, so afterwards no text setting is null; the int
     * settings keep their values, defaulting to 0.
     */
    public void validate() {
        if (copias == null) copias = "";
        if (textoAbajoDet == null) textoAbajoDet = "";
        if (textoAlPie == null) textoAlPie = "";
        if (textoArribaDet == null) textoArribaDet = "";
        if (textoComentario == null) textoComentario = "";
        if (textoEsquina == null) textoEsquina = "";
        if (tipoLetra == null) tipoLetra = "";
    }
}
