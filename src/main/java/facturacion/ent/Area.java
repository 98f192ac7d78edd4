/*
 * An area record whose validate trims a padded name, turns a null one into an empty string and
 * rejects it when blank.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Area implements Serializable {
    public int id;
    public String name;
    public int inactive;

    public void validate() throws AppException {
        name = name == null ? "" : name.trim();
        if (name.length() == 0) throw new AppException("Debe indicar el NOMBRE del área.");
    }
}
