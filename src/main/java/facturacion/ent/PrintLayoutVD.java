/*
 * Holds a layout's page size, offsets, a title with its x, y and size, a total's vertical
 * position, and the texts around the details, with a normalising step before saving.
 */
package facturacion.ent;

import java.io.Serializable;

public class PrintLayoutVD implements Serializable {

    public int ajusteX;
    public int ajusteY;
    public int detallesSoloMayusculas;
    public int orientacionH;
    public int porteTitulo;
    public int porteX;
    public int porteY;
    public String textoAbajoDet;
    public String textoArribaDet;
    public String tipoLetra;
    public String titulo;
    public int tituloX;
    public int tituloY;
    public int totalY;

    /**
     * Each of the four strings, titulo included, ends non-null and without leading or trailing
     * spaces. Numbers are not touched.
     */
    public void prepareForSave() {
        textoAbajoDet = textoAbajoDet == null ? "" : textoAbajoDet.trim();
        textoArribaDet = textoArribaDet == null ? "" : textoArribaDet.trim();
        tipoLetra = tipoLetra == null ? "" : tipoLetra.trim();
        titulo = titulo == null ? "" : titulo.trim();
    }
}
