/*
 * Serializable print settings: page size, orientation, x/y adjustments, a font, a font size for
 * the conditions and two free texts, with no behaviour.
 */
package facturacion.ent;

import java.io.Serializable;

public class OtgLayout implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ajusteX;
    public int ajusteY;
    public String condiciones;
    public String datosEmpresa;
    public int orientacionH;
    public int porteLetraCondiciones;
    public int porteX;
    public int porteY;
    public String tipoLetra;
}
