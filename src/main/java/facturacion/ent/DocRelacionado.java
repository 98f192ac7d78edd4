/*
 * Holds a related document's type code and number, with static filters that copy the matching
 * entries of a raw Vector into a new one and leave the input untouched; every element must be a
 * DocRelacionado or the cast throws.
 */
package facturacion.ent;

import java.util.Vector;
import java.io.Serializable;

public class DocRelacionado implements Serializable {
    public int tipo;
    public long numero;

    /** The dispatch guides among docs. */
    public static Vector getGuias(Vector docs) {
        Vector v = new Vector();
        for (int i = 0; i < docs.size(); i++) {
            DocRelacionado d = (DocRelacionado) docs.get(i);
            if (DocumentType.isGuia(d.tipo)) v.add(d);
        }
        return v;
    }

    /** The related documents of type tipo. */
    public static Vector filterByType(Vector docs, int tipo) {
        Vector v = new Vector();
        for (int i = 0; i < docs.size(); i++) {
            DocRelacionado d = (DocRelacionado) docs.get(i);
            if (d.tipo == tipo) v.add(d);
        }
        return v;
    }
}
