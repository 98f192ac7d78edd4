/*
 * Holds a way of contacting customers; validate trims both texts and rejects an empty short name.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class CustomerContactMode implements Serializable {
    public int id;
    public String shortName;
    public String description;
    public int inactive;

    public void validate() throws AppException {
        shortName = shortName == null ? "" : shortName.trim();
        description = description == null ? "" : description.trim();
        // Nulls have already become empty strings, so a null shortName reaches this check instead
        // of failing on length().
        if (shortName.length() == 0) throw new AppException("Debe indicar el NOMBRE CORTO.");
    }
}
