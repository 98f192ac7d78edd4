/*
 * Print layout settings for a letter-format document: x/y adjustments, page size and orientation,
 * font, which company data (address, comuna, city, phones, fax, logo) to print, logo placement,
 * corner text with its size and position, footer text and seller placement. itemsPie and
 * lineasDetalle are raw Vectors created empty. validate() turns the three null strings into empty
 * ones.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class LetterLayout implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ajusteX;
    public int ajusteY;
    public int conCiudad;
    public int conComuna;
    public int conDireccion;
    public int conFax;
    public int conFono;
    public int conLogo;
    public int interlineadoTextoEsquina;
    public Vector itemsPie = new Vector<>();
    public Vector lineasDetalle = new Vector<>();
    public int logoALaDerecha;
    public int orientacionH;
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
    public int unaSolaLineaAlPie;
    public int vendedorAbajo;
    public int vendedorAbajoIzq;

    /**
     * The int settings and both Vectors are left as they are.
     */
    public void validate() {
        if (textoAlPie == null) textoAlPie = "";
        if (textoEsquina == null) textoEsquina = "";
        if (tipoLetra == null) tipoLetra = "";
    }
}
