/*
 * Serializable print-layout settings: page size, orientation and offsets, a font name, which
 * header data and columns to show, corner-text position, size and spacing, free texts above, below
 * and at the foot of the details, and a footer item list. prepareForSave replaces null texts with
 * empty strings and leaves the numeric settings and the list as they are.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class OtOrvPrintLayout implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ajusteX;
    public int ajusteY;
    public int centrarLogosAbajo;
    public int comentarioConTitulo;
    public int conCiudad;
    public int conColCodigo;
    public int conColNItem;
    public int conComuna;
    public int conDireccion;
    public int conFax;
    public int conFono;
    public int conLogo;
    public int detallesSoloMayusculas;
    public int interlineadoTextoEsquina;
    /**
     * Raw Vector created empty with each instance, so it is never null on a new object;
     * prepareForSave does not touch it.
     */
    public Vector itemsPie = new Vector<>();
    public int logoALaDerecha;
    public int mostrarAno;
    public int orientacionH;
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
    public int unaSolaLineaAlPie;

    /**
     * Only turns null into empty; unlike a trim, existing whitespace is kept.
     */
    public void prepareForSave() {
        if (textoAbajoDet == null) textoAbajoDet = "";
        if (textoAlPie == null) textoAlPie = "";
        if (textoArribaDet == null) textoArribaDet = "";
        if (textoComentario == null) textoComentario = "";
        if (textoEsquina == null) textoEsquina = "";
        if (tipoLetra == null) tipoLetra = "";
    }
}
