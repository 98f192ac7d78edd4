/*
 * One value of a characteristic, with its text, its position and a list of included ids that
 * starts empty. validate trims the text and requires both the text and a characteristic id.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;

public class CharacteristicValue implements Serializable {
    public int id;
    public String glosa;
    public int idCarac;
    public int nItem;
    public int inactivo;
    public Vector<Integer> incluidos = new Vector<>();

    public void validate() throws AppException {
        glosa = glosa == null ? "" : glosa.trim();
        if (glosa.length() == 0) throw new AppException("Debe indicar la GLOSA del valor.");
        if (idCarac == 0) throw new AppException("Debe indicar la CARACTERÍSTICA del valor.");
    }
}
