/*
 * Holds minimum hour counts for three kinds of day, an hourly value and a recargos Vector that
 * starts empty.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class RecargoOTGConfig implements Serializable {

    public int nHorasMinDF;
    public int nHorasMinHab;
    public int nHorasMinSab;
    public Vector recargos = new Vector();
    public long valorHora;
}
