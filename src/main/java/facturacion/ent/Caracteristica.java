/*
 * A characteristic record whose validate trims code and name, turning null ones into empty
 * strings, and requires only the name.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Caracteristica implements Serializable {
    public int id;
    public String code;
    public String name;
    public int selectionType;
    public int preferredOrder;
    public int inactive;

    public void validate() throws AppException {
        code = code == null ? "" : code.trim();
        name = name == null ? "" : name.trim();
        // An empty code is accepted.
        if (name.length() == 0) throw new AppException("Debe indicar el NOMBRE.");
    }
}
