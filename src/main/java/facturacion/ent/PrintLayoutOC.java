/*
 * Holds the print settings of one document layout: positions, sizes and show flags as ints, texts
 * as Strings, and Vectors of firmas and itemsPie that start empty. Its only behaviour is
 * prepareForSave, which normalises the text fields before storage.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class PrintLayoutOC implements Serializable {

    public int ahorrarLineas;
    public int ajusteX;
    public int ajusteY;
    public int altoMaxLogo;
    public int anchoMaxLogo;
    public int centrarLogosAbajo;
    public String codigoIso;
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
    public String copias;
    public int detallesSoloMayusculas;
    /**
     * This and itemsPie start as empty Vectors, never null on a new object, so entries can be
     * added without a null check.
     */
    public Vector firmas = new Vector();
    public int interlineadoTextoEsquina;
    public Vector itemsPie = new Vector();
    public int logoALaDerecha;
    public int mostrarAno;
    public int mostrarCC;
    public int mostrarEmisor;
    public int mostrarQuienAprueba;
    public int mostrarSolicitante;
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
     * Each text field ends up non-null and trimmed, with null becoming an empty string. The int
     * flags and the Vectors are left as they are, and running this twice changes nothing further.
     */
    public void prepareForSave() {
        codigoIso = codigoIso == null ? "" : codigoIso.trim();
        copias = copias == null ? "" : copias.trim();
        textoAbajoDet = textoAbajoDet == null ? "" : textoAbajoDet.trim();
        textoAlPie = textoAlPie == null ? "" : textoAlPie.trim();
        textoArribaDet = textoArribaDet == null ? "" : textoArribaDet.trim();
        textoComentario = textoComentario == null ? "" : textoComentario.trim();
        textoEsquina = textoEsquina == null ? "" : textoEsquina.trim();
        tipoLetra = tipoLetra == null ? "" : tipoLetra.trim();
    }
}
