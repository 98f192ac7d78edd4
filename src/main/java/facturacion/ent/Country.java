/*
 * Holds a country with its customs code; validate tidies both texts and requires a name.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Country implements Serializable {
    public int id;
    public String nombre;
    public String codAduana;
    public int inactivo;

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        codAduana = codAduana == null ? "" : codAduana.trim();
        // Checked after trimming, so a name made only of spaces is rejected.
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE del país.");
    }
}
