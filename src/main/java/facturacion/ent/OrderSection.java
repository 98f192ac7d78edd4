/*
 * Serializable record of a section with its numbers, titles, a total and a totalizing value, plus
 * two sub-section lists created empty: one typed to SubSeccionCot and one raw.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class OrderSection implements Serializable {
    private static final long serialVersionUID = 1L;

    public long docNumber;
    public long nDoc;
    public int number;
    public int numero;
    public int seTotaliza;
    public Vector<SubSeccionCot> subSecciones = new Vector<>();
    public Vector subsections = new Vector<>();
    public String title;
    public String titulo;
    public BigDecimal total;
    public int totalized;
}
