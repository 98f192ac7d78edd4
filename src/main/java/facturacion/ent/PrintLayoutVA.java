/*
 * Holds a layout's page size, offsets, print limit and flags, the texts above and below the
 * details, a font name, and a firmas list created empty.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class PrintLayoutVA implements Serializable {

    public int ahorrarLineas;
    public int ajusteX;
    public int ajusteY;
    public int detallesSoloMayusculas;
    public Vector firmas = new Vector();
    public int orientacionH;
    public int porteX;
    public int porteY;
    public String textoAbajoDet;
    public String textoArribaDet;
    public String tipoLetra;
    public int topeImpY;

    /**
     * Trims the three text fields and replaces any null among them with an empty string, so they
     * are never null afterwards.
     */
    public void prepareForSave() {
        textoAbajoDet = textoAbajoDet == null ? "" : textoAbajoDet.trim();
        textoArribaDet = textoArribaDet == null ? "" : textoArribaDet.trim();
        tipoLetra = tipoLetra == null ? "" : tipoLetra.trim();
    }
}
