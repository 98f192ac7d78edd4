/*
 * Holds print settings with integer layout values, four texts, and typed FooterItem vectors named
 * itemPie and firma. normalize only replaces null texts with empty strings.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class ConfigImpresionPagoC implements Serializable {
    public int porteLetraEsquina;
    public int detallesSoloMayusculas;
    public int interlineadoTextoEsquina;
    public int textoEsquinaX;
    public int textoEsquinaY;
    public int textoEsquinaConTitulo;
    public int textoEsquinaCentrado;
    public int porteLetraDetalles;
    public int unaSolaLineaAlPie;
    public int orientacionH;
    public int topeImpY;
    public int ahorrarLineas;
    public int porteX;
    public int porteY;
    public int ajusteX;
    public int ajusteY;
    public String tipoLetra;
    public String textoEsquina;
    public String textoAlPie;
    public String copias;
    public Vector<reutil.FooterItem> itemPie = new Vector<>();
    public Vector<reutil.FooterItem> firma = new Vector<>();

    /** The texts bound into the statement are never null. */
    public void normalize() {
        // Unlike the sibling config classes, this does no escaping or trimming: a value such as "
        // A " stays exactly as it is, and both vectors are left alone.
        if (tipoLetra == null) tipoLetra = "";
        if (textoEsquina == null) textoEsquina = "";
        if (textoAlPie == null) textoAlPie = "";
        if (copias == null) copias = "";
    }
}
